/*
 * Represents a DSA public key as p, q and g in the inherited params field, plus the public value
 * y.
 */
package com.zalmerix.tls.provider.key;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

/**
 * <p>DSA public key</p>
 *
 */
public final class DSAPublicKeyImpl extends DsaKeyBase implements DSAPublicKey
{
    private BigInteger publicValue;

    public DSAPublicKeyImpl(BigInteger p, BigInteger q, BigInteger g, BigInteger publicValue) {
        params = new DsaParameters(p, q, g);
        this.publicValue = publicValue;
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
        // No encoding is produced even though getFormat reports DER, so callers that need the
        // values must read them through getY and the inherited parameters.
        return null;
    }

    /**
     * @see java.security.Key#getFormat()
     */
    public String getFormat()
    {
        return new String("DER");
    }

    /**
     * @see java.security.interfaces.DSAPublicKey#getY()
     */
    public BigInteger getY() {
        return publicValue;
    }
}
