/*
 * Stores DSA p, q and g values and returns them through the DSAParams getters.
 */
package com.zalmerix.tls.provider.key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public final class DsaParameters implements DSAParams
{
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger base;
    
    /**
     * Each value is rebuilt from its toByteArray bytes, which gives an equal BigInteger in a new
     * object. A null argument throws NullPointerException.
     */
    DsaParameters(BigInteger prime, BigInteger subprime, BigInteger base)
    {
        this.prime = new BigInteger(prime.toByteArray());
        this.subprime = new BigInteger(subprime.toByteArray());
        this.base = new BigInteger(base.toByteArray());
    }
    
    public BigInteger getG()
    {
        return base;
    }
    
    public BigInteger getP()
    {
        return prime;
    }
    
    public BigInteger getQ()
    {
        return subprime;
    }

}
