/*
 * Computes message digests chosen by name. getInstance wraps a platform MessageDigest and turns to
 * built-in MD5, SHA-1 or MD2 subclasses only when the platform throws NoSuchAlgorithmException.
 * Data goes in through updateByte, updateBytes or updateRange and is finished by computeDigest,
 * which per JCA also resets the digest for reuse. clone copies a running hash so a partial result
 * can be taken while the original continues.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.digest.ForkableSha1Digest;
import com.zalmerix.tls.provider.digest.MD5Digest;
import com.zalmerix.tls.provider.digest.Md2Digest;
import com.zalmerix.tls.provider.digest.Sha1Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wraps a JCA message digest, falling back to built-in digests when no
 * provider supplies the algorithm.
 */
public class DigestAdapter 
{
    private MessageDigest digest = null;
    
    /**
     * Constructs a DigestAdapter.
     */
    protected DigestAdapter()
    {
        super();
    }

    private DigestAdapter(final MessageDigest digest)
    {
        super();
        
        this.digest = digest;
    }

    /**
     * With no wrapped digest this uses Object.clone, which succeeds only if the runtime class
     * implements Cloneable; otherwise the platform digest is cloned and may throw
     * CloneNotSupportedException if its provider cannot copy it.
     */
    public Object clone() 
            throws CloneNotSupportedException
    {
        if (digest == null)
            return super.clone();

        return new DigestAdapter((MessageDigest) digest.clone());
    }

    public byte[] computeDigest()
    {
        return this.digest.digest();
    }

    public byte[] digestBytes(byte[] ba) 
    {
        updateBytes(ba);
        
        return computeDigest();
    }

    public String getAlgorithm() 
    {
        return this.digest.getAlgorithm();
    }

    /**
     * The provider may report 0 when it cannot tell the length, so MD5 and SHA are pinned to 16
     * and 20 bytes; the match is exact, so a digest named SHA-1 keeps the provider's value.
     */
    public int getDigestLength() 
    {
        int rv = this.digest.getDigestLength();
        
        if(this.digest.getAlgorithm().equals("MD5"))
            rv = 16;
        else if(this.digest.getAlgorithm().equals("SHA"))
            rv = 20;
        
        return rv;
    }

    public static DigestAdapter getInstance(String name)
        throws NoSuchAlgorithmException 
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance(name);
            return new DigestAdapter(digest);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            try {
	            if(name.equalsIgnoreCase("MD5"))
	            {
	                return new MD5Digest();
	            }
	            else if(name.equalsIgnoreCase("SHA") || name.equalsIgnoreCase("SHA1") || name.equalsIgnoreCase("SHA-1"))
	            {
	                try
	                {
	                	// Any Exception from the forkable variant's constructor selects the plain
	                	// Sha1Digest instead.
	                	return new ForkableSha1Digest();
	                }
	                catch (Exception e)
	                {
	                	return new Sha1Digest();
	                }
	            }
	            else if (name.equalsIgnoreCase("MD2"))
	            {
	            	return new Md2Digest();
	            }
            } catch (NoClassDefFoundError e2){}
            // Reached for names with no built-in fallback, or when a fallback class could not be
            // loaded.
            throw new NoSuchAlgorithmException(name + " " + Resources.getMessage("84"));
        }
    }

    public static final boolean isEqual(final byte[] md1, final byte[] md2) 
    {
        return MessageDigest.isEqual(md1, md2);
    }

    public void reset() 
    {
        this.digest.reset();
    }

    public String toString()
    {
        return this.digest.toString();
    }

    public void updateByte(byte b)
    {
        this.digest.update(b);
    }

    public void updateBytes(byte[] ba) 
    {
        this.digest.update(ba);
    }

    public void updateRange(byte[] ba, int off, int len) 
    {
        this.digest.update(ba, off, len);
    }

}
