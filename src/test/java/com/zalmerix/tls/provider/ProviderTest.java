package com.zalmerix.tls.provider;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.tls.provider.cipher.CryptoManagerRsaCipher;
import com.zalmerix.tls.provider.cipher.JsafeRsaCipher;
import com.zalmerix.tls.provider.cipher2.DesCbcCipher;
import com.zalmerix.tls.provider.cipher2.TripleDesCbcCipher;
import com.zalmerix.tls.provider.digest.Sha1Digest;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.tls.provider.key.JsafeRSAPublicKey;
import com.zalmerix.tls.provider.key.RawKey;
import com.zalmerix.tls.provider.key.RsaKeyParams;
import com.zalmerix.tls.provider.keygen.JsafeRsaKeyPairGenerator;
import com.zalmerix.tls.provider.mac.Hmac;
import com.zalmerix.tls.provider.sig.DigestTransform;
import com.zalmerix.tls.provider.sig.DsaSignature;
import com.zalmerix.tls.provider.sig.JsafeRsaSignature;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Checks each provider algorithm byte for byte against the JDK, or against its definition where
 * the JDK has none.
 */
public class ProviderTest {
    static final byte[] DATA = "The quick brown fox jumps over the lazy dog, twice over.".getBytes();
    static final SecureRandom rnd = new SecureRandom();

    @Test
    public void digestsMatchTheJdk() throws Exception {
        // "SHA" and "SHA-1" name the same digest; both names must resolve.
        for (String name : new String[] { "MD5", "SHA", "MD2", "SHA-1", "SHA-256" }) {
            DigestAdapter d = DigestAdapter.getInstance(name);
            d.updateBytes(DATA);
            assertArrayEquals(name, MessageDigest.getInstance(name).digest(DATA), d.computeDigest());
            assertEquals(name, MessageDigest.getInstance(name).getDigestLength(), d.getDigestLength());
        }
        DigestTransform md5 = new DigestTransform("MD5");
        md5.init(5, null, null);
        byte[] out = new byte[20];
        // transform writes the digest at offset 4 and returns its length: 16 bytes for MD5, which
        // fills out up to index 20.
        assertEquals(16, md5.transform(DATA, 0, DATA.length, out, 4, true));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), Arrays.copyOfRange(out, 4, 20));
    }

    @Test
    public void sha1CountsTheLengthOfAMessageOver256MegabytesInFull() throws Exception {
        Sha1Digest ours = new Sha1Digest();
        MessageDigest jdk = MessageDigest.getInstance("SHA-1");
        byte[] chunk = new byte[1 << 20];
        for (int i = 0; i < 256; i++) {
            ours.updateBytes(chunk);
            jdk.update(chunk);
        }
        ours.updateBytes(DATA);
        assertArrayEquals(jdk.digest(DATA), ours.computeDigest());
    }

    /**
     * Encrypts with the JDK. The key algorithm is the part of the transformation before the first
     * '/', and a null IV means init without an IvParameterSpec.
     */
    private static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        String alg = transformation.substring(0, transformation.indexOf('/') < 0 ? transformation.length() : transformation.indexOf('/'));
        if (iv == null) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /**
     * Encrypts with update alone, without doFinal, so block ciphers get whole blocks. A second
     * instance decrypts, and the plaintext must come back unchanged. Returns the ciphertext.
     */
    private static byte[] roundTrip(CipherAdapter enc, CipherAdapter dec, String alg, byte[] key, byte[] iv, byte[] data) {
        enc.initWithIv(CipherAdapter.ENCRYPT_MODE, new RawKey(key, alg), iv);
        byte[] out = enc.update(data);
        dec.initWithIv(CipherAdapter.DECRYPT_MODE, new RawKey(key, alg), iv);
        assertArrayEquals(data, dec.update(out));
        return out;
    }

    @Test
    public void ciphersMatchTheJdk() throws Exception {
        // 24 bytes suit DESede. DES uses the first 8, and RC4 uses all 24. The IV is one 8-byte
        // DES block.
        byte[] key = new byte[24];
        byte[] iv = new byte[8];
        rnd.nextBytes(key);
        rnd.nextBytes(iv);
        // DATA is 56 bytes. The first 48 make six whole DES blocks, since NoPadding and the
        // update-only path take no partial block.
        byte[] blocks = Arrays.copyOf(DATA, 48);
        assertArrayEquals(jdk("RC4", key, null, DATA),
            roundTrip(CipherAdapter.getInstance("RC4"), CipherAdapter.getInstance("RC4"), "RC4", key, new byte[0], DATA));
        byte[] des = Arrays.copyOf(key, 8);
        byte[] expected = jdk("DES/CBC/NoPadding", des, iv, blocks);
        assertArrayEquals(expected, roundTrip(CipherAdapter.getInstance("DES"), CipherAdapter.getInstance("DES"), "DES", des, iv, blocks));
        assertArrayEquals(expected, roundTrip(new DesCbcCipher(), new DesCbcCipher(), "DES", des, iv, blocks));
        expected = jdk("DESede/CBC/NoPadding", key, iv, blocks);
        assertArrayEquals(expected, roundTrip(CipherAdapter.getInstance("DESede"), CipherAdapter.getInstance("DESede"), "DESede", key, iv, blocks));
        assertArrayEquals(expected, roundTrip(new TripleDesCbcCipher(), new TripleDesCbcCipher(), "DESede", key, iv, blocks));
        // The null cipher must return its input unchanged in both directions.
        assertArrayEquals(DATA, roundTrip(CipherAdapter.getInstance("NullCipher"), CipherAdapter.getInstance("NullCipher"), "NONE", key, iv, DATA));

        // a transformation name built at run time, as a caller may pass it
        CipherAdapter rsa = new CryptoManagerRsaCipher(new String("RSA/ECB/PKCS1Padding"));
        rsa.init(Cipher.ENCRYPT_MODE, TestData.cert("server.pem").getPublicKey(), rnd);
        // Encrypts 20 bytes with the public key. The JDK decrypts them with the matching private
        // key, which checks the PKCS#1 padding on both sides.
        byte[] secret = rsa.doFinal(DATA, 0, 20);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, TestData.key("server-pkcs8.pem"));
        assertArrayEquals(Arrays.copyOf(DATA, 20), jdk.doFinal(secret));
    }

    @Test
    public void macsMatchTheirDefinitions() throws Exception {
        byte[] secret = new byte[20];
        rnd.nextBytes(secret);
        String[][] hmacs = { { "HmacMD5", "HmacMD5" }, { "HmacSHA1", "HmacSHA1" } };
        for (String[] h : hmacs) {
            MacAdapter mac = MacAdapter.getInstance(h[0]);
            mac.init(new RawKey(secret));
            Mac jdk = Mac.getInstance(h[1]);
            jdk.init(new SecretKeySpec(secret, h[1]));
            assertArrayEquals(h[0], jdk.doFinal(DATA), mac.computeMac(DATA));
        }
        // Hmac built directly with a 64-byte block and fed no data must match the JDK's HMAC-SHA1
        // of an empty message.
        Hmac empty = new Hmac(DigestAdapter.getInstance("SHA"), 64);
        empty.init(new RawKey(secret));
        Mac jdkEmpty = Mac.getInstance("HmacSHA1");
        jdkEmpty.init(new SecretKeySpec(secret, "HmacSHA1"));
        assertArrayEquals(jdkEmpty.doFinal(), empty.doFinal());
        // SSL 3.0 MAC: hash(secret, pad2, hash(secret, pad1, data)). pad1 is 0x36 and pad2 is
        // 0x5c, repeated 48 times for MD5 and 40 times for SHA-1.
        String[][] ssl3 = { { "SSL3MAC_MD5", "MD5", "48" }, { "SSL3MAC_SHA", "SHA-1", "40" } };
        for (String[] s : ssl3) {
            MacAdapter mac = MacAdapter.getInstance(s[0]);
            mac.init(new RawKey(secret));
            int padLen = Integer.parseInt(s[2]);
            MessageDigest md = MessageDigest.getInstance(s[1]);
            md.update(secret);
            md.update(pad(0x36, padLen));
            // digest resets md, so the outer hash starts fresh.
            byte[] inner = md.digest(DATA);
            md.update(secret);
            md.update(pad(0x5c, padLen));
            assertArrayEquals(s[0], md.digest(inner), mac.computeMac(DATA));
        }
    }

    private static byte[] pad(int value, int length) {
        byte[] p = new byte[length];
        Arrays.fill(p, (byte)value);
        return p;
    }

    @Test
    public void rsaSignaturesMatchTheJdk() throws Exception {
        PrivateKey key = TestData.key("server-pkcs8.pem");
        PublicKey pub = TestData.cert("server.pem").getPublicKey();
        // 36 bytes, the length of an MD5 and a SHA-1 digest together. Raw "RSA" signs its input as
        // given, so it is matched with NONEwithRSA.
        byte[] hashes = Arrays.copyOf(DATA, 36);
        String[][] names = { { "RSA", "NONEwithRSA" }, { "SHA1withRSA", "SHA1withRSA" }, { "MD5withRSA", "MD5withRSA" } };
        for (String[] n : names) {
            byte[] input = n[0].equals("RSA") ? hashes : DATA;
            Signature jdk = Signature.getInstance(n[1]);
            jdk.initSign(key);
            jdk.update(input);
            byte[] expected = jdk.sign();
            SignatureAdapter sig = SignatureAdapter.getInstance(n[0]);
            sig.initSign(key, rnd);
            sig.update(input);
            // PKCS#1 v1.5 signatures are deterministic, so equal bytes are required, not just
            // mutual verification.
            assertArrayEquals(n[0], expected, sig.sign());
            sig.initVerify(pub);
            sig.update(input);
            assertTrue(n[0], sig.verify(expected));
        }

        // one raw instance, asked for by a name built at run time, signs two messages in turn
        SignatureAdapter raw = SignatureAdapter.getInstance(new String("RSA"));
        raw.initSign(key, rnd);
        // Each sign() must clear the buffered input; otherwise the second, 20-byte message would
        // be signed appended to the first.
        for (byte[] input : new byte[][] { hashes, Arrays.copyOf(DATA, 20) }) {
            Signature jdk = Signature.getInstance("NONEwithRSA");
            jdk.initSign(key);
            jdk.update(input);
            raw.update(input);
            assertArrayEquals(jdk.sign(), raw.sign());
        }
    }

    @Test
    public void dsaSignaturesInteroperateWithTheJdk() throws Exception {
        PrivateKey key = TestData.key("dsa-identity.pem");
        PublicKey pub = TestData.cert("dsa-identity.pem").getPublicKey();
        SignatureAdapter sig = SignatureAdapter.getInstance("DSA");
        sig.initSign(key, rnd);
        sig.update(DATA);
        // DSA signatures are randomised, so they cannot be compared byte for byte; each side
        // verifies the other's instead.
        byte[] ours = sig.sign();
        Signature jdk = Signature.getInstance("SHA1withDSA");
        jdk.initVerify(pub);
        jdk.update(DATA);
        assertTrue(jdk.verify(ours));
        jdk.initSign(key);
        jdk.update(DATA);
        byte[] theirs = jdk.sign();
        sig.initVerify(pub);
        sig.update(DATA);
        assertTrue(sig.verify(theirs));
        sig.initVerify(pub);
        // A shortened message must fail against the same signature.
        sig.update(Arrays.copyOf(DATA, 10));
        assertFalse(sig.verify(theirs));

        // the tree's own engine, cloned once verifying, takes an r or s shorter than 20 bytes
        DsaSignature own = new DsaSignature();
        own.initVerify(pub);
        // The clone is taken after initVerify, so it must carry the public key and the verify
        // state.
        own = (DsaSignature)own.clone();
        // Two 20-byte INTEGERs encode to 2 + 22 + 22 = 46 bytes. A shorter signature means r or s
        // has fewer than 20 bytes. jdk is still in sign mode from the earlier sign(), so it keeps
        // signing until one appears.
        for (int i = 0; theirs.length >= 46; i++) {
            assertTrue("no short r or s in 5000 signatures", i < 5000);
            jdk.update(DATA);
            theirs = jdk.sign();
        }
        own.update(DATA);
        assertTrue(own.verify(theirs));
    }

    @Test
    public void keyPairsAndDiffieHellmanAgreement() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // The generated modulus must have exactly the requested 512 bits.
        rsa.initialize(new RsaKeyParams(512, 65537), rnd);
        assertEquals(512, ((java.security.interfaces.RSAPublicKey)rsa.generateKeyPair().getPublic()).getModulus().bitLength());

        KeyPairGenerator dh = KeyPairGenerator.getInstance("DiffieHellman");
        dh.initialize(new DHParams(512), rnd);
        // Both pairs come from one initialised generator, so they share the group that agreement
        // needs.
        KeyPair a = dh.generateKeyPair();
        KeyPair b = dh.generateKeyPair();
        KeyAgreementAdapter ka = KeyAgreementAdapter.getInstance("DiffieHellman");
        ka.init(a.getPrivate(), rnd);
        ka.doPhase(b.getPublic(), true);
        KeyAgreementAdapter kb = KeyAgreementAdapter.getInstance("DiffieHellman");
        kb.init(b.getPrivate(), rnd);
        kb.doPhase(a.getPublic(), true);
        assertArrayEquals(ka.generateSecret(), kb.generateSecret());
    }

    @Test
    public void jsafeClassesWorkThroughTheStandIn() throws Exception {
        JsafeRsaKeyPairGenerator gen = new JsafeRsaKeyPairGenerator();
        gen.initialize(new RsaKeyParams(512, 65537), rnd);
        KeyPair pair = gen.generateKeyPair();
        // The private exponent must survive a PKCS#8 encoding read back by the JDK.
        assertEquals(((java.security.interfaces.RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()))).getPrivateExponent(),
            ((java.security.interfaces.RSAPrivateKey)pair.getPrivate()).getPrivateExponent());
        JsafeRsaSignature sig = new JsafeRsaSignature("SHA1withRSA");
        sig.initSign(pair.getPrivate(), rnd);
        sig.update(DATA);
        byte[] signature = sig.sign();
        Signature jdk = Signature.getInstance("SHA1withRSA");
        // The JDK verifies under a public key rebuilt from the modulus and exponent alone.
        jdk.initVerify(KeyFactoryAdapter.getInstance("RSA").generateRsaPublicKey(
            ((java.security.interfaces.RSAPublicKey)pair.getPublic()).getModulus(),
            ((java.security.interfaces.RSAPublicKey)pair.getPublic()).getPublicExponent()));
        jdk.update(DATA);
        assertTrue(jdk.verify(signature));
        sig.initVerify(pair.getPublic());
        sig.update(DATA);
        assertTrue(sig.verify(signature));

        JsafeRsaCipher enc = new JsafeRsaCipher("RSA/ECB/PKCS1Padding");
        enc.init(Cipher.ENCRYPT_MODE, pair.getPublic(), rnd);
        byte[] secret = enc.doFinal(DATA, 0, 20);
        // An equal but distinct String: the transformation must be matched by content, not by
        // identity.
        JsafeRsaCipher dec = new JsafeRsaCipher(new String("RSA/ECB/PKCS1Padding"));
        dec.init(Cipher.DECRYPT_MODE, pair.getPrivate(), rnd);
        assertArrayEquals(Arrays.copyOf(DATA, 20), dec.doFinal(secret, 0, secret.length));

        // a 904-bit modulus puts the whole encoding just past the short length form
        BigInteger modulus = BigInteger.ONE.shiftLeft(903).setBit(0);
        byte[] encoded = JsafeRSAPublicKey.encodePublicKey(modulus, BigInteger.valueOf(65537));
        assertEquals(modulus, ((java.security.interfaces.RSAPublicKey)KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(encoded))).getModulus());
    }
}
