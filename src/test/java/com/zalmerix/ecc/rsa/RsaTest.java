/*
 * Checks the library's RSA against the JDK's. One 1024-bit pair is made once and mirrored into JDK
 * key objects, then used both ways for PKCS#1 v1.5 and OAEP encryption and for PKCS#1 v1.5
 * signatures. Each operation gets a fresh transform from rsa, chosen by a mode number, key,
 * padding name and parameter array. Damaged blocks and a foreign key must make decoding throw
 * IllegalArgumentException.
 */
package com.zalmerix.ecc.rsa;

import static org.junit.Assert.*;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class RsaTest {
    static RSAPrivateKey priv;
    static RSAPublicKey pub;
    static PrivateKey jdkPriv;
    static PublicKey jdkPub;
    static final SecureRandom rnd = new SecureRandom();
    static final byte[] MSG = "attack at dawn".getBytes();

    @BeforeClass
    public static void generate() throws Exception {
        RSAKeyGen gen = new RSAKeyGen();
        gen.init(5, new Object[] { Integer.valueOf(1024) }, rnd);
        // The key generator returns its pair as an array, private key first and public key second.
        Object[] pair = (Object[])gen.transformToObject(null, 0, 0, true);
        priv = (RSAPrivateKey)pair[0];
        pub = (RSAPublicKey)pair[1];
        BigInteger one = BigInteger.ONE;
        // The JDK spec needs the private exponent, which is rebuilt here as e inverted modulo
        // (p−1)(q−1). For e = 3, p = 5, q = 11 that modulus is 40 and d = 27, since 3 × 27 = 81 =
        // 2 × 40 + 1.
        BigInteger d = pub.e().modInverse(priv.p().subtract(one).multiply(priv.q().subtract(one)));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        jdkPriv = kf.generatePrivate(new RSAPrivateCrtKeySpec(pub.n(), pub.e(), d,
            priv.p(), priv.q(), priv.dP(), priv.dQ(), priv.qInv()));
        jdkPub = kf.generatePublic(new RSAPublicKeySpec(pub.n(), pub.e()));
    }

    /**
     * Looks the RSA transform up by type and name through CryptoManager, then initialises it with
     * the mode and an array of key, padding name and padding parameters.
     */
    static RSA rsa(int mode, RSAKey key, String padding, Object[] params) {
        RSA t = (RSA)CryptoManager.getInstance(CryptoTransform.TYPE, "RSA");
        t.init(mode, new Object[] { key, padding, params }, rnd);
        return t;
    }

    @Test
    public void keyGenerationGivesAConsistentPair() {
        assertEquals(1024, pub.n().bitLength());
        assertEquals(pub.n(), priv.p().multiply(priv.q()));
        BigInteger m = new BigInteger("123456789");
        assertEquals(m, rsaDecrypt(m.modPow(pub.e(), pub.n())));
    }

    private BigInteger rsaDecrypt(BigInteger c) {
        return new RSADP(priv).calc(c);
    }

    @Test
    public void encryptionInteroperatesWithTheJdk() throws Exception {
        String[][] paddings = { { "EME-PKCS1-v1_5-Encode", "EME-PKCS1-v1_5-Decode", "RSA/ECB/PKCS1Padding" },
                                { "EME-OAEP-Encode", "EME-OAEP-Decode", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" } };
        // Both rows get this array, and for OAEP it must name SHA-1 and MGF1 to match the JDK
        // transformation in the third column.
        Object[] oaep = { "SHA-1", "MGF1" };
        for (String[] p : paddings) {
            // Mode 3 with the public key encrypts here and mode 4 with the private key decrypts
            // below, each checked against the JDK doing the other half.
            byte[] enc = rsa(3, pub, p[0], oaep).transform(MSG, 0, MSG.length, true);
            Cipher c = Cipher.getInstance(p[2]);
            c.init(Cipher.DECRYPT_MODE, jdkPriv);
            assertArrayEquals(p[0], MSG, c.doFinal(enc));

            c.init(Cipher.ENCRYPT_MODE, jdkPub);
            byte[] jdkEnc = c.doFinal(MSG);
            assertArrayEquals(p[1], MSG, rsa(4, priv, p[1], oaep).transform(jdkEnc, 0, jdkEnc.length, true));
        }
    }

    @Test
    public void aDamagedBlockOrAWrongKeyIsRefused() throws Exception {
        Object[] oaep = { "SHA-1", "MGF1" };
        String[][] paddings = { { "EME-PKCS1-v1_5-Encode", "EME-PKCS1-v1_5-Decode" },
                                { "EME-OAEP-Encode", "EME-OAEP-Decode" } };
        RSAKeyGen gen = new RSAKeyGen();
        gen.init(5, new Object[] { Integer.valueOf(1024) }, rnd);
        RSAPrivateKey other = (RSAPrivateKey)((Object[])gen.transformToObject(null, 0, 0, true))[0];
        for (String[] p : paddings) {
            byte[] enc = rsa(3, pub, p[0], oaep).transform(MSG, 0, MSG.length, true);
            byte[] damaged = enc.clone();
            // Flipping the lowest bit of the last byte changes the ciphertext integer, so the
            // padding check after decryption must fail.
            damaged[damaged.length - 1] ^= 1;
            assertRefused(rsa(4, priv, p[1], oaep), damaged);
            assertRefused(rsa(4, other, p[1], oaep), enc);
        }
    }

    /**
     * Passes only when transform throws IllegalArgumentException; any other exception escapes and
     * fails the test as an error.
     */
    private static void assertRefused(RSA dec, byte[] block) {
        try {
            byte[] out = dec.transform(block, 0, block.length, true);
            fail("decoded " + Arrays.toString(out));
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signaturesEqualTheJdksAndVerify() throws Exception {
        // the RSA signature engine registers "MD5" with the CryptoManager, as the program does
        Class.forName("com.zalmerix.tls.provider.sig.RsaTransformSignature");
        String[][] digests = { { "SHA-1", "SHA1withRSA" }, { "MD5", "MD5withRSA" } };
        for (String[] d : digests) {
            Object[] params = { d[0] };
            RSA signer = rsa(1, priv, "EMSA-PKCS1-v1_5-Encode", params);
            // The message goes in two pieces, six bytes without finishing and the rest with
            // finishing, so incremental input is covered.
            signer.transform(MSG, 0, 6, null, 0, false);
            byte[] sig = signer.transform(MSG, 6, MSG.length - 6, true);

            Signature jdk = Signature.getInstance(d[1]);
            jdk.initSign(jdkPriv);
            jdk.update(MSG);
            // PKCS#1 v1.5 signing is deterministic, so the bytes must equal the JDK's exactly, not
            // merely verify.
            assertArrayEquals(d[0], jdk.sign(), sig);

            RSA verifier = rsa(2, pub, "EMSA-PKCS1-v1_5-Encode", params);
            verifier.transform(MSG, 0, MSG.length, true);
            assertTrue(d[0], verifier.verify(sig, 0, sig.length));

            byte[] changed = "attack at dusk".getBytes();
            verifier = rsa(2, pub, "EMSA-PKCS1-v1_5-Encode", params);
            verifier.transform(changed, 0, changed.length, true);
            assertFalse(d[0], verifier.verify(sig, 0, sig.length));
        }
    }
}
