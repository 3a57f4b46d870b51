package com.zalmerix.tls;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.tls.session.Session;

import java.util.Arrays;

import org.junit.Test;

public class KeyExchangeTest {
    static TlsContext server(String identity) throws Exception {
        CertificateStore store = new CertificateStore();
        store.loadChainFromStream(TestData.open(identity), TestData.PASSWORD);
        return new TlsContext(store);
    }

    /**
     * Both sides get the same version and the client offers a single suite. The handshake must
     * then settle on exactly that suite and version.
     */
    static void negotiate(TlsContext client, TlsContext server, String suite, String version) throws Exception {
        client.setVersion(version);
        server.setVersion(version);
        client.setCipherSuites(new String[] { suite });
        EngineTest.Pair pair = new EngineTest.Pair(client, server);
        EngineTest.exchange(pair, "key exchange".getBytes());
        assertEquals(suite, ((Session)pair.client.getSession()).getCipherSuiteName());
        assertEquals(version, pair.server.getSession().getProtocol());
    }

    @Test
    public void dheDss() throws Exception {
        // DSS suites need the DSA identity, which serves both the TLS1 suite and the SSL3 export
        // suite.
        TlsContext server = server("dsa-identity.pem");
        negotiate(EngineTest.clientContext(), server, "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS1");
        negotiate(EngineTest.clientContext(), server, "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL3");
    }

    @Test
    public void anonymousDiffieHellmanOnlyWhenAllowed() throws Exception {
        TlsContext client = EngineTest.clientContext();
        TlsContext server = EngineTest.serverContext();
        assertFalse(Arrays.asList(client.getCipherSuites()).contains("TLS_DH_anon_WITH_RC4_128_MD5"));
        client.setNoAnonymous(false);
        server.setNoAnonymous(false);
        negotiate(client, server, "TLS_DH_anon_WITH_RC4_128_MD5", "TLS1");
    }

    @Test
    public void rsaExportWithATemporaryKey() throws Exception {
        CertificateStore store = new CertificateStore();
        store.loadChainFromStream(TestData.open("server-identity.pem"), TestData.PASSWORD);
        // Export RSA suites cap the key-exchange key at 512 bits, so a 512-bit temporary pair is
        // set alongside the chain's key.
        store.setKeyPair(store.generateKeyPair(512, new java.security.SecureRandom()));
        TlsContext server = new TlsContext(store);
        negotiate(EngineTest.clientContext(), server, "TLS_RSA_EXPORT_WITH_RC4_40_MD5", "TLS1");
        negotiate(EngineTest.clientContext(), server, "TLS_RSA_EXPORT_WITH_RC4_40_MD5", "SSL3");
        negotiate(EngineTest.clientContext(), server, "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA", "TLS1");

        TlsContext exportOnly = EngineTest.clientContext();
        exportOnly.setExportOnly(true);
        EngineTest.Pair pair = new EngineTest.Pair(exportOnly, server);
        EngineTest.exchange(pair, "x".getBytes());
        // An export-only client against this server still negotiates an export suite.
        assertTrue(((Session)pair.client.getSession()).getCipherSuiteName().indexOf("EXPORT") > 0);
    }

    @Test
    public void ecdhEcdsaOnSect163k1() throws Exception {
        CertificateStore store = new CertificateStore();
        org.bouncycastle.asn1.sec.ECPrivateKey sec1 = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(
            pemBody("ec-key.pem"));
        java.security.PrivateKey key = com.zalmerix.tls.provider.KeyFactoryAdapter.getInstance("EC").decodePrivateKey(
            org.bouncycastle.util.BigIntegers.asUnsignedByteArray(21, sec1.getKey()), null);
        // The server's chain is one EC certificate, and the client below trusts only that
        // certificate.
        store.addChain(new javax.security.cert.X509Certificate[] { TestData.cert("ec.pem") }, key);
        TlsContext server = new TlsContext(store);
        CertificateStore trust = new CertificateStore();
        trust.loadCertificates(TestData.open("ec.pem"));
        negotiate(new TlsContext(trust), server, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS1");
    }

    @Test
    public void aKeyExchangeSignatureThatDoesNotVerifyEndsTheHandshake() throws Exception {
        CertificateStore store = new CertificateStore();
        // The client identity's key is paired with the server's chain, so it does not match the
        // server's certificate. The client's signature check must fail, and both sides raise
        // SSLException.
        java.util.Vector other = com.zalmerix.security.cert.der.PemReader.readCertificatesAndKey(
            TestData.open("client-identity.pem"), null);
        store.addChain(com.zalmerix.security.cert.der.PemReader.readCertificates(TestData.open("server-identity.pem")),
            (java.security.PrivateKey)other.lastElement());
        store.setKeyPair(store.generateKeyPair(512, new java.security.SecureRandom()));
        TlsContext client = EngineTest.clientContext();
        client.setCipherSuites(new String[] { "TLS_RSA_EXPORT_WITH_RC4_40_MD5" });
        Throwable[] errors = EngineTest.handshake(new EngineTest.Pair(client, new TlsContext(store)));
        assertTrue(String.valueOf(errors[0]), errors[0] instanceof javax.net.ssl.SSLException);
        assertTrue(String.valueOf(errors[1]), errors[1] instanceof javax.net.ssl.SSLException);
    }

    static byte[] pemBody(String name) throws Exception {
        String text = new String(TestData.open(name).readAllBytes());
        // The BEGIN/END lines and all whitespace are stripped because the basic JDK decoder
        // rejects anything outside the Base64 alphabet.
        text = text.replaceAll("-----[A-Z ]*-----", "").replaceAll("\\s", "");
        return java.util.Base64.getDecoder().decode(text);
    }
}
