package com.zalmerix.net.ssl;

import java.security.Principal;

import javax.security.cert.X509Certificate;

/**
 * Object for the default trust manager. It receives the certificate and
 * determines whether that certificate should be trusted. 
 * <p> It is used for the HTTPS connections only.
 */

final class HttpsURLTrustManager implements TrustManager {

    /**
     * Any validation error rejects the chain before the hostname is looked at. With no
     * HostnameCheck, a valid chain is accepted. The name checked is the CN of the first
     * certificate.
     */
    public boolean certificateCallback (X509Certificate chain[], int valid_error, Object aHC) {
    HostnameCheck c = (HostnameCheck)aHC;
    if(valid_error != 0) {
      return false;
    } else {
      String hostname = extractCommonName(chain[0].getSubjectDN());
          if(aHC!=null) {
            return c.verifier.verify(c.expectedHost, hostname);
          } else {
            return true;
          }
    }
    }

  private String extractCommonName(Principal aX500Dn){

     String name = aX500Dn.getName();
     // Case-sensitive and first match only. Example: "CN=host1, O=Org" yields "host1". Without a
     // CN, null is passed to the verifier.
     int cnIndex = name.indexOf("CN=");
     if (cnIndex < 0) {
       return null;
     }
    // commonName field starts imediatly after "cn=" and ends before the next ", ".
    int end = name.indexOf(", ", cnIndex);
    return name.substring(cnIndex+"CN=".length(), end < 0 ? name.length() : end);

  }

  public class HostnameCheck {
    public String expectedHost;    
    public HostnameVerifier verifier;

    public HostnameCheck(String h, HostnameVerifier v) {
      expectedHost = h;
      verifier = v;
    }

  }
}
