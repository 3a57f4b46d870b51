/*
 * Feeds byte chunks of any length through a CbcMode over a DesEngine in 8-byte blocks, carrying
 * bytes that do not fill a block over to the next call in buffered. init or initWithIv must run
 * first to set mode, key and iv. Each update then returns only whole processed blocks, so its
 * output can be shorter or longer than the chunk given.
 */
package com.zalmerix.tls.provider.cipher2;

import com.zalmerix.tls.provider.CipherAdapter;

import java.security.Key;
import java.security.SecureRandom;

public final class DesCbcCipher extends CipherAdapter 
{
    private CbcMode cbcMode;

    private int opMode;

    private byte[] buffered = new byte[0];

    public DesCbcCipher()
    {
        // init and initWithIv later set this engine's key through CbcMode.setKey.
        cbcMode = new CbcMode(new DesEngine(new byte[8]));
    }
    
	public int getBlockSize() 
	{
		return 8;
	}

	public void init(int mode, Key key, SecureRandom sr) 
    throws IllegalArgumentException
	{
        byte[] iv = new byte[getBlockSize()];
        // sr must be non-null; the iv drawn here goes straight into cbcMode.
        sr.nextBytes(iv);
        
        opMode = mode;
        cbcMode.setKey(key.getEncoded());
        cbcMode.setIv(iv);
	}

	public void initWithIv(int mode, Key key, byte[] iv) 
	{
	    opMode = mode;
	    cbcMode.setKey(key.getEncoded());
        cbcMode.setIv(iv);
	}

	public byte[] update(byte[] chunk)
    throws IllegalStateException
	{
		return updateRange(chunk, 0, chunk.length);
	}

	public byte[] updateRange(byte[] in, int inOffset, int len)
    throws IllegalStateException
	{
		int offset = 0;
        int unencrypted = buffered.length + len;
        // With 3 bytes buffered and len 10, unencrypted is 13 and roundedLen is 8. output takes
        // the 3 buffered bytes plus 5 from in, and the last 5 bytes of in become the new buffered,
        // so buffered always stays shorter than one block.
        int roundedLen = (unencrypted / getBlockSize()) * getBlockSize();
        // Not a whole block yet: keep everything for the next call
        if (roundedLen == 0)
        {
            byte[] newBuffered = new byte[unencrypted];
            System.arraycopy(buffered, 0, newBuffered, 0, buffered.length);
            System.arraycopy(in, inOffset, newBuffered, buffered.length, len);
            buffered = newBuffered;
            return new byte[0];
        }
        byte[] output = new byte[roundedLen];
        System.arraycopy(buffered, 0, output, 0, buffered.length);
        System.arraycopy(in, inOffset, output, buffered.length, roundedLen - buffered.length);
        // The bytes that do not fill a whole block wait for the next call
        int bufferedLen = unencrypted - roundedLen;
        buffered = new byte[bufferedLen];
        System.arraycopy(in, inOffset + len - bufferedLen, buffered, 0, bufferedLen);
        
        for (offset = 0; offset < output.length; offset += getBlockSize())
        {
            // A mode value of 1 decrypts and any other value encrypts, working in place within
            // output.
            if (opMode == 1)
            {
                cbcMode.decryptBlock(output, offset, output, offset);
            }
            else
            {
                cbcMode.encryptBlock(output, offset, output, offset);
            }
        }
        return output;
	}
}
