package com.zalmerix.net.ssl;

/**
 *
 * A callback interface implemented by users that allows the SSL package
 * to determine if there is a match between the expected hostname and
 * the hostname in the server's certificate produced during the SSL 
 * handshake. If the method returns true, the connection should proceed.
 * If the method returns false, the certificate is rejected.
 * <p>
 * Installing an instance of this class is not required. 
 */

public interface HostnameVerifier {

    /**
    * Check the given hostname against the subjectDN in the server's certificates.
    * @param expectedHost The hostname you currently connect to.
    * @param actualHost The hostname taken from the server's certificate.
    * @return True if the actualHost is allowed to be connected, False to disconnect.
    */
    public boolean verify(String expectedHost, String actualHost);

}
