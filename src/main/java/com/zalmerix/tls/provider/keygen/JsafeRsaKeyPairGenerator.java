package com.zalmerix.tls.provider.keygen;

import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_KeyPair;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.key.JsafeRSAPublicKey;
import com.zalmerix.tls.provider.key.JsafeRsaPrivateKey;
import com.zalmerix.tls.provider.key.RsaKeyParams;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * RSA Key PairGenerator backed by JSAFE.
 */
public final class JsafeRsaKeyPairGenerator extends KeyPairGenerator
{
    private int keySize;
    private int publicExponent;
    private SecureRandom random;
    private JSAFE_KeyPair keyPair;

    /**
     * Creates a new JsafeRSA KeyPairGenerator.
     */
	public JsafeRsaKeyPairGenerator()
    {
        // These defaults are not used by initialize, which takes both values from params.
        keySize = 512;
        publicExponent = 65537;
    }

    public void createEngine()
    {
        try
        {
            // If JSAFE lacks RSA, keyPair stays as before, possibly null, and generateKeyPair will
            // then fail.
            keyPair = JSAFE_KeyPair.getInstance("RSA", "Java");
        }
        catch (JSAFE_UnimplementedException e)
        {
            // RSA not available from JSAFE; the engine stays unset.
        }
    }


    /**
     * Generates a new KeyPair.
     *
     * @return A KeyPair holding an RSA public/private keypair
     *         of a modulus and public exponent as specified through initialize(..).
     */
	public KeyPair generateKeyPair()
	{
        try
        {
            // Needs a prior initialize; a misuse reported by JSAFE makes this method return null
            // instead of throwing.
            keyPair.generate();
            JsafeRSAPublicKey publicKey = new JsafeRSAPublicKey(
                keyPair.getPublicKey());
            JsafeRsaPrivateKey privateKey = new JsafeRsaPrivateKey(
                keyPair.getPrivateKey());
            return(new KeyPair(publicKey, privateKey));
        }
        catch (JSAFE_InvalidUseException e)
        {
            return(null);
        }
    }

    /**
     * Initializes the KeyPairGenerator.
     *
     * @param params RSA key parameters.
     * @param random The random number generator to use.
     */
	public void initialize(RsaKeyParams params, SecureRandom random)
	    throws InvalidParameterException
	{
        try
        {
            // A new JSAFE object is created on every initialize, replacing any earlier one.
            keyPair = JSAFE_KeyPair.getInstance("RSA", "Java");
            keyPair.generateInit(null,
                new int[] { params.getModulusBits(),
                            params.getPublicExponent()}, random);
            this.random = random;
        }
        catch (Exception e)
        {
            // Any JSAFE failure, including a bad size or exponent, is turned into
            // InvalidParameterException with the same message.
            throw new InvalidParameterException(e.getMessage());
        }
	}
}
