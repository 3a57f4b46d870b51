package com.zalmerix.tls.provider.keygen;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.key.ECPrivateKeyAdapter;
import com.zalmerix.tls.provider.key.ECPublicKeyAdapter;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * EC Key PairGenerator.
 */
public final class EcKeyPairGenerator extends KeyPairGenerator
{
    private static final ECParams curve;
	CryptoTransform engine;

    static
    {
        // Every key pair comes from this one fixed curve, whatever key size is requested.
        curve = CurveList.byName("sect163k1");
    }

    /**
     * Creates a new EC KeyPairGenerator.
     */
	public EcKeyPairGenerator()
    {
        // This sets a process-wide configuration, so building a generator affects point encoding
        // for all other users of SystemConfig.
        SystemConfig.getConfig().setPtCompression(2);
	    engine = (CryptoTransform)CryptoManager.getInstance(
	        CryptoTransform.TYPE, "KEYGEN");
    }

    /**
     * Generates a new KeyPair.
     *
     * @return A KeyPair holding an EC public/private keypair. 
     */
	public KeyPair generateKeyPair()
	{
	    // Now generate the key!
        ECKey[] keyPair = (ECKey[])engine.transformToObject(
            null, 0, 0, true);
	    // Index 1 holds the public key and index 0 the private key.
	    ECPublicKeyAdapter publicKey = new ECPublicKeyAdapter(
	        (ECPublicKeySpec)keyPair[1]);
	    ECPrivateKeyAdapter privateKey = new ECPrivateKeyAdapter(
	        (ECPrivateKeySpec)keyPair[0]);
	    return(new KeyPair(publicKey, privateKey));
    }

    /**
     * Initializes the KeyPairGenerator.
     *
     * @param keySize The size of the key in bits. Not used; the curve
     *                is fixed.
     * @param random The random number generator to use.
     */
	public void initialize(int keySize, SecureRandom random)
	    throws InvalidParameterException
	{
        // keySize is ignored; only the fixed curve and the random source are given to the engine.
        engine.init(5,
            new Object[] {curve}, random);
	}
}
