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
		BigInteger factor = BigInteger.valueOf(1L);
		this.privateExponent = publicExponent.modInverse(((key.q().subtract(factor)).multiply(key.p().subtract(factor))));
	}
    
    public ZalmerixRsaPrivateKey(BigInteger modulus, BigInteger publicExp, BigInteger privateExp, 
                                 BigInteger prime1, BigInteger prime2, BigInteger exponent1, 
                                 BigInteger exponent2, BigInteger coefficient)
    {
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
        com.zalmerix.security.cert.der.DEROutputStream os9 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os10 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os11 = new com.zalmerix.security.cert.der.DEROutputStream();
        com.zalmerix.security.cert.der.DEROutputStream os12 = new com.zalmerix.security.cert.der.DEROutputStream();
        
        try
        {
            os0.writeInteger(new DerInteger(0));
            os1.writeInteger(new DerInteger(modulus));
            os2.writeInteger(new DerInteger(publicExponent));
            os3.writeInteger(new DerInteger(privateExponent));
            os4.writeInteger(new DerInteger(key.p()));
            os5.writeInteger(new DerInteger(key.q()));
            os6.writeInteger(new DerInteger(key.dP()));
            os7.writeInteger(new DerInteger(key.dQ()));
            os8.writeInteger(new DerInteger(key.qInv()));
            
            os9.write(0x30);
            os9.writeLength(os0.size()+os1.size()+os2.size()+os3.size()+os4.size()+os5.size()+os6.size()+os7.size()+os8.size());
            os9.write(os0.toByteArray());
            os9.write(os1.toByteArray());
            os9.write(os2.toByteArray());
            os9.write(os3.toByteArray());
            os9.write(os4.toByteArray());
            os9.write(os5.toByteArray());
            os9.write(os6.toByteArray());
            os9.write(os7.toByteArray());
            os9.write(os8.toByteArray());
            
            os10.write(4);
            os10.writeLength(os9.size());
            os10.write(os9.toByteArray());
            os11.write(0x30);
            os11.writeLength(13);
            os11.writeTaggedBytes((byte)6, rsa);
            os11.writeNull();
            
            os12.write(0x30);
            os12.writeLength(os0.size()+os11.size()+os10.size());
            os12.write(os0.toByteArray());
            os12.write(os11.toByteArray());
            os12.write(os10.toByteArray());
        }
        catch (IOException ex)
        {
            return null;
        }
        
        return os12.toByteArray();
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
