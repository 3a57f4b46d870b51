package com.zalmerix.tls.provider.agreement;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyAgreementAdapter;
import com.zalmerix.tls.provider.key.ECPrivateKeyAdapter;
import com.zalmerix.tls.provider.key.ECPublicKeyAdapter;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * ECDH key agreement engine.
 */
public final class EcdhKeyAgreement extends KeyAgreementAdapter
{
	/**
	 * Set only by init; doPhase passes it to the engine as is, so init must run before doPhase.
	 */
	ECPrivateKey ownPrivateKey;
    SecureRandom random;
    CryptoTransform engine;

	public EcdhKeyAgreement() throws ClassNotFoundException
    {
	    super();
	    // Resolving the engine here means an unknown "ECDH" name fails at construction with
	    // ClassNotFoundException; init resolves a fresh one again.
	    engine = (CryptoTransform)CryptoManager.getInstance(
	        CryptoTransform.TYPE, "ECDH");
	}

	/**
     * Performs the next phase of the key agreement.
     * 
     * Only one phase is required.  This phase must involve the
     * public key of the remote party.
     *
     * @param key The public key of the remote party to be used.
     */
	public Key doPhase(Key key, boolean lastPhase)
	throws IllegalStateException, InvalidKeyException
	{
	    // The first phase is the actual ECDH operation itself.
	    if (!lastPhase)
	    {
    		// Only a single final phase exists, so any intermediate phase is rejected rather than
    		// queued.
    		throw new IllegalStateException(Resources.getMessage("70"));
	    }
	    
	    // Make sure the key we are given is in the correct format!
	    if (!(key instanceof ECPublicKeyAdapter))
	    {
    		throw new InvalidKeyException(Resources.getMessage("95"));
	    }

	    // Only the spec of the peer key reaches the engine; the adapter wrapper itself is not
	    // kept.
	    ECPublicKeySpec spec = ((ECPublicKeyAdapter) key).getSpec();
	    
	    // Now compute the ECDH operation.
	    engine.init(7, new Object[] {
	        ownPrivateKey, spec}, random);

	    // Two-party agreement yields no intermediate key, so nothing is returned.
	    return(null);
	}

	/**
     * Generates the shared secret and returns it in a newly
     * allocated buffer. 
     */
	public byte[] generateSecret() throws IllegalStateException
	{
	    // The shared secret is produced only after doPhase has primed the engine with both keys.
	    return(this.engine.transform(null, 0, 20, true));
	}

	/**
     * Returns the algorithm name.
     *
     * @return The string "ECDH"
     */
	public String getAlgorithm()
	{
	    return("ECDH");
	}

	/**
     * Initializes this KeyAgreementSpi with the key provided.
     * This must be a private key of the party performing the
     * key agreement.
     *
     * @param key The EC private key.
     * @param random A secure random engine.
     *
     * @throws InvalidKeyException This exception is thrown
     *    if the key is not valid for this algorithm.
     */
	public void init(Key key, SecureRandom random) throws InvalidKeyException
	{
	    // The key we are given must be ec private key spec.
	    if (!(key instanceof ECPrivateKeyAdapter))
	    {
    		throw new InvalidKeyException(Resources.getMessage("96"));
	    }
	    this.ownPrivateKey = ((ECPrivateKeyAdapter) key).getSpec();
	    // Each init takes a new engine, so state from an earlier agreement on this object is not
	    // carried over.
	    this.engine = (CryptoTransform)CryptoManager.getInstance(
	        CryptoTransform.TYPE, "ECDH");
	    this.random = random;
	}
}
