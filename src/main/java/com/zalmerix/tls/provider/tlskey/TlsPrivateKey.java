package com.zalmerix.tls.provider.tlskey;

import java.security.PrivateKey;

/**
 * Common interface for all private keys used in TLS.
 */
public interface TlsPrivateKey extends PrivateKey
{
}
