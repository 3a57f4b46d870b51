/*
 * Holds a key size for subclasses and supplies the byte loops the block modes use to copy, XOR and
 * zero array ranges; subclasses must implement setKey.
 */
package com.zalmerix.tls.provider.cipher2;

abstract class CipherBase
{
	protected int keySize;
    
    protected CipherBase(int keySize)
    {
        this.keySize = keySize;
    }
    
	protected static void copyBytes(byte[] src, int srcIndex, byte[] dst, int dstIndex, int length)
	{
		for (int i = 0; i < length; i++)
		{
			dst[dstIndex + i] = src[srcIndex + i];
		}
	}
	
	protected static void xorBlocks(byte[] a, int aIndex, byte[] b, int bIndex, byte[] c, int cIndex, int length)
	{
		for (int i = 0; i < length; i++)
		{
			// c may be the same range as a or b, because each byte is read before it is written.
			c[cIndex + i] = (byte) (a[aIndex + i] ^ b[bIndex+ i]);
		}
	}
	
	protected static void clearBytes(byte[] data, int index, int length)
	{
		for (int i = index; i < index + length; i++)
		{
			data[i] = 0;
		}
	}
    public final int getKeySize()
    {
    	return keySize;
    }
    
    public abstract void setKey(byte[] key);
}
