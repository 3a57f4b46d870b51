/*
 * Selects a symmetric or RSA cipher by name and passes encryption and decryption calls to it.
 * getInstance first asks the platform's JCA providers and wraps what they return in this class. If
 * that lookup fails in any way, it returns one of the package's built-in subclasses, and it throws
 * NoSuchAlgorithmException only when both routes fail. A wrapped cipher has to be set up with init
 * or initWithIv before update, updateRange or doFinal, which forward to it directly. The protected
 * constructor leaves the cipher field null.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.provider.cipher.CryptoManagerRsaCipher;
import com.zalmerix.tls.provider.cipher.JsafeRsaCipher;
import com.zalmerix.tls.provider.cipher.NullCipher;
import com.zalmerix.tls.provider.cipher.Rc4Cipher;
import com.zalmerix.tls.provider.cipher2.DesCbcCipher;
import com.zalmerix.tls.provider.cipher2.TripleDesCbcCipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a JCA cipher, falling back to built-in ciphers when no provider
 * supplies the algorithm.
 */
public class CipherAdapter
  implements CipherSuiteAlgorithms
{

    /**
     * These equal the ENCRYPT_MODE and DECRYPT_MODE constants of javax.crypto.Cipher, so a value
     * given with them means the same thing to the platform cipher.
     */
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    private Cipher cipher = null;

    /**
     * Constructs a CipherAdapter.
     */
    protected CipherAdapter()
    {
        super();
    }

    private CipherAdapter(final Cipher cipher)
    {
        super();
        
        this.cipher = cipher;
    }

    public byte[] doFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalStateException 
    {
    	// Any failure, such as bad padding or an illegal block size, comes out as
    	// IllegalStateException holding only the message; the original exception type and stack
    	// trace are not kept.
    	try {
    		return this.cipher.doFinal(input, inputOffset, inputLen);
    	} catch (Exception e){
    		throw new IllegalStateException(e.getMessage());
    	}
    }

    public int getBlockSize() 
    {
        return this.cipher.getBlockSize();
    }

    public static final CipherAdapter getInstance(String algorithm)
        throws NoSuchAlgorithmException
    {
        try
        {
          	Cipher cipher=null;
          	// The match is case-sensitive: only exactly DES and DESede get the mode and padding
          	// suffix, while any other name, including a full transformation such as
          	// RSA/ECB/PKCS1Padding, goes to the platform unchanged.
          	if (algorithm.equals("DES") || algorithm.equals("DESede"))
        	{
        		// DES variants are requested in CBC mode without padding
        		cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        	}
        	else
        	{
        		cipher = Cipher.getInstance(algorithm);
        	}
            return new CipherAdapter(cipher);
        }
        catch (Throwable t) {}
        // Any Throwable from the platform lookup, errors included, was swallowed above; these
        // names compare ignoring case, while the two RSA transformations must match exactly.
        try
        {
            if(algorithm.equalsIgnoreCase("NullCipher"))
            {
                return new NullCipher();
            }
            else if(algorithm.equalsIgnoreCase("RC4"))
            {
                return new Rc4Cipher();
            }
            else if(algorithm.equalsIgnoreCase("DES"))
            {
                return new DesCbcCipher();
            }
            else if(algorithm.equalsIgnoreCase("DESede"))
            {
                return new TripleDesCbcCipher();
            }
            else if (algorithm.equals("RSA/ECB/PKCS1Padding")
            		|| algorithm.equals("RSA/ECB/NoPadding"))
            {
                // CryptoManagerRsaCipher is tried first; if building it throws anything,
                // JsafeRsaCipher is tried, and if that also fails control falls through to the
                // exception below.
                try
                {
                    return new CryptoManagerRsaCipher(algorithm);
                }
                catch (Throwable ttt)
                {
                    try
                    {
                        return new JsafeRsaCipher(algorithm);
                    }
                    catch (Throwable tttt)
                    {
                        //final failure
                    }
                }
            }
        } 
        catch (Throwable tt2) {}

        throw new NoSuchAlgorithmException(algorithm +
                                           Resources.getMessage("84"));
    }

    public int getOutputSize(int inputLength) 
    {       
        return this.cipher.getOutputSize(inputLength);
    }

    public void init(final int mode, final Key key, final SecureRandom random)
        throws InvalidKeyException 
    {
    	this.cipher.init(mode, key, random);
    }

    /**
     * The platform cipher gets a new SecretKeySpec built from a copy of the key's encoded bytes
     * and its algorithm name, whatever Key class the caller passed. Any failure, including a null
     * iv or a key with no encoding, is rethrown as IllegalStateException.
     */
    public void initWithIv(final int mode, final Key key, final byte[] iv) 
    {
    	int opMode = 0;
 		if (mode == ENCRYPT_MODE) 
 			opMode = Cipher.ENCRYPT_MODE;
 		else
 			opMode = Cipher.DECRYPT_MODE;
 		try {
 			IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final SecretKeySpec secretKey = new SecretKeySpec((byte[])key.getEncoded().clone(), key.getAlgorithm());
 			// a stream cipher such as RC4 takes no IV
 			if (iv.length == 0)
 				cipher.init(mode, secretKey);
 			else
 				cipher.init(mode, secretKey, ivSpec);
 		} catch (Exception e) {
 			throw new IllegalStateException(e.getMessage());
 		}
    }

    public byte[] update(byte[] input)
        throws IllegalStateException
    {
    	return updateRange(input, 0, input.length);
    }

    public byte[] updateRange(byte[] input, int inputOffset, int inputLen)
        throws IllegalStateException 
    {
    	// a block cipher with less than a block to process returns null
    	byte[] output = this.cipher.update(input, inputOffset, inputLen);
    	// Turning null into an empty array spares callers a null check; for example, five bytes
    	// fed to a cipher with 8-byte blocks can yield no output until more input arrives.
    	return output == null ? new byte[0] : output;
    }
}
