/*
 * Computes the ECDH shared secret: init in mode 7 stores the own and peer keys, and each transform
 * call ignores its input, runs Bouncy Castle's basic agreement and writes the x-coordinate padded
 * to the field size. outputSize gives that same length, so the allocating transform returns the
 * buffer without trimming.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECKey;

import java.util.Random;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.util.BigIntegers;

/**
 * "ECDH": init(7, { own private key, peer public key }), then transform gives the x-coordinate
 * of the shared point.
 */
public final class ECDH extends CryptoTransform {
    private ECKey own;
    private ECKey peer;

    public ECDH() {
        super("ECDH");
    }
    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        // Clears earlier state first, and again on bad params, so a failed init leaves mode 0.
        reset();
        super.init(mode, p, random);
        if (mode != 7 || p == null || p.length < 2 || !(p[0] instanceof ECKey) || !(p[1] instanceof ECKey)) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        own = (ECKey)p[0];
        peer = (ECKey)p[1];
    }
    public int outputSize(int inputLen, boolean isDone) {
        // Field size in bits rounded up to bytes, e.g. 521 bits gives 66.
        return (CurveList.domain(own.getParams()).getCurve().getFieldSize() + 7) / 8;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone) {
        if (mode != 7) {
            throw new IllegalStateException("wrong mode");
        }
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(CurveList.privateKey(own));
        // Padded so a secret with leading zero bytes keeps the full field length.
        byte[] secret = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(),
            agreement.calculateAgreement(CurveList.publicKey(peer)));
        System.arraycopy(secret, 0, out, outOff, secret.length);
        return secret.length;
    }
}
