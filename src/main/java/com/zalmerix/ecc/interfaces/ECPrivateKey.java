package com.zalmerix.ecc.interfaces;

/**
 * A private key; its encoding is the secret scalar as an octet string of the order's length.
 */
public interface ECPrivateKey extends ECKey {
}
