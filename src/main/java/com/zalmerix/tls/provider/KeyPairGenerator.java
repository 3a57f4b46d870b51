/*
 * Returns a key pair generator for an algorithm name, either as a wrapper around a
 * java.security.KeyPairGenerator or as one of the built-in generator subclasses. getInstance asks
 * the JCA first but forces the fallback path for DH and DiffieHellman, and for ECDSA when the
 * provider's name starts with a certain prefix. The fallback maps DH names to DhKeyPairGenerator,
 * and RSA or RSA_EXPORT to RsaKeyPairGenerator, then to JsafeRsaKeyPairGenerator if that fails.
 * ECDSA maps to EcKeyPairGenerator. The wrapper delegates generateKeyPair, getAlgorithm and every
 * initialize overload to the JCA generator. Subclasses created through the protected constructor
 * leave that field null.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.tls.provider.key.RsaKeyParams;
import com.zalmerix.tls.provider.keygen.DhKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.EcKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.JsafeRsaKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.RsaKeyPairGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.DHParameterSpec;

public class KeyPairGenerator 
{
    /**
     * This is set only by the private constructor, so instances built through the protected
     * constructor have it null.
     */
    java.security.KeyPairGenerator generator;

    protected KeyPairGenerator() { }

    private KeyPairGenerator(java.security.KeyPairGenerator generator)
    {
        this.generator = generator;
    }

    public KeyPair generateKeyPair()
    {
        return generator.genKeyPair();
    }

    public String getAlgorithm()
    {
        return generator.getAlgorithm();
    }

    public static KeyPairGenerator getInstance(String algorithm)  
        throws NoSuchAlgorithmException
    {
        KeyPairGenerator kpg = null;

       //  Special cases: an IAIK ECDSA generator and any DH generator
       //  fall back to the built-in generators below.
       try { 
           java.security.KeyPairGenerator p = java.security.KeyPairGenerator.getInstance(algorithm);
           // This check is case-sensitive, while the fallback matches ECDSA ignoring case, so
           // "ecdsa" from any provider is wrapped directly.
           if (algorithm.equals("ECDSA") && p.getProvider().toString().startsWith("IAIK")) {
               throw new Exception();
            } else if (algorithm.equalsIgnoreCase("DH") || algorithm.equalsIgnoreCase("DiffieHellman")) {
                // Throwing here jumps to the catch below, so DH names never use a JCA generator.
                throw new Exception();
           }
            kpg = new KeyPairGenerator(p);
            return kpg;
        } catch (Throwable e) {
            try { 
                if (algorithm.equalsIgnoreCase("DH") || 
                    algorithm.equalsIgnoreCase("DiffieHellman")) {
                    DhKeyPairGenerator dhkp = new DhKeyPairGenerator();
                    return dhkp;
                }
                if (algorithm.equalsIgnoreCase("RSA") || 
                    algorithm.equalsIgnoreCase("RSA_EXPORT")) {
                    // If RsaKeyPairGenerator construction throws anything,
                    // JsafeRsaKeyPairGenerator is tried next. If that also throws, control falls
                    // through to the final exception.
                    try {
                        RsaKeyPairGenerator rkp = new RsaKeyPairGenerator();
                        return rkp;
                    } catch (Throwable e2) {
                        try {
                            JsafeRsaKeyPairGenerator ursa = new JsafeRsaKeyPairGenerator();
                            return ursa;
                        } catch (Throwable e3) {
                        }
                    }
                } else if (algorithm.equalsIgnoreCase("ECDSA")) {
                    EcKeyPairGenerator ekp = new EcKeyPairGenerator();
                    return ekp;        
                }
            } catch (NoClassDefFoundError dummyError){
                }
       }

       // Reached for unrecognised names, for RSA when both built-in generators fail to construct,
       // and when a NoClassDefFoundError escapes the fallback block.
       throw new NoSuchAlgorithmException(Resources.getMessage("147"));
    }

    /**
     *  Initializes the generator with the key size.
     *  
     */
    public void initialize(int keySize, SecureRandom sRand)
    {
		generator.initialize(keySize, sRand);
    }

    /**
     *  Initializes the (DH) generator with the prime and
     *  generator values specifed in the dhParams.
     *
     *
     */
    public void initialize(DHParams dhParams, SecureRandom sRand) 
        throws InvalidParameterException 
    {
		DHParameterSpec params;
		try {
		    // InvalidAlgorithmParameterException is rethrown as the unchecked
		    // InvalidParameterException with the same message, matching this method's declared
		    // exception.
		    params = new DHParameterSpec(dhParams.getPrime(),
                                         dhParams.getGenerator());
		    generator.initialize(params, sRand);
		} catch(InvalidAlgorithmParameterException ex) {
		    throw new InvalidParameterException(ex.getMessage());
		}
    }

    /**
     *  Initializes the (RSA) generator from the given parameters
     *  and SecureRandom.
     *
     */
    public void initialize(RsaKeyParams rsaParams, SecureRandom sRand) 
        throws InvalidParameterException  
    {
		// Only the modulus bit count is passed on from rsaParams; no other field is used here.
		generator.initialize(rsaParams.getModulusBits(), sRand);
    }
}
