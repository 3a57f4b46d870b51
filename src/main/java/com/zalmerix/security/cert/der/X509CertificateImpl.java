package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.X509Extension;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.SignatureAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public final class X509CertificateImpl extends javax.security.cert.X509Certificate implements X509Extension {

    // cache the encoded object
    private byte[] encoded;

    public static final int VERSION_1 = 0;
    public static final int VERSION_2 = 1;
    public static final int VERSION_3 = 2;

    /**
     * X509 declared private constructor.
     */
    private X509CertificateImpl() {
    }

    // To construct a new instance X509CertificateImpl 
    private DerCertificate info;
    public X509CertificateImpl(InputStream in)
    throws CertificateEncodingException {
        try {
            // Exactly one DER value is read from the stream; its bytes are kept as the cached
            // encoding.
            encoded = new DerValue(in).toByteArray();
            info = new DerCertificate(encoded);
        }
        catch (IOException e) {
            throw new CertificateEncodingException(Resources.getMessage("22"));
        }
    }

    public X509CertificateImpl(byte[] certData)
    throws CertificateEncodingException {
        // A copy is kept so later changes to certData do not alter this certificate.
        encoded = certData.clone();
        info = new DerCertificate(encoded);
    }

    /**
     * Checks that the certificate is currently valid; that
     * is, that the current date falls within the interval
     * of time defined by the certificate's notBefore and
     * notAfter attributes.<p>
     *
     * <p>This method invokes {@link #checkValidity(Date)
     *     checkValidity(currentDate)} using the current date.</p>
     * 
     * 
     * @exception  CertificateExpiredException
     *       certificate is invalid because
     *       it has expired.
     * @exception  CertificateNotYetValidException
     *       certificate is invalid because it
     *       is not yet valid.
     */
    public void checkValidity()
    throws CertificateExpiredException,
    CertificateNotYetValidException {
        checkValidity(new Date());
    }

    /**
     * Check whether the certificate is currently valid against the date supplied.
     */
    public void checkValidity(Date currentDate)
    throws CertificateExpiredException,
    CertificateNotYetValidException {
        try {
			Date notAfter=info.getNotAfter();
			Date notBefore=info.getNotBefore();
			// Both bounds are inclusive; a date equal to notBefore or notAfter passes.
			if (currentDate.before(notBefore) ){
				throw new CertificateNotYetValidException(Resources.getMessage("30")+notBefore.toString());
			}
			if (currentDate.after(notAfter)){
				throw new CertificateExpiredException(Resources.getMessage("29")+notAfter.toString());
			}
		} catch (CertificateEncodingException e) {
			// Dates that cannot be decoded are reported as expired.
			throw new CertificateExpiredException(Resources.getMessage("16"));
		}
    }

    /**
     * Returns a copy of this object as a new instance.
     */
    public Object clone() throws CloneNotSupportedException {
        X509CertificateImpl newCert = null;
        try {
            // The copy is rebuilt from the encoded bytes. Null is returned if those bytes fail to
            // parse.
            newCert = new X509CertificateImpl(encoded);
        }
        catch (CertificateEncodingException ce) {
        }
        return newCert;
    }

    /**
     * Gets basic constraints extension.
     * If certificateAuthority is true, then this is a CA Cert with a
     * maximum path depth of pathLength intermediate Certs.
     *... this refers to OID:2.5.29.19
     */
    public int getBasicConstraints() {
        int pathLen = -1;
        byte[] bci = getExtensionValue("2.5.29.19");
        // An empty SEQUENCE (0x30 0x00) has no fields, so -1 is returned, the same as when the
        // extension is absent.
        if ((bci != null) && (bci.length != 2 || bci[0] != 0x30 || bci[1] != 0x00)) {
            try {
                DerReader der=new DerReader();
				der.begin(bci,bci.length,0);
				DerHeader header=DerReader.readHeader(bci,der.getOffset());
				// An optional cA BOOLEAN comes first; a false value yields -1.
				if (header.getTag()==DerHeader.TAG_BOOLEAN){
					if (bci[header.getOffset()]==0){
						return -1;
					}
					der.skipElement();
				}
				// A CA with no pathLenConstraint returns 500.
				if (der.getOffset()>=bci.length){
					return 500;
				}
				header=DerReader.readHeader(bci,der.getOffset());
				
				// Only 1- or 2-byte INTEGER values are read, both as unsigned. Any other length
				// yields -1.
				if (header.getTag()==DerHeader.TAG_INTEGER){
					if (header.getLength()==1){	
						// The byte is signed in Java: 0xFF reads as -1 and +256 gives 255.
						pathLen = bci[header.getOffset()];
						if ((pathLen&0x80)!=0)
							pathLen+=256;
						return pathLen;
					}else if (header.getLength()==2){
						int highByte = bci[header.getOffset()];
						if ((highByte&0x80)!=0)
							highByte+=256;
						pathLen =bci[header.getOffset()+1];
						
						if ((pathLen&0x80)!=0)
							pathLen+=256;
						
						// Two bytes are combined big-endian: 0x01 0x00 gives 256.
						pathLen=highByte<<8|pathLen;
						return pathLen;
					}
					return -1;
				}else{
					return -1;
				}
				
            } catch (CertificateEncodingException ce) {
                return -1;
            }
        }
        return pathLen;
    }

    /**
     * Gets a Vector of the critical extension OID strings.
     */
    public Vector getCriticalExtensionOIDs() {
        if (info == null) {
            return null;
        }
        return info.getExtensionOids();
    }

    /**
     * Returns an ASN.1 DER encoded form of this certificate.
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        if (encoded == null) {
            throw new CertificateEncodingException(Resources.getMessage("75"));
        }
        return encoded.clone();
    }

    /**
     * Returns extension value for a registered OID.
     * 
     * @param  oid  The OID for the extension.
     * @return The DER encoded byte array of the actual value, or null if the OID is not supported
     */
    public byte[] getExtensionValue(String oid) {
        	int fieldType=0;
            if (oid.equals("2.5.29.14")){fieldType=14;}
            if (oid.equals("2.5.29.15")){fieldType=15;}
            if (oid.equals("2.5.29.17")){fieldType=17;}
            if (oid.equals("2.5.29.18")){fieldType=18;}
            if (oid.equals("2.5.29.19")){fieldType=19;}
            if (oid.equals("2.5.29.32")){fieldType=22;}
            if (oid.equals("2.5.29.33")){fieldType=23;}
            if (oid.equals("2.5.29.35")){fieldType=24;}
            if (oid.equals("2.5.29.36")){fieldType=25;}
            if (oid.equals("2.5.29.37")){fieldType=26;}
            if (oid.equals("2.16.840.1.113730.4.1")){fieldType=33;}
       
            if (fieldType==0){
            	return null;
            }else{
            	return info.getExtensionValue(fieldType);
            }
           
    }

    /**
     * Gets issuer (issuer) identification.
     */
    public Principal getIssuerDN() {
        return info.getIssuer();
    }

    /**
     * Gets issuer unique identification.
     */
    public boolean[] getIssuerUniqueID() {
        return null;
    }

    /**
     * This obtains the X509 Key Usage extension as specified by 2.5.29.15.
     */
    public boolean[] getKeyUsage() {
		byte[] bci = getExtensionValue("2.5.29.15");
        // An 8-entry array is always returned unless the extension is missing or undecodable.
        boolean[] result=new boolean[8];
        if (bci == null){
        	return null;
        }else{
        	try {
        		DerHeader header=DerReader.readHeader(bci,0);
        		if (header.getTag()!=DerHeader.TAG_BIT_STRING){
        			return null;
        		}
        		for (int i=0;i<7;i++){
        			// getOffset() points at the unused-bits byte, so data starts at offset+1. Bits
        			// are taken from the most significant bit down.
        			if ((((bci[header.getOffset()+1])>>(7-i))&1)!=0){
        				result[i]=true;
        			}
        		}
        		// The second data byte is used only when the content length is 3 (unused-bits byte
        		// plus two data bytes).
        		if (header.getLength()==3){
	        		if ((bci[header.getOffset()+2]&0x80)!=0){    
	        			result[7]=true;
	        		}
        		}
  
			} catch (CertificateEncodingException e) {
				return null;
			}
        }
        return result;

    }

    /**
     * Gets a Vector of the non-critical extension OID strings.
     */
    public Vector getNonCriticalExtensionOIDs() {
        return null;
    }

    /**
     * Gets notAfter date from validity period.
     */
    public Date getNotAfter(){
		try {
			return info.getNotAfter();
		} catch (CertificateEncodingException e) {
			return null;
		}
    }

    /**
     * Gets notBefore date from validity period.
     */
    public Date getNotBefore(){
        try {
			return info.getNotBefore();
		} catch (CertificateEncodingException e) {
			return null;
		}
    }

    /**
     * Gets public key from this cert.
     */
    public PublicKey getPublicKey() {
        if (info == null) {
            return null;
        }
        return info.getPublicKey();
    }

    /**
     * Returns the serial number from the certificate; 
     */
    public BigInteger getSerialNumber() {
        return info.getSerialNumber();
    }

    /**
     * Gets signature algorithm name for the certificate signature algorithm. An example is the string "SHA/DSA".
     */
    public String getSigAlgName() {
       
        try {
			{
			    // The codes from info.getVersion() must match the ones used in getSigAlgOID and
			    // verify(PublicKey).
			    switch (info.getVersion())
			    {
			    case 9:
			        return new String("SHA/DSA");
			    case 13:
			        return new String("SHA/RSA");
			    case 11:
			        return new String("MD2/RSA");
			    case 12:
			        return new String("MD5/RSA");
			    case 28:
			        return new String("ECDSA");
				default:
					return null;
			    }
			}
		} catch (CertificateEncodingException e) {
			return null;
		}
    }

    /**
     * Gets signature algorithm OID string from the certificate.
     */
    public String getSigAlgOID() {
        try {
			{
			    switch (info.getVersion())
			    {
			    case 9:
			        return new String("1.2.840.10040.4.3");
			    case 13:
			        return new String("1.2.840.113549.1.1.5");
			    case 11:
			        return new String("1.2.840.113549.1.1.2");
			    case 12:
			        return new String("1.2.840.113549.1.1.4");
			    case 28:
			        return new String("1.2.840.10045.4.1");
				default:
					return null;
			    }
			}
		} catch (CertificateEncodingException e) {
			return null;
		}
    }

    /**
     * Gets signature algorithm parameters from the certificate.
     */
    public byte[] getSigAlgParams() {
        return null;
    }

    /**
     * Get the data to be signed.
     * @return the certificate data exclusive of the signature and algorithm identifier
     */
    public byte[] getTBSCertificate() {
    	try {
			return info.getTbsCertificate();
		} catch (CertificateEncodingException e) {
			return null;
		}
    }

    /**
     * Gets subject (subject) identification.
     */
    public Principal getSubjectDN() {
        return info.getSubject();
    }

    /**
     * Gets subject unique identification.
     */
    public boolean[] getSubjectUniqueID() {
        return null;
    }
     
    /**
     * Gets signature from certificate contents.
     * @throws CertificateEncodingException
     */
    public byte[] getSignature() throws CertificateEncodingException {
    	return info.getSignature();
    }

    /**
     * Returns the version of this certificate.
     */
    public int getVersion() {
        // This uses getVersionByte(), not getVersion(), which serves as the signature algorithm
        // code elsewhere in this class.
        return info.getVersionByte();
    }

    /**
     * Returns this certificate.
     */
    public X509Certificate getX509Certificate() {
        return this;
    }

    /**
     * Always reports that the certificate has a critical extension that is not supported.
     */
    public boolean hasUnsupportedCriticalExtension() {
        // Because this always returns true, callers that check it will treat every certificate as
        // carrying an unsupported critical extension.
        return true;
    }

    /**
     * Calculates a hash code for the certificate from its encoded bytes.
     * @return Returns the hash code for this certificate.
     */
    public int hashCode() {
        int r = 0;
        for (int i = 0; i < encoded.length; i++) {
            int b = encoded[i];
            if ((b & 0x80) != 0) {
                b += 256;
            }
            // Each unsigned byte, weighted by its index modulo 256, is XORed into one of four byte
            // lanes chosen by b%4. For byte 5 at index 3: (5*3)%256 = 15, placed in lane 1 as
            // 15<<8 = 3840.
            r ^= ((b * i) % 256) << ((b % 4) * 8);
        }
        return r;
    }

    /**
     * Returns a short string representation of the certificate.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String serialNumberStr = getSerialNumber().toString();
        String issuerStr = getIssuerDN().toString();
        String subjectStr = getSubjectDN().toString();
        String notBeforeStr = getNotBefore().toString();
        String notAfterStr = getNotAfter().toString();
        String sigAlgStr = getSigAlgName();

        sb.append(Resources.getMessage("177") + " " + serialNumberStr + "\n");
        sb.append(Resources.getMessage("178") + issuerStr + "\n");
        sb.append(Resources.getMessage("179") + subjectStr + "\n");
        sb.append(Resources.getMessage("180") + notBeforeStr + "\n");
        sb.append(Resources.getMessage("181") + notAfterStr + "\n");
        sb.append(Resources.getMessage("182") + sigAlgStr + "\n");
        return sb.toString();
    }

    /**
     * Verify that the certificate is signed with the given public key. This method uses given public key and finds the
     * signature algorithm name in the certificate.
     * 
     * @param key The Public Key of the Validator.
     * @exception javax.security.cert.CertificateException  Certificate Encoding Error.
     * @exception NoSuchAlgorithmException              if the signature algorithm of the certificate is not known.
     * @exception NoSuchProviderException               if no implementation of the algorithm is available.
     * @exception InvalidKeyException                   if the key is invalid.
     * @exception SignatureException                    if there is a problem verifying the signature (this usually
     *                                                  indicates a corrupted certificate).
     */
    public void verify(PublicKey key)
    throws javax.security.cert.CertificateException,
    NoSuchAlgorithmException,
    java.security.InvalidKeyException,
    NoSuchProviderException,
    SignatureException {
        // An unknown code throws before any key or signature is used.
        switch (info.getVersion()) {
        case 9:
            verify(key, "SHA/DSA");
            return;
        case 13:
            verify(key, "SHA1withRSA");        
            return;
        case 11:
            verify(key, "MD2withRSA");
            return;
        case 12:
            verify(key, "MD5withRSA");
            return;
        case 28:
            verify(key, "ECDSA");
            return;
        default:
            throw new NoSuchAlgorithmException(Resources.getMessage("14"));
        }
    }

    /**
     * Verify that the certificate is signed with the given public key, using the named signature algorithm.
     * 
     * @param key           The Public Key of the signature validator
     * @param signatureAlgo The Java algorithm name of the signature algorithm
     * @exception NoSuchProviderException   if no implementation of the algorithm is available.
     * @exception javax.security.cert.CertificateException      Certificate Encoding Error
     * @exception NoSuchAlgorithmException  if algorithm is not found
     * @exception SignatureException        if there is a problem verifying the signature (this usually indicates a corrupted
     *                                      certificate).
     * @exception InvalidKeyException       if the key is invalid.
     */
    public void verify(PublicKey key, String signatureAlgo)
    throws javax.security.cert.CertificateException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    SignatureException,
    java.security.InvalidKeyException
    {
        byte[] signature = null;
        SignatureAdapter sig = null;

        // RawDSA, the simplest possible DSA implementation
        // cannot handle the signature field in raw format, so we
        // need to digest our TBSCertificate first, and add
        // that as input to the signature scheme.
        DigestAdapter md = (signatureAlgo.indexOf("MD5") != -1 ? DigestAdapter.getInstance("MD5") : DigestAdapter.getInstance("SHA"));
		// md is SHA unless the name contains "MD5". RawDSA expects a precomputed digest, so the
		// TBS bytes are hashed here first.
		if (signatureAlgo.equals("SHA/DSA") || signatureAlgo.equals("SHA-1/DSA") || signatureAlgo.equals("DSA")){
			sig= SignatureAdapter.getInstance("RawDSA");
			signature=info.getSignature();
		    
		    sig.initVerify(key);
		    md.updateBytes(getTBSCertificate());
		    sig.update(md.computeDigest());
		}
		// ECDSA is fed the digest as well, not the raw TBS bytes.
		if (signatureAlgo.equals("ECDSA")){
			sig= SignatureAdapter.getInstance(signatureAlgo);
		    signature=info.getSignature();
		    
		    sig.initVerify(key);
		    md.updateBytes(getTBSCertificate());
		    sig.update(md.computeDigest());
		}
		// The RSA names receive the raw TBS bytes; md is not used on this path.
		if (signatureAlgo.equals("MD5withRSA") || signatureAlgo.equals("SHA1withRSA") || signatureAlgo.equals("MD2withRSA")){
			sig= SignatureAdapter.getInstance(signatureAlgo);
			signature=info.getSignature();
		    sig.initVerify(key);
		    sig.update(getTBSCertificate());
		    
		} 
		// Any other algorithm name leaves sig null. The same exception follows if
		// info.getSignature() returns null.
		if (sig==null || signature==null){
			// otherwise, the implementation of the algorithm is not available
			throw new NoSuchProviderException(Resources.getMessage("24") + signatureAlgo); 
		}
				 
		// A normal return means the signature verified. A mismatch throws instead of returning a
		// flag.
		if (!sig.verify(signature)){
			throw new SignatureException(Resources.getMessage("60")); 
		} 
		// Otherwise, success! 
    }
}
