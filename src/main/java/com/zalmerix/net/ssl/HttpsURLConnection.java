package com.zalmerix.net.ssl;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.http.HttpClientBase;
import com.zalmerix.net.ssl.http.HttpConnectionBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * URL connection that routes https URLs through HttpsClient and all other protocols to the base
 * class.
 */
public class HttpsURLConnection extends HttpConnectionBase {

    private SSLContext sslr = null;
    protected HostnameVerifier hostnameVerifier = null;
    protected SSLSocketFactory sslSocketFactory = null;

    protected static HostnameVerifier defaultHostnameVerifier = new HttpsURLHostnameVerifier();
    protected static SSLSocketFactory defaultSslSocketFactory = null;

    /**
    * Constructor.
    * @param url URL of<ul><li>the file
    * <li>the destination resource<li>the remote object.</ul> 
    * @throws java.io.IOException
    * If an I/O error occurs.
    * @see com.zalmerix.net.ssl.SSLContext
    */

    public HttpsURLConnection (URL url) throws IOException {
        super (url, null);
        // A new context per connection, which loads the built-in root certificates.
        sslr = new SSLContext ();
        hostnameVerifier = defaultHostnameVerifier;
        synchronized (this) {
            // Copies the current default. Later calls to setDefaultSSLSocketFactory do not affect
            // this connection.
            sslSocketFactory = defaultSslSocketFactory;
        }
    }

    /**
     * Constructor. 
     * @param url URL of<ul><li>the file
     * <li>the destination resource
     * <li>the remote object.</ul>
     * @param sslr API for an implementation of a SSL/TLS context. 
     * @exception java.io.IOException If an I/O error occurs.
     * @see com.zalmerix.net.ssl.SSLContext
     *
     */

    public HttpsURLConnection (URL url, SSLContext sslr) throws IOException {
        super (url, null);
        this.sslr = sslr;
        hostnameVerifier = defaultHostnameVerifier;
        synchronized (this) {
            sslSocketFactory = defaultSslSocketFactory;
        }
    }

    /**
    * If the connection has not been established, this method will create
    * a new HttpsClient object.
    * @throws java.io.IOException If the HTTPS client cannot be initiated.
    */

    public void connect () throws IOException {
        // Repeated calls after a successful connect do nothing.
        if (connected)
            return;
        if (url.getProtocol().equalsIgnoreCase("https")) {
            // An existing client is reused. The trust manager is installed on every connect with
            // the URL host and the current verifier, so setHostnameVerifier must come before
            // connect.
            if (httpClient == null)
                httpClient = new HttpsClient (url, sslr);
            ((HttpsClient)httpClient).setTrustManagerAndInfo(url.getHost(), hostnameVerifier);
            connected = true;
        } else
                super.connect();
     }

    /**
     * Get the SSL cipher suite in use on this connection.
     * @return A string representing the cipher suite.
     * <br>If the SSL connection fails, this method returns null. 
     */
    public String getCipherSuite() {
        // Gives null before connect and until a handshake has completed, because the session is
        // set only by the handshake listener.
        if (httpClient instanceof HttpsClient) {
            HttpsClient client = (HttpsClient)httpClient;
            if (client == null)
                    return null;
            SSLSession sess = client.getSSLSession();
            if (sess == null)
                    return null;
            return sess.getCipherSuite();
        } else {
                return null;
        }
    }

    /**
     * Gets an instance of the default HostnameVerifier.
     * @return A HostnameVerifier.
     */
    public static synchronized HostnameVerifier getDefaultHostnameVerifier() {
        return defaultHostnameVerifier;
    }

    /**
     * Gets the default factory.
     * @return default SSLSocketFactory.
     */
    public static synchronized SSLSocketFactory getDefaultSSLSocketFactory() {
        return defaultSslSocketFactory;
    }

    /**
     * Returns a HostnameVerifier that can be used for certificate/hostname verification.
     * @return hostnameVerifier for certificate/hostname verification.
     */
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
    protected HttpClientBase getNewClient (URL url) throws IOException {
        // Every new client shares this connection's context and its loaded certificates.
        return new HttpsClient (url,sslr);
    }

    /**
     * Gets the SSLSocketFactory object.
     * @return SSLSocketFactory.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Get the server's certificate chain.
     * @return server's certificate chain;
     *<br> If the SSL connection fails, this method returns null.
     */
    public X509Certificate[] getServerCertificateChain() {
        // Gives null until connected, until the handshake completes, or when the peer is
        // unverified.
        HttpsClient client = (HttpsClient)httpClient;
        if (client == null)
                return null;
        SSLSession sess = client.getSSLSession();
        if (sess == null)
                return null;
        try {
            return sess.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
                return null;
        }
    }

    /**
    * Load client local identity 
    * @param is Input stream.
    * @param aStr Character data used when loading the identity.
    * @throws java.security.KeyManagementException Private key cannot be loaded.
    */

    public void loadLocalIdentity( InputStream is, char[] aStr )
          throws KeyManagementException {
        sslr.loadLocalIdentity( is, aStr );
    }

    /**
    * Loads the client's trusted certificates.
    * @param infile input file containing trusted certificates
    * @throws java.security.KeyManagementException If the certificate cannot be loaded.
    * @throws javax.net.ssl.SSLException If the file is not found.
    * @throws java.io.IOException If an I/O error occurs.
    */
    public void loadTrustedCertificate(String infile)
            throws KeyManagementException, SSLException, IOException {
        InputStream is;
        try {
            is = new FileInputStream(infile);
            loadTrustedCertificates(is);
        } catch ( FileNotFoundException e) {
            // Only a missing file becomes an SSLException; other I/O errors propagate unchanged.
            throw new SSLException(Resources.getMessage("42") + e.getMessage());

        }
    }
    /**
    * Loads client trusted certificates from an input stream.
    * @param is Input stream containing certificates.
    * @throws java.security.KeyManagementException If the certificate cannot be loaded.
    */

    public void loadTrustedCertificates (InputStream is)
        throws KeyManagementException {
        sslr.loadTrustedCertificates (is);
    }

    /**
     * Sets a default HostnameVerifier called whenever the
     * URL hostname doesn't match the expected hostname.
     * @param v HostnameVerifier callback.
     */
    public static synchronized void setDefaultHostnameVerifier(HostnameVerifier v) {
        // Applies only to connections created afterwards, because each constructor copies the
        // default.
        defaultHostnameVerifier = v;
    }

    /**
     * Sets the default factory.
     * @param sf SSLSocketFactory
     */
    public static synchronized void setDefaultSSLSocketFactory(SSLSocketFactory sf) {
        defaultSslSocketFactory = sf;
    }

    /**
     * Sets the HostnameVerifier.
     * @param v HostnameVerifier.
     */
    public void setHostnameVerifier(HostnameVerifier v) {
        hostnameVerifier = v;
    }

    /**
     * Sets the SSLSocketFactory object.
     * @param sf SSLSocketFactory.
     */
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        sslSocketFactory = sf;
    }
}
