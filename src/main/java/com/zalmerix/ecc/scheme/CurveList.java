/*
 * Wraps a SEC named curve from Bouncy Castle as an ECParams and gives the scheme classes helpers
 * that turn this package's raw key encodings into Bouncy Castle key parameters and back. Private
 * keys are a big-endian scalar, public keys an encoded point decoded on the curve. Every helper
 * casts the given ECParams to CurveList, so the params must come from byName.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The named curves; the arithmetic on them is Bouncy Castle's lightweight API.
 */
public final class CurveList implements ECParams {
    private final String name;
    private final ECDomainParameters domain;

    private CurveList(String name, X9ECParameters curve) {
        this.name = name;
        domain = new ECDomainParameters(curve);
    }

    /** Returns the named curve, or null when the name is unknown. */
    public static ECParams byName(String name) {
        X9ECParameters curve = SECNamedCurves.getByName(name);
        return curve == null ? null : new CurveList(name, curve);
    }

    public String getName() {
        return name;
    }

    /**
     * Throws ClassCastException for an ECParams not made by this class.
     */
    static ECDomainParameters domain(ECParams params) {
        return ((CurveList)params).domain;
    }

    /** The length of a scalar modulo the order. */
    static int scalarLength(ECParams params) {
        // For example an order of 256 bits gives 32 bytes.
        return BigIntegers.getUnsignedByteLength(domain(params).getN());
    }

    static byte[] scalar(ECParams params, BigInteger value) {
        // Left-pads with zero bytes to scalarLength, so every scalar of one curve has the same
        // length.
        return BigIntegers.asUnsignedByteArray(scalarLength(params), value);
    }

    static SecureRandom secure(Random rnd) {
        // Uses the caller's Random only when it is a SecureRandom; any other value, null included,
        // gets a new SecureRandom.
        return rnd instanceof SecureRandom ? (SecureRandom)rnd : new SecureRandom();
    }

    static ECPrivateKeyParameters privateKey(ECKey key) {
        // Signum 1 reads the encoding as an unsigned number.
        return new ECPrivateKeyParameters(new BigInteger(1, key.getEncoded()), domain(key.getParams()));
    }

    static ECPublicKeyParameters publicKey(ECKey key) {
        ECDomainParameters d = domain(key.getParams());
        return new ECPublicKeyParameters(d.getCurve().decodePoint(key.getEncoded()), d);
    }
}
