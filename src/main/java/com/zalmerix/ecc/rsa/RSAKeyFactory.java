/*
 * Parses a DER-encoded RSA key from a byte array into an RSAPublicKey or RSAPrivateKey. init must
 * run first, with mode 5 and the wanted key class as params[0]; that sets publicKeyFormat, which
 * picks the layout transformToObject expects. readLength and readInteger walk the ASN.1
 * tag-length-value fields and leave the number of bytes they covered in the shared lengthFieldSize
 * field, which the caller adds to its offset after each read. The key comes only from
 * transformToObject; transform and outputSize produce nothing.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.util.Random;

public final class RSAKeyFactory extends CryptoTransform {
    
    /**
     * Byte count left by the last parse call: the length-field bytes after readLength, or tag plus
     * length plus value after readInteger. It must be used before the next parse call overwrites
     * it.
     */
    private int lengthFieldSize;		

    public void init(int mode, Object[] params, 
            Random random) throws IllegalArgumentException {
        // Stays false unless mode is 5, params is non-null and params[0] is one of the two key
        // classes, so any other combination ends in the exception below.
        boolean rsaParams = false;
        // Clears publicKeyFormat from an earlier init, so a private-key init after a public one
        // does not keep the public layout.
        reset();
        super.init(mode, params, random);
        if (mode == 5 && params != null) {
            rsaParams = true;
            if (params[0].equals(RSAPublicKey.class)) {
                publicKeyFormat = true;
            } else if (!params[0].equals(RSAPrivateKey.class)) {
                rsaParams = false;
            }
        }
        if (!rsaParams) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }        
    }

    /**
     * Reads one INTEGER starting at its tag byte. Afterwards lengthFieldSize holds tag, length and
     * value bytes together; for 02 01 03 that is 1 + 1 + 1 = 3, so the caller can step straight to
     * the next field.
     */
    private BigInteger readInteger(byte[] src, int offset) {
        if (src[offset++] != 2) {
            throw new IllegalArgumentException("not ASN.1 integer");
        }
        
        int fieldSize = readLength(src, offset);
        int saveFieldSize = lengthFieldSize;
        // Rejects a value longer than the bytes left after the length field, so the copy cannot
        // run past src.
        if (fieldSize > src.length - offset - lengthFieldSize) {
            throw new IllegalArgumentException("wrong value.");
        }

        byte[] bi = new byte[fieldSize];
        System.arraycopy(src, offset + lengthFieldSize, bi, 0, fieldSize);
        
        // The extra 1 covers the tag byte skipped by offset++ above.
        lengthFieldSize = saveFieldSize + fieldSize + 1;
        return Conversion.OS2IP(bi);
    }

    public boolean isIncremental() {
        return false;
    }

    /**
     * Fixed byte prefix that must appear at the same position in both layouts; transformToObject
     * compares it byte by byte.
     */
    private final byte[] rsaOid = { 0x30, 0x0d, 0x06, 0x09,
                                    0x2a, (byte)0x86, 0x48,
                                    (byte)0x86, (byte)0xf7, 0x0d, 0x01, 
                                    0x01, 0x01, 0x05, 0x00 };
    private boolean publicKeyFormat;

    /**
     * Short form: the top bit is clear, the byte is the length and lengthFieldSize is 1. Long
     * form: the low seven bits count the big-endian length bytes that follow; for 82 01 00 that
     * gives len 2, result 256 and lengthFieldSize 3.
     */
    private int readLength(byte[] src, int offset) {
        if ((src[offset] & 0x80) == 0)
        {
            lengthFieldSize = 1;    
            return src[offset] & 255;
        }
        int len = src[offset++] & 127;
        // More than four length bytes cannot fit an int, and len may not exceed the bytes left in
        // src.
        if (len > 4 || len > src.length - offset) {
            throw new IllegalArgumentException("wrong value.");
        }
        int result = 0;
        for( int i = 0; i < len; i++ )
        {
            result <<= 8;
            result ^= src[offset++] & 255;
        }
        // Four bytes with the top bit set shift into a negative int, which is refused.
        if (result < 0) {
            throw new IllegalArgumentException("wrong value.");
        }
        lengthFieldSize = len + 1;
        return result;
    }

    public RSAKeyFactory() {
        super("RSAKEYFAC");
    }

    public int outputSize(int inputLen, boolean finalFlag) throws IllegalStateException {
        return 0;
    }

    public void reset() {
        super.reset();
        publicKeyFormat = false;
    }

    /**
     * Returns 0 without writing anything; keys are built only through transformToObject.
     */
    public int transform(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset, boolean finalFlag) throws IllegalArgumentException, IllegalStateException {
            
        return 0;
    }

    /**
     * Public layout: outer sequence, the algorithm prefix, a bit string with a zero first byte,
     * then an inner sequence holding n and e. Private layout: outer sequence, the integer 0, the
     * prefix, an octet string, then an inner sequence with the integer 0, n, e, the private
     * exponent, p, q, dP, dQ and qInv.
     */
    public Object transformToObject(
        byte[] src, int offset, int length, boolean finalFlag)
        throws IllegalArgumentException, IllegalStateException {

        int index;

        BigInteger n, e;

        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }

        IllegalArgumentException iae = 
            new IllegalArgumentException("wrong value.");
        
        
        if (src[offset++] != 0x30) {
            throw iae;
        }
        readLength(src, offset);
        offset += lengthFieldSize;
        
        // Only the private layout puts the integer 0 (bytes 02 01 00) before the algorithm prefix.
        if (!publicKeyFormat) {
            if ((src[offset] != 2) 
            || (src[offset+1] != 1)
            || (src[offset+2] != 0)) {
                throw iae;
            }
            offset += 3;
        }

        // offset advances with each matching byte, so after a full match it points just past the
        // prefix; a mismatch breaks early and leaves index short of the prefix length.
        for (index = 0; index < rsaOid.length; index++, offset++) {
            if (rsaOid[index] != src[offset]) {
                break;
            }
        }
        if (index != rsaOid.length) {
            throw new IllegalArgumentException("not RSA key.");
        }

        if (publicKeyFormat) {

            if (src[offset++] != 0x03) {
                throw iae;
            }
            readLength(src, offset);
            offset += lengthFieldSize;
            // The bit string's first content byte must be 0 before the inner sequence starts.
            if (src[offset++] != 0x00) {
                throw iae;
            }
            if (src[offset++] != 0x30) {
                throw iae;
            }
            readLength(src, offset);
            offset += lengthFieldSize;

            n = readInteger(src, offset);
            offset += lengthFieldSize;
            e = readInteger(src, offset);
            return new RSAPublicKey(n, e);

        } else {
                
            if (src[offset++] != 0x04) {
                throw iae;
            }
            readLength(src, offset);
            offset += lengthFieldSize;
            
            if (src[offset++] != 0x30) {
                throw iae;
            }
            readLength(src, offset);
            offset += lengthFieldSize;
            if ((src[offset] != 2) 
            || (src[offset+1] != 1)
            || (src[offset+2] != 0)) {
                throw iae;
            }
            offset += 3;

            BigInteger p, q;
            BigInteger dp, dq;
            BigInteger qinv;

            n = readInteger(src, offset);
            offset += lengthFieldSize;
            e = readInteger(src, offset);
            offset += lengthFieldSize;
            // private exponent, not kept
            readInteger(src, offset);
            offset += lengthFieldSize;
            p = readInteger(src, offset);
            offset += lengthFieldSize;
            q = readInteger(src, offset);
            offset += lengthFieldSize;
            dp = readInteger(src, offset);
            offset += lengthFieldSize;
            dq = readInteger(src, offset);
            offset += lengthFieldSize;
            qinv = readInteger(src, offset);
            offset += lengthFieldSize;


            // The private key is built from the CRT values alone.
            return new RSAPrivateKey(p, q, dp, dq, qinv);
    
        }
    }
}
