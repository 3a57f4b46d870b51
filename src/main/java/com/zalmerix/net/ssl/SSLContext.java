package com.zalmerix.net.ssl;

import com.zalmerix.net.ssl.session.SessionDBAdapter;
import com.zalmerix.tls.TlsContext;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.a.TlsServerSocketFactory;
import javax.net.ssl.a.TlsSocketFactory;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/** 
* API for an implementation of an SSL/TLS context.
* <br>This class supports: <UL>
* <LI> random number management
* <LI> loading and managing trusted certificates used to
*     verify peer certificates
* <LI> specifying local certificate chains used to authenticate
*      this process to its peers
* <LI> enabling or disabling strong cipher suites
* <LI> enabling or disabling support for X.509 v1 authority
*      certificate fix
* <LI> setting exportable or exportable_with_key_exchange cipher suites
* <LI> enabling or disabling server-gated cryptography
* </UL>
* 
* @see java.security.SecureRandom
* @see java.security.Key 
* @see javax.net.ssl.SSLServerSocketFactory
* @see javax.net.ssl.SSLSocketFactory
* @see javax.security.cert
*
*/

public final class SSLContext {

    /**
     * Every setting of this class is delegated to this TlsContext.
     */
    TlsContext system;

        /**
         * Default public constructor.
         */

    public SSLContext() {
	system = new TlsContext();
	// Built-in roots are trusted from construction on; disableDefaultTrustedCertificates removes
	// them.
	system.getCredentials().initRootCertificates();
    }

    /**
     * Adds the authentication chain by which this context will be
     * verifiable to its peers.
     * The recipient should be aware that if any of the certificates
     * (from one level up) in the authentication chain are not self-signed 
     * or trusted by the recipient, an authentication failure will result.
     * @param chain The chain of keys and public-key certificates that
     *  authenticates this context.
     * @param privateKey The private key associated with this context.
     */
    
    public void addAuthChain(X509Certificate chain[], PrivateKey privateKey) {
	system.getCredentials().addChain(chain, privateKey);
	// Cipher suites are reloaded after every change to local chains or keys; keep this call after
	// the credential update.
	system.loadCipherSuites();
    }

    /**
     * Adds a local authentication chain.
     * @param chain The chain of keys and public-key certificates that
     *     authenticates this context.
     * @param b_privateKey The private key associated with this context.
     */

    public void addAuthChain(X509Certificate chain[], byte []b_privateKey) {
	system.getCredentials().addChainEncoded(chain, b_privateKey);
	system.loadCipherSuites();
    }

    /**
     * Adds a key to be used in the RSA export key exchange process.
     * @param rsaKeyPair RSA key pair.
     * @exception InvalidKeyException key is not a valid RSA private key.
     * @exception NoSuchAlgorithmException RSA algorithm is needed.
     */

    public void addRSAExportKey(KeyPair rsaKeyPair) throws InvalidKeyException,
        NoSuchAlgorithmException {
        system.getCredentials().setKeyPair(rsaKeyPair);
	system.loadCipherSuites();
    }

    /**
     * Adds a trusted X.509 certificate.
     * @param trusted The certificate to be trusted for verification of 
     *           submitted certificates.
     * @exception CertificateException Certificate is not valid.
     */

    public void addTrustedCertificate(X509Certificate trusted) throws CertificateException {
        // Trusted certificates do not reload cipher suites, unlike local chains and keys.
        system.getCredentials().addTrustedCertificate(trusted);
    }

    /**
     * Disables all default trusted certificates.
     */

    public void disableDefaultTrustedCertificates() {
	system.getCredentials().removeBuiltInRoots();
    }

    /**
     * Generates a key pair for RSA_EXPORT ciphersuites. 
     * 
     * @param keysize The size of the keys to be generated.
     * @param rng The Random Number Generator to use for generating the key pair.
     * @return A key pair that was generated.
     * @exception NoSuchAlgorithmException key pair generation fails for some reason.
     * @see #addRSAExportKey
     */

    public KeyPair generateRSAExportKey(int keysize, SecureRandom rng) throws NoSuchAlgorithmException {
        return system.getCredentials().generateKeyPair(keysize, rng);
    }

    /**
     * Gets the authentication chain currently associated with this context.
     * @return The authentication chains associated with this context, or 
     * null if no authentication is associated with this context.
     */

    public X509Certificate[] getAuthChain(String rsa_or_dsa, int keysize) {
	// The chain is selected by key type and key size.
	return system.getCredentials().getChain(rsa_or_dsa, keysize);
    }

    /**
     * Gets the protocol used during the hello phase of the SSL connection.
     * @return The protocol used.
     */

    public String getHelloProtocol() {
	return system.getVersion();
    }

    /**
     * Specifies which version of the protocol should be used at handshake.
     * @param shake The context of SSL protocol. 
     * Also determines the final version used.
     * @return Instance of the new SSLContext created.
     */

    public static SSLContext getInstance(String shake) {
	SSLContext sslr = new SSLContext();
	// Throws IllegalArgumentException for an unsupported protocol.
	sslr.setHelloProtocol (shake);
	return sslr;
    }

    /**
     * Gets a configured SSLServerSocketFactory.
     * @return The configured factory.
     */

    public final SSLServerSocketFactory getServerSocketFactory() {
	// Each call returns a new factory bound to this context's TlsContext.
	return new TlsServerSocketFactory(system);
    }

    /**
     * Gets a configured SSLSocketFactory.
     * @return The configured factory.
     */

    public final SSLSocketFactory getSocketFactory() {
	return new TlsSocketFactory(system);
    }

    /**
     * Gets the current state of the X509 v1 authority
     * certificate fix.
     * @return true if the bug is turned on, false otherwise.
     */

    public boolean getX509BasicConstraintBug() {
	// Static on TlsContext, so the flag is shared by all contexts.
	return TlsContext.isX509BasicConstraintBug();
    }

    /**
     * Loads the client's authentication chain.
     * @param client_chain Input stream containing the client's certificate chain.
     * @param privateKey Client's private key. 
     * @exception KeyManagementException is thrown if private key cannot 
     *            be loaded.
     */

    public final void loadLocalIdentity(InputStream client_chain, char[] privateKey)
	throws KeyManagementException {
	system.getCredentials().loadChainFromStream(client_chain, privateKey);
	system.loadCipherSuites();
    }

    /**
     * Loads a set of trusted certificates from an input stream.
     * @param inputStream The stream containing the certificates.
     * @exception KeyManagementException if the certificate cannot be loaded.
     */

    public final void loadTrustedCertificates(InputStream inputStream)
	throws KeyManagementException {
	system.getCredentials().loadCertificates(inputStream);
    }

    /**
     * Removes a chain from the set of trusted certificates.
     * @param trusted The trusted certificate chain to be removed.
     */

    public void removeAuthChain(X509Certificate trusted) {
        system.getCredentials().removeChain(trusted);
	system.loadCipherSuites();
    }

    
    /**
     * Specifies the supported versions to handle during negotiations.
     * @param protocol The protocol used.
     * @exception IllegalArgumentException if the requested protocol 
     *            is not supported.
     */

    public void setHelloProtocol(String protocol) throws IllegalArgumentException {
        system.setVersion(protocol);
    }

    /**
     * Specifies whether the ciphersuites are limited to exportable ones.
     * @param b The boolean value indicating if the ciphersuites are limited.
     */

    public void setIsExportedLimited(boolean b) {
        system.setExportOnly(b);
    }
    
    /**
     * Specifies whether the strong ciphersuites should be limited.
     * @param b The boolean value indicating if the ciphersuites are limited.
     */

    public void setIsStrongCipherSuiteLimited(boolean b) {
	system.setNoAnonymous(b);
    }

    /**
     * Sets a seeded secure random generator.
     * @param rng A seeded secure random generator.
     */

    public void setRNG(SecureRandom rng) {
        // Static on TlsContext. The generator applies to every context, not just this one.
        TlsContext.setSecureRandom(rng);
    }

    /**
     * Enables or disables server-gated cryptography.
     * @param enabled If true, server-gated cryptography is enabled.
     */

    public void setServerGatedCryptoEnabled(boolean enabled) {
        system.setValidateCertificates(enabled);
    }

    /**
     * Specifies a place where the session cache is stored.
     * @param cache The location of the session cache.
     */

    public void setSessionDB(SessionDB cache) {
        // The user's cache is wrapped in an adapter before TlsContext uses it.
        system.setSessionCache(new SessionDBAdapter(cache));
    }

    /**
     * Installs the specified trust manager on this socket.
     * @param manager The custom trust manager.
     */

    public void setTrustManager(TrustManager manager) {
	system.getCredentials().setTrustManager(manager);
    }

    /**
     * Installs a trust manager on the communication socket, with
     * additional useful information.
     * @param manager The custom trust manager.
     * @param additionalUseful Useful additional information for the manager.
     */

    public void setTrustManager(TrustManager manager, Object additionalUseful) {
	system.getCredentials().setTrustManager(manager);
	// HttpsURLTrustManager casts this argument to HostnameCheck, so it must be a HostnameCheck or
	// null for that manager.
	system.getCredentials().setCallbackArg(additionalUseful);
    }

    /**
     * Specifies whether or not to fix the X509 v1 authority
     * certificate bug by setting this value to either true or false.
     * @param debug true to turn the fix on, false otherwise.
     */

    public void setX509BasicConstraintBug(boolean debug) {
	// Static, so changing it affects all contexts in the process.
	TlsContext.setX509BasicConstraintBug(debug);
    }

}
