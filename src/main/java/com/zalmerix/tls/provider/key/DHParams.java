/*
 * Holds the prime, generator and bit size used for Diffie-Hellman key agreement, either one of two
 * built-in groups with generator 2 or values supplied by the caller. The built-in primes are built
 * once as static constants, and every instance that picks a built-in size points at the same
 * objects. The getters return the stored references. Only the int constructor checks its input;
 * the BigInteger constructors store whatever they receive.
 */
package com.zalmerix.tls.provider.key;

import java.math.BigInteger;

/**
 * <p>parameters for diffie-hellman key agreement protocol.</p>
 *
 */
public final class DHParams
{
   /**
    * Default generator.
    */
    private static final BigInteger TWO = BigInteger.valueOf(2);

    /**
     * 1024-bit prime.
     */
    private static final BigInteger PRIME_1024 = new BigInteger(
        "179769313486231590770839156793787453197860296048756011706444423684197180216158519368947833795864925541502180565485980503646440548199239100050792877003355816639229553136239076508735759914822574862575007425302077447712589550957937778424442426617334727629299387668709205606050270810842907692932019128194467627007", 10);

    /**
     * 512-bit prime, unsigned big-endian.
     */
    private static final byte[] PRIME_512_BYTES = new byte[]{
        (byte)0xf5, (byte)0x2a, (byte)0xff, (byte)0x3c, (byte)0xe1, (byte)0xb1,
        (byte)0x29, (byte)0x40,
        (byte)0x18, (byte)0x11, (byte)0x8d, (byte)0x7c, (byte)0x84, (byte)0xa7,
        (byte)0x0a, (byte)0x72,
        (byte)0xd6, (byte)0x86, (byte)0xc4, (byte)0x03, (byte)0x19, (byte)0xc8,
        (byte)0x07, (byte)0x29,
        (byte)0x7a, (byte)0xca, (byte)0x95, (byte)0x0c, (byte)0xd9, (byte)0x96,
        (byte)0x9f, (byte)0xab,
        (byte)0xd0, (byte)0x0a, (byte)0x50, (byte)0x9b, (byte)0x02, (byte)0x46,
        (byte)0xd3, (byte)0x08,
        (byte)0x3d, (byte)0x66, (byte)0xa4, (byte)0x5d, (byte)0x41, (byte)0x9f,
        (byte)0x9c, (byte)0x7c,
        (byte)0xbd, (byte)0x89, (byte)0x4b, (byte)0x22, (byte)0x19, (byte)0x26,
        (byte)0xba, (byte)0xab,
        (byte)0xa2, (byte)0x5e, (byte)0xc3, (byte)0x55, (byte)0xe9, (byte)0x2a,
        (byte)0x05, (byte)0x5f,
    };

    /**
     * Signum 1 reads the byte table as an unsigned magnitude, so the result is positive even
     * though the first byte has its high bit set, which a plain two's-complement read would make
     * negative.
     */
    private static final BigInteger PRIME_512 = new BigInteger(
        1, PRIME_512_BYTES);

    private BigInteger prime;
    private BigInteger generator;
    private int size;

    /**
     * Gives the same result as passing 1024 to the int constructor: generator 2, the built-in
     * 1024-bit prime and size 1024.
     */
    public DHParams() {
        this.generator = TWO;
        this.prime = PRIME_1024;
        this.size = 1024;
    }

    /**
     * Only 512 and 1024 are accepted; any other value, for example 2048, throws
     * IllegalArgumentException before any field is assigned.
     */
    public DHParams(int size) {
        switch (size) {
            case 512 :
                this.size = size;
                this.generator = TWO;
                this.prime = PRIME_512;
                break;
            case 1024 :
                this.generator = TWO;
                this.prime = PRIME_1024;
                this.size = 1024;
                break;
            default :
                throw new IllegalArgumentException(
                    "illegal DH parameter length");
        }
    }

    /**
     * The size is recorded as 0 rather than worked out from the prime, so getSize returns 0 for
     * parameters built this way.
     */
    public DHParams(BigInteger prime, BigInteger generator) {
        this.prime = prime;
        this.generator = generator;
        this.size = 0;
    }

    /**
     * The size is stored as given and is not compared with the bit length of the prime.
     */
    public DHParams(BigInteger prime, BigInteger generator, int size) {
        this.prime = prime;
        this.generator = generator;
        this.size = size;
    }

    public BigInteger getGenerator() {
        return generator;
    }

    public int getSize() {
        return size;
    }

    public BigInteger getPrime() {
        return prime;
    }
}
