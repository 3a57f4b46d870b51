/*
 * Represents a DSA private key as the p, q and g domain parameters, held in the params field
 * inherited from DsaKeyBase, together with the private value x, and can serialize them into DER
 * bytes.
 */
package com.zalmerix.tls.provider.key;

import com.zalmerix.security.cert.der.DEROutputStream;
import com.zalmerix.security.cert.der.DerInteger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

/**
 * <p>DSA private key</p>
 *
 */
public final class DSAPrivateKeyImpl extends DsaKeyBase implements DSAPrivateKey
{
    private BigInteger privateValue;

    public DSAPrivateKeyImpl(BigInteger p, BigInteger q, BigInteger g, BigInteger privateValue) {
        params = new DsaParameters(p, q, g);
        this.privateValue = privateValue;
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    public String getAlgorithm()
    {
        return new String("DSA");
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded()
    {
        // tout collects the three parameters, so their total length is known before sout writes
        // them under tag 0x30, the DER SEQUENCE tag. x then follows that sequence in sout rather
        // than sitting inside it.
        DEROutputStream sout = new DEROutputStream();
        DEROutputStream tout = new DEROutputStream();
        try {
            tout.writeInteger(new DerInteger(params.getP()));
            tout.writeInteger(new DerInteger(params.getQ()));
            tout.writeInteger(new DerInteger(params.getG()));
            sout.writeTaggedBytes((byte)0x30, tout.toByteArray());
            sout.writeInteger(new DerInteger(privateValue));
        } catch (IOException ioex) {
            // If any write fails, the method returns null rather than a partial encoding.
            return null;
        }
        return sout.toByteArray();
    }

    /**
     * @see java.security.Key#getFormat()
     */
    public String getFormat()
    {
        return new String("DER");
    }

    /**
     * @see java.security.interfaces.DSAPrivateKey#getX()
     */
    public BigInteger getX()
    {
        return privateValue;
    }
}
