/*
 * Applies the public-key operation for RSAPrimitive: calc range-checks input against the key's n()
 * and returns input raised to e() modulo n(). setKey takes only an RSAPublicKey, and after reset
 * calc throws.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

public final class RSAEP extends RSAPrimitive {
    RSAPublicKey pKey;

    public RSAEP(RSAPublicKey key) {
        pKey = key;
    }
    public BigInteger calc(BigInteger input) {
        if (pKey == null) {
            throw new IllegalStateException("no public key");
        }
        checkRange(input, pKey.n());
        return input.modPow(pKey.e(), pKey.n());
    }
    public void reset() {
        pKey = null;
    }
    public void setKey(RSAKey key) {
        if (key instanceof RSAPublicKey) {
            pKey = (RSAPublicKey)key;
        } else {
            throw new IllegalArgumentException("not public key.");
        }
    }
}
