/*
 * Accepts a certificate hostname only when it exactly equals the expected one.
 */
package com.zalmerix.net.ssl;

final class HttpsURLHostnameVerifier implements HostnameVerifier {

  public boolean verify(String expectedHostname, String certHostname) {
      return expectedHostname.equals(certHostname);
  }

}
