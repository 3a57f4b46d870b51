/*
 * Runs Diffie-Hellman and elliptic-curve Diffie-Hellman key agreement chosen by name. getInstance
 * wraps a platform KeyAgreement for most names, but ECDH never reaches the platform and is served
 * by the built-in EcdhKeyAgreement, and DH falls back to DhKeyAgreement when the platform lacks
 * it. Callers init with their private key, pass the peer's public key to doPhase, then call
 * generateSecret. init and doPhase rebuild the package's own DH key classes as platform keys
 * through a DH KeyFactory; any other key goes through unchanged.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.agreement.DhKeyAgreement;
import com.zalmerix.tls.provider.agreement.EcdhKeyAgreement;
import com.zalmerix.tls.provider.key.DHPrivateKeyImpl;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Wraps a JCA key agreement, falling back to built-in key agreements when
 * no provider supplies the algorithm.
 */
public class KeyAgreementAdapter
{

    private KeyAgreement agreement;

    /**
     * Constructs a KeyAgreementAdapter.
     */
    protected KeyAgreementAdapter()
    {
        super();
    }

    private KeyAgreementAdapter(KeyAgreement agreement)
    {
        super();
        
        this.agreement = agreement;
    }

    public Key doPhase(Key key, boolean lastPhase)
        throws InvalidKeyException, IllegalStateException
    {
    	// DhPublicKey holds only the public value, prime and generator, so it is turned into a
    	// DHPublicKeySpec and then into a key the platform agreement accepts.
    	if (key instanceof DhPublicKey)
    	{
    		DhPublicKey dhPublic = (DhPublicKey) key;
    		DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(dhPublic.getPublicValue(),
    				dhPublic.getPrime(), dhPublic.getGenerator());
    		try
            {
    			PublicKey publicKey = KeyFactory.getInstance("DH").generatePublic(publicKeySpec);
            	return agreement.doPhase(publicKey, lastPhase);
            }
            catch (NoSuchAlgorithmException e)
            {
            	// Both failures give the same localized InvalidKeyException and drop the cause.
            	throw new InvalidKeyException(Resources.getMessage("92"));
            }
            catch (InvalidKeySpecException e)
            {
            	throw new InvalidKeyException(Resources.getMessage("92"));
            }
    	}
    	else
    	{
        	return agreement.doPhase(key,lastPhase);
    	}
    }

    public byte[] generateSecret()
        throws IllegalStateException
    {
    	return agreement.generateSecret();
    }

    public String getAlgorithm()
    {
        return agreement.getAlgorithm();
    }

    public static final KeyAgreementAdapter getInstance(String name)
            throws NoSuchAlgorithmException
    {
    	KeyAgreement key = null;
        try
        {
        	// the platform's ECDH cannot take the package's own EC keys
        	if (name.equalsIgnoreCase("ECDH"))
        	    throw new NoSuchAlgorithmException(name);
        	// Any Exception or NoClassDefFoundError here, including the one forced for ECDH, leads
        	// to the fallbacks below; other Errors are not caught and propagate.
        	key = KeyAgreement.getInstance(name);
            return new KeyAgreementAdapter(key);
        }
        catch (NoClassDefFoundError ee){}
        catch (Exception ee){}
        try
        {
        	
            // Names compare ignoring case; DiffieHellman and DH are aliases.
            if (name.equalsIgnoreCase("DiffieHellman")
            		|| name.equalsIgnoreCase("DH"))
            {
                return new DhKeyAgreement();
            }
	        else if(name.equalsIgnoreCase("ECDH"))
	        {
	        	return new EcdhKeyAgreement();
	        }
        }
        catch (Error t){}
        catch (Exception t){}

        // Thrown for unknown names and also when a fallback constructor fails with any Error or
        // Exception.
        throw new NoSuchAlgorithmException(name +
                                Resources.getMessage("66"));
    }

    public void init(Key key, SecureRandom random)
        throws InvalidKeyException
    {
    	// DHPrivateKeyImpl is rebuilt from its private value, prime and base as a platform DH
    	// private key, with the same localized error if that fails.
    	if (key instanceof DHPrivateKeyImpl)
    	{
    		DHPrivateKeyImpl dhPrivate = (DHPrivateKeyImpl) key;
    		DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(
    				dhPrivate.getPrivateValue(), dhPrivate.getPrime(), dhPrivate.getBase());
    		try
            {
            	PrivateKey privateKey = KeyFactory.getInstance("DH").generatePrivate(privateKeySpec);
            	agreement.init(privateKey, random);
            }
            catch (NoSuchAlgorithmException e)
            {
            	throw new InvalidKeyException(Resources.getMessage("92"));
            }
            catch (InvalidKeySpecException e)
            {
            	throw new InvalidKeyException(Resources.getMessage("92"));
            }
    	}
    	else
    	{
    		agreement.init(key, random);
    	}
    }

}
