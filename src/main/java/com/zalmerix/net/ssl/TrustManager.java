package com.zalmerix.net.ssl;

import javax.security.cert.X509Certificate;

/**
 * Decides whether a peer's certificate chain is trusted. The error bits are those the
 * certificate store found: 0x01 a certificate not issued by the next one, 0x02 a certificate
 * outside its validity, 0x04 a top certificate not self-signed, 0x08 a signature that does not
 * verify, 0x10 no certificate of the chain trusted.
 */
public interface TrustManager {
    /**
     * @param chain the chain as built, leaf first
     * @param error the error bits, 0 when none
     * @param ctx the object given with setTrustManager
     * @return true to accept the chain
     */
    boolean certificateCallback(X509Certificate[] chain, int error, Object ctx);
}
