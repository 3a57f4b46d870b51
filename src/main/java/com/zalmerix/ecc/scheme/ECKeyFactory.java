/*
 * Turns encoded key bytes into key objects for one curve: init in mode 5 takes the wanted key
 * class and the curve, and transformToObject parses the given range. A private scalar must lie
 * between 1 and the curve order minus one and comes back padded to the scalar length. A point is
 * decoded on the curve and re-encoded uncompressed, so compressed input comes back in uncompressed
 * form. transform and outputSize do nothing here.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

/**
 * "KEYFAC": init(5, { ECPrivateKey.class or ECPublicKey.class, ECParams }), then
 * transformToObject reads a private scalar, or an X9.62 point, compressed or not.
 */
public final class ECKeyFactory extends CryptoTransform {
    private ECParams params;
    private boolean privateKey;

    public ECKeyFactory() {
        super("KEYFAC");
    }
    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        reset();
        super.init(mode, p, random);
        if (mode != 5 || p == null || p.length < 2 || !(p[1] instanceof ECParams)) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        // Any p[0] other than ECPrivateKey.class, null included, selects point parsing.
        privateKey = ECPrivateKey.class.equals(p[0]);
        params = (ECParams)p[1];
    }
    public int outputSize(int inputLen, boolean isDone) {
        return 0;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone) {
        return 0;
    }
    public Object transformToObject(byte[] in, int inOff, int inLen, boolean isDone) {
        if (mode != 5) {
            throw new IllegalStateException("not init");
        }
        byte[] data = Arrays.copyOfRange(in, inOff, inOff + inLen);
        if (privateKey) {
            BigInteger s = new BigInteger(1, data);
            // Zero and values at or above the order are refused, e.g. an input of two zero bytes
            // reads as 0 and throws.
            if (s.signum() == 0 || s.compareTo(CurveList.domain(params).getN()) >= 0) {
                throw new IllegalArgumentException("wrong value.");
            }
            return new ECPrivateKeySpec(CurveList.scalar(params, s), params);
        }
        return new ECPublicKeySpec(CurveList.domain(params).getCurve().decodePoint(data).getEncoded(false), params);
    }
}
