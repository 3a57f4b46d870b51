/*
 * Wraps another BlockCipher and chains blocks through a stored iv, which starts zeroed and is
 * replaced on every call. Blocks must therefore be processed in order, and one instance cannot
 * interleave two streams.
 */
package com.zalmerix.tls.provider.cipher2;

public final class CbcMode extends BlockCipher
{
	private BlockCipher cipher;
	private byte[] iv;
	private byte[] buffer;
	private byte[] outputBuffer;
    
    public CbcMode(BlockCipher engine)
    {
        super(engine.getKeySize(), engine.getBlockSize());
    	this.cipher = engine;
    	this.iv = new byte[blockSize];
		CipherBase.clearBytes(iv, 0, blockSize);
    	this.buffer = new byte[blockSize];
		this.outputBuffer = new byte[blockSize];
    }
	
	public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
		// The engine writes into buffer, and the iv update reads in before out is written, so in
		// and out may be the same array range.
		cipher.encryptBlock(in, inOff, buffer, 0);
		CipherBase.xorBlocks(buffer, 0, iv, 0, outputBuffer, 0, blockSize);
		CipherBase.copyBytes(in, inOff, iv, 0, blockSize);
		CipherBase.copyBytes(outputBuffer, 0, out, outOff, blockSize);
    }

	public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
		CipherBase.xorBlocks(in, inOff, iv, 0, buffer, 0, blockSize);
		cipher.decryptBlock(buffer, 0, out, outOff);
		// The recovered block becomes the next iv, just as encryptBlock stores its input block,
		// which keeps both directions in step.
		CipherBase.copyBytes(out, outOff, iv, 0, blockSize);
    }
	
	public void setIv(byte[] newIv)
	{
		CipherBase.copyBytes(newIv, 0, iv, 0, blockSize);
	}
	
	public void setKey(byte[] newKey)
	{
		cipher.setKey(newKey);
	}
}
