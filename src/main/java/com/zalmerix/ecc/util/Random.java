package com.zalmerix.ecc.util;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.math.BigInteger;

/**
 * Deterministic pseudorandom byte generator based on SHA-1.
 * <p>
 * Each block of output is the SHA-1 digest of a counter value. After every block
 * the counter is advanced by the digest value plus one. When a prime modulus is
 * given, the output is reduced modulo that prime.
 */

public class Random extends java.util.Random {

    private BigInteger counter;
    private BigInteger pendingSeed;
    private BigInteger prime;
    private int blockCount;
    private boolean strict160;

    private static final BigInteger one = BigInteger.valueOf(1);
    /**
     * 2 to the power of 8*hashLength. Reducing by it keeps any counter value within hashLength
     * bytes, so the counter buffer is always exactly hashLength long.
     */
    private static final BigInteger modulus;
    private static CryptoTransform hashTransform = (CryptoTransform) CryptoManager.getInstance(
            CryptoTransform.TYPE, "SHA-1");
    private static final int hashLength = hashTransform.outputSize(0, true);
    /**
     * Zero bytes that pad the counter up to inputSize() bytes, so each digest covers one full
     * input block.
     */
    private static final byte[] padding = new byte[hashTransform.inputSize() - hashLength];
    static {
        modulus = BigInteger.valueOf(0).setBit(hashLength * 8);
    }

    /**
	 * Constructor.
	 */
    public Random() {
        // Every instance built this way starts from counter 1, so all of them produce the same
        // sequence.
        counter = one;
    }

    /**
	 * Constructor.
	 * @param seed The seed for the random sequence.
	 */
    public Random(long seed) {
        // Seeds the state inherited from java.util.Random as well; the byte output below reads
        // only counter.
        super(seed);
        counter = BigInteger.valueOf(seed);
    }

    /**
	 * Constructor.
	 * @param seed The seed for the random sequence.
	 */
    public Random(byte[] seed) {
        counter = new BigInteger(1, seed);
    }

    /**
	 * Constructor for specifying a prime modulus.
	 * @param seed The seed for the random sequence.
	 * @param b_prime The prime modulus for the generated values.
	 * @param strict160 If true, every block is reduced modulo the prime, which must be exactly 160 bits long.
	 * If false, the whole output is reduced modulo the prime and incremented by one.
	 * @throws IllegalArgumentException If the modulus is not a prime number, or strict160 is set
	 * and the prime is not 160 bits long.
	 */
    public Random(byte[] seed, byte[] b_prime, boolean strict160) throws IllegalArgumentException {
        this.strict160 = strict160;
        prime = new BigInteger(1, b_prime);
        if ((!prime.isProbablePrime(80)) || (strict160 && (prime.bitLength() != 160))) {
            throw new IllegalArgumentException("wrong prime.");
        }

        // Number of hash blocks generated per call, enough to cover every bit of the prime.
        blockCount = ((prime.bitLength() + 8 * hashLength - 1) / (8 * hashLength));

        counter = new BigInteger(1, seed);
    }

    /**
	 * Allows a seed from another source to be mixed into the sequence.
	 * @param b_seed A new seed to incorporate.
	 */
    public void addSeed(byte[] b_seed) {
        // The pending seed is added to the counter for one block only. Drawing a block here
        // consumes it and advances the counter, so later output depends on the seed.
        pendingSeed = new BigInteger(1, b_seed);
        // Digest the seed with a block of bytes.
        byte[] buf = new byte[hashLength];
        nextBytes(buf);
    }

    /**
     * Writes one digest into bytes at offset and advances the counter by the digest value plus
     * one. A pending seed affects only this block.
     */
    private void generateBlock(byte[] bytes, int offset) {
        BigInteger val = counter;
        if (pendingSeed != null) {
            val = val.add(pendingSeed);
            pendingSeed = null;
        }
        byte[] counterBuffer = Conversion.I2OSP(val.mod(modulus), hashLength);

        byte[] digest = null;
        // Hash the counter value followed by zero padding.
        synchronized (hashTransform) {
            // hashTransform is static and shared by all instances, so init and both transform
            // calls must stay under one lock.
            hashTransform.init(5, null, null);
            hashTransform.transform(counterBuffer, 0, hashLength, false);
            digest = hashTransform.transform(padding, 0, padding.length, true);
        }

        BigInteger x = new BigInteger(1, digest);
        if (strict160 && prime != null) {
            // Because the prime is exactly 160 bits, the reduced value still fits into hashLength
            // bytes.
            x = x.mod(prime);
            digest = Conversion.I2OSP(x, hashLength);
        }

        // Advance the counter by x + 1.
        counter = counter.add(x).add(one);

        // Normally the digest fits, so result is clamped to 0 and the whole digest is copied.
        int result = digest.length - bytes.length - offset;
        if (result < 0) {
            result = 0;
        }

        System.arraycopy(digest, result, bytes, offset, digest.length - result);
    }

    /**
	 * Fills the given array with the next bytes of the sequence.
	 * @param b_result The array to fill; a null array is ignored.
	 */
    public void nextBytes(byte[] b_result) {
        if (b_result == null) {
            return;
        }

        // Clear the result buffer.
        for (int i = 0; i < b_result.length;) {
            b_result[i++] = 0;
        }

        // Get the block count if we have no modulus value availabe.
        if (prime == null) {
            // Without a prime, the block count follows the request. Example: 25 bytes need 2
            // blocks (40 bytes), and only the last 25 are kept.
            blockCount = (b_result.length + hashLength - 1) / hashLength;
        }

        byte[] buffer = new byte[blockCount * hashLength];
        for (int i = 0, offset = 0; i < blockCount; ++i, offset += hashLength) {
            generateBlock(buffer, offset);
        }

        // Without strict160 the whole output is reduced modulo the prime and incremented by one.
        if ((prime != null) && (!strict160)) {
            // Adding one puts the value in the range 1 to prime, never 0.
            BigInteger x = (new BigInteger(1, buffer)).mod(prime);
            BigInteger t = x.add(one);
            buffer = Conversion.I2OSP(t, buffer.length);

        }

        // Keeps the trailing bytes. If the buffer is shorter than the request, it is right-aligned
        // and the leading bytes keep the zeros written above. Example: a 20-byte buffer into 32
        // bytes gives destOffset 12.
        int index = buffer.length - b_result.length;
        int destOffset = index < 0 ? -index : 0;
        System.arraycopy(buffer, index < 0 ? 0 : index, b_result, destOffset, b_result.length - destOffset);
    }

    /**
	 * Sets the initial seed value
	 * @param seed The seed.
	 */
    public synchronized void setSeed(long seed) {
        super.setSeed(seed);
        counter = BigInteger.valueOf(seed);
    }
}
