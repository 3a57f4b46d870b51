/*
 * Encodes a message as a block of 0x01, a run of 0xFF bytes, 0x00, a fixed prefix chosen by hash
 * name, and the message digest. init looks up a hash transform named by params[0], or reuses the
 * current one, and passes an optional params[1] array as its init parameters. It rejects any hash
 * other than SHA-1, MD2 or MD5. A transform call with isDone false only feeds the hash, while the
 * isDone true call finishes the digest and fills out from outOff to its end. Every method here
 * except reset requires mode 5.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

public final class EMSA extends CryptoTransform {
    private static final byte[] sha1DigestInfo = {
        0x30, 0x21,
        0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00,
        0x04, 0x14,
    };

    private static final byte[] md2DigestInfo = {
        0x30, 0x20,
        0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x02, 0x02,
        0x05, 0x00,
        0x04, 0x10,
    };

    private static final byte[] md5DigestInfo = {
        0x30, 0x20,
        0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x02, 0x05,
        0x05, 0x00,
        0x04, 0x10,
    };

    /**
     * Kept across init calls when the requested algorithm name matches, and reset resets it rather
     * than dropping it, so one instance can serve repeated messages.
     */
    private CryptoTransform hashTransform;

    public EMSA() {
        super("EMSA-PKCS1-V1_5-Encode");
    }
    public void init(int mode, Object[] params, java.util.Random rnd)
    throws IllegalArgumentException {
        // Clears the previous hash state before reinitializing; reset runs again before each throw
        // below so a rejected init does not keep the half-configured hash.
        reset();

        super.init(mode, params, rnd);
        if (mode != 5 || params == null) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }

        String digestAlg = (String)params[0];
        if ((hashTransform == null) ||
            (!hashTransform.getAlgorithm().equals(digestAlg))) {
            hashTransform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, digestAlg);
        }
        Object[] tParams = null;
        if (params.length >= 2 && params[1] instanceof Object[]) {
            tParams = (Object[])params[1];
        }
        hashTransform.init(5, tParams, rnd);
        // Checked only after the hash is created and initialized, because the prefix is chosen by
        // the algorithm name the hash transform reports, not by params[0] directly.
        if (getDigestInfo() == null) {
            reset();
            throw new IllegalArgumentException("cannot handle this hash");
        }
    }
    public int outputSize(int inputLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        byte[] digestInfo = getDigestInfo();
        // the last DigestInfo byte holds the digest length
        return digestInfo.length + digestInfo[digestInfo.length - 1 ] + 10;
    }
    public void reset() {
        super.reset();
        if (hashTransform != null) {
            hashTransform.reset();
        }
    }
    public int transform(byte in[], int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws java.lang.IllegalArgumentException, java.lang.IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }

        if (!isDone) {
            hashTransform.transform(in, inOff, inLen, false);
            return 0;
        }

        byte[] digest = hashTransform.transform(in, inOff, inLen, true);
        byte[] digestInfo = getDigestInfo();

        // The encoded block always fills out from outOff to its end, so the space available sets
        // the 0xFF run length; at least 10 bytes beyond prefix and digest are required.
        int len = out.length - outOff;
        if (len < digestInfo.length + digest.length + 10) {
            throw new IllegalArgumentException("intended enc. msg. too short.");
        }

        out[outOff++] = 0x01;
        // The count leaves room for 0x01, 0x00, prefix and digest: 64 bytes available with prefix
        // plus digest of 30 bytes gives 64-30-2 = 32 bytes of 0xFF, and 1+32+1+30 = 64.
        for (int i = len - digest.length - digestInfo.length - 2; i > 0; i--) {
            out[outOff++] = (byte)0xFF;
        }
        out[outOff++] = 0x00;
        System.arraycopy(digestInfo, 0, out, outOff, digestInfo.length);
        System.arraycopy(digest, 0, out, outOff + digestInfo.length, digest.length);

        // Returns the whole available length, which exceeds outputSize whenever out has more room
        // than the minimum.
        return len;
    }
    /**
     * Maps the hash name to its prefix; any other name yields null, which init treats as
     * unsupported.
     */
    private byte[] getDigestInfo() {
        String id = hashTransform.getAlgorithm();
        if (id.equals("SHA-1")) {
            return sha1DigestInfo;
        } else if (id.equals("MD2")) {
            return md2DigestInfo;
        } else if (id.equals("MD5")) {
            return md5DigestInfo;
        }
        return null;
    }
}
