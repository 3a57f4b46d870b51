/*
 * Holds a Diffie-Hellman prime, generator and public value as a java.security.PublicKey, and
 * serializes them with the record layer's Encoding helpers.
 */
package com.zalmerix.tls.provider.key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

public final class DhPublicKey implements PublicKey
{
    private BigInteger prime;
    private BigInteger publicValue;
    private BigInteger generator;
    
    /**
     * The arguments come in the order public value, prime, generator, which differs from the order
     * getEncoded writes them.
     */
    public DhPublicKey(BigInteger publicValue, BigInteger prime, BigInteger generator)
    {
        this.publicValue = publicValue;
        this.prime = prime;
        this.generator = generator;
    }
    
    public String getAlgorithm()
    {
        return "DH";
    }
    
    public byte[] getEncoded()
    {
        // Writes prime, then generator, then public value, each converted to unsigned bytes and
        // passed to writeBytes16, and readers must expect that order. An IOException from the
        // stream makes the method return null.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            com.zalmerix.tls.record.Encoding.writeBytes16(com.zalmerix.tls.record.Encoding.toUnsignedBytes(prime), baos);
            com.zalmerix.tls.record.Encoding.writeBytes16(com.zalmerix.tls.record.Encoding.toUnsignedBytes(generator), baos);
            com.zalmerix.tls.record.Encoding.writeBytes16(com.zalmerix.tls.record.Encoding.toUnsignedBytes(publicValue), baos);
            return baos.toByteArray();
        }
        catch (IOException ioe)
        {
        }
        return null;
    }
    
    public String getFormat()
    {
        return "TLS";
    }
    
    public BigInteger getGenerator()
    {
        return generator;
    }
    
    public BigInteger getPrime()
    {
        return prime;
    }
    
    public BigInteger getPublicValue()
    {
        return publicValue;
    }
    

}
