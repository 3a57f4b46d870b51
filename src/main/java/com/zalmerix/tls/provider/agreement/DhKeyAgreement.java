package com.zalmerix.tls.provider.agreement;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyAgreementAdapter;
import com.zalmerix.tls.provider.key.DHPrivateKeyImpl;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * DH key agreement engine.
 */
public final class DhKeyAgreement extends KeyAgreementAdapter
{
    /**
     * Set by init; generateSecret reads it along with publicKey, so both init and doPhase must
     * precede it.
     */
    private DHPrivateKeyImpl privateKey;
    private DhPublicKey publicKey;
    private BigInteger prime;
    private BigInteger generator;

	/**
     * Constructs a new DhKeyAgreement.
     */
	public DhKeyAgreement()
    {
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
	    // Only a single, final phase is supported.
	    if (!lastPhase)
	    {
    		throw new IllegalStateException(Resources.getMessage("68"));
	    }
	    
	    // Make sure the key we are given is in the correct format!
	    if (!(key instanceof DhPublicKey))
	    {
    		throw new InvalidKeyException(Resources.getMessage("93"));
	    }
	    DhPublicKey dhKey = (DhPublicKey)key;
	    // The peer key must use the same group as our private key, or the shared values would not
	    // match.
	    if (!dhKey.getPrime().equals(prime)
	    	|| !dhKey.getGenerator().equals(generator))
	    {
    		throw new InvalidKeyException(Resources.getMessage("54"));
	    }
	    // The peer's public value must lie strictly between 1 and prime-1.
	    BigInteger y = dhKey.getPublicValue();
	    // Values 1 and prime-1 would force the shared secret into a set of at most two values, so
	    // they are refused along with anything outside the group.
	    if (y == null
	    	|| y.compareTo(BigInteger.ONE) <= 0
	    	|| y.compareTo(prime.subtract(BigInteger.ONE)) >= 0)
	    {
    		throw new InvalidKeyException(Resources.getMessage("54"));
	    }
	    this.publicKey = dhKey;

	    return(null);
	}

	/**
     * Generates the shared secret and returns it in a newly
     * allocated buffer. 
     */
	public byte[] generateSecret() throws IllegalStateException
	{
      // Raise the peer's public value to our private value mod the prime,
      // dropping a leading sign byte.
      BigInteger fullResult = publicKey.getPublicValue().modPow(
            privateKey.getPrivateValue(), prime);
      // toByteArray is two's complement and adds a zero sign byte when the top bit is set, e.g.
      // 0xFF becomes {0x00, 0xFF}.
      byte[] result = fullResult.toByteArray();
      // Only one leading zero is dropped, so the length can still vary with the value; a zero
      // result gives {0} and is returned as is.
      if (result[0] == 0)
      {
          byte[] temp = new byte[result.length-1];
          System.arraycopy(result, 1, temp, 0, temp.length);
          result = temp;
      }
      return(result);
	}

	/**
     * Returns the algorithm name.
     *
     * @return The string "DH"
     */
	public String getAlgorithm()
	{
		return("DH");
	}

	/**
     * Initializes this KeyAgreementSpi with the key provided.
     * This must be a private key of the party performing the
     * key agreement.
     *
     * @param key The DH private key.
     * @param random A secure random engine.
     *
     * @throws InvalidKeyException This exception is thrown
     *    if the key is not valid for this algorithm.
     */
	public void init(Key key, SecureRandom random) throws InvalidKeyException
	{
	    // The key we are given must be a DH private key.
	    if (!(key instanceof DHPrivateKeyImpl))
	    {
    		throw new InvalidKeyException(Resources.getMessage("93"));
	    }
	    this.privateKey = (DHPrivateKeyImpl)key;
	    this.prime = privateKey.getPrime();
	    this.generator = privateKey.getBase();
	}
}
