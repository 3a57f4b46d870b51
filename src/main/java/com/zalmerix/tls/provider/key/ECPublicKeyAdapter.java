/*
 * Wraps an elliptic-curve public key spec so it can be used as a TlsPublicKey. Algorithm, encoding
 * and format all come from the spec, which getSpec also exposes.
 */
package com.zalmerix.tls.provider.key;

import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.tls.provider.tlskey.TlsPublicKey;

/**
 * <b>TLS PUBLIC KEY</b>
 */
public final class ECPublicKeyAdapter implements TlsPublicKey {
    private ECPublicKeySpec spec;

    public ECPublicKeyAdapter(ECPublicKeySpec key) {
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

    public ECPublicKeySpec getSpec() {
        return spec;
    }
}
