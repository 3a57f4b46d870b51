/*
 * Adapts the JDK's SHA-1 MessageDigest to CryptoTransform in mode 5: calls with isDone false feed
 * it, and the finishing call writes the 20-byte digest, which also resets it for the next message.
 */
package com.zalmerix.ecc.scheme;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * "SHA-1": mode 5 digest with 20 bytes of output over 64-byte blocks.
 */
public final class SHA1 extends CryptoTransform {
    private final MessageDigest md;

    public SHA1() {
        super("SHA-1");
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked because the constructor declares no checked exception.
            throw new IllegalStateException(e.getMessage());
        }
    }
    public void init(int mode, Object[] params, Random rnd) throws IllegalArgumentException {
        reset();
        super.init(mode, params, rnd);
        if (mode != 5) {
            throw new IllegalArgumentException("wrong params");
        }
    }
    public int inputSize() {
        return 64;
    }
    public int outputSize(int inputLen, boolean isDone) {
        return isDone ? 20 : 0;
    }
    public void reset() {
        super.reset();
        md.reset();
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }
        // A null in with isDone true finishes without adding data.
        if (in != null) {
            md.update(in, inOff, inLen);
        }
        if (!isDone) {
            return 0;
        }
        System.arraycopy(md.digest(), 0, out, outOff, 20);
        return 20;
    }
}
