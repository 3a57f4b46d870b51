package com.zalmerix.tls.provider.keygen;

import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.tls.provider.key.DHPrivateKeyImpl;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * DH Key PairGenerator.
 */
public final class DhKeyPairGenerator extends KeyPairGenerator
{
    private BigInteger generator;
    private BigInteger prime;
    private SecureRandom random;

    /**
     * Creates a new DH KeyPairGenerator.
     */
	public DhKeyPairGenerator()
    {
    }

    /**
     * Generates a new KeyPair.
     *
     * @return A KeyPair holding an DH public/private keypair from
     *         the specified parameters.
     */
	public KeyPair generateKeyPair()
	{
        // Pick a random value.
        BigInteger privateValue, zero=null, primeMinus1=null;

        zero = BigInteger.valueOf(0);
        // Requires initialize to have set prime and random; otherwise this throws
        // NullPointerException.
        primeMinus1 = prime.subtract(BigInteger.valueOf(1));
        while (true)
        {
            // Draws uniformly below 2^bitLength, so the value may exceed the prime; only 0 and
            // prime-1 are retried.
            privateValue = new BigInteger(prime.bitLength(), random);

            if (!privateValue.equals(zero) &&
                !privateValue.equals(primeMinus1))
            {
                break;
            }
        }
        // The private key carries the same prime and generator so DhKeyAgreement can check the
        // peer's group against it.
        final DHPrivateKeyImpl privateKey = new DHPrivateKeyImpl(prime, generator, privateValue);

        //Raise the generator to this randomly generated value
        //mod the prime to get the public value
        BigInteger publicValue = generator.modPow(privateValue, prime);

        final DhPublicKey publicKey = new DhPublicKey(publicValue, prime, generator);

        return(new KeyPair(publicKey, privateKey));
	}

    /**
     * Initializes the KeyPairGenerator.
     *
     * @param params The parameters required to generate a DH keypair.
     */
	public void initialize(DHParams params, SecureRandom random)
	{
	    this.generator = params.getGenerator();
	    this.prime = params.getPrime();
        this.random = random;
    }
}
