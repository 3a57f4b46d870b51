/*
 * Builds a block of 0x02, nonzero random bytes, 0x00 and the message, filling out from outOff to
 * its end. Only a single isDone call is accepted, and the available space must exceed the message
 * by at least 10 bytes.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

public final class PKCS1_5Enc extends CryptoTransform implements OutputSizeSelectable {
    public PKCS1_5Enc() {
        super("EME-PKCS1-v1_5-Encode");
    }
    public void init(int mode, Object[] params, java.util.Random rnd)
    throws IllegalArgumentException {
        reset();
        super.init(mode, params, rnd);
        if (mode != 5) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
    }
    public boolean isIncremental() {
        return false;
    }
    /**
     * Inverse of outputSize: room for marker, separator and at least 8 padding bytes.
     */
    public int maxIn(int maxOutLen) {
        return maxOutLen - 10;
    }
    public int outputSize(int inputLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        return inputLen + 10;
    }
    public void reset() {
        super.reset();
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if (mode != 5 || !isDone) {
            throw new IllegalStateException("wrong mode or not done");
        }
        if (!isDone) {
            throw new IllegalArgumentException("not done");
        }
        int len = out.length - outOff;
        // With 64 bytes available the message may be up to 54 bytes, which gives 64-54-2 = 8
        // padding bytes.
        if (inLen > len - 10) {
            throw new IllegalArgumentException("msg too long.");
        }


        out[outOff++] = 0x02;
        // padding string of nonzero random bytes
        for (int i = len - inLen - 2; i > 0; i--) {
            // Redraws until nonzero, because PKCS1_5Dec takes the first 0x00 after the marker as
            // the separator.
            do {
                out[outOff] = (byte)rnd.nextInt();
            } while (out[outOff] == 0x00);
            outOff++;
        }
        out[outOff++] = 0x00;
        System.arraycopy(in, inOff, out, outOff, inLen);

        return len;
    }
}
