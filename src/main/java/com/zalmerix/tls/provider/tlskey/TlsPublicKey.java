package com.zalmerix.tls.provider.tlskey;

import java.security.PublicKey;

/**
 * Common interface for all public keys used in TLS.
 */
public interface TlsPublicKey extends PublicKey
{
}
