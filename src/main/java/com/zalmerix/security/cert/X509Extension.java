package com.zalmerix.security.cert;

import java.util.Vector;

/**
 * The extensions of an X.509 certificate, by OID string.
 */
public interface X509Extension {
    Vector getCriticalExtensionOIDs();

    Vector getNonCriticalExtensionOIDs();

    byte[] getExtensionValue(String oid);

    boolean hasUnsupportedCriticalExtension();
}
