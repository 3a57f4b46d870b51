/*
 * Represents an RSA public key backed by a JSAFE key object and keeps the modulus and exponent
 * beside it as BigIntegers. An instance can be built from an existing JSAFE key, from a modulus
 * and exponent, or from encoded key bytes. The modulus-and-exponent path first builds DER
 * SubjectPublicKeyInfo bytes with encodePublicKey, which calls encodeInteger, and then has loadKey
 * parse them with JSAFE. getEncoded asks the JSAFE key for its BER form. getModulus and
 * getPublicExponent return the cached values, which stay null when the byte-array constructor
 * cannot extract them.
 */
package com.zalmerix.tls.provider.key;

import COM.rsa.jsafe.JSAFE_PublicKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public final class JsafeRSAPublicKey implements RSAPublicKey {

   /**
    * The first constructor sets this directly and the other two set it through loadKey; getEncoded
    * and getJsafeKey read it.
    */
   private JSAFE_PublicKey jsafeKey;
   private BigInteger modulus;
   private BigInteger exponent;

   /**
    * The key data is read as modulus at index 0 and exponent at index 1, both as unsigned
    * magnitudes.
    */
   public JsafeRSAPublicKey(JSAFE_PublicKey jsafeKey) {
       this.jsafeKey = jsafeKey;
       byte[][] data = jsafeKey.getKeyData();
       this.exponent = new BigInteger(1, data[1]);
       this.modulus = new BigInteger(1, data[0]);
   }
   
   /**
    * The values are encoded and loaded into JSAFE before the fields are set, so a key JSAFE cannot
    * load throws IllegalStateException and no object is created.
    */
   public JsafeRSAPublicKey(BigInteger modulus, BigInteger exponent) {
       byte[] keyData = encodePublicKey(modulus, exponent);
       loadKey(keyData);
       this.modulus = modulus;
       this.exponent = exponent;
   }

   /**
    * loadKey turns a JSAFE_UnimplementedException into IllegalStateException. Only the later
    * key-data read is allowed to fail quietly.
    */
   public JsafeRSAPublicKey(byte[] keyData) {
       loadKey(keyData);
       try {
           byte[][] data = jsafeKey.getKeyData("RSAPublicKey");
           this.exponent = new BigInteger( 1, data[1] );
           this.modulus = new BigInteger( 1, data[0] );
       } catch ( JSAFE_UnimplementedException uex ) {
           // modulus and exponent stay unset
       }
   }
   
    /**
     * Builds a DER INTEGER: tag 0x02, a length in short, 0x81 one-byte or 0x82 two-byte form
     * chosen by the byte count, then the value bytes. For example, 255 gives toByteArray {0x00,
     * 0xFF}, which needs no pad, so the result is 02 02 00 FF.
     */
    protected static byte[] encodeInteger(BigInteger value) {
        byte[] valueBytes = value.toByteArray();
        // When the first value byte has its high bit set, a 0x00 is placed before the value and
        // counted in the length.
        boolean paddingByte = ((valueBytes[0] & 0x80) != 0);
        byte[] rv;
        // Counts of 128 or more need the long form: 0x81 plus one length byte below 256, and 0x82
        // plus two big-endian length bytes from 256 up.
        if ( valueBytes.length >= 128 ) {
            // 0x02 0x82 len len {0x00} <valueBytes>
            if ( valueBytes.length >= 256 ) {
                rv = new byte[valueBytes.length + (paddingByte ? 5 : 4)];
                rv[0] = 0x02;
                rv[1] = (byte)0x82;
                // High length byte then low. A 2048-bit modulus has 257 bytes from toByteArray,
                // its leading zero included, which gives 0x01 0x01.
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
            // rv[2] is never written, so it keeps the array's zero default and serves as the 0x00
            // pad before the value copied at offset 3.
            if (paddingByte) {
                System.arraycopy(valueBytes, 0, rv, 3, valueBytes.length);
            } else {
                System.arraycopy(valueBytes, 0, rv, 2, valueBytes.length);
            }                
        }
        return rv;
    }

    /**
     * Puts the modulus and exponent INTEGERs into a SEQUENCE held in buf, then prefixes an outer
     * SEQUENCE header, an AlgorithmIdentifier holding the rsaEncryption OID and a NULL, and a BIT
     * STRING header, and places buf last.
     */
    public static byte[] encodePublicKey(BigInteger modulus,
        BigInteger exponent) {
        byte[] mod = encodeInteger(modulus);
        byte[] exp = encodeInteger(exponent);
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
        // Index 18, left zero, is the NULL's length. The last index, also left zero, is the BIT
        // STRING's unused-bits count. Bytes 2-3 and 21-22 are length slots filled in per key.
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
        // keyLength is the content size of the inner SEQUENCE. With a 2048-bit modulus (261
        // encoded bytes) and exponent 65537 (5 bytes) it is 266, which takes the 0x82 form and
        // makes buf 270 bytes.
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
        // The outer length counts 18, 19 or 20 header bytes besides buf, so the forms change at
        // 110 and 237 bytes of buf.
        if (buf.length >= 110) {
            if (buf.length >= 237) {
                rv = new byte[buf.length + asnBuf.length];
                System.arraycopy(asnBuf, 0, rv, 0, asnBuf.length);
                // The outer length is the 20 header bytes after the first four plus buf. For a buf
                // of 270 it is 290, written as 0x01 0x22, and the BIT STRING length is 271: buf
                // plus the unused-bits byte.
                rv[2] = (byte)((buf.length + 20) >> 8);
                rv[3] = (byte)(buf.length + 20);
                rv[21] = (byte)((buf.length + 1) >> 8);
                rv[22] = (byte)(buf.length + 1);
                System.arraycopy(buf, 0, rv, asnBuf.length, buf.length);
            } else {
                rv = new byte[buf.length + asnBufMedium.length];
                System.arraycopy(asnBufMedium, 0, rv, 0, asnBufMedium.length);
                // In the 0x81 form, the outer length buf+19 and the BIT STRING length buf+1 each
                // take a single byte after their markers.
                rv[2] = (byte)(buf.length + 19);
                rv[20] = (byte)(buf.length + 1);
                System.arraycopy(buf, 0, rv, asnBufMedium.length, buf.length);
            }
        } else {
            rv = new byte[buf.length + asnBufShort.length];
            System.arraycopy(asnBufShort, 0, rv, 0, asnBufShort.length);
            // In the short form, the bytes at 1 and 18 hold buf+18 and buf+1 directly, with no
            // length marker.
            rv[1] = (byte)(buf.length + 18);
            rv[18] = (byte)(buf.length + 1);
            System.arraycopy(buf, 0, rv, asnBufShort.length, buf.length);
        }

        return rv;        
    }
    
    public String getAlgorithm()
    {
        return "RSA";
    }

    public byte[] getEncoded()
    {
        try {
            // Returns the first element of JSAFE's RSAPublicKeyBER key data. A
            // JSAFE_UnimplementedException is turned into an unchecked IllegalStateException with
            // no message.
            return jsafeKey.getKeyData("RSAPublicKeyBER")[0];
        } catch ( JSAFE_UnimplementedException uex ) {
            throw new IllegalStateException();
        }
    }

    public String getFormat()
    {
        return "PKCS1";
    }
    public JSAFE_PublicKey getJsafeKey() {
        return jsafeKey;
    }
    public BigInteger getModulus()
    {
        // Null when the byte-array constructor could not read the values back from JSAFE.
        return this.modulus;
    }

    public BigInteger getPublicExponent()
    {
        return this.exponent;
    }

    /**
     * Parses keyData starting at offset 0 with the "Java" argument and stores the result in
     * jsafeKey. The byte-array constructor needs this before it reads key data back.
     */
    private void loadKey(byte[] keyData) {
        try {
            jsafeKey = JSAFE_PublicKey.getInstance(keyData, 0, "Java");
        } catch (JSAFE_UnimplementedException uex) {
            throw new IllegalStateException();
        }                
    }
}
