/*
 * Presents a com.zalmerix.ecc.rsa.RSAPrivateKey, together with a modulus and exponents, as a
 * java.security RSAPrivateKey, and encodes them as PKCS#8 DER by hand. One constructor derives the
 * private exponent from the wrapped key. The other takes it ready-made and builds the wrapped key
 * from the prime, exponent and coefficient arguments. getEncoded builds each DER piece in its own
 * DEROutputStream and concatenates them, so each length prefix is the sum of its children's sizes.
 */
package com.zalmerix.tls.provider.key;

import com.zalmerix.security.cert.der.DerInteger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class ZalmerixRsaPrivateKey implements RSAPrivateKey
{

    private com.zalmerix.ecc.rsa.RSAPrivateKey key;
    BigInteger modulus;
    BigInteger publicExponent;
    BigInteger privateExponent;
    
    public ZalmerixRsaPrivateKey(com.zalmerix.ecc.rsa.RSAPrivateKey key, BigInteger modulus, BigInteger publicExponent)
    {
		this.key = key;
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		// privateExponent is the inverse of publicExponent modulo (key.q() - 1)(key.p() - 1). With
		// 11 and 5 and an exponent of 3, the product is 40 and the result is 27, since 3 * 27 = 81
		// = 2 * 40 + 1. modInverse throws ArithmeticException when no inverse exists.
		BigInteger factor = BigInteger.valueOf(1L);
		this.privateExponent = publicExponent.modInverse(((key.q().subtract(factor)).multiply(key.p().subtract(factor))));
	}
    
    public ZalmerixRsaPrivateKey(BigInteger modulus, BigInteger publicExp, BigInteger privateExp, 
                                 BigInteger prime1, BigInteger prime2, BigInteger exponent1, 
                                 BigInteger exponent2, BigInteger coefficient)
    {
        // modulus is not passed to the wrapped key; it and the two exponents are kept only in this
        // object's fields.
        key = new com.zalmerix.ecc.rsa.RSAPrivateKey(prime1, prime2, exponent1, exponent2, coefficient);
        this.modulus = modulus;
        this.publicExponent = publicExp;
        this.privateExponent = privateExp;
    }
    
    public String getAlgorithm()
    {
        return "RSA";
    }
    
    public byte[] getEncoded()
    {
        byte[] rsa = new byte[]{(byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0xd, (byte)0x1, (byte)0x1, (byte)0x1};
        
        com.zalmerix.security.cert.der.DEROutputStream os0 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os1 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os2 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os3 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os4 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os5 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os6 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os7 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os8 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream rsaKey = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream keyOctets = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream algorithmId = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream keyInfo = new com.zalmerix.security.cert.der.DEROutputStream();
        
        try
        {
            // os0 holds the INTEGER 0 and is written twice: once as the version of the inner key
            // sequence and once as the version of the outer structure.
            os0.writeInteger(new DerInteger(0));
            os1.writeInteger(new DerInteger(modulus));
            os2.writeInteger(new DerInteger(publicExponent));
            os3.writeInteger(new DerInteger(privateExponent));
            os4.writeInteger(new DerInteger(key.p()));
            os5.writeInteger(new DerInteger(key.q()));
            os6.writeInteger(new DerInteger(key.dP()));
            os7.writeInteger(new DerInteger(key.dQ()));
            os8.writeInteger(new DerInteger(key.qInv()));
            
            // 0x30 opens a DER SEQUENCE whose length is the summed size of the nine encoded
            // integers that follow in PKCS#1 order; reordering them changes what parsers read.
            rsaKey.write(0x30);
            rsaKey.writeLength(os0.size()+os1.size()+os2.size()+os3.size()+os4.size()+os5.size()+os6.size()+os7.size()+os8.size());
            rsaKey.write(os0.toByteArray());
            rsaKey.write(os1.toByteArray());
            rsaKey.write(os2.toByteArray());
            rsaKey.write(os3.toByteArray());
            rsaKey.write(os4.toByteArray());
            rsaKey.write(os5.toByteArray());
            rsaKey.write(os6.toByteArray());
            rsaKey.write(os7.toByteArray());
            rsaKey.write(os8.toByteArray());
            
            // Tag 4 wraps the whole inner sequence as an OCTET STRING, the form PKCS#8 uses for
            // the private key field.
            keyOctets.write(4);
            keyOctets.writeLength(rsaKey.size());
            keyOctets.write(rsaKey.toByteArray());
            algorithmId.write(0x30);
            // The fixed 13 must equal the bytes that follow it: the 9 OID bytes in rsa, plus two
            // tag-and-length bytes for the OID and two for the NULL. Changing rsa therefore means
            // changing this number.
            algorithmId.writeLength(13);
            algorithmId.writeTaggedBytes((byte)6, rsa);
            algorithmId.writeNull();
            
            // The outer SEQUENCE holds the version, the algorithm identifier and the key octets,
            // and its length sums those three parts.
            keyInfo.write(0x30);
            keyInfo.writeLength(os0.size()+algorithmId.size()+keyOctets.size());
            keyInfo.write(os0.toByteArray());
            keyInfo.write(algorithmId.toByteArray());
            keyInfo.write(keyOctets.toByteArray());
        }
        catch (IOException ex)
        {
            // Any IOException while writing returns null instead of a partial encoding.
            return null;
        }
        
        return keyInfo.toByteArray();
    }
    
    public String getFormat()
    {
        return "PKCS8";
    }
    
    public com.zalmerix.ecc.rsa.RSAPrivateKey getKey()
    {
        return key;
    }
    
    public BigInteger getModulus()
    {
        return modulus;
    }
    
    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }
    
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }
}
