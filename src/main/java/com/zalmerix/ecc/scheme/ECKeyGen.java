/*
 * Generates a fresh key pair on the curve passed to init in mode 5, using Bouncy Castle's
 * generator. transformToObject ignores its arguments and returns a two-element array holding the
 * private key as a padded scalar and the public key as an uncompressed point, both in this
 * package's spec classes. The array-writing transform and outputSize do nothing.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.util.Random;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * "KEYGEN": init(5, { ECParams }, random), then transformToObject gives { private, public }.
 */
public final class ECKeyGen extends CryptoTransform {
    private ECParams params;

    public ECKeyGen() {
        super("KEYGEN");
    }
    public void init(int mode, Object[] p, Random random) throws IllegalArgumentException {
        reset();
        super.init(mode, p, random);
        // Only p[0] is checked; a random that is not a SecureRandom is replaced when the pair is
        // generated.
        if (mode != 5 || p == null || !(p[0] instanceof ECParams)) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        params = (ECParams)p[0];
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
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // A new generator on every call, so each call generates a new pair.
        generator.init(new ECKeyGenerationParameters(CurveList.domain(params), CurveList.secure(rnd)));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // Element 0 is the private key, element 1 the public key.
        return new ECKey[] {
            new ECPrivateKeySpec(CurveList.scalar(params, ((ECPrivateKeyParameters)pair.getPrivate()).getD()), params),
            new ECPublicKeySpec(((ECPublicKeyParameters)pair.getPublic()).getQ().getEncoded(false), params) };
    }
}
