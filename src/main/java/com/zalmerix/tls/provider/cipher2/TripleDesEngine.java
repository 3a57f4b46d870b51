/*
 * Builds a cipher with a 24-byte key and 8-byte blocks from three DesEngine instances. Encryption
 * runs desThird encrypt, then desSecond decrypt, then desFirst encrypt, and decryption undoes
 * those steps in reverse. The stage1 and stage2 fields hold the intermediate blocks, so one
 * instance must not be used by two threads at once.
 */
package com.zalmerix.tls.provider.cipher2;

public final class TripleDesEngine extends BlockCipher
{
    private DesEngine desFirst;
    private DesEngine desSecond;
    private DesEngine desThird;
    
    byte[] stage1 = new byte[8];
    byte[] stage2 = new byte[8];
    
    public TripleDesEngine(byte[] key)
    {
        super(24, 8);
        setKey(key);
    }
    

    public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        desThird.encryptBlock(in, inOff, stage1, 0);
        desSecond.decryptBlock(stage1, 0, stage2, 0);
        desFirst.encryptBlock(stage2, 0, out, outOff);
    }

    public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        desFirst.decryptBlock(in, inOff, stage1, 0);
        desSecond.encryptBlock(stage1, 0, stage2, 0);
        desThird.decryptBlock(stage2, 0, out, outOff);
    }

    public void setKey(byte[] _key)
    {
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        byte[] key3 = new byte[8];
        // _key needs at least 24 bytes, and a shorter array makes arraycopy throw. Bytes 0-7, 8-15
        // and 16-23 key desFirst, desSecond and desThird, and each call builds fresh engines.
        System.arraycopy(_key, 0, key1, 0, 8);
        System.arraycopy(_key, 8, key2, 0, 8);
        System.arraycopy(_key, 16, key3, 0, 8);
        desFirst = new DesEngine(key1);
        desSecond = new DesEngine(key2);
        desThird = new DesEngine(key3);
    }
}
