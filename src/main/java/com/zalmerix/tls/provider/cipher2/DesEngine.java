/*
 * Runs one DES block per call through two JDK ECB ciphers keyed by setKey, one in encrypt mode and
 * one in decrypt mode. With no chaining and no padding, ECB on a single 8-byte block is the bare
 * DES permutation.
 */
package com.zalmerix.tls.provider.cipher2;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block, over the JDK's DES. As CbcMode and TripleDesEngine expect of
 * their engine, encryptBlock applies the inverse cipher and decryptBlock the forward one.
 */
public final class DesEngine extends BlockCipher
{
    private Cipher forward;
    private Cipher inverse;

    public DesEngine(byte[] key)
    {
        super(8, 8);
        setKey(key);
    }

    public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        run(inverse, in, inOff, out, outOff);
    }

    public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        run(forward, in, inOff, out, outOff);
    }

    /**
     * Exactly 8 bytes are processed, from inOff into outOff; JCE errors are rethrown unchecked.
     */
    private static void run(Cipher cipher, byte[] in, int inOff, byte[] out, int outOff)
    {
        try {
            cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void setKey(byte[] key)
    {
        try {
            // Only the first 8 bytes of key are used. setKey replaces both ciphers, so a new key
            // takes effect for every later block.
            SecretKeySpec spec = new SecretKeySpec(key, 0, 8, "DES");
            forward = Cipher.getInstance("DES/ECB/NoPadding");
            forward.init(Cipher.ENCRYPT_MODE, spec);
            inverse = Cipher.getInstance("DES/ECB/NoPadding");
            inverse.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
