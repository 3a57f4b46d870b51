package com.zalmerix.ecc.interfaces;

/**
 * A public key; its encoding is the uncompressed X9.62 point.
 */
public interface ECPublicKey extends ECKey {
}
