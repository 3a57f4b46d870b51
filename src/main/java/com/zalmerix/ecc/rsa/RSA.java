/*
 * Combines a padding transform with the RSA primitive. init picks the padding transform named by
 * params[1] and initializes it in mode 5 with the optional params[2] array. Modes 1 and 4 take a
 * private key in params[0] and use RSADP; modes 2 and 3 take a public key and use RSAEP. Outside
 * mode 4, input passes through the padding into modulusLength - 1 bytes, and the primitive turns
 * that into a modulusLength block; in mode 4 the primitive runs first, to modulusLength - 1 bytes,
 * and the padding after it. Mode 2 stores the padded result, and verify compares it with the
 * primitive applied to a given block.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class RSA extends CryptoTransform {
    private RSAPrimitive primitive;
    private CryptoTransform padding;
    private int modulusLength;
    /**
     * Padded message saved by a final mode 2 transform call and read by verify; null after reset
     * until such a call succeeds.
     */
    private byte[] expectedDigest;

    public RSA() {
        super("RSA");
    }
    /**
     * Converts the octets to an integer, applies the current primitive and converts the result
     * back to exactly outLen octets.
     */
    private byte[] applyPrimitive(byte[] in, int outLen) {
        BigInteger m = Conversion.OS2IP(in);
        BigInteger c = primitive.calc(m);
        return Conversion.I2OSP(c, outLen);
    }
    public void init(int mode, Object[] params, java.util.Random rnd)
    throws IllegalArgumentException {
        reset();
        super.init(mode, params, rnd);
        if (params == null || params.length < 2) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }

        String paddingId = (String)params[1];
        // The padding instance is reused when the requested name matches.
        if ((padding == null) || (!padding.getAlgorithm().equals(paddingId))) {
            padding = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE,
                (String)params[1]);
        }

        Object[] paddingParams = null;
        if (params.length >= 3) {
            paddingParams = (Object[])params[2];
        }

        padding.init(5, paddingParams, rnd);

        if (mode == 4 || mode == 1) {
            RSAPrivateKey privateKey = (RSAPrivateKey)params[0];
            if (!(primitive instanceof RSADP)) {
                primitive = new RSADP(privateKey);
            } else {
                primitive.setKey(privateKey);
            }

            // Byte length comes from p*q with bits rounded up: a 1024-bit product gives (1024+7)/8
            // = 128, and a 1025-bit one gives 129.
            BigInteger prod = privateKey.p().multiply(privateKey.q());
            modulusLength = (prod.bitLength() + 7) / 8;
        } else if (mode == 3 || mode == 2) {
            RSAPublicKey publicKey = (RSAPublicKey)params[0];
            if (!(primitive instanceof RSAEP)) {
                primitive = new RSAEP(publicKey);
            } else {
                primitive.setKey(publicKey);
            }
            modulusLength = (publicKey.n().bitLength() + 7) / 8;
        } else {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
    }
    public int inputSize() {
        if (((mode == 3) || (mode == 1) || (mode == 2)) && (padding instanceof OutputSizeSelectable)) {
            OutputSizeSelectable tPadding = (OutputSizeSelectable)padding;
            // The padded block is one byte shorter than the modulus, so the message limit is the
            // padding's maxIn of modulusLength - 1; paddings without maxIn give 0 here.
            return tPadding.maxIn(modulusLength - 1);
        } else if (mode == 4) {
            return modulusLength;
        }
        return 0;
    }
    public int outputSize(int inputLen, boolean isDone) {
        if ((mode == 3) || ((mode == 1) && isDone)) {
            return modulusLength;
        } else if (mode == 4) {
            // Mode 4 output is what the padding yields for a modulusLength - 1 byte block.
            return padding.outputSize(modulusLength - 1, true);
        } else if ((mode == 2) || ((mode == 1) && !isDone)) {
            return 0;
        }
        throw new IllegalStateException("wrong mode");
    }
    public void reset() {
        super.reset();
        if (primitive != null) {
            primitive.reset();
        }
        if (padding != null) {
            padding.reset();
        }
        modulusLength = 0;
        expectedDigest = null;
    }
    public int transform(byte[] in, int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if ((mode != 3) && (mode != 4) && (mode != 1) && (mode != 2)) {
            throw new IllegalStateException("wrong mode");
        }
        byte[] msg = null;
        int blockLen;
        // Modes 3 and 4 accept only a single isDone call; modes 1 and 2 may feed input over
        // several calls.
        if (!isDone && ((mode == 3) || (mode == 4))) {
            throw new IllegalArgumentException("ENC/DEC not incremental");
        }
        if (mode != 4) {
            if (isDone) {
                // Only the final call gets an output array; earlier calls pass null, so the
                // padding only consumes input.
                msg = new byte[modulusLength - 1];
            }
            try {
                padding.transform(in, inOff, inLen, msg, 0, isDone);
                // In mode 2 the padded block is kept for verify and nothing is written to out.
                if ((mode == 2) && isDone) {
                    expectedDigest = msg;
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                // In mode 2 a padding failure returns 0 instead of throwing, so this call sets no
                // expectedDigest for verify.
                if (mode != 2) {
                    throw e;
                } else {
                    return 0;
                }
            }
            if (!isDone) {
                return 0;
            }
            blockLen = modulusLength;
        } else {
            msg = new byte[inLen];
            System.arraycopy(in, inOff, msg, 0, msg.length);
            // Mode 4 takes the whole block as input, and the primitive result is sized one byte
            // under the modulus before the padding transform.
            blockLen = modulusLength - 1;
        }

        msg = applyPrimitive(msg, blockLen);

        if (mode == 4) {
            msg = padding.transform(msg, 0, msg.length, true);
        }
        System.arraycopy(msg, 0, out, outOff, msg.length);
        return msg.length;
    }
    public boolean verify(byte[] in, int inOff, int inLen) {
        if (mode != 2) {
            throw new IllegalStateException("wrong mode");
        }
        // A block of the wrong length, or no stored padded message, fails without running the
        // primitive.
        if ((inLen != modulusLength) || (expectedDigest == null)) {
            return false;
        }
        byte[] msg = new byte[inLen];
        System.arraycopy(in, inOff, msg, 0, inLen);

        msg = applyPrimitive(msg, modulusLength - 1);

        if (expectedDigest.length != msg.length) {
            return false;
        }
        return MessageDigest.isEqual(expectedDigest, msg);
    }
}
