/*
 * Computes message authentication codes chosen by name. getInstance prefers a platform Mac, but
 * sends some providers and any lookup failure to built-in implementations: NullMac, Hmac over MD5
 * or SHA-1, or SslMac over the same digests, each getting its digest from
 * DigestAdapter.getInstance. init rewraps the caller's key under the MAC's own algorithm name;
 * data then goes through the update methods and is finished by doFinal or computeMac. clone copies
 * the wrapped Mac along with its key and any buffered input.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.mac.Hmac;
import com.zalmerix.tls.provider.mac.NullMac;
import com.zalmerix.tls.provider.mac.SslMac;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a JCA MAC, falling back to built-in MACs when no suitable provider
 * supplies the algorithm.
 */
public class MacAdapter implements Cloneable 
{

    /**
     * Null for instances from the protected constructor; every method here dereferences it.
     */
    private Mac mac;

    /**
     * Constructs a MacAdapter.
     */
    protected MacAdapter()
    {
        super();
    }
    
    private MacAdapter(Mac mac)
    {
        super();
        
        this.mac = mac;
    }

    /**
     * Mac.clone throws CloneNotSupportedException when the provider's Mac cannot be copied, and
     * that exception reaches the caller.
     */
    public Object clone() 
            throws CloneNotSupportedException
    {
        return new MacAdapter((Mac)this.mac.clone());
    }

    public byte[] doFinal()
        throws IllegalStateException 
    {
        return this.mac.doFinal();
    }

    public byte[] computeMac(byte[] ba)
        throws IllegalStateException 
    {
        updateBytes(ba);
        
        // Per JCA, doFinal also resets the MAC so the same key can authenticate the next message.
        return doFinal();
    }

    public String getAlgorithm() 
    {
        return this.mac.getAlgorithm();
    }

    public static final MacAdapter getInstance(String algorithm)
        throws NoSuchAlgorithmException
    {
    	try
        {
            final Mac mac = Mac.getInstance(algorithm);
            // MACs from the SunJCE and IAIK providers are bypassed
            String provider = mac.getProvider().toString();
            // Provider.toString begins with the provider's name, so the prefix test is on the
            // name; the bare Exception only routes control to the fallbacks.
            if (provider.startsWith("SunJCE") || provider.startsWith("IAIK"))
            {
            	throw new Exception();
            }
            return new MacAdapter(mac);
        }
        catch (Error ee) {}
        catch (Exception ee) {}
        try
        {
            // Names compare ignoring case; MD5 and SHA are accepted as aliases for the HMAC
            // variants.
            if(algorithm.equalsIgnoreCase("NullMac"))
            {
                return new NullMac();
            }
            else if(algorithm.equalsIgnoreCase("HmacMD5")  
            		|| algorithm.equalsIgnoreCase("MD5"))
            {
            	DigestAdapter digest = DigestAdapter.getInstance("MD5");
            	// 64 is the block length in bytes that HMAC uses with MD5 and SHA-1.
            	return new Hmac(digest, 64);
            }
            else if(algorithm.equalsIgnoreCase("HmacSHA1")
            		|| algorithm.equalsIgnoreCase("SHA"))
            {
 	            DigestAdapter digest = DigestAdapter.getInstance("SHA");
 	            return new Hmac(digest, 64);
            }
            else if(algorithm.equalsIgnoreCase("SSL3MAC_SHA"))
            {
 	            DigestAdapter digest = DigestAdapter.getInstance("SHA");
 	            return new SslMac(digest);
            }
            else if(algorithm.equalsIgnoreCase("SSL3MAC_MD5"))
            {
 	            DigestAdapter digest = DigestAdapter.getInstance("MD5");
 	            return new SslMac(digest);
            }
        }
        catch (Throwable t)
        {
        }
        // Unlike the other adapters this carries no message; it is reached for unknown names or
        // when a fallback's digest lookup or constructor throws.
        throw new NoSuchAlgorithmException();
    }

    public int getMacLength() 
    {
        return this.mac.getMacLength();
    }

    public void init(final Key key) 
        throws InvalidKeyException 
    {
        // getAlgorithm reads the wrapped Mac, so the key is relabelled with that name before use.
        // The MAC gets its own copy of the encoded bytes, and a key whose getEncoded returns null
        // makes the clone throw NullPointerException.
        String algorithm = getAlgorithm();
        
        final byte[] keyBytes = key.getEncoded();
        final SecretKeySpec secretKey = new SecretKeySpec(
            (byte[])keyBytes.clone(),
            algorithm);
            
        this.mac.init(secretKey);
    }

    public void reset() 
    {
        this.mac.reset();
    }

    public void updateByte(final byte input) 
        throws IllegalStateException 
    {
        this.mac.update(input);
    }

    public void updateBytes(final byte[] input) 
        throws IllegalStateException
    {
        this.mac.update(input);
    }

    public void updateRange(final byte[] input, final int offset, int length)
        throws IllegalStateException 
    {
        this.mac.update(input, offset, length);
    }
}
