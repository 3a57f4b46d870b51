/*
 * Adapts a JSAFE_PrivateKey to RSAPrivateKey by wrapping an existing key, loading one from eight
 * RSA component integers, or parsing PKCS#8 bytes. Checked JSAFE exceptions in the constructors
 * and in getEncoded become IllegalStateException, keeping only the message. The getters read back
 * through the wrapped key's getKeyData, so they rely on the component order that the array
 * constructor sets.
 */
package com.zalmerix.tls.provider.key;

import COM.rsa.jsafe.JSAFE_InvalidKeyException;
import COM.rsa.jsafe.JSAFE_PrivateKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class JsafeRsaPrivateKey implements RSAPrivateKey
{
    private JSAFE_PrivateKey jsafeKey;
    
    public JsafeRsaPrivateKey(JSAFE_PrivateKey key)
    {
        this.jsafeKey = key;
    }
    
    public JsafeRsaPrivateKey(BigInteger modulus, 
                              BigInteger publicExponent,
                              BigInteger privateExponent, 
                              BigInteger prime1, 
                              BigInteger prime2, 
                              BigInteger exponent1, 
                              BigInteger exponent2, 
                              BigInteger coefficient)
    {
        try
        {
            jsafeKey = JSAFE_PrivateKey.getInstance("RSA", "Java");
            // The arrays go in the order modulus, public exponent, private exponent, the two
            // primes, the two exponents, then the coefficient; getModulus and getPrivateExponent
            // read indexes 0 and 2 of this layout. toByteArray gives signed big-endian bytes, so a
            // positive value whose top bit is set keeps a leading zero byte.
            jsafeKey.setKeyData(new byte[][]{modulus.toByteArray(),
                                             publicExponent.toByteArray(),
                                             privateExponent.toByteArray(),
                                             prime1.toByteArray(),
                                             prime2.toByteArray(),
                                             exponent1.toByteArray(),
                                             exponent2.toByteArray(),
                                             coefficient.toByteArray()});
        }
        catch (JSAFE_UnimplementedException e)
        {
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            throw ise;
        }
        catch (JSAFE_InvalidKeyException e)
        {
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            throw ise;
        }
    }
    
    public JsafeRsaPrivateKey(byte[] pkcs8)
    {
        try
        {
            jsafeKey = JSAFE_PrivateKey.getInstance(pkcs8, 0, "Java");
        }
        catch (JSAFE_UnimplementedException e)
        {
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            throw ise;
        }
    }
    
    public String getAlgorithm()
    {
        return "RSA";
    }
    
    public byte[] getEncoded()
    {
        try
        {
            // Asks the wrapped key for its RSAPrivateKeyBER form and returns the first array it
            // hands back.
            return jsafeKey.getKeyData("RSAPrivateKeyBER")[0];
        }
        catch (JSAFE_UnimplementedException e)
        {
            throw new IllegalStateException();
        }
    }
    
    public String getFormat()
    {
        return "PKCS8";
    }
    
    public JSAFE_PrivateKey getJsafeKey()
    {
        return jsafeKey;
    }
    
    public BigInteger getModulus()
    {
        byte[][] components = jsafeKey.getKeyData();
        // new BigInteger(byte[]) reads the bytes as signed two's complement, which matches the
        // toByteArray output the component constructor stores.
        return new BigInteger(components[0]);
    }
    
    public BigInteger getPrivateExponent()
    {
        byte[][] components = jsafeKey.getKeyData();
        return new BigInteger(components[2]);
    }

}
