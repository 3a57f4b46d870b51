/*
 * Walks a certificate chain in order and returns the code for the first server-gated-crypto usage
 * found in any certificate's extended key usage extension. A null chain, or a chain where no
 * certificate carries either usage, gives 0.
 */
package com.zalmerix.security.cert.der;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * Classifies an RSA chain for server-gated crypto by the extended key usages of its
 * certificates: 0 none, 1 Netscape server-gated crypto, 2 the Microsoft usage.
 */
public final class CaClassifier {
    private final X509Certificate[] chain;

    public CaClassifier(X509Certificate[] chain) {
        this.chain = chain;
    }

    public int classify() {
        for (int i = 0; chain != null && i < chain.length; i++) {
            byte[] usages = ((X509CertificateImpl)chain[i]).getExtensionValue("2.5.29.37");
            if (usages == null) {
                continue;
            }
            try {
                DerReader reader = new DerReader();
                reader.begin(usages, usages.length, 0);
                // begin has entered the outer SEQUENCE, so each pass reads one purpose OID and
                // copies its content bytes for lookup in OidTable; the first match in the first
                // matching certificate decides the result.
                while (reader.getOffset() < usages.length) {
                    DerHeader oid = DerReader.readHeader(usages, reader.getOffset());
                    reader.skipElement();
                    byte[] value = new byte[oid.getLength()];
                    System.arraycopy(usages, oid.getOffset(), value, 0, value.length);
                    switch (OidTable.findOidIndex(value)) {
                      case OidTable.OID_NETSCAPE_SGC:
                        return 1;
                      case OidTable.OID_MS_CERT_TYPE:
                        return 2;
                      default:
                    }
                }
            } catch (CertificateEncodingException e) {
                // a damaged extension gives no classification
            }
        }
        return 0;
    }
}
