/*
 * Pads a whole message into the space from outOff to the end of out. A data block of label hash,
 * zero bytes, 0x01 and the message is masked using a random seed. The seed is then masked using
 * the masked block, and the masked seed is written first, followed by the masked block. Every call
 * must pass isDone true.
 */
package com.zalmerix.ecc.rsa;

public final class OAEPEnc extends OAEP implements OutputSizeSelectable {
    public OAEPEnc() {
        super("EME-OAEP-Encode");
    }
    /**
     * Largest message that fits in maxOutLen bytes, the inverse of outputSize; labelHash must
     * already be set by init.
     */
    public int maxIn(int maxOutLen) {
        return maxOutLen - 2 * labelHash.length - 1;
    }
    public int outputSize(int inputLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        return inputLen + 2 * labelHash.length + 1;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }

        int len = out.length - outOff;
        if (!isDone) {
            throw new IllegalArgumentException("need all msg.");
        }
        if (inLen > len - 2 * labelHash.length - 1) {
            throw new IllegalArgumentException("msg too long.");
        }

        // Zero-filled gap that makes db exactly len - labelHash.length bytes: len 127, a 20-byte
        // label hash and a 10-byte message give 127-10-40-1 = 76 zeros and a 107-byte db.
        byte[] ps = new byte[len - inLen - 2 * labelHash.length - 1];

        byte[] db = new byte[labelHash.length + ps.length + inLen + 1];

        int idx = 0;
        System.arraycopy(labelHash, 0, db, 0, labelHash.length);
        idx += labelHash.length;
        if (ps.length > 0) {
            System.arraycopy(ps, 0, db, idx, ps.length);
        }
        idx += ps.length;
        db[idx++] = 0x01;
        System.arraycopy(in, inOff, db, idx, inLen);

        byte[] seed = new byte[labelHash.length];
        // The seed is as long as labelHash; OAEP.init rejects a null generator.
        rnd.nextBytes(seed);

        byte[] dbMask = xorMask(db, seed, len - labelHash.length);
        byte[] seedMask = xorMask(seed, dbMask, labelHash.length);

        System.arraycopy(seedMask, 0, out, outOff, seedMask.length);
        System.arraycopy(dbMask, 0, out, outOff + seedMask.length, dbMask.length);

        // Returns the whole available space, all of which has been written.
        return len;
    }
}
