/*
 * Wraps a java.security.Signature, or stands in for one, behind one signing interface for the TLS
 * provider. getInstance first asks the installed JCA providers. If that fails, it falls back to
 * the package's own DSA, RSA and ECDSA engines, which it returns directly as SignatureAdapter
 * instances. A wrapping instance forwards each operation to its Signature. Callers run the usual
 * sequence: initSign or initVerify, then update calls, then sign or verify.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.sig.DsaSignature;
import com.zalmerix.tls.provider.sig.EcdsaSignature;
import com.zalmerix.tls.provider.sig.JsafeRsaSignature;
import com.zalmerix.tls.provider.sig.RsaTransformSignature;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureAdapter {
    /**
     * Set only by the private constructor, and private, so instances made through the protected
     * constructor keep it null.
     */
    private Signature sig;
    
protected SignatureAdapter() {}
    private SignatureAdapter(Signature sig) {
        this.sig = sig;
    }
    /**
     * A wrapping instance returns the clone of its Signature object rather than a
     * SignatureAdapter; with sig null it uses Object.clone.
     */
    public Object clone() throws CloneNotSupportedException {
        if(sig == null)
            return super.clone();
        else
            return sig.clone();
    }
    
    public String getAlgorithm() {
        return sig.getAlgorithm();
    }
    
    public static final SignatureAdapter getInstance(String alg) throws NoSuchAlgorithmException {
        try {
            Signature sig = Signature.getInstance(alg);
            // ECDSA from a provider whose name starts with IAIK, and DSA from any provider (exact,
            // case-sensitive match), throw so that the catch below picks the local engines
            // instead.
            if(alg.equals("ECDSA") && sig.getProvider().toString().startsWith("IAIK"))
                throw new IllegalArgumentException(); //need to use our ECDSA signature engine
            if(alg.equals("DSA"))
                throw new IllegalArgumentException(); // need to use our DSA signature engine
                
            return new SignatureAdapter(sig);        
        }catch(Throwable e) {
            try {
                if(alg.equalsIgnoreCase("RawDSA")) {
                    DsaSignature sig = new DsaSignature();
                    sig.setParameter("raw", new Boolean(true));
                    return sig;
                }else if(alg.equalsIgnoreCase("DSA") || alg.equalsIgnoreCase("SHA/DSA")) {
                    return new DsaSignature();
                }else if(alg.indexOf("RSA") >= 0) {
                    try {
                        return new RsaTransformSignature(alg);
                    }catch(Throwable t) {}
                    
                    return new JsafeRsaSignature(alg);
                }else if(alg.equalsIgnoreCase("ECDSA")) {
                    return new EcdsaSignature();
                }
            }catch (Throwable t) {}
            // Reached when no fallback name matches or a fallback constructor throws.
            throw new NoSuchAlgorithmException(alg + " " + Resources.getMessage("89"));
        }
    }
    
    public Object getParameter(String param) throws InvalidParameterException {
        return sig.getParameter(param);
    }
    
    public void initSign(PrivateKey key, SecureRandom rand) throws InvalidKeyException {
        sig.initSign(key, rand);
    }
    
    public void initVerify(PublicKey key) throws InvalidKeyException {
        sig.initVerify(key);
    }
    
    public void setParameter(String param, Object value) throws InvalidParameterException {
        sig.setParameter(param, value);
    }
    
    public byte[] sign() throws SignatureException {
        return sig.sign();
    }
    
    public void update(byte b) throws SignatureException {
        sig.update(b);
    }
    
    public void update(byte[] data) throws SignatureException {
        sig.update(data);
    }
    
    public void update(byte[] data, int offset, int length) throws SignatureException {
        sig.update(data, offset, length);
    }
    
    public boolean verify(byte[] data) throws SignatureException {
        return sig.verify(data);
    }
}
