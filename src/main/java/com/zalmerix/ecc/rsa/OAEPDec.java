/*
 * Reverses OAEPEnc's masking. The input splits into a first part of labelHash.length bytes and the
 * rest, and the masks are removed in reverse order. The result is checked for the label hash, then
 * zero bytes and a single 0x01 before the message. Checks accumulate into one flag, so every
 * failure raises the same decoding error after the full scan.
 */
package com.zalmerix.ecc.rsa;

public final class OAEPDec extends OAEP {
    public OAEPDec() {
        super("EME-OAEP-Decode");
    }

    public int outputSize(int inputLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        return inputLen - 2 * labelHash.length - 1;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }

        if ((inLen < 2 * labelHash.length + 1) || !isDone) {
            throw new IllegalArgumentException("decoding error");
        }

        byte[] dbMask = new byte[labelHash.length];
        byte[] seedMask = new byte[inLen - labelHash.length];

        System.arraycopy(in, inOff, dbMask, 0, dbMask.length);
        System.arraycopy(in, inOff + labelHash.length, seedMask, 0, seedMask.length);

        // The inner call recovers the first part by masking it with output seeded by the rest; the
        // outer call unmasks the rest with output seeded by that recovered part.
        byte[] db = xorMask(seedMask, xorMask(dbMask, seedMask, dbMask.length), seedMask.length);

        int bad = 0;
        for (int j = 0; j < labelHash.length; j++) {
            bad |= db[j] ^ labelHash[j];
        }
        int found = 0;
        int index = 0;
        for (int j = labelHash.length; j < db.length; j++) {
            int b = db[j] & 0xFF;
            // isOne is 1 only for b = 0x01, since b^1 is then 0 and 0-1 has its sign bit set;
            // isZero is 1 only for b = 0. For b = 5 both are 0 (4-1 = 3 and 5-1 = 4).
            int isOne = ((b ^ 0x01) - 1) >>> 31;
            int isZero = (b - 1) >>> 31;
            // index takes the position of the first 0x01 only, because found is still 0 there; any
            // nonzero byte before it sets bad.
            index |= (-(isOne & (found ^ 1))) & j;
            bad |= (found ^ 1) & (isZero ^ 1) & (isOne ^ 1);
            found |= isOne;
        }
        // A block with no 0x01 at all is also a failure.
        bad |= found ^ 1;
        if (bad != 0) {
            throw new IllegalArgumentException("decoding error");
        }
        // The message starts just after the 0x01 separator.
        int i = index + 1;

        System.arraycopy(db, i, out, outOff, db.length - i);

        return db.length - i;
    }
}
