package com.zalmerix.net.ssl;

import java.security.Principal;

import javax.security.cert.X509Certificate;

/**
 * Object for the default trust manager. It receives the certificate and
 * determines whether that certificate should be trusted. 
 * <p> It is used for the HTTPS connections only.
 */

final class HttpsURLTrustManager implements TrustManager {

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

     int cnIndex = aX500Dn.getName().indexOf("CN=");
    
    // commonName field starts imediatly after "cn=".
    return aX500Dn.getName().substring(cnIndex+"CN=".length());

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
