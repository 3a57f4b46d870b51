/*
 * Adapts an RSA public key from com.zalmerix.ecc.rsa to the java.security RSAPublicKey interface.
 * The modulus and exponent come from the wrapped key's n() and e() on every call. getEncoded
 * rebuilds its bytes each time it runs: encodeInteger turns each number into a DER INTEGER, the
 * two are joined in a SEQUENCE, and that sequence follows a fixed header with the rsaEncryption
 * algorithm identifier and a BIT STRING. Nothing is cached between calls.
 */
package com.zalmerix.tls.provider.key;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key that wraps a com.zalmerix.ecc.rsa.RSAPublicKey and builds its own DER encoding
 * from n and e.
 */
public final class ZalmerixRSAPublicKey implements RSAPublicKey {

    /**
     * The only state; getModulus, getPublicExponent and getEncoded all read through it.
     */
    private com.zalmerix.ecc.rsa.RSAPublicKey key;
 
    public ZalmerixRSAPublicKey(com.zalmerix.ecc.rsa.RSAPublicKey key) {
        this.key = key;
    }
    
    /**
     * Builds the wrapped key from the two values without any range or sign check here.
     */
    public ZalmerixRSAPublicKey(BigInteger modulus, BigInteger exponent) {
        this.key = new com.zalmerix.ecc.rsa.RSAPublicKey(modulus, exponent);
    }

    /**
     * Produces tag 0x02, a length, then the value bytes. Exponent 3 gives toByteArray {0x03}, so
     * the result is 02 01 03.
     */
    private static byte[] encodeInteger(BigInteger value) {
        byte[] valueBytes = value.toByteArray();
        // A first byte with its high bit set gets a 0x00 inserted ahead of it, and the length
        // grows by one.
        boolean paddingByte = ((valueBytes[0] & 0x80) != 0);
        byte[] rv;
        // From 128 bytes the length moves to long form, 0x81 with one byte, and from 256 to 0x82
        // with two big-endian bytes.
        if ( valueBytes.length >= 128 ) {
            // 0x02 0x82 len len {0x00} <valueBytes>
            if ( valueBytes.length >= 256 ) {
                rv = new byte[valueBytes.length + (paddingByte ? 5 : 4)];
                rv[0] = 0x02;
                rv[1] = (byte)0x82;
                // A 257-byte value, as a 2048-bit modulus yields with its sign byte, is written
                // with length bytes 0x01 0x01.
                rv[2] = (byte)((valueBytes.length + (paddingByte ? 1 : 0)) >> 8);
                rv[3] = (byte)((valueBytes.length + (paddingByte ? 1 : 0)));
                if (paddingByte) {
                    rv[4] = 0x00;
                    System.arraycopy(valueBytes, 0, rv, 5, valueBytes.length);
                } else {
                    System.arraycopy(valueBytes, 0, rv, 4, valueBytes.length);
                }
            } else {
                rv = new byte[valueBytes.length + (paddingByte ? 4 : 3)];
                rv[0] = 0x02;
                rv[1] = (byte)0x81;
                rv[2] = (byte)(valueBytes.length + (paddingByte ? 1 : 0));
                if (paddingByte) {
                    rv[3] = 0x00;
                    System.arraycopy(valueBytes, 0, rv, 4, valueBytes.length);
                } else {
                    System.arraycopy(valueBytes, 0, rv, 3, valueBytes.length);

                }
            }
        } else {
            rv = new byte[valueBytes.length + (paddingByte ? 3 : 2)];
            rv[0] = 0x02;
            rv[1] = (byte)(valueBytes.length + (paddingByte ? 1 : 0));
            // rv[2] keeps the zero default of the new array and acts as the pad before the value
            // at offset 3.
            if (paddingByte) {
                System.arraycopy(valueBytes, 0, rv, 3, valueBytes.length);
            } else {
                System.arraycopy(valueBytes, 0, rv, 2, valueBytes.length);
            }                
        }
        return rv;
    }
    
    public String getAlgorithm()
    {
        return "RSA";
    }

    public byte[] getEncoded()
    {
        // The modulus INTEGER is encoded first and stays first inside buf, ahead of the exponent.
        byte[] mod = encodeInteger(key.n());
        byte[] exp = encodeInteger(key.e());
        byte[] buf;
        // SubjectPublicKeyInfo headers with the rsaEncryption OID, one per length form
        byte[] asnBuf = new byte[24];
        asnBuf[0] = (byte)0x30;
        asnBuf[1] = (byte)0x82;
        asnBuf[4] = (byte)0x30;
        asnBuf[5] = (byte)0x0D;
        asnBuf[6] = (byte)0x06;
        asnBuf[7] = (byte)0x09;
        asnBuf[8] = (byte)0x2A;
        asnBuf[9] = (byte)0x86;
        asnBuf[10] = (byte)0x48;
        asnBuf[11] = (byte)0x86;
        asnBuf[12] = (byte)0xF7;
        asnBuf[13] = (byte)0x0D;
        asnBuf[14] = (byte)0x01;
        asnBuf[15] = (byte)0x01;
        asnBuf[16] = (byte)0x01;
        asnBuf[17] = (byte)0x05;
        // Index 18 stays zero as the NULL's length, and the final index stays zero as the BIT
        // STRING's unused-bits count. Indexes 2-3 and 21-22 are filled in below.
        asnBuf[19] = (byte)0x03;
        asnBuf[20] = (byte)0x82;
        byte[] asnBufMedium = new byte[22];
        asnBufMedium[0] = (byte)0x30;
        asnBufMedium[1] = (byte)0x81;
        asnBufMedium[3] = (byte)0x30;
        asnBufMedium[4] = (byte)0x0D;
        asnBufMedium[5] = (byte)0x06;
        asnBufMedium[6] = (byte)0x09;
        asnBufMedium[7] = (byte)0x2A;
        asnBufMedium[8] = (byte)0x86;
        asnBufMedium[9] = (byte)0x48;
        asnBufMedium[10] = (byte)0x86;
        asnBufMedium[11] = (byte)0xF7;
        asnBufMedium[12] = (byte)0x0D;
        asnBufMedium[13] = (byte)0x01;
        asnBufMedium[14] = (byte)0x01;
        asnBufMedium[15] = (byte)0x01;
        asnBufMedium[16] = (byte)0x05;
        asnBufMedium[18] = (byte)0x03;
        asnBufMedium[19] = (byte)0x81;
        byte[] asnBufShort = new byte[20];
        asnBufShort[0] = (byte)0x30;
        asnBufShort[2] = (byte)0x30;
        asnBufShort[3] = (byte)0x0D;
        asnBufShort[4] = (byte)0x06;
        asnBufShort[5] = (byte)0x09;
        asnBufShort[6] = (byte)0x2A;
        asnBufShort[7] = (byte)0x86;
        asnBufShort[8] = (byte)0x48;
        asnBufShort[9] = (byte)0x86;
        asnBufShort[10] = (byte)0xF7;
        asnBufShort[11] = (byte)0x0D;
        asnBufShort[12] = (byte)0x01;
        asnBufShort[13] = (byte)0x01;
        asnBufShort[14] = (byte)0x01;
        asnBufShort[15] = (byte)0x05;
        asnBufShort[17] = (byte)0x03;
        // For a 1024-bit modulus (129 bytes from toByteArray, 132 encoded) and exponent 65537 (5
        // encoded), keyLength is 137, which takes the 0x81 form and makes buf 140 bytes.
        int keyLength = mod.length + exp.length;
        if (keyLength >= 128) {
            if (keyLength >= 256) {
                buf = new byte[keyLength + 4];
                buf[0] = (byte)0x30;
                buf[1] = (byte)0x82;
                buf[2] = (byte)(keyLength >> 8);
                buf[3] = (byte)keyLength;
                System.arraycopy(mod, 0, buf, 4, mod.length);
                System.arraycopy(exp, 0, buf, 4 + mod.length, exp.length);
            } else {
                buf = new byte[keyLength + 3];
                buf[0] = (byte)0x30;
                buf[1] = (byte)0x81;
                buf[2] = (byte)keyLength;
                System.arraycopy(mod, 0, buf, 3, mod.length);
                System.arraycopy(exp, 0, buf, 3 + mod.length, exp.length);
            }
        } else {
            buf = new byte[keyLength + 2];
            buf[0] = (byte)0x30;
            buf[1] = (byte)keyLength;
            System.arraycopy(mod, 0, buf, 2, mod.length);
            System.arraycopy(exp, 0, buf, 2 + mod.length, exp.length);            
        }

        byte[] rv;
        // The header is chosen by buf's own length: under 128 uses the short header, 128 to 255
        // the 0x81 header, and 256 or more the 0x82 header.
        if (buf.length >= 128) {
            if (buf.length >= 256) {
                rv = new byte[buf.length + asnBuf.length];
                System.arraycopy(asnBuf, 0, rv, 0, asnBuf.length);
                // The outer length counts the 20 header bytes after the first four plus buf. The
                // BIT STRING length adds one for its unused-bits byte.
                rv[2] = (byte)((buf.length + 20) >> 8);
                rv[3] = (byte)(buf.length + 20);
                rv[21] = (byte)((buf.length + 1) >> 8);
                rv[22] = (byte)(buf.length + 1);
                System.arraycopy(buf, 0, rv, asnBuf.length, buf.length);
            } else {
                rv = new byte[buf.length + asnBufMedium.length];
                System.arraycopy(asnBufMedium, 0, rv, 0, asnBufMedium.length);
                // With a buf of 140 this writes 159 as the outer length and 141 at index 20,
                // giving 162 bytes in all.
                rv[2] = (byte)(buf.length + 19);
                rv[20] = (byte)(buf.length + 1);
                System.arraycopy(buf, 0, rv, asnBufMedium.length, buf.length);
            }
        } else {
            rv = new byte[buf.length + asnBufShort.length];
            System.arraycopy(asnBufShort, 0, rv, 0, asnBufShort.length);
            // The short header stores buf+18 and buf+1 as single length bytes at indexes 1 and 18.
            rv[1] = (byte)(buf.length + 18);
            rv[18] = (byte)(buf.length + 1);
            System.arraycopy(buf, 0, rv, asnBufShort.length, buf.length);
        }

        return rv;        
    }

    public String getFormat()
    {
        return "PKCS1";
    }

    public com.zalmerix.ecc.rsa.RSAPublicKey getKey() {
        return key;
    }
    
    public BigInteger getModulus()
    {
        // Read from the wrapped key on each call, so these getters and getEncoded always use the
        // same numbers.
        return key.n();
    }

    public BigInteger getPublicExponent()
    {
        return key.e();
    }
}
