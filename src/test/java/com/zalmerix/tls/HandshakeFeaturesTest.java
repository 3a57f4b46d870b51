/*
 * Tests handshake features beyond a plain exchange: client certificates, session resumption,
 * version agreement, export step-up and renegotiation started by the server. It reuses
 * EngineTest's Pair, exchange and handshake helpers. context builds contexts that load an optional
 * identity and always trust the test CA.
 */
package com.zalmerix.tls;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.tls.session.Session;

import java.net.ServerSocket;

import javax.net.ssl.SSLException;
import javax.security.cert.X509Certificate;

import org.junit.Test;

public class HandshakeFeaturesTest {
    /**
     * Every context trusts ca.pem; a null identity gives a context with no chain of its own, used
     * for clients with nothing to present.
     */
    static TlsContext context(String identity) throws Exception {
        CertificateStore store = new CertificateStore();
        if (identity != null) {
            store.loadChainFromStream(TestData.open(identity), TestData.PASSWORD);
        }
        store.loadCertificates(TestData.open("ca.pem"));
        return new TlsContext(store);
    }

    @Test
    public void clientAuthentication() throws Exception {
        TlsContext server = context("server-identity.pem");
        // the server asks for the key types of the certificates it trusts
        server.getCredentials().loadCertificates(TestData.open("dsa-identity.pem"));
        // Both an RSA and a DSA client identity must be accepted and must appear first in the
        // server's view of the peer chain.
        for (String identity : new String[] { "client-identity.pem", "dsa-identity.pem" }) {
            EngineTest.Pair pair = new EngineTest.Pair(context(identity), server);
            // The flag is set on the engine before any data moves, so it applies to this pair's
            // first handshake.
            pair.server.setNeedClientAuth(true);
            EngineTest.exchange(pair, "who are you".getBytes());
            X509Certificate[] chain = pair.server.getSession().getPeerCertificates();
            assertEquals(identity, TestData.cert(identity).getSubjectDN(), chain[0].getSubjectDN());
        }

        EngineTest.Pair pair = new EngineTest.Pair(context(null), server);
        pair.server.setNeedClientAuth(true);
        // A client without an identity, facing a server that requires one, must make the server
        // fail with SSLException; the client's result is not checked.
        Throwable[] errors = EngineTest.handshake(pair);
        assertTrue(String.valueOf(errors[1]), errors[1] instanceof SSLException);

        pair = new EngineTest.Pair(context(null), server);
        // With want instead of need, a client without a certificate still completes, and the peer
        // chain comes back null or empty.
        pair.server.setWantClientAuth(true);
        EngineTest.exchange(pair, "anonymous".getBytes());
        X509Certificate[] none = pair.server.getSession().getPeerCertificates();
        assertTrue(none == null || none.length == 0);
    }

    @Test
    public void sessionsResumeUntilInvalidated() throws Exception {
        TlsContext client = EngineTest.clientContext();
        TlsContext server = EngineTest.serverContext();
        // One listener keeps the client's peer name the same for every pair, and reusing both
        // contexts lets the second pair resume the first pair's session.
        try (ServerSocket listener = new ServerSocket(0)) {
            EngineTest.Pair first = new EngineTest.Pair(client, server, listener);
            EngineTest.exchange(first, "one".getBytes());
            Session session = (Session)first.client.getSession();

            EngineTest.Pair second = new EngineTest.Pair(client, server, listener);
            EngineTest.exchange(second, "two".getBytes());
            assertEquals(session.getSessionId(), ((Session)second.client.getSession()).getSessionId());
            assertEquals(session.getSessionId(), ((Session)second.server.getSession()).getSessionId());

            // Invalidating the session makes the third pair agree on a new session id.
            second.client.getSession().invalidate();
            EngineTest.Pair third = new EngineTest.Pair(client, server, listener);
            EngineTest.exchange(third, "three".getBytes());
            assertFalse(session.getSessionId().equals(((Session)third.client.getSession()).getSessionId()));

            // The client context is reused but the server context is new, so the fourth pair gets
            // a session id different from the third.
            EngineTest.Pair fourth = new EngineTest.Pair(client, EngineTest.serverContext(), listener);
            EngineTest.exchange(fourth, "four".getBytes());
            assertFalse(((Session)third.client.getSession()).getSessionId().equals(
                ((Session)fourth.client.getSession()).getSessionId()));
        }
    }

    @Test
    public void anSsl2FormatHelloAgreesOnTls1OrSsl3() throws Exception {
        TlsContext client = EngineTest.clientContext();
        TlsContext server = EngineTest.serverContext();
        // The client's default version is TLS1/2HI; a default client agrees on TLS1 with a default
        // server and on SSL3 with a server limited to SSL3.
        assertEquals("TLS1/2HI", client.getVersion());
        EngineTest.Pair pair = new EngineTest.Pair(client, server);
        EngineTest.exchange(pair, "hello".getBytes());
        assertEquals("TLS1", pair.client.getSession().getProtocol());
        assertEquals("TLS1", pair.server.getSession().getProtocol());

        server.setVersion("SSL3");
        // A fresh client context keeps the default version, so only the server's setting differs
        // from the first pair.
        pair = new EngineTest.Pair(EngineTest.clientContext(), server);
        EngineTest.exchange(pair, "hello".getBytes());
        assertEquals("SSL3", pair.client.getSession().getProtocol());
        assertEquals("SSL3", pair.server.getSession().getProtocol());
    }

    @Test
    public void anExportClientStepsUpWithAServerGatedCryptoChain() throws Exception {
        TlsContext client = EngineTest.clientContext();
        // An export-only client must end with a suite without EXPORT in its name against the sgc
        // identity, and with an EXPORT suite against the normal server.
        client.setExportOnly(true);
        EngineTest.Pair pair = new EngineTest.Pair(client, context("sgc-identity.pem"));
        EngineTest.exchange(pair, "step up".getBytes());
        String suite = ((Session)pair.client.getSession()).getCipherSuiteName();
        assertTrue(suite, suite.indexOf("EXPORT") < 0);
        assertEquals(suite, ((Session)pair.server.getSession()).getCipherSuiteName());

        pair = new EngineTest.Pair(client, EngineTest.serverContext());
        EngineTest.exchange(pair, "stay".getBytes());
        suite = ((Session)pair.client.getSession()).getCipherSuiteName();
        assertTrue(suite, suite.indexOf("EXPORT") > 0);
    }

    @Test
    public void aRenegotiationStartedByTheServerCompletes() throws Exception {
        EngineTest.Pair pair = new EngineTest.Pair(EngineTest.clientContext(), EngineTest.serverContext());
        int[] completed = new int[1];
        pair.client.addListener(event -> completed[0]++);
        EngineTest.exchange(pair, "before".getBytes());
        // startHandshake on the server starts a new handshake that the next exchange drives, after
        // which the client's listener has counted two completions.
        pair.server.startHandshake();
        EngineTest.exchange(pair, "during".getBytes());
        EngineTest.exchange(pair, "after".getBytes());
        assertEquals(2, completed[0]);
    }
}
