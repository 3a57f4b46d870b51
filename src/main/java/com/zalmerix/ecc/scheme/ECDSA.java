/*
 * Signs or checks a digest the caller computed: transform adds bytes to digest across calls, and
 * in mode 1 the finishing call signs them with Bouncy Castle and writes r then s, each padded to
 * the order's byte length. In mode 2 transform only collects the digest, and verify splits its
 * input into two halves read as r and s. The digest buffer is emptied by init, by reset and after
 * each signature.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * "ECDSA" over an already computed digest: mode 1 signs with { private key } and gives r and s
 * in equal halves; mode 2 takes { public key }, the digest, then verify(r and s).
 */
public final class ECDSA extends CryptoTransform {
    private ECKey key;
    private final ByteArrayOutputStream digest = new ByteArrayOutputStream();

    public ECDSA() {
        super("ECDSA");
    }
    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        reset();
        super.init(mode, p, random);
        // Only p[0] is read, so a longer array is accepted.
        if ((mode != 1 && mode != 2) || p == null || !(p[0] instanceof ECKey)) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        key = (ECKey)p[0];
    }
    public void reset() {
        super.reset();
        digest.reset();
    }
    public int outputSize(int inputLen, boolean isDone) {
        // Only a finishing sign call writes, e.g. 64 bytes for a 32-byte order.
        return (mode == 1 && isDone) ? 2 * CurveList.scalarLength(key.getParams()) : 0;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone) {
        if (mode != 1 && mode != 2) {
            throw new IllegalStateException("wrong mode");
        }
        if (in != null) {
            digest.write(in, inOff, inLen);
        }
        // Mode 2 never writes; its result comes from verify.
        if (mode == 2 || !isDone) {
            return 0;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(CurveList.privateKey(key), CurveList.secure(rnd)));
        BigInteger[] rs = signer.generateSignature(digest.toByteArray());
        // Emptied so the next signature starts from a fresh digest.
        digest.reset();
        byte[] r = CurveList.scalar(key.getParams(), rs[0]);
        System.arraycopy(r, 0, out, outOff, r.length);
        // s starts right after r; both are padded to the same length, so r.length serves for both.
        System.arraycopy(CurveList.scalar(key.getParams(), rs[1]), 0, out, outOff + r.length, r.length);
        return 2 * r.length;
    }
    public boolean verify(byte[] in, int inOff, int inLen) {
        if (mode != 2) {
            throw new IllegalStateException("wrong mode");
        }
        // With an odd length the extra byte goes to s, e.g. 65 bytes give a 32-byte r and a
        // 33-byte s.
        int half = inLen / 2;
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, CurveList.publicKey(key));
        return signer.verifySignature(digest.toByteArray(),
            new BigInteger(1, Arrays.copyOfRange(in, inOff, inOff + half)),
            new BigInteger(1, Arrays.copyOfRange(in, inOff + half, inOff + inLen)));
    }
}
