package com.zalmerix.ecc.rsa;

/**
 * Marker of the RSA public and private keys.
 */
public interface RSAKey {
}
