package com.zalmerix.tls.provider.keygen;

import com.zalmerix.ecc.rsa.RSAKeyGen;
import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;
import com.zalmerix.tls.provider.key.RsaKeyParams;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * RSA Key PairGenerator
 */
public final class RsaKeyPairGenerator extends KeyPairGenerator
{
	CryptoTransform engine;

    /**
     * Creates a new RSA KeyPairGenerator.
     */
	public RsaKeyPairGenerator()
    {
        engine = new RSAKeyGen();
    }

    /**
     * Generates a new KeyPair.
     *
     * @return A KeyPair holding an RSA public/private keypair
     *         of a modulus size as specified through initialize(..).
     */
	public KeyPair generateKeyPair()
	{
	    // The engine returns the private key at index 0 and the public key at index 1.
	    Object[] result = (Object[])engine.transformToObject(
	        null, 0, 0, true);
    	ZalmerixRSAPublicKey publicKey = new ZalmerixRSAPublicKey(
    	    (RSAPublicKey)result[1]);
	    // The private key also carries the modulus and public exponent, taken from the public half
	    // just generated.
	    ZalmerixRsaPrivateKey privateKey = new ZalmerixRsaPrivateKey(
	        (RSAPrivateKey)result[0], publicKey.getModulus(),
	        publicKey.getPublicExponent());
	    return(new KeyPair(publicKey, privateKey));
    }

    /**
     * Initializes the KeyPairGenerator.
     *
     * @param params The RSA key parameters; only the modulus size is used.
     */
	public void initialize(RsaKeyParams params, SecureRandom random)
	    throws InvalidParameterException
	{
        // The modulus size is the only parameter passed; any public exponent in params is not used
        // here.
        engine.init(5, new Object[] {
            new Integer(params.getModulusBits())}, random);
	}
}
