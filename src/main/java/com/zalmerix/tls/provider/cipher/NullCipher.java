/*
 * A pass-through cipher with no key or state: the init methods do nothing, update returns the same
 * input array, and updateRange returns a copy of the requested slice.
 */
package com.zalmerix.tls.provider.cipher;

import com.zalmerix.tls.provider.CipherAdapter;

import java.security.Key;
import java.security.SecureRandom;

/**
 * Represents a cipher adapter which does nothing.
 */
public final class NullCipher extends CipherAdapter {

    public byte[] passThrough(byte[] in) {
        // Hands back the same array, not a copy.
        return in;
    }

    public int getBlockSize() {
        // Reports 1, while the RSA and RC4 adapters report 0.
        return 1;
    }

    public void init(int mode, Key key) {
    }

    public void init(int mode, Key key, SecureRandom random) {
    }

    public void initWithIv(int mode, Key key, byte[] buf) {
    }

    public byte[] update(byte[] input) {
        return input;
    }

    public byte[] updateRange(byte[] input, int offset, int length) {
        // A bad offset or length makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] temp = new byte[length];
        System.arraycopy(input, offset, temp, 0, length);
        return temp;
    }

}
