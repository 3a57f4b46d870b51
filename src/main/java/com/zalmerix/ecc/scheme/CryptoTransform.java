/*
 * Defines the life cycle of a transform: init records the mode and random source, transform is
 * then called with isDone false for partial input and true to finish, and reset returns to mode 0.
 * Subclasses supply outputSize and the array-writing transform; the allocating transform sizes its
 * buffer from outputSize and trims it to the count written. transformToObject returns that array
 * unless overridden, and verify throws unless a subclass overrides it.
 */
package com.zalmerix.ecc.scheme;

import java.util.Random;

/**
 * Base of every transform served by the CryptoManager. Modes: 1 sign, 2 verify, 3 encrypt,
 * 4 decrypt, 5 plain transform, 7 key agreement; 0 while not initialised.
 */
public abstract class CryptoTransform {
    /**
     * Equals the type string CryptoManager registers each built-in transform under.
     */
    public static final String TYPE = "com.zalmerix.ecc.scheme.CryptoTransform";

    protected int mode;
    protected Random rnd;
    protected String alg;

    protected CryptoTransform(String alg) {
        this.alg = alg;
    }
    /**
     * Subclasses call this first and then check params themselves; the base reads nothing from
     * params.
     */
    public void init(int mode, Object[] params, Random rnd) throws IllegalArgumentException {
        this.mode = mode;
        this.rnd = rnd;
    }
    public void reset() {
        mode = 0;
        rnd = null;
    }
    public String getAlgorithm() {
        return alg;
    }
    public int inputSize() {
        return 0;
    }
    public boolean isIncremental() {
        return true;
    }
    public abstract int outputSize(int inputLen, boolean isDone) throws IllegalStateException;

    public abstract int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException;

    /**
     * Transforms into a new array cut to the number of bytes written; in may be null.
     */
    public byte[] transform(byte[] in, int inOff, int inLen, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        byte[] out = new byte[outputSize(inLen, isDone)];
        int len = transform(in, inOff, inLen, out, 0, isDone);
        // When outputSize was exact the buffer is returned without a copy, e.g. a finishing SHA1
        // call writes 20 of 20 bytes.
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
    public Object transformToObject(byte[] in, int inOff, int inLen, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        return transform(in, inOff, inLen, isDone);
    }
    public boolean verify(byte[] in, int inOff, int inLen) {
        throw new IllegalStateException("wrong mode");
    }
}
