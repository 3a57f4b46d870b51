/*
 * Keeps trusted certificates alongside the caller's own certificate chains and their private keys,
 * and decides whether a peer's chain is acceptable. Own chains are filed by the leaf's public key
 * algorithm into parallel chain and key vectors, so entry i of a chain vector belongs with entry i
 * of the matching key vector. Checking a chain runs replaceExpired, then buildChain to extend it
 * upward through trusted certificates. It then walks the result collecting error flags, and hands
 * chain and flags to the configured TrustManager for the verdict. Two built-in root certificates
 * are parsed into static fields shared by every store, and can be added to or removed from a
 * store's trusted list.
 */
package com.zalmerix.tls;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.TrustManager;
import com.zalmerix.net.ssl.trust.DefaultTrustManager;
import com.zalmerix.security.cert.der.PemReader;
import com.zalmerix.security.cert.der.X509CertificateImpl;
import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.key.RsaKeyParams;

import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Store of trusted certificates and of certificate chains together with the
 * private keys of their leaf certificates.  Trusted certificates may be loaded
 * from a stream, or added via the addTrustedCertificate() method.
 */
public final class CertificateStore implements Serializable {

    /* Trusted certificates */
    private Vector certificates = new Vector();

    /* Trust manager consulted for every checked chain */
    private TrustManager trustManager = new DefaultTrustManager();
    /**
     * Opaque value handed unchanged to every certificateCallback call made by checkChain; stays
     * null until setCallbackArg is used.
     */
    private Object callbackArg = null;
    /**
     * Leaf-first certificate chains, one vector per key algorithm, each kept index-aligned with
     * the key vector of the same algorithm; addChain and removeChain keep that alignment by always
     * changing both vectors together.
     */
    private Vector rsaChains = new Vector();
    private Vector dsaChains = new Vector();
    private Vector ecChains = new Vector();

    /**
     * Private keys matching the chain vectors by index; an entry may be null when addChainEncoded
     * could not decode the key.
     */
    private Vector rsaKeys = new Vector();
    private Vector dsaKeys = new Vector();
    private Vector ecKeys = new Vector();
    /**
     * RSA key pairs selected by modulus size: setKeyPair fills them, getKeyPair reads them, and
     * both stay null until set.
     */
    private KeyPair shortKeyPair, longKeyPair;

    /**
     * Static monitor shared by all instances, held while a built-in root is parsed in
     * initRootCertificates.
     */
    private static Boolean lock = new Boolean(true);
    /**
     * Built-in roots shared by every store; each stays null until initRootCertificates parses it
     * successfully.
     */
    private static X509CertificateImpl ecRootCert = null;
    private static X509CertificateImpl rsaRootCert = null;

    /**
     * Files the chain and key under the leaf's public key algorithm. Any algorithm name containing
     * "EC" goes to the EC vectors, because that test comes first. Names other than "RSA" or "DSA"
     * that lack "EC" are dropped without notice.
     */
    public void addChain(X509Certificate[] chain, PrivateKey privateKey) {
        // chain[0] is taken as the leaf, so chain must hold at least one certificate or this line
        // throws.
        String algorithm = chain[0].getPublicKey().getAlgorithm();
        if (algorithm.indexOf("EC") >= 0) {
            ecChains.addElement(chain);
            ecKeys.addElement(privateKey);
        } else if (algorithm.equals("RSA")) {
            rsaChains.addElement(chain);
            rsaKeys.addElement(privateKey);
        } else if (algorithm.equals("DSA")) {
            dsaChains.addElement(chain);
            dsaKeys.addElement(privateKey);
        }
    }

    /**
     * Add a certificate chain whose private key is given in encoded form.
     * If the key cannot be decoded, the chain is stored with a null key.
     */
    public void addChainEncoded(X509Certificate[] chain, byte[] encodedPrivateKey) {
        // The algorithm of the leaf's public key also selects the key factory used to decode the
        // key bytes.
        String algorithm = chain[0].getPublicKey().getAlgorithm();
        PrivateKey pk = null;
        
        try {
            // Any decoding failure is swallowed, leaving pk null; the chain is still filed so
            // getChain can return it, while getPrivateKey then yields null for its leaf.
            pk = KeyFactoryAdapter.getInstance(algorithm).decodePrivateKey(encodedPrivateKey, null);
        } catch (Exception e) {
        }
        addChain(chain, pk);
    }

    /**
     * Set the long or short RSA keypair to use. Keys of more than 1024 bits
     * are rejected, keys of more than 512 bits are stored as the long key pair,
     * smaller ones as the short key pair.
     */
    public void setKeyPair(KeyPair kp) throws NoSuchAlgorithmException,
            InvalidKeyException {

        // The cast throws ClassCastException for a non-RSA public key. Example: a 1024-bit modulus
        // becomes the long pair, a 512-bit one the short pair, and a 2048-bit one is rejected,
        // leaving both pairs unchanged.
        RSAPublicKey testKey = (RSAPublicKey) kp.getPublic();
        int len = testKey.getModulus().bitLength();

        if (len > 1024) {
            String msg = com.zalmerix.locale.Resources.getMessage("83");
            throw new InvalidKeyException(msg);
        } else if (len > 512) {
            longKeyPair = kp;
        } else {
            shortKeyPair = kp;
        }
    }


    /**
     * Add a new trusted certificate to this store.
     *
     * @param cert - a certificate that shall be trusted
     * @exception javax.security.cert.CertificateException if the certificate
     * has no public key.
     */
    public void addTrustedCertificate(X509Certificate cert)
                throws javax.security.cert.CertificateException {
        // Only a null public key is refused; an equal certificate is appended again, since the
        // Vector does not check for duplicates.
        PublicKey pk = cert.getPublicKey();
        if (pk == null) {
            throw new CertificateException();
        } else {
            certificates.addElement(cert);
        }
    }

    /**
     * Returns a new array one longer than intermediates with cert last, leaving the input array
     * unchanged. Example: a two-element chain yields a three-element one with cert at index 2.
     */
    private X509Certificate[] appendCertificate(X509Certificate[] intermediates, X509Certificate cert) {

        X509Certificate[] newChain = new X509Certificate[intermediates.length + 1];

        for (int i=0; i < intermediates.length; i++) {
            newChain[i] = intermediates[i];
        }
        newChain[intermediates.length] = cert;
        return newChain;
    }

    private X509Certificate[] buildChain(X509Certificate[] passedChain) {

        // Expired or not yet valid certificates above the leaf are swapped for valid trusted ones
        // first, so the upward walk starts from the replaced certificates.
        X509Certificate[] chain = replaceExpired(passedChain);

  	// The walk always continues from the last certificate; one whose subject equals its issuer
  	// counts as self-signed and ends it.
  	Principal subject = chain[chain.length-1].getSubjectDN();
  	Principal issuer = chain[chain.length-1].getIssuerDN();

    	// Example: for a lone leaf with subject L and issuer I, and trusted certificates I (issuer
    	// R) and R (self-signed), the loop appends I, then R, and stops at R because its subject
    	// equals its issuer. If no currently valid trusted certificate has the wanted subject, the
    	// chain is returned as far as it got.
    	while (!subject.equals(issuer)) {
            X509Certificate cert = findBySubject(issuer);
            if (cert == null) {
                break;
            }
            chain = appendCertificate(chain, cert);
            subject = chain[chain.length-1].getSubjectDN();
            issuer = chain[chain.length-1].getIssuerDN();
  	}
        /* If the chain HAS been terminated with a self-signed certificate
           we check whether we can replace the self-signed certificate in the
           chain with a certificate contained in this store's list
           of trusted certificates; a lone certificate is never replaced,
           since nothing in the chain would then be checked against it */
        if (subject.equals(issuer) && chain.length > 1) {
            // findBySubject yields only a currently valid trusted certificate, so an expired
            // trusted root never takes the place of the chain's own root.
            X509Certificate cert = findBySubject(issuer);
            // Replacement happens only when the trusted match is a different certificate; when the
            // walk itself appended the trusted root, the match equals the last entry and nothing
            // changes.
            if (cert != null && !cert.equals(chain[chain.length-1]) && issuer.equals(cert.getSubjectDN())) {
                chain[chain.length-1] = cert;
            }
        }
  	return chain;
    }

    /**
     * Remove the Built in Roots
     */
    public void removeBuiltInRoots() {
       // Both built-in roots are static, so this removes them only from this store's trusted list
       // and other stores keep theirs. If initRootCertificates ran more than once, each removal
       // takes out only one copy.
       if (CertificateStore.ecRootCert != null) {
           removeTrustedCertificate(CertificateStore.ecRootCert);
       }
       if (CertificateStore.rsaRootCert != null) {
           removeTrustedCertificate(CertificateStore.rsaRootCert);
       }
    }

    /**
     *  search the trusted certs for one with a matching subject.
     *  A matching cert is returned only if it is currently valid; this method returns null otherwise.
     *
     *@param  subject  subject to compare
     *@return       a trusted cert with matching subject
     */
    private X509Certificate findBySubject(Principal subject) {
      	// scan vectors for matching certificates
    	Enumeration enumeration = certificates.elements();
        // Scans in insertion order and returns the first match that passes checkValidity, so among
        // several trusted certificates with one subject the earliest valid one wins.
        X509Certificate cert;
        while(enumeration.hasMoreElements()) {
            cert = (X509Certificate) enumeration.nextElement();
            Principal prince = cert.getSubjectDN();
            // Subjects match only when Principal.equals holds for the two names.
            if (subject.equals(prince)) {
                // check that its valid. If not, do not return it!
                try {
                    // A match that is expired or not yet valid is passed over, and the scan
                    // continues with the next certificate.
                    cert.checkValidity();
                    return cert;
                } catch (CertificateExpiredException cee) {
                } catch (CertificateNotYetValidException cnvee) {
                }
            }
      	}
      	return null;
    }

    /**
     * Generate an RSA keypair of the given key size, with public exponent
     * 65537, using the given SecureRandom object.
     */
    public KeyPair generateKeyPair(int nKeySize, SecureRandom random) throws NoSuchAlgorithmException {

        // No bound is placed on nKeySize here; setKeyPair later accepts only moduli of at most
        // 1024 bits.
        RsaKeyParams rsaSpec =
                new RsaKeyParams(nKeySize, 65537);

        // This is the provider's own KeyPairGenerator class, not java.security.KeyPairGenerator,
        // hence the fully qualified name.
        com.zalmerix.tls.provider.KeyPairGenerator kpGen =
             com.zalmerix.tls.provider.KeyPairGenerator.getInstance("RSA");
        kpGen.initialize(rsaSpec, random);
        return kpGen.generateKeyPair();
    }

    /**
     * Returns the i-th chain filed for the given algorithm, in the order addChain stored them;
     * "ECDSA" is accepted as another name for "EC".
     */
    public X509Certificate[] getChain(String algorithm, int i) {
        if (algorithm.equals("ECDSA")) {
            algorithm = "EC";
        }
        
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for any index outside the vector,
        // negative ones included, and that becomes a null result; unknown algorithm names also end
        // in null.
        try {
            if (algorithm.equals("EC")) {
                return (X509Certificate[])ecChains.elementAt(i);
            } else if (algorithm.equals("RSA")) {
                return (X509Certificate[])rsaChains.elementAt(i);
            } else if (algorithm.equals("DSA")) {
                return (X509Certificate[])dsaChains.elementAt(i);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Finds the key by comparing cert with each chain's leaf using equals, searching RSA, then
     * DSA, then EC chains; the first hit wins. The key returned may be null when it came from a
     * failed decode in addChainEncoded, and null is also returned when no leaf matches.
     */
    public PrivateKey getPrivateKey(X509Certificate cert) {
        for (int i = 0; i < rsaChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])rsaChains.elementAt(i);
            if (chain[0].equals(cert)) {
                return (PrivateKey)rsaKeys.elementAt(i);
            }
        }

        for (int i = 0; i < dsaChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])dsaChains.elementAt(i);
            if (chain[0].equals(cert)) {
                return (PrivateKey)dsaKeys.elementAt(i);
            }
        }
  
        for (int i = 0; i < ecChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])ecChains.elementAt(i);
            if (chain[0].equals(cert)) {
                return (PrivateKey)ecKeys.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Get the long keypair for sizes above 512 bits, or the short keypair
     * otherwise. Sizes above 1024 bits are rejected.
     */
    public KeyPair getKeyPair(int bits) {

        // Example: bits 1024 gives the long pair, and 512 or less, zero and negatives included,
        // gives the short pair; 1025 throws. The result is null when the matching pair was never
        // set.
        KeyPair kp = null;
        if (bits > 1024)
            throw new IllegalArgumentException(Resources.getMessage("43"));
        else if (bits > 512) {
            kp = longKeyPair;
        } else {
            kp = shortKeyPair;
        }
        return kp;
    }

     /**
     * Get an array of the trusted certificates in this store
     */
    public X509Certificate[] getCertificates() {
        // Copies into a fresh array, so changing the returned array does not change the store,
        // though the certificate objects themselves are shared.
        X509Certificate[] certs = new X509Certificate[certificates.size()];
        certificates.copyInto(certs);
        return certs;
    }

    /**
     * Parses each built-in root when its static field is still null, then adds both to this
     * store's trusted list.
     */
    public void initRootCertificates() {
        try {
            // The null test runs outside the lock; once a root is set, later calls skip parsing
            // and only add it again.
            if (ecRootCert == null) {
                synchronized (lock) {
                    byte [] encoded =
                        {
                            (byte) 0x30, (byte) 0x81, (byte) 0xf5,
                            (byte) 0x30, (byte) 0x81, (byte) 0xb2,
                            (byte) 0xa0, (byte) 0x03,
                            (byte) 0x02, (byte) 0x01,
                            (byte) 0x02, (byte) 0x02, (byte) 0x01,
                            (byte) 0x01, (byte) 0x30, (byte) 0x0b,
                            (byte) 0x06, (byte) 0x07, (byte) 0x2a,
                            (byte) 0x86, (byte) 0x48, (byte) 0xce,
                            (byte) 0x3d, (byte) 0x04, (byte) 0x01,
                            (byte) 0x05, (byte) 0x00, (byte) 0x30,
                            (byte) 0x15, (byte) 0x31, (byte) 0x13,
                            (byte) 0x30, (byte) 0x11, (byte) 0x06,
                            (byte) 0x03, (byte) 0x55, (byte) 0x04,
                            (byte) 0x03, (byte) 0x13, (byte) 0x0a,
                            (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74,
                            (byte) 0x69, (byte) 0x63, (byte) 0x6f,
                            (byte) 0x6d, (byte) 0x20, (byte) 0x41,
                            (byte) 0x30, (byte) 0x1e, (byte) 0x17,
                            (byte) 0x0d, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x39, (byte) 0x32,
                            (byte) 0x32, (byte) 0x30, (byte) 0x34,
                            (byte) 0x30, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x5a, (byte) 0x17,
                            (byte) 0x0d, (byte) 0x32, (byte) 0x30,
                            (byte) 0x30, (byte) 0x39, (byte) 0x32,
                            (byte) 0x32, (byte) 0x30, (byte) 0x34,
                            (byte) 0x30, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x5a, (byte) 0x30,
                            (byte) 0x15, (byte) 0x31, (byte) 0x13,
                            (byte) 0x30, (byte) 0x11, (byte) 0x06,
                            (byte) 0x03, (byte) 0x55, (byte) 0x04,
                            (byte) 0x03, (byte) 0x13, (byte) 0x0a,
                            (byte) 0x43, (byte) 0x65, (byte) 0x72, (byte) 0x74, (byte) 0x69,
                            (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x20, (byte) 0x41,
                            (byte) 0x30, (byte) 0x2b, (byte) 0x30, (byte) 0x10, (byte) 0x06, (byte) 0x07,
                            (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, (byte) 0x3d, (byte) 0x02, (byte) 0x01,
                            (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x01,
                            (byte) 0x03, (byte) 0x17, (byte) 0x00, (byte) 0x02, (byte) 0x02, (byte) 0xca, (byte) 0xd8, (byte) 0x39, (byte) 0x75, (byte) 0xae, (byte) 0xfb, (byte) 0x90, (byte) 0x40, (byte) 0x2e,
                            (byte) 0xdb, (byte) 0xcd, (byte) 0x23, (byte) 0x9c, (byte) 0x91, (byte) 0x83, (byte) 0x18, (byte) 0x7b, (byte) 0x8c,
                            (byte) 0xb0, (byte) 0x75, (byte) 0xa3, (byte) 0x20,
                            (byte) 0x30, (byte) 0x1e, (byte) 0x30, (byte) 0x0b, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d, (byte) 0x0f,
                            (byte) 0x04, (byte) 0x04, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x30, (byte) 0x0f,
                            (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d,
                            (byte) 0x13, (byte) 0x01, (byte) 0x01,
                            (byte) 0xff, (byte) 0x04, (byte) 0x05,
                            (byte) 0x30, (byte) 0x03, (byte) 0x01,
                            (byte) 0x01, (byte) 0xff, (byte) 0x30,
                            (byte) 0x0b, (byte) 0x06, (byte) 0x07,
                            (byte) 0x2a, (byte) 0x86, (byte) 0x48,
                            (byte) 0xce, (byte) 0x3d, (byte) 0x04,
                            (byte) 0x01, (byte) 0x05, (byte) 0x00,
                            (byte) 0x03, (byte) 0x31, (byte) 0x00, (byte) 0x30,
                            (byte) 0x2e, (byte) 0x02, (byte) 0x15, (byte) 0x01,
                            (byte) 0xba, (byte) 0xd4, (byte) 0x84,
                            (byte) 0x19, (byte) 0x3d, (byte) 0xc1,
                            (byte) 0xc4, (byte) 0x9c, (byte) 0x73,
                            (byte) 0x81, (byte) 0x60, (byte) 0x09,
                            (byte) 0x1d, (byte) 0xb4, (byte) 0xf2, (byte) 0xe1,
                            (byte) 0x9c, (byte) 0x37,
                            (byte) 0x7d, (byte) 0x0b, (byte) 0x02,
                            (byte) 0x15, (byte) 0x01,
                            (byte) 0xf9, (byte) 0xfc, (byte) 0xb6,
                            (byte) 0x31, (byte) 0x12, (byte) 0x14, (byte) 0xa7, (byte) 0x6d,
                            (byte) 0x7f, (byte) 0x5d,
                            (byte) 0x4b,
                            (byte) 0x28, (byte) 0xd1, (byte) 0x63,
                            (byte) 0x46, (byte) 0x95, (byte) 0x9F,
                            (byte) 0x48, (byte) 0x37,
                            (byte) 0x09
                        };

                    // A CertificateEncodingException from either parse is caught below, which also
                    // skips any parsing still pending in this call.
                    CertificateStore.ecRootCert = new X509CertificateImpl(encoded);
                }
            }
            
            if (rsaRootCert == null) {
                synchronized (lock) {
                    byte [] encoded =
                        {
                            (byte) 0x30, (byte) 0x82, (byte) 0x01,
                            (byte) 0xbe, (byte) 0x30, (byte) 0x82,
                            (byte) 0x01, (byte) 0x27, (byte) 0xa0,
                            (byte) 0x03, (byte) 0x02, (byte) 0x01,
                            (byte) 0x02, (byte) 0x02, (byte) 0x01,
                            (byte) 0x01, (byte) 0x30, (byte) 0x0d,
                            (byte) 0x06, (byte) 0x09, (byte) 0x2a,
                            (byte) 0x86, (byte) 0x48, (byte) 0x86,
                            (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
                            (byte) 0x01, (byte) 0x05, (byte) 0x05,
                            (byte) 0x00, (byte) 0x30, (byte) 0x15,
                            (byte) 0x31, (byte) 0x13, (byte) 0x30,
                            (byte) 0x11, (byte) 0x06, (byte) 0x03,
                            (byte) 0x55, (byte) 0x04, (byte) 0x03,
                            (byte) 0x13, (byte) 0x0a, (byte) 0x43,
                            (byte) 0x65, (byte) 0x72, (byte) 0x74,
                            (byte) 0x69, (byte) 0x63, (byte) 0x6f,
                            (byte) 0x6d, (byte) 0x20, (byte) 0x42,
                            (byte) 0x30, (byte) 0x1e, (byte) 0x17,
                            (byte) 0x0d, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x39, (byte) 0x32,
                            (byte) 0x32, (byte) 0x30, (byte) 0x34,
                            (byte) 0x30, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x5a, (byte) 0x17,
                            (byte) 0x0d, (byte) 0x32, (byte) 0x30,
                            (byte) 0x30, (byte) 0x39, (byte) 0x32,
                            (byte) 0x32, (byte) 0x30, (byte) 0x34,
                            (byte) 0x30, (byte) 0x30, (byte) 0x30,
                            (byte) 0x30, (byte) 0x5a, (byte) 0x30,
                            (byte) 0x15, (byte) 0x31, (byte) 0x13,
                            (byte) 0x30, (byte) 0x11, (byte) 0x06, (byte) 0x03,
                            (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13, (byte) 0x0a,
                            (byte) 0x43, (byte) 0x65,
                            (byte) 0x72, (byte) 0x74, (byte) 0x69, (byte) 0x63,
                            (byte) 0x6f, (byte) 0x6d, (byte) 0x20,
                            (byte) 0x42, (byte) 0x30, (byte) 0x81,
                            (byte) 0x9d, (byte) 0x30, (byte) 0x0d,
                            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48,
                            (byte) 0x86, (byte) 0xf7,
                            (byte) 0x0d, (byte) 0x01, (byte) 0x01,
                            (byte) 0x01, (byte) 0x05, (byte) 0x00,
                            (byte) 0x03, (byte) 0x81, (byte) 0x8b,
                            (byte) 0x00, (byte) 0x30, (byte) 0x81,
                            (byte) 0x87, (byte) 0x02, (byte) 0x81,
                            (byte) 0x81, (byte) 0x00, (byte) 0xa3,
                            (byte) 0x10, (byte) 0xc8, (byte) 0x15, (byte) 0xf0,
                            (byte) 0x4b, (byte) 0xb9, (byte) 0x71, (byte) 0x70, (byte) 0x54,
                            (byte) 0x57, (byte) 0x11, (byte) 0xb0,
                            (byte) 0xeb, (byte) 0xd8, (byte) 0x6c,
                            (byte) 0xaa, (byte) 0x48, (byte) 0x61,
                            (byte) 0xcc, (byte) 0xc0, (byte) 0x5d,
                            (byte) 0x06, (byte) 0x1d, (byte) 0x7b,
                            (byte) 0x0c, (byte) 0x79, (byte) 0x5e, (byte) 0x8e,
                            (byte) 0x26, (byte) 0x84, (byte) 0x8d, (byte) 0x64, (byte) 0xb5,
                            (byte) 0xd9, (byte) 0xf7, (byte) 0x88,
                            (byte) 0xae, (byte) 0x52, (byte) 0x9b,
                            (byte) 0x85, (byte) 0xa2, (byte) 0x15,
                            (byte) 0xac, (byte) 0x79, (byte) 0xa0,
                            (byte) 0x7d, (byte) 0xe4, (byte) 0xb9,
                            (byte) 0x32, (byte) 0x15, (byte) 0xdb, (byte) 0x89,
                            (byte) 0x9e, (byte) 0xa9,
                            (byte) 0x6e, (byte) 0x40, (byte) 0x2b,
                            (byte) 0x0d, (byte) 0xc5, (byte) 0x4a, (byte) 0xbf,
                            (byte) 0x01, (byte) 0x4d,
                            (byte) 0x69, (byte) 0x55, (byte) 0xaf,
                            (byte) 0x73, (byte) 0x91, (byte) 0xe9,
                            (byte) 0xd2, (byte) 0xea,
                            (byte) 0xd8, (byte) 0x77, (byte) 0x4d,
                            (byte) 0x7b, (byte) 0xc1, (byte) 0xa0,
                            (byte) 0xd3, (byte) 0xc8, (byte) 0x89, (byte) 0xf2,
                            (byte) 0xff, (byte) 0x79,
                            (byte) 0x93, (byte) 0x76, (byte) 0xf7,
                            (byte) 0x16, (byte) 0x2b, (byte) 0x6b, (byte) 0x76,
                            (byte) 0x98, (byte) 0xa0,
                            (byte) 0xf0, (byte) 0xb9, (byte) 0x2b,
                            (byte) 0x30, (byte) 0x8f, (byte) 0x46,
                            (byte) 0x18, (byte) 0xf3, (byte) 0x50,
                            (byte) 0xee, (byte) 0x06, (byte) 0x78, (byte) 0x5b,
                            (byte) 0x6f, (byte) 0x73, (byte) 0x76, (byte) 0xdd, (byte) 0xf1,
                            (byte) 0x5d, (byte) 0x34,
                            (byte) 0xe6, (byte) 0x66, (byte) 0x2d,
                            (byte) 0x60, (byte) 0x93, (byte) 0x67,
                            (byte) 0xef, (byte) 0xe1, (byte) 0x42,
                            (byte) 0xaf, (byte) 0x5f, (byte) 0x92,
                            (byte) 0xd8, (byte) 0x6d, (byte) 0x0f, (byte) 0x02,
                            (byte) 0x01, (byte) 0x03,
                            (byte) 0xa3, (byte) 0x20, (byte) 0x30,
                            (byte) 0x1e, (byte) 0x30, (byte) 0x0b,
                            (byte) 0x06, (byte) 0x03, (byte) 0x55,
                            (byte) 0x1d, (byte) 0x0f, (byte) 0x04,
                            (byte) 0x04, (byte) 0x03, (byte) 0x02,
                            (byte) 0x01, (byte) 0x06, (byte) 0x30,
                            (byte) 0x0f, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1d,
                            (byte) 0x13, (byte) 0x01,
                            (byte) 0x01, (byte) 0xff, (byte) 0x04,
                            (byte) 0x05, (byte) 0x30, (byte) 0x03,
                            (byte) 0x01, (byte) 0x01, (byte) 0xff,
                            (byte) 0x30, (byte) 0x0d, (byte) 0x06,
                            (byte) 0x09, (byte) 0x2a, (byte) 0x86,
                            (byte) 0x48, (byte) 0x86, (byte) 0xf7,
                            (byte) 0x0d, (byte) 0x01, (byte) 0x01,
                            (byte) 0x05, (byte) 0x05, (byte) 0x00,
                            (byte) 0x03, (byte) 0x81, (byte) 0x81,
                            (byte) 0x00, (byte) 0x54, (byte) 0xd3,
                            (byte) 0x10, (byte) 0x13, (byte) 0xfc, (byte) 0x90,
                            (byte) 0xa4, (byte) 0x46, (byte) 0x75, (byte) 0x84,
                            (byte) 0x48, (byte) 0x59,
                            (byte) 0x4f, (byte) 0x5d,
                            (byte) 0xc8, (byte) 0x6a,
                            (byte) 0xd7, (byte) 0xc2,
                            (byte) 0x24, (byte) 0x24,
                            (byte) 0x34, (byte) 0x92,
                            (byte) 0x87, (byte) 0xe6,
                            (byte) 0x93, (byte) 0x0a,
                            (byte) 0xb7, (byte) 0x3c,
                            (byte) 0xb8, (byte) 0xea,
                            (byte) 0x98, (byte) 0xcb, (byte) 0x2e, (byte) 0x83,
                            (byte) 0x25, (byte) 0x0f,
                            (byte) 0x4c, (byte) 0x72,
                            (byte) 0xa5, (byte) 0x08,
                            (byte) 0x87, (byte) 0xa1,
                            (byte) 0x3a, (byte) 0x14,
                            (byte) 0xe4, (byte) 0x16,
                            (byte) 0x14, (byte) 0x23,
                            (byte) 0x30, (byte) 0xef,
                            (byte) 0xa8, (byte) 0xe9,
                            (byte) 0xee, (byte) 0x49, (byte) 0xa9, (byte) 0x3b,
                            (byte) 0xca, (byte) 0xcb,
                            (byte) 0xd6, (byte) 0x32,
                            (byte) 0x04, (byte) 0xcc,
                            (byte) 0x6a, (byte) 0xb6,
                            (byte) 0xac, (byte) 0x71,
                            (byte) 0x8f, (byte) 0x7e,
                            (byte) 0x66, (byte) 0xed,
                            (byte) 0xfb, (byte) 0x37,
                            (byte) 0x38, (byte) 0x23, (byte) 0x17, (byte) 0xe2,
                            (byte) 0x4b, (byte) 0x3d,
                            (byte) 0x50, (byte) 0xfd,
                            (byte) 0x46, (byte) 0x3d,
                            (byte) 0xd6, (byte) 0xfe,
                            (byte) 0xc4, (byte) 0x36,
                            (byte) 0x59, (byte) 0x0e,
                            (byte) 0x53, (byte) 0x4f, (byte) 0xde, (byte) 0x69,
                            (byte) 0xbc, (byte) 0x20,
                            (byte) 0x8f, (byte) 0xf0,
                            (byte) 0x4b, (byte) 0x5e,
                            (byte) 0xd4, (byte) 0x95,
                            (byte) 0x65, (byte) 0xce,
                            (byte) 0x90, (byte) 0x7d,
                            (byte) 0x58, (byte) 0x96,
                            (byte) 0xd0, (byte) 0x58,
                            (byte) 0x82, (byte) 0x1d,
                            (byte) 0xe0, (byte) 0x8e, (byte) 0xec, (byte) 0xcb,
                            (byte) 0xda, (byte) 0x9c,
                            (byte) 0xda, (byte) 0x4c,
                            (byte) 0x63, (byte) 0xf8,
                            (byte) 0xab, (byte) 0x11,
                            (byte) 0x33, (byte) 0xf7,
                            (byte) 0xe8, (byte) 0x8a,
                            (byte) 0xeb, (byte) 0x5f
                        };

                    CertificateStore.rsaRootCert = new X509CertificateImpl(encoded);
                }
            }
            
        } catch (CertificateEncodingException cee) {
        }
        // This step runs on every call, so calling initRootCertificates twice puts each root into
        // this store's trusted list twice.
        try {
            addTrustedCertificate(ecRootCert);
            addTrustedCertificate(rsaRootCert);
        } catch (CertificateException ce) {
        }
    }

     /**
     * Check the given certificate chain against the trusted certificates of this
     * store and let the trust manager decide on the result.
     *
     * @param chain        certificate chain to check, leaf certificate first
     * @param cipherSuite  name whose key exchange type is used for the key usage check of the leaf
     * @return             true if the chain is accepted
     */
    public boolean validateChain(X509Certificate[] chain, String cipherSuite) {
        // validateChain and verifyChain both delegate unchanged to checkChain, so for the same
        // arguments they give the same result.
        return checkChain(chain, cipherSuite); 
    }

     /**
     * Check the given certificate chain against the trusted certificates of this
     * store and let the trust manager decide on the result.
     *
     * @param chain        certificate chain to check, leaf certificate first
     * @param cipherSuite  name whose key exchange type is used for the key usage check of the leaf
     * @return             true if the chain is accepted
     */
    public boolean verifyChain(X509Certificate[] chain, String cipherSuite) {
        return checkChain(chain, cipherSuite); 
    }

    /**
     * Determines if this store contains the specified certificate.
     *
     * @param  cert  certificate to check for
     * @return       true if this store contains the given certificate
     */
    public boolean containsCertificate(X509Certificate cert){
        // Vector.contains compares with equals, so an equal certificate counts as contained even
        // when it is a different object.
        return certificates.contains(cert);
    }

    /**
     * Import a new chain of certificates and the leaf certificate's private key.
     *
     * @param in stream containing a chain of certificates, the first of which is the leaf,
     *           followed by the leaf certificate's private key
     * @param password to decrypt leaf certificate's private key
     */
    public final void loadChainFromStream(InputStream in, char[] password) throws KeyManagementException {
        // The reader's result must list certificates first and the private key last, with at least
        // one certificate; a chain of length zero makes addChain fail on chain[0].
        Vector certs = PemReader.readCertificatesAndKey(in, password);

        //all entries but the last are the chain, the last one is the private key
        X509Certificate[] chain
            = new X509Certificate[certs.size() - 1];
        // Copies every element except the last into the chain, keeping the reader's order so the
        // leaf stays at index 0.
        for(int i=0; i < chain.length; i++){
            chain[i] = (X509Certificate)certs.elementAt(i);
        }

        // The last element is cast to PrivateKey, so a stream whose last entry is a certificate
        // throws ClassCastException here.
        PrivateKey pk = (PrivateKey)certs.lastElement();
        addChain(chain, pk);
    }

    public final void loadCertificates(InputStream in) throws KeyManagementException {
        X509Certificate[] certs = PemReader.readCertificates(in);
        // Certificates are added one by one, so one without a public key is skipped and the rest
        // are still trusted.
        for (int i=0; i < certs.length; i++) {
            try {
                addTrustedCertificate(certs[i]);
            } catch(CertificateException ce){ 
                // Ignore certs without a public key
            }
        }
    }


     /**
      * Removes the first chain whose leaf equals cert, looking through RSA, DSA, then EC chains.
      * It also removes the key at the same index so the chain and key vectors stay aligned.
      * Nothing changes when no leaf matches.
      */
     public void removeChain(X509Certificate cert) {
        // we assume 1 instance of the certificate in question
        for (int i=0; i<rsaChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])rsaChains.elementAt(i);
            if (chain[0].equals(cert)) {
                rsaChains.removeElementAt(i);
                rsaKeys.removeElementAt(i);
                return;
            }
        }

        for (int i=0; i<dsaChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])dsaChains.elementAt(i);
            if (chain[0].equals(cert)) {
                dsaChains.removeElementAt(i);
                dsaKeys.removeElementAt(i);
                return;
            }
        }

        for (int i=0; i<ecChains.size(); i++) {
            X509Certificate [] chain = (X509Certificate[])ecChains.elementAt(i);
            if (chain[0].equals(cert)) {
                ecChains.removeElementAt(i);
                ecKeys.removeElementAt(i);
                return;
            }
        }
    }

    /**
    * Remove an existing certificate from the set of trusted certificates.
    * @param cert - a certificate that shall no longer be trusted
    */
    public void removeTrustedCertificate(X509Certificate cert) {
         // Vector.removeElement drops only the first equal entry, so a certificate added twice
         // stays trusted after one removal.
         certificates.removeElement(cert);
     }

    /**
     * Checks every certificate above the leaf, and swaps each one that is expired or not yet valid
     * for a valid trusted certificate with the same subject, when the store has one.
     */
    private X509Certificate[] replaceExpired(X509Certificate[] passedChain) {
        
        X509Certificate[] chain = passedChain;

        // i starts at 1 because the leaf certificate is not checked
        for (int i=1; i<chain.length; i++) {
            boolean expired = false;
            try {
                // The leaf at index 0 is never replaced here even when expired; its validity is
                // judged later in checkChain.
                chain[i].checkValidity();
            } catch (CertificateExpiredException cee) {
                expired = true;
            } catch (CertificateNotYetValidException cnyee) {
                // for the purpose of this method this exception is treated the same as expired.
                expired = true;
            }
            if (expired) {
                // search through store for ANOTHER certificate with the same subject DN
                X509Certificate replacement = findValidReplacement(chain[i]);
                // findValidReplacement hands back the original certificate when no valid trusted
                // one exists, so an unreplaced certificate later sets the validity flag in
                // checkChain.
                chain[i] = replacement;                
            }
        }

        return chain;
    }

    private X509Certificate findValidReplacement(X509Certificate cert) {
        
        X509Certificate replacement = null;
        // Only the subject is matched; the issuer, key and serial number of the replacement are
        // not compared with the original's.
        Principal certSubjectDN = cert.getSubjectDN();
        replacement = findBySubject(certSubjectDN);
        // For a non-null cert the result is never null: either the first valid trusted certificate
        // with the same subject, or cert itself.
        if (replacement != null) {
            return replacement;
        } else {
            return cert;
        }
    }

    /**
     * Set the object, which will be passed to certificateCallback on each invocation.
     */
    public void setCallbackArg(Object callbackArg) {
        // The store never reads this value except to pass it as the last argument of
        // certificateCallback.
        this.callbackArg = callbackArg;
    }

    /**
     * Set the trust manager that is asked about each checked chain.
     */
    public void setTrustManager(TrustManager trustManager) {
        // The new manager decides every later checkChain result that was not already rejected by
        // an early return of false.
        this.trustManager = trustManager;
    }

    /**
     * Builds the chain, then walks it leaf first, ORing bits into error. 0x01 means an issuer
     * differs from the next certificate's subject, 0x04 that the top is not self-signed, 0x08 that
     * a signature check failed, and 0x02 that a validity check failed. 0x10 is cleared once a
     * trusted certificate appears. The trust manager receives the final flags and its answer is
     * returned. Unsupported critical extensions, key usage and basic constraint failures return
     * false at once without asking it.
     */
    private boolean checkChain(X509Certificate[] chain, String cipherSuite) {
        
        // flag 0x10 stays set until a certificate of the chain is found among the trusted ones
        int error = 0x10;
        X509Certificate[] outChain = null;

        //only try and build chain if not null or empty
        if ((chain != null) && (chain.length != 0)) {
        	// buildChain runs only for a non-empty chain; an empty one skips the loop below and
        	// reaches the trust manager with error still 0x10.
        	outChain = buildChain(chain);
        } else {
            outChain = chain;
        }

    	// A null chain is reported as 0x14, the 0x10 flag plus 0x04, and the trust manager alone
    	// decides.
    	if (outChain == null) {
    		if (!trustManager.certificateCallback(outChain, 
                                            error | 0x04, 
                                            callbackArg)) {
                    return false;
                } else {
                    return true;
                }
    	}

        for (int index = 0; index < outChain.length; index++) {

    		// Every certificate of the built chain must be an X509CertificateImpl, or this cast
    		// throws ClassCastException.
    		X509CertificateImpl cert = (X509CertificateImpl)outChain[index];

    		// 0xef clears only bit 0x10; for example 0x18 & 0xef gives 0x08. Once cleared, the
    		// flag stays cleared for the rest of the walk.
    		if (((error & 0x10) != 0) && (containsCertificate(cert))) {
                    error &= 0xef;
    		}

    		// the issuer must be the subject of the next certificate; the last one must be self-signed
    		Principal issuer = cert.getIssuerDN();
    		Principal subject;
    		// For the last certificate its own subject is compared, so only a self-signed top
    		// avoids 0x04.
    		if ((index + 1) != outChain.length) {
    			subject = outChain[index+1].getSubjectDN();
    		} else {
    			subject = cert.getSubjectDN();
    		}
                // Example: for chain [leaf, I, R], the leaf's issuer is compared with I's subject,
                // I's issuer with R's subject, and R's issuer with R's own subject. A mismatch at
                // the top sets 0x04, any below it sets 0x01.
                if (!subject.equals(issuer)) {
                    if ((index + 1) == outChain.length) {
                        error |= 0x04;
                    } else {
                        error |= 0x01;
                    }
                }

    		if (((error & 0x10) != 0) && ((error & 0x08) == 0) && 
                    ((index + 1) != outChain.length)) {
                    try {
                        cert.verify(outChain[index + 1].getPublicKey());
                    } catch (Exception e) {
                        error |= 0x08;
                    }
                }
            // Once one certificate fails checkValidity, later ones are not checked, because the
            // 0x02 bit is already set.
            if ((error & 0x02) == 0) {
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    error |= 0x02;
                }
            }

    		// only key usage and basic constraints are supported as critical extensions
    		boolean bcFound = false;
    		// When getCriticalExtensionOIDs returns null, the key usage and path length checks are
    		// skipped and bcFound stays false.
    		Vector criticalExtensions = cert.getCriticalExtensionOIDs();
    		if (criticalExtensions != null) {
    			Enumeration en = criticalExtensions.elements();
    			while (en.hasMoreElements()) {
                            String oid = (String)en.nextElement();
                            if (oid.equals("2.5.29.19")) {
                                bcFound = true;
                            }
                            // Any other critical OID rejects the chain immediately with false,
                            // before the trust manager is consulted.
                            if (!oid.equals("2.5.29.15") && !oid.equals("2.5.29.19"))
                            {
                                return false;
                            } 

    			}
    			// The key usage check runs only when getKeyUsage returns a non-null array and the
    			// key usage OID is among the critical extensions.
    			boolean[] keyUsage = cert.getKeyUsage();
    			if (keyUsage != null) {
                            en = criticalExtensions.elements();
                            while(en.hasMoreElements()) {
                                String oid = (String)en.nextElement();
                                if (oid.equals("2.5.29.15")) {
                                    //check key usage of the leaf against the key exchange type
                                    if (index == 0) {
                                        try {
                                            // The cipher suite's kind picks the key usage bit the
                                            // leaf must have; a name that AlgorithmLookup rejects
                                            // with NoSuchAlgorithmException also rejects the
                                            // chain. Kind 5 needs bit 4 and kind 6 needs bit 2.
                                            int type = AlgorithmLookup.findByName(cipherSuite).getKind();
                                            if ((!keyUsage[4]) && type == 5) {
                                                return false;
                                            }
                                            if ((!keyUsage[2]) && type == 6) {
                                                return false;
                                            }
                                            // Kinds 7 and 8 choose the bit by RSA modulus size,
                                            // and the public key must be an RSAPublicKey or the
                                            // cast throws. Example: with kind 7 a 512-bit key
                                            // needs bit 2 and a 1024-bit key bit 0; with kind 8 a
                                            // 1024-bit key needs bit 2 and a 2048-bit key bit 0.
                                            if (type == 7) {
                                                int bits = ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength();
                                                if ((bits <= 512) && (!keyUsage[2])) {
                                                    return false;
                                                }
                                                if ((bits > 512) && !keyUsage[0]) {
                                                    return false;
                                                }
                                            } else {
                                                if (type == 8) {
                                                    int bits = ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength();
                                                    if ((bits <= 1024) && !keyUsage[2]) {
                                                        return false;
                                                    }
                                                    if ((bits > 1024) && !keyUsage[0]) {
                                                        return false;
                                                    }
                                                } else {
                                                    // Kinds 2 and 4 need bit 0; any kind other than 2,
                                                    // 4, 5, 6, 7 and 8 places no requirement on the
                                                    // leaf.
                                                    if ((!keyUsage[0]) && type == 2) {
                                                        return false;
                                                    }
                                                    if ((!keyUsage[0]) && type == 4) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        } catch(NoSuchAlgorithmException nsae) {
                                            return false;
                                        }
                                    } else {
                                        // Each certificate above the leaf must have bit 5 set
                                        // whenever its key usage extension is critical.
                                        if (keyUsage[5] == false) {
                                            return false;
                                        }
                                    }

                                }
                            }
                        }

                        //check the path length of the basic constraints
                        en = criticalExtensions.elements();
                        // getBasicConstraints is read once per listed OID, but only the basic
                        // constraints entry is tested, and a value of -1 skips the test.
                        while (en.hasMoreElements()) {
                            int pathlen = cert.getBasicConstraints();
                            String oid = (String)en.nextElement();
                            if (oid.equals("2.5.29.19")) {
                                // Example: a certificate at index 2 with path length 0 fails since
                                // 0 + 1 < 2, while the same certificate at index 1 passes since 1
                                // is not less than 1.
                                if ((pathlen != -1) && (pathlen + 1 < index)) {
                                    return false;
                                }
                            }
                        }
                    }

                    // version 3 certificates above the leaf need a critical basic constraints extension
                    if (!TlsContext.isX509BasicConstraintBug() &&
                        (index > 0) && (cert.getVersion() == 2) && 
                        (!bcFound)) {
                        // When TlsContext.isX509BasicConstraintBug returns false, any certificate
                        // above the leaf whose getVersion is 2 and that has no critical basic
                        // constraints entry rejects the chain. This includes certificates with no
                        // critical extensions at all.
                        return false;
                    }    	

    	}


        // Reached only when no check above returned false; the trust manager sees the built chain
        // and all collected flags, and its answer becomes the result.
        if (!trustManager.certificateCallback(outChain, error, callbackArg)) {
            return false;
        } else {
            return true;
        }
    }
}
