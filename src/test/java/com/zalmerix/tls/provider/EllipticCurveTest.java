package com.zalmerix.tls.provider;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.security.cert.der.EncodedPrivateKey;
import com.zalmerix.security.cert.der.X509CertificateImpl;
import com.zalmerix.tls.CertificateStore;
import com.zalmerix.tls.provider.key.ECPrivateKeyAdapter;
import com.zalmerix.tls.provider.key.ECPublicKeyAdapter;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.junit.Test;

/**
 * Checks the provider's elliptic-curve keys, ECDSA and ECDH against fixed sizes and an independent
 * ECDSA verifier.
 */
public class EllipticCurveTest {
    static final SecureRandom rnd = new SecureRandom();

    /**
     * The first test asserts that strength 0 gives keys on sect163k1; the sizes and the curve
     * looked up in the other tests rely on that.
     */
    static KeyPair generate() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("ECDSA");
        gen.initialize(0, rnd);
        return gen.generateKeyPair();
    }

    @Test
    public void generatesKeyPairsOnSect163k1() throws Exception {
        KeyPair pair = generate();
        assertTrue(pair.getPublic() instanceof ECPublicKeyAdapter);
        // sect163k1 elements take 21 bytes (163 bits rounded up), so an uncompressed point is 1 +
        // 2 * 21 = 43 bytes and the private scalar is 21 bytes.
        assertEquals(43, pair.getPublic().getEncoded().length);
        assertEquals(21, pair.getPrivate().getEncoded().length);
        assertEquals("sect163k1", ((ECPublicKeyAdapter)pair.getPublic()).getSpec().getParams().getName());
        // An unknown curve name gives null rather than an exception.
        assertNull(CurveList.byName("no-such-curve"));
    }

    @Test
    public void ecdsaSignsAndVerifiesLikeBouncyCastle() throws Exception {
        KeyPair pair = generate();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("message".getBytes());
        SignatureAdapter sig = SignatureAdapter.getInstance("ECDSA");
        sig.initSign(pair.getPrivate(), rnd);
        // The digest is fed in as the message and compared with a verifier given the same bytes as
        // its hash, so the adapter must sign its input as given, without hashing it again.
        sig.update(digest);
        byte[] signature = sig.sign();

        sig.initVerify(pair.getPublic());
        sig.update(digest);
        assertTrue(sig.verify(signature));

        X9ECParameters curve = SECNamedCurves.getByName("sect163k1");
        ECDomainParameters domain = new ECDomainParameters(curve);
        ECDSASigner bc = new ECDSASigner();
        // decodePoint only accepts a bare point, so the public encoding must be the raw point and
        // not a SubjectPublicKeyInfo.
        bc.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(pair.getPublic().getEncoded()), domain));
        // The signature must be a DER SEQUENCE of the two INTEGERs r and s, in that order.
        ASN1Sequence rs = ASN1Sequence.getInstance(signature);
        BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        assertTrue(bc.verifySignature(digest, r, s));

        byte[] changed = digest.clone();
        // Flipping one bit of the input must make verification fail; the verifier is initialised
        // again before it is reused.
        changed[0] ^= 1;
        sig.initVerify(pair.getPublic());
        sig.update(changed);
        assertFalse(sig.verify(signature));
    }

    @Test
    public void ecdhPartiesDeriveOneSecret() throws Exception {
        KeyPair a = generate();
        KeyPair b = generate();
        KeyAgreementAdapter ka = KeyAgreementAdapter.getInstance("ECDH");
        ka.init(a.getPrivate(), rnd);
        ka.doPhase(b.getPublic(), true);
        KeyAgreementAdapter kb = KeyAgreementAdapter.getInstance("ECDH");
        kb.init(b.getPrivate(), rnd);
        kb.doPhase(a.getPublic(), true);
        byte[] secret = ka.generateSecret();
        // The shared secret is one field element: 21 bytes on sect163k1.
        assertEquals(21, secret.length);
        assertArrayEquals(secret, kb.generateSecret());
    }

    @Test
    public void ecCertificatesAndPrivateKeysRead() throws Exception {
        X509CertificateImpl cert = (X509CertificateImpl)TestData.cert("ec.pem");
        assertTrue(cert.getPublicKey() instanceof ECPublicKeyAdapter);
        cert.verify(cert.getPublicKey());
        CertificateStore store = new CertificateStore();
        store.initRootCertificates();
        // The first root in the store carries an EC key and is self-signed, so it verifies under
        // its own key.
        javax.security.cert.X509Certificate root = store.getCertificates()[0];
        assertTrue(root.getPublicKey() instanceof ECPublicKeyAdapter);
        root.verify(root.getPublicKey());

        ECPrivateKeyAdapter key = (ECPrivateKeyAdapter)generate().getPrivate();
        EncodedPrivateKey encoded = new EncodedPrivateKey(key);
        assertEquals(EncodedPrivateKey.KEY_TYPE_EC, encoded.getKeyType());
        // Encoding a private key and parsing it back must reproduce the same key encoding.
        EncodedPrivateKey read = new EncodedPrivateKey(encoded.getEncoded());
        assertArrayEquals(key.getEncoded(), read.toPrivateKey().getEncoded());
    }
}
