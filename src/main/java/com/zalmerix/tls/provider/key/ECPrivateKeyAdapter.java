/*
 * Wraps an elliptic-curve private key spec so it can be passed where a TlsPrivateKey is expected.
 * The Key methods forward to the spec, and getSpec hands the spec itself back.
 */
package com.zalmerix.tls.provider.key;

import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.tls.provider.tlskey.TlsPrivateKey;

/**
 * <b>TLS PRIVATE KEY</b>
 */
public final class ECPrivateKeyAdapter implements TlsPrivateKey {
    private ECPrivateKeySpec spec;
 
    public ECPrivateKeyAdapter(ECPrivateKeySpec key) {
        this.spec = key;
    }
    
    public String getAlgorithm() {
        return spec.getAlgorithm();
    }

    public byte[] getEncoded() {
        return spec.getEncoded();
    }

    public String getFormat() {
        return spec.getFormat();
    }
    
    public ECPrivateKeySpec getSpec() {
        return spec;
    }
}
