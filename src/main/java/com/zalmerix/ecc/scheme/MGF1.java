/*
 * Expands the seed given to init into a mask of the requested length by hashing the seed followed
 * by a 4-byte counter with SHA1 for counters 0, 1, 2 and so on, joining the 20-byte blocks. The
 * input bytes are never read; inLen alone sets the mask length.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.util.Random;

/**
 * "MGF1" over SHA-1: init(5, {seed}) then transform(null, 0, maskLen, true) gives the mask.
 */
public final class MGF1 extends CryptoTransform {
    private byte[] seed;

    public MGF1() {
        super("MGF1");
    }
    public void init(int mode, Object[] params, Random rnd) throws IllegalArgumentException {
        reset();
        super.init(mode, params, rnd);
        if (mode != 5 || params == null || !(params[0] instanceof byte[])) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        seed = (byte[])params[0];
    }
    public int outputSize(int inputLen, boolean isDone) {
        return inputLen;
    }
    public void reset() {
        super.reset();
        seed = null;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }
        CryptoTransform hash = new SHA1();
        hash.init(5, null, null);
        // For example inLen 45 runs counters 0, 1 and 2 and copies 20, 20 and 5 bytes.
        for (int counter = 0, done = 0; done < inLen; counter++, done += 20) {
            // One SHA1 serves every block because each finishing call resets the underlying
            // digest.
            hash.transform(seed, 0, seed.length, false);
            // The counter as a 4-byte big-endian octet string.
            byte[] block = hash.transform(Conversion.I2OSP(BigInteger.valueOf(counter), 4), 0, 4, true);
            System.arraycopy(block, 0, out, outOff + done, Math.min(20, inLen - done));
        }
        return inLen;
    }
}
