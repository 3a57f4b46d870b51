/*
 * Stores eight RSA private-key integers exactly as given and hands back the same references.
 * Nothing is copied, checked or computed, so null arguments come back as null. Sharing the
 * references is harmless because BigInteger is immutable.
 */
package com.zalmerix.tls.provider.key;

import java.math.BigInteger;

/**
 * Rsa private components.  Mainly a bean that holds components.
 */
public final class RsaPrivateComponents
{

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;
    
    /**
     * The parameters follow the PKCS#1 RSAPrivateKey sequence after its version: modulus, public
     * exponent, private exponent, two primes, two exponents, coefficient. The RSA key classes here
     * take the same order.
     */
    public RsaPrivateComponents(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, 
                                BigInteger prime1, BigInteger prime2, BigInteger exponent1, 
                                BigInteger exponent2, BigInteger coefficient)
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
    }
    
    public BigInteger getCoefficient()
    {
        return coefficient;
    }
    
    public BigInteger getModulus()
    {
        return modulus;
    }
    
    public BigInteger getExponent1()
    {
        return exponent1;
    }
    
    public BigInteger getExponent2()
    {
        return exponent2;
    }
    
    public BigInteger getPrime1()
    {
        return prime1;
    }
    
    public BigInteger getPrime2()
    {
        return prime2;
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
