package com.zalmerix.net.ssl.trust;

import com.zalmerix.net.ssl.TrustManager;

import java.io.Serializable;

import javax.security.cert.X509Certificate;

/**
 * The trust manager a certificate store starts with: it accepts a chain with no error.
 */
public final class DefaultTrustManager implements TrustManager, Serializable {
    /**
     * Only error code 0 passes. The chain and the context are not looked at.
     */
    public boolean certificateCallback(X509Certificate[] chain, int error, Object ctx) {
        return error == 0;
    }
}
