/*
 * Strips a block of the form 0x02, padding bytes, 0x00, message, and writes the message to out.
 * The whole block must arrive in one isDone call, and any other shape raises the same decoding
 * error.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

public final class PKCS1_5Dec extends CryptoTransform {

    public PKCS1_5Dec() {
        super("EME-PKCS1-V1_5-Decode");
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
     * Upper bound: marker, separator and the minimum 8 padding bytes leave at most inputLen - 10
     * message bytes.
     */
    public int outputSize(int inputLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        return inputLen - 10;
    }
    public void reset() {
        super.reset();
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }
        if (!isDone) {
            throw new IllegalArgumentException("not done");
        }
        byte[] tmp = new byte[inLen];
        System.arraycopy(in, inOff, tmp, 0, tmp.length);

        int end = inOff + inLen;
        // Requires more than 10 bytes and a leading 0x02.
        if (((tmp.length > 10) && (in[inOff] == 2))) {
            inOff++;
            int start = inOff;
            // Advances inOff to the first 0x00 after the marker, or to end if there is none.
            for (; (inOff < end) && (in[inOff] != 0); inOff++) {
                ;
            }
            int padLen = inOff - start;
            // At least 8 padding bytes and a found separator are required; padLen then also counts
            // marker and separator, so 20 bytes with 10 padding bytes leave 20-12 = 8 message
            // bytes.
            if ((padLen >= 8) && (inOff < end)) {
                padLen += 2;
                inOff++;
                System.arraycopy(in, inOff, out, outOff, inLen - padLen);
                return inLen - padLen;
            }
        }
        throw new IllegalArgumentException("decoding error");
    }
}
