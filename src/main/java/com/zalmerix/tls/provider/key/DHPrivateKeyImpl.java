package com.zalmerix.tls.provider.key;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * <p>Diffie-Hellman private key.</p>
 *
 */
public final class DHPrivateKeyImpl implements PrivateKey
{
    private BigInteger prime;
    private BigInteger base;
    private BigInteger privateValue;

    public DHPrivateKeyImpl(BigInteger prime, BigInteger base, BigInteger privateValue)
    {
        this.prime = prime;
        this.base = base;
        this.privateValue = privateValue;
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    public String getAlgorithm()
    {
        return "DH";
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded()
    {
        return null;
    }

    /**
     * @see java.security.Key#getFormat()
     */
    public String getFormat()
    {
        return "NONE";
    }

    /**
     * @return the private exponent
     */
    public BigInteger getPrivateValue()
    {
        return privateValue;
    }

    /**
     * @return the agreed upon base
     */
    public BigInteger getBase()
    {
        return base;
    }

    /**
     * @return the agreed upon prime
     */
    public BigInteger getPrime()
    {
        return prime;
    }
}
