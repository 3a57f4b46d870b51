package com.zalmerix.tls;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.der.CaClassifier;
import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.session.Connection;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * Holds the credentials, cipher suites, protocol version and session cache
 * used to create client and server TLS connections.
 */
public final class TlsContext implements Serializable, Cloneable {

    /**
     * Static, so one flag covers every instance: when set, a version 3 CA certificate without a
     * basic constraints extension is accepted. Read and written only through the synchronized
     * static accessors.
     */
    private static boolean x509BasicConstraintBug = false;

    /**
     * One generator shared by all instances, created on first use by getSecureRandom.
     */
    private static SecureRandom secureRandom;

    /**
     * Shared by reference with every connection created from this context.
     */
    private SessionCache sessionCache;

    private CertificateStore credentials;

    /**
     * Configured suites in priority order, index 0 first. enabledCipherSuites is the subset the
     * current credentials and export setting allow, and must be rebuilt by
     * updateEnabledCipherSuites after every change here.
     */
    private Vector cipherSuites;

    private Vector enabledCipherSuites;

    private ProtocolVersion version;

    private boolean exportOnly;

    private boolean noAnonymous;

    /**
     * Also decides whether the RSA chain is classified when the enabled list is rebuilt.
     */
    private boolean validateCertificates;

	public TlsContext() {
		this(new CertificateStore());
	}
	
	/**
	 * Flags and both vectors must be set before setCredentials, because it runs loadCipherSuites,
	 * which reads the flags and fills the vectors. If no supported suite passes the filters,
	 * construction fails with IllegalStateException.
	 */
	public TlsContext(CertificateStore cs) {
		super();
		
		this.exportOnly = false;
		this.cipherSuites = new Vector();
		this.noAnonymous = true;
		this.validateCertificates = true;
		this.enabledCipherSuites = new Vector();
		
		setCredentials(cs);
		// Set after setCredentials, since loadCipherSuites reads neither the session cache nor the
		// version.
		this.sessionCache = new com.zalmerix.tls.session.SessionCache();
		this.version = VersionConstants.VERSION_TLS1_2HI;
	}

    /**
     * Create a client connection using the current settings.
     * 
     * @param clientIS
     *            the input stream of the connection.
     * @param clientOS
     *            the output stream of the connection.
     * @param appData
     *            application data passed to the connection.
     * @return a new client connection.
     */
    public TlsConnection createClientEngine(InputStream clientIS, OutputStream clientOS, Serializable appData) {
        // Each connection gets its own shallow copies of the suite lists, so later enable or
        // disable calls do not reach it. The CipherSuite objects, credentials and session cache
        // are shared by reference.
        Vector cloneCipherSuites = (Vector) cipherSuites.clone();
        Vector cloneEnabledCipherSuites = (Vector) enabledCipherSuites.clone();
		// true marks the client side. The server method passes false.
		TlsConnection tlsConnection =
		    new Connection(clientIS, clientOS, appData, sessionCache, version, cloneCipherSuites, cloneEnabledCipherSuites, credentials, true, exportOnly, validateCertificates);
		return tlsConnection;
    }

    /**
     * Create a server connection using the current settings.
     * 
     * @param serverIS
     *            the input stream of the connection.
     * @param serverOS
     *            the output stream of the connection.
     * @param appData
     *            application data passed to the connection.
     * @return a new server connection.
     */
    public TlsConnection createServerEngine(InputStream serverIS, OutputStream serverOS, Serializable appData) {
        Vector cloneCipherSuites = (Vector) cipherSuites.clone();
        Vector cloneEnabledCipherSuites = (Vector) enabledCipherSuites.clone();
		// Same arguments as the client method, except false for the server side.
		TlsConnection tlsConnection =
		    new Connection(serverIS, serverOS, appData, sessionCache, version, cloneCipherSuites, cloneEnabledCipherSuites, credentials, false, exportOnly, validateCertificates);
		return tlsConnection;
    }

    /**
     * Disable a given cipher suite from being negotiated in a TLS/SSL session.
     * 
     * @param cipherSuiteName
     *            name of cipher suite to exclude from negotiation.
     * @return list of remaining cipher suites that can be negotiated.
     */
    public String[] disableCipherSuite(String cipherSuiteName) {
        // An unknown name removes nothing, but the enabled list is still rebuilt and the current
        // names returned.
        boolean disableCipherSuite = false;
        // Only checks that the name is known. The returned suite is not kept.
        try {
            AlgorithmLookup.findByName(cipherSuiteName);
            disableCipherSuite = true;
        } catch (NoSuchAlgorithmException nsae) {
        }
        // If this is the last cipher suite allowed then do not change it.
        if (cipherSuites.size() == 1) {
            // This holds even when the name does not match that suite.
            disableCipherSuite = false;
        }
        if (disableCipherSuite) {
            // Scans an array copy, because elements are removed from the vector during the loop.
            CipherSuite[] cs = new CipherSuite[cipherSuites.size()];
            cipherSuites.copyInto(cs);
            for (int i = 0; i < cipherSuites.size(); i++) {
                CipherSuite cipherSuite = cs[i];
                if (cipherSuite.equals(cipherSuiteName)) {
                    cipherSuites.removeElement(cipherSuite);
                }
            }
        }
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * An unknown name leaves the list unchanged: disable ignores it and findByName throws before
     * the insert.
     */
    public String[] enableCipherSuite(String cipherSuiteName) {
        try {
            // Called first so that an earlier entry with the same name is dropped before the
            // insert.
            disableCipherSuite(cipherSuiteName);
            CipherSuite cipherSuite = AlgorithmLookup.findByName(cipherSuiteName);
            // Put it in position 0, highest priority.
            cipherSuites.insertElementAt(cipherSuite, 0);
        } catch (NoSuchAlgorithmException nsae) {
        }
        // Unlike setCipherSuites there is no exportOnly check here. The rebuild still keeps a
        // non-exportable suite out of the enabled list unless the RSA exception applies.
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * Returned in priority order. It can be shorter than getCipherSuites.
     */
    public String[] getEnabledCipherSuites() {
        Enumeration cipherSuiteEnum = enabledCipherSuites.elements();
        String[] names = new String[enabledCipherSuites.size()];
        int i = 0;
        while (cipherSuiteEnum.hasMoreElements()) {
            CipherSuite cipherSuite = (CipherSuite) cipherSuiteEnum.nextElement();
            names[i++] = cipherSuite.getName();
        }
        return names;
    }

    public CertificateStore getCredentials() {
        return credentials;
    }

    public String[] getCipherSuites() {
        Enumeration cipherSuiteEnum = cipherSuites.elements();
        String[] names = new String[cipherSuites.size()];
        int i = 0;
        while (cipherSuiteEnum.hasMoreElements()) {
            CipherSuite cipherSuite = (CipherSuite) cipherSuiteEnum.nextElement();
            names[i++] = cipherSuite.getName();
        }
        return names;
    }

    public String getVersion() {
        return version.toString();
    }

    /**
     * Whether only exportable cipher suites are used.
     * 
     * @return true if only exportable cipher suites are used.
     */
    public boolean isExportOnly() {
        return exportOnly;
    }

    public boolean isNoAnonymous() {
        return noAnonymous;
    }

    /**
     * Lazy creation under the class lock; after setSecureRandom(null) the next call creates a
     * fresh default generator.
     */
    public static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }

    /**
     * Whether or not X.509 certificates are to be validated.
     * 
     * @return whether or not X.509 certificates are to be validated.
     */
    public boolean isValidateCertificates() {
        return validateCertificates;
    }

    /**
     * Locks on the instance, like setSessionCache. The other instance fields are not locked.
     */
    public synchronized SessionCache getSessionCache() {
        return sessionCache;
    }

    public static String[] getSupportedCipherSuites() {
        return AlgorithmLookup.getNames();
    }

    /**
     * Whether a version 3 CA certificate may lack the basic constraints extension.
     * 
     * @return <code>true</code> if such a certificate is accepted.
     */
    public static synchronized boolean isX509BasicConstraintBug() {
        return x509BasicConstraintBug;
    }

    /**
     * Rebuilds enabledCipherSuites from cipherSuites, keeping priority order. Kind 1 needs no
     * certificate; kinds 2 to 4 need a DSA chain, kind 5 an ECDSA chain, kinds 6 to 8 an RSA
     * chain. Any other kind is never enabled. With exportOnly set, a suite must be exportable, but
     * RSA kinds also pass when rsaCertsClassify1 is true.
     */
    private void updateEnabledCipherSuites() {

        // Cleared in place. Connections already created hold their own clones and do not see the
        // change.
        enabledCipherSuites.removeAllElements();
        boolean dsaCompatible = false;
        boolean ecdsaCompatible = false;
        boolean rsaCompatible = false;
        boolean rsaCertsClassify1 = false;

        X509Certificate[] certs;
        // Determine if RSA signing certificate available
        if ((certs = credentials.getChain("RSA", 0)) != null) {
            rsaCompatible = true;
        }

        // Determine if DSA signing certificate available
        if (credentials.getChain("DSA", 0) != null) {
            dsaCompatible = true;
        }

        // Determine if ECDSA signing certificate available
        if (credentials.getChain("ECDSA", 0) != null) {
            ecdsaCompatible = true;
        }

        // Classification runs only with validation on; otherwise rsaCertsClassify1 stays false and
        // exportOnly applies to RSA kinds without exception.
        if (rsaCompatible && validateCertificates) {
            CaClassifier classify = new CaClassifier(certs);
            // Both nonzero results, 1 and 2, set the flag.
            rsaCertsClassify1 = (classify.classify() == 0) ? false : true;
        }

        for (int i = 0; i < cipherSuites.size(); i++) {
            CipherSuite cipherSuite = (CipherSuite) cipherSuites.elementAt(i);
            int keyExchangeAlgorithmMode = cipherSuite.getKind();
            // Kinds 2, 4 and 3 need a DSA certificate.
            if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_DHE_DSS && dsaCompatible) {
                if (cipherSuite.isExportable() || !exportOnly) {
                    enabledCipherSuites.addElement(cipherSuite);
                }
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_DHE_DSS_EXPORT1024 && dsaCompatible) {
                if (cipherSuite.isExportable() || !exportOnly) {
                    enabledCipherSuites.addElement(cipherSuite);
                }
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_DHE_DSS_EXPORT && dsaCompatible) {
                if (cipherSuite.isExportable() || !exportOnly) {
                    enabledCipherSuites.addElement(cipherSuite);
                }
                // Kind 5 needs an ECDSA certificate.
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_ECDH_ECDSA && ecdsaCompatible) {
                if (cipherSuite.isExportable() || !exportOnly) {
                    enabledCipherSuites.addElement(cipherSuite);
                }
                // Kind 1 needs no certificate.
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_DH_ANON) {
                if (cipherSuite.isExportable() || !exportOnly) {
                    enabledCipherSuites.addElement(cipherSuite);
                }
                // Kind 6 needs an RSA certificate.
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_RSA && rsaCompatible) {
            	  if (cipherSuite.isExportable() || !exportOnly || rsaCertsClassify1) {
                      enabledCipherSuites.addElement(cipherSuite);
                  }
                // Kind 7 needs an RSA certificate with at most 512 bits or a 512 bit key.
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_RSA_EXPORT && rsaCompatible) {
                // The bit length comes from the public key of the first certificate in the RSA
                // chain. Example: a 1024-bit modulus with no 512-bit key from getKeyBySize leaves
                // kind 7 suites out.
                int lengthOfRSAprivateKey = ((RSAPublicKey)credentials.getChain("RSA", 0)[0].getPublicKey()).getModulus().bitLength();
                boolean WeakKeysAllowed = false;
                // A separate 512-bit key pair is enough even when the certificate key is larger.
                if (credentials.getKeyPair(512) != null) {
                    WeakKeysAllowed = true;
                }
                if (WeakKeysAllowed || lengthOfRSAprivateKey <= 512) {
                    if (cipherSuite.isExportable() || !exportOnly || rsaCertsClassify1) {
                        enabledCipherSuites.addElement(cipherSuite);
                    }
                }
                // Kind 8 needs an RSA certificate with at most 1024 bits or a 1024 bit key.
            } else if (keyExchangeAlgorithmMode == CipherSuite.KEY_EXCHANGE_RSA_EXPORT1024 && rsaCompatible) {
                int lengthOfRSAprivateKey = ((RSAPublicKey)credentials.getChain("RSA", 0)[0].getPublicKey()).getModulus().bitLength();
                boolean WeakKeysAllowed = false;
                // A separate 1024-bit key pair is enough even when the certificate key is larger.
                if (credentials.getKeyPair(1024) != null) {
                    WeakKeysAllowed = true;
                }
                if (WeakKeysAllowed || lengthOfRSAprivateKey <= 1024) {
                    if (cipherSuite.isExportable() || !exportOnly || rsaCertsClassify1) {
                        enabledCipherSuites.addElement(cipherSuite);
                    }
                }
            }
        }
    }

    /**
     * Discards any order or selection made through setCipherSuites or enableCipherSuite and starts
     * again from every supported suite.
     */
    public void loadCipherSuites() {
        AlgorithmLookup.reset();
        CipherSuite[] allCipherSuites = AlgorithmLookup.getAll();
        // Rebuild the list from all supported cipher suites.
        cipherSuites.removeAllElements();
        for (int k = 0; k < allCipherSuites.length; k++) {
            // The Anonymous match ignores case, the NULL name match does not; both apply only
            // while noAnonymous is set.
            if (noAnonymous && (allCipherSuites[k].getKeyExchange().equalsIgnoreCase("Anonymous") || allCipherSuites[k].getName().indexOf("NULL") != -1)) {
                continue;
            } else {
                // exportOnly filters here already. The enabled rebuild checks it again for suites
                // added later.
                if (exportOnly && !allCipherSuites[k].isExportable()) {
                    continue;
                }
                // The order follows AlgorithmLookup.getAll.
                cipherSuites.addElement(allCipherSuites[k]);
            }
        }
        // Throws with cipherSuites already emptied and enabledCipherSuites not yet rebuilt.
        if (cipherSuites.size() == 0) {
            throw new IllegalStateException(Resources.getMessage("82"));
        }
        updateEnabledCipherSuites();
    }

    /**
     * Update the credentials in use and reload the cipher suites.
     */
    public void setCredentials(CertificateStore newCredentials) {
        // Reloading is needed because which suites get enabled depends on the certificates in the
        // store.
        this.credentials = newCredentials;
        // The new credentials stay in place even if loadCipherSuites throws.
        loadCipherSuites();
    }

    /**
     * Every name is checked before the list is touched, so one unknown or non-exportable name
     * leaves the current list as it was. The given order becomes the priority order; an empty
     * array leaves no suites.
     */
    public String[] setCipherSuites(String[] cipherNames) throws IllegalArgumentException {
        Vector ciphers = new Vector();
        // Make sure specified cipher suites are supported.
        for (int i = 0; i < cipherNames.length; i++) {
            try {
                CipherSuite cs = AlgorithmLookup.findByName(cipherNames[i]);
                // Checked against the current exportOnly. A later setExportOnly(false) reloads and
                // drops this list.
                if (exportOnly && !cs.isExportable()) {
                    throw new IllegalArgumentException(Resources.getMessage("45") + cipherNames[i]);
                }
                ciphers.addElement(cs);
            } catch (NoSuchAlgorithmException nsae) {
                throw new IllegalArgumentException(cipherNames[i] + " " + Resources.getMessage("134"));
            }
        }
        // Filled in place, so the Vector object itself is kept.
        cipherSuites.removeAllElements();
        for (int k = 0; k < ciphers.size(); k++) {
            cipherSuites.addElement(ciphers.elementAt(k));
        }
        updateEnabledCipherSuites();
        return getCipherSuites();
    }

    /**
     * Set the protocol version used by a connection.
     * 
     * @param version
     *            the protocol version name.
     * 
     * @exception IllegalArgumentException
     *                if version is invalid.
     */
    public void setVersion(String version) throws IllegalArgumentException {
        // Only connections created afterwards see the new version; suite lists are not recomputed.
        this.version = new ProtocolVersion(version);
    }

    /**
     * Configure only supporting export cipher suites for deployment.
     * 
     * @param flag
     *            true if only supporting and negotiating export cipher suites.
     */
    public void setExportOnly(boolean flag) {
        // The reload applies the new filter and also drops any custom suite list.
        this.exportOnly = flag;
        // If nothing passes the filter this throws IllegalStateException, with the flag already
        // changed.
        loadCipherSuites();
    }

    /**
     * Exclude anonymous and NULL cipher suites.
     * 
     * @param flag
     *            true to exclude them.
     */
    public void setNoAnonymous(boolean flag) {
        this.noAnonymous = flag;
        // Same as setExportOnly: it reloads, drops any custom list, and throws if nothing remains.
        loadCipherSuites();
    }

    public static synchronized void setSecureRandom(SecureRandom secureRandom) {
        // Class-wide. The class lock pairs with getSecureRandom.
        TlsContext.secureRandom = secureRandom;
    }

    /**
     * Configure whether or not X.509 certificates are to be validated.
     * 
     * @param flag
     *            <code>true</code> if X.509 certificates are to be validated.
     */
    public void setValidateCertificates(boolean flag) {
        // Does not rebuild the enabled list; the new setting counts from the next reload or suite
        // change.
        this.validateCertificates = flag;
    }

    /**
     * Connections already created keep the cache they were given.
     */
    public synchronized void setSessionCache(SessionCache sessionCache) {
        this.sessionCache = sessionCache;
    }

    /**
     * Accept or refuse a version 3 CA certificate without the basic constraints extension.
     * 
     * @param flag
     *            <code>true</code> accepts such a certificate.
     */
	public static synchronized void setX509BasicConstraintBug(boolean flag) {
        // Class-wide, so it changes every context at once.
        x509BasicConstraintBug = flag;
	}
	
}
