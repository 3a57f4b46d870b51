/*
 * Abstract base for fixed-size block transforms: it adds a block size to the key size kept by
 * CipherBase, and subclasses supply per-block encryption and decryption at given array offsets.
 */
package com.zalmerix.tls.provider.cipher2;

abstract class BlockCipher extends CipherBase
{
	protected int blockSize;
	
	protected BlockCipher(int keySize, int blockSize)
    {
		super(keySize);
        this.blockSize = blockSize;
    }
	
    public final int getBlockSize()
    {
    	return blockSize;
    }
	
	public abstract void encryptBlock(byte[] in, int inOff, byte[] out, int outOff);
	
	public abstract void decryptBlock(byte[] in, int inOff, byte[] out, int outOff);
}
