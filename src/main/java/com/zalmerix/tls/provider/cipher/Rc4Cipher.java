/*
 * Exposes an RC4 keystream through CipherAdapter. Both init variants key one Rc4State from the
 * key's encoded bytes and ignore the mode, random source and IV. update and updateRange XOR copies
 * of their input, so the caller's array is left unchanged, and the keystream position carries
 * across calls. The same calls therefore both encrypt and decrypt.
 */
package com.zalmerix.tls.provider.cipher;

import com.zalmerix.tls.provider.CipherAdapter;

import java.security.Key;
import java.security.SecureRandom;

/**
 * RC4 Cipher implementation.
 */
public final class Rc4Cipher extends CipherAdapter {
    private Rc4State rc4;

    /**
     * Constructor for Rc4Cipher.
     */
    public Rc4Cipher() {
        this.rc4 = new Rc4State();
    }

    public int getBlockSize() {
        return 0;
    }

    public void init(int mode, Key key, SecureRandom random) {

        // Rekeying resets the keystream position, so each init starts a fresh stream.
        this.rc4.setKey(key.getEncoded());

    }

    public void initWithIv(int mode, Key key, byte[] buf) {
        this.rc4.setKey(key.getEncoded());
    }

    public byte[] update(byte[] input) throws IllegalStateException {
        // Works on a clone so the caller's array keeps its original bytes.
        byte[] temp = (byte[]) input.clone();
        this.rc4.crypt(temp);
        return temp;
    }

    public byte[] updateRange(byte[] input, int offset, int length)
            throws IllegalStateException {
        byte[] temp = new byte[length];
        // Only the requested slice is copied and transformed; the keystream advances by exactly
        // length bytes.
        System.arraycopy(input, offset, temp, 0, length);
        this.rc4.crypt(temp);
        return temp;
    }
}
