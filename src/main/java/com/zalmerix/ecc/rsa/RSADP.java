/*
 * Applies the private-key RSA operation using the CRT values of an RSAPrivateKey, after checkRange
 * tests the input against the modulus p*q.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

public final class RSADP extends RSAPrimitive {
    RSAPrivateKey pKey;

    public RSADP(RSAPrivateKey key) {
        pKey = key;
    }
    public BigInteger calc(BigInteger input) {
        if (pKey == null) {
            throw new IllegalStateException("no private key");
        }

        checkRange(input, pKey.p().multiply(pKey.q()));

        // CRT recombination
        BigInteger m1 = input.modPow(pKey.dP(), pKey.p());
        BigInteger m2 = input.modPow(pKey.dQ(), pKey.q());
        // Computes h = ((m1 - m2) * qInv mod p) * q + m2; BigInteger.mod returns a non-negative
        // value even when m1 < m2.
        BigInteger h = m1.subtract( m2);
        h = h.multiply(pKey.qInv());
        h = h.mod(pKey.p());
        h = h.multiply(pKey.q());
        h = h.add(m2);
                return h;
    }
    /**
     * Drops the key, so calc throws until setKey runs again; RSA.init calls setKey when it reuses
     * an instance.
     */
    public void reset() {
        pKey = null;
    }
    public void setKey(RSAKey key) {
        if(key instanceof RSAPrivateKey) {
            pKey = (RSAPrivateKey)key;
        }
        else {
            throw new IllegalArgumentException("not private key.");
        }
    }
}
