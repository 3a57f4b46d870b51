/*
 * Checks PEM reading of keys and chains, the local Base64 codec, and the PBE and PEM encryption
 * helpers. The key tests compare against a reference RSA key that the JDK's KeyFactory decodes
 * from an unencrypted PKCS#8 DER file, so every PEM form must yield the same modulus and private
 * exponent. The failure tests pass a wrong password and expect a specific exception type rather
 * than a wrong key.
 */
package com.zalmerix.security.cert.der;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.security.cert.encryption.PemDecryptor;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Random;
import java.util.Vector;

import javax.security.cert.X509Certificate;

import org.junit.Test;

public class PemReaderTest {
    private static RSAPrivateKey expectedRsa() throws Exception {
        // The DER file is decoded by the JDK, independently of PemReader, to give the expected
        // key.
        byte[] der = TestData.open("server-pkcs8.der").readAllBytes();
        return (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    @Test
    public void readsEveryRsaKeyForm() throws Exception {
        RSAPrivateKey expected = expectedRsa();
        // Each file must decode to the same key; passing the name as the assertion message shows
        // which form failed.
        for (String name : new String[] { "server-pkcs8.pem", "server-rsa.pem", "server-des3.pem", "server-pbe.pem" }) {
            RSAPrivateKey key = (RSAPrivateKey)TestData.key(name);
            assertEquals(name, expected.getModulus(), key.getModulus());
            assertEquals(name, expected.getPrivateExponent(), key.getPrivateExponent());
        }
    }

    @Test
    public void readsAChainAndItsDsaKey() throws Exception {
        // The Vector holds the certificates in file order with the private key last; null works as
        // the password because this DSA key is read without one.
        Vector read = PemReader.readCertificatesAndKey(TestData.open("dsa-identity.pem"), null);
        assertEquals(3, read.size());
        X509Certificate leaf = (X509Certificate)read.elementAt(0);
        assertEquals("C=US, O=Zalmerix Test, CN=Zalmerix Test CA", ((X509Certificate)read.elementAt(1)).getSubjectDN().getName());
        DSAPrivateKey key = (DSAPrivateKey)read.elementAt(2);
        // Matching the DSA prime p of the leaf's public key with that of the private key shows
        // that the key read belongs to the leaf.
        assertEquals(((java.security.interfaces.DSAPublicKey)leaf.getPublicKey()).getParams().getP(), key.getParams().getP());
        assertEquals(2, PemReader.readCertificates(TestData.open("server-identity.pem")).length);
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        for (String name : new String[] { "server-des3.pem", "server-pbe.pem" }) {
            try {
                // The server certificate is read first, so the failure must come from decrypting
                // the key, and it must surface as KeyManagementException.
                PemReader.readCertificatesAndKey(new SequenceInputStream(TestData.open("server.pem"), TestData.open(name)),
                    "wrong".toCharArray());
                fail(name + " read with a wrong password");
            } catch (KeyManagementException expected) {
            }
        }
    }

    @Test
    public void base64RoundTripsAndIgnoresLineBreaks() {
        byte[] data = new byte[100];
        new Random(1).nextBytes(data);
        // Lengths 97 to 100 give remainders 1, 2, 0 and 1 modulo 3, which covers two '=' pad
        // characters, one, and none.
        for (int len = 0; len < 4; len++) {
            byte[] part = java.util.Arrays.copyOf(data, 97 + len);
            String text = Base64.encode(part);
            // Encoding must match the JDK's standard encoder exactly, with no line breaks.
            assertEquals(java.util.Base64.getEncoder().encodeToString(part), text);
            // Decoding must skip newlines, here one inserted after character 40 and one at the
            // end.
            assertArrayEquals(part, Base64.decode(text.substring(0, 40) + "\n" + text.substring(40) + "\n"));
            // Decoding must also accept input with its '=' padding removed.
            assertArrayEquals(part, Base64.decode(text.replace("=", "")));
        }
    }

    @Test
    public void pbeAndPrivateKeyEncodingsRoundTrip() throws Exception {
        PrivateKey key = expectedRsa();
        byte[] pkcs8 = new EncodedPrivateKey(key).getEncoded();
        // A Random with a fixed seed is passed to encrypt; decrypting with the same password must
        // give back the PKCS#8 bytes exactly.
        byte[] encrypted = new PbeEncryptor().encrypt(pkcs8, "secret", new Random(2));
        byte[] decrypted = new PbeEncryptor().decrypt(encrypted, "secret");
        assertArrayEquals(pkcs8, decrypted);
        assertEquals(key, new EncodedPrivateKey(decrypted).toPrivateKey());
        PrivateKey dsa = (PrivateKey)PemReader.readCertificatesAndKey(TestData.open("dsa-identity.pem"), null).lastElement();
        // A DSA key must also survive the round trip through its PKCS#8 encoding.
        assertEquals(dsa, new EncodedPrivateKey(new EncodedPrivateKey(dsa).getEncoded()).toPrivateKey());
        try {
            // A wrong password must throw CertificateEncodingException instead of returning bytes.
            new PbeEncryptor().decrypt(encrypted, "wrong");
            fail("decrypted with a wrong password");
        } catch (javax.security.cert.CertificateEncodingException expected) {
        }
    }

    @Test
    public void pemDecryptorRemovesThePadding() throws Exception {
        byte[] key = new byte[24];
        // Fills a 24-byte key, the DESede key size, from the password so that the JDK cipher below
        // can encrypt with it.
        new PemDecryptor().deriveKey("pw".getBytes(), new byte[8], 1, key);
        byte[] iv = new byte[8];
        // The JDK cipher adds PKCS5 padding, so decrypt must strip it: the 9 bytes of text become
        // 16 bytes of ciphertext and must come back as 9.
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DESede"),
            new javax.crypto.spec.IvParameterSpec(iv));
        byte[] enc = c.doFinal("some text".getBytes());
        assertArrayEquals("some text".getBytes(), new PemDecryptor().decrypt(key, iv, "DES-EDE3-CBC", enc));
    }
}
