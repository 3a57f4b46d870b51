/*
 * Base for RSA primitives that map a BigInteger to a BigInteger under a key set by setKey and
 * dropped by reset; checkRange serves subclasses before they compute.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

public abstract class RSAPrimitive {
    public abstract BigInteger calc(BigInteger input);

    public abstract void reset();

    public abstract void setKey(RSAKey key);

    /**
     * Refuses a representative outside 0 .. n-1.
     */
    protected void checkRange(BigInteger input, BigInteger n) {
        if (input.signum() < 0 || input.compareTo(n) >= 0) {
            throw new IllegalArgumentException("representative out of range");
        }
    }
}
