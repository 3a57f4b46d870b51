/*
 * Tests SSLContext end to end over loopback. A server context holding the test identity and a
 * client context trusting ca.pem make socket pairs, and each test checks the session, handshake
 * events or trust decisions they produce. serveOne and connect pair a pool thread, which accepts
 * and upper-cases one line, with a client that sends that line through talk, so every exchange is
 * one line each way. The pool is shared with HttpsTest. Tests cover handshake listeners,
 * renegotiation, layering over a plain socket, trust managers, a caller's session store, export
 * keys and protocol limits, and client authentication.
 */
package com.zalmerix.net.ssl;

import static org.junit.Assert.*;

import com.zalmerix.TestData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import org.junit.Test;

public class SSLContextTest {
    /**
     * A cached pool, so each server side, relay and timed call gets its own thread rather than
     * waiting behind a blocked one.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool();

    static SSLContext serverContext() throws Exception {
        SSLContext context = new SSLContext();
        // The identity file is read with the shared test password and supplies the chain and key
        // the server presents.
        context.loadLocalIdentity(TestData.open("server-identity.pem"), TestData.PASSWORD);
        return context;
    }

    static SSLContext clientContext() throws Exception {
        SSLContext context = new SSLContext();
        context.loadTrustedCertificates(TestData.open("ca.pem"));
        return context;
    }

    /** Accepts one connection, answers the line it reads in upper case, and returns its session. */
    static Future<SSLSession> serveOne(ServerSocket server) {
        return pool.submit(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // Replies before returning, so a client blocked in talk gets its line. The session
                // is read from the cast socket, so only TLS listeners may use this helper.
                out.println(in.readLine().toUpperCase());
                return ((SSLSocket)s).getSession();
            }
        });
    }

    static String talk(Socket socket, String line) throws Exception {
        // A 20 second read timeout turns a silent peer into a SocketTimeoutException rather than a
        // hung test.
        socket.setSoTimeout(20000);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println(line);
        // A fresh reader is made per call, so the peer must send exactly one line per call;
        // anything buffered past that line is dropped with the reader.
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }

    @Test
    public void socketsFromTheFactoriesTalk() throws Exception {
        try (ServerSocket server = serverContext().getServerSocketFactory().createServerSocket(0)) {
            Future<SSLSession> served = serveOne(server);
            SSLSocket socket = (SSLSocket)clientContext().getSocketFactory().createSocket("localhost", server.getLocalPort());
            // One-element arrays let the listener lambda count, since captured locals must be
            // effectively final.
            int[] completed = new int[1];
            socket.addHandshakeCompletedListener(event -> {
                completed[0]++;
                assertEquals(socket, event.getSocket());
            });
            assertEquals("HELLO", talk(socket, "hello"));
            SSLSession session = socket.getSession();
            // The handshake ran inside talk, and the listener must have fired exactly once by this
            // point.
            assertEquals(1, completed[0]);
            assertEquals("TLS_RSA_WITH_RC4_128_MD5", session.getCipherSuite());
            assertEquals("TLSv1", session.getProtocol());
            X509Certificate[] chain = session.getPeerCertificateChain();
            assertEquals("C=US, O=Zalmerix Test, CN=localhost", chain[0].getSubjectDN().getName());
            // getPeerCertificates is the java.security.cert form of the chain, and the server
            // sends two certificates.
            assertEquals(2, session.getPeerCertificates().length);
            assertEquals(session.getCipherSuite(), served.get(20, TimeUnit.SECONDS).getCipherSuite());
            socket.close();
        }
    }

    @Test
    public void aServerSocketsStartHandshakeRenegotiates() throws Exception {
        try (ServerSocket server = serverContext().getServerSocketFactory().createServerSocket(0)) {
            Future<Integer> served = pool.submit(() -> {
                try (SSLSocket s = (SSLSocket)server.accept()) {
                    int[] completed = new int[1];
                    s.addHandshakeCompletedListener(event -> completed[0]++);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println(in.readLine().toUpperCase());
                    // After the first line the server starts a second handshake on the live
                    // connection, and the client must follow it while still reading lines.
                    s.startHandshake();
                    // Echoes until the client closes and readLine returns null, so the counter is
                    // returned only after both handshakes.
                    for (String line; (line = in.readLine()) != null; ) {
                        out.println(line.toUpperCase());
                    }
                    return completed[0];
                }
            });
            SSLSocket socket = (SSLSocket)clientContext().getSocketFactory().createSocket("localhost", server.getLocalPort());
            int[] completed = new int[1];
            socket.addHandshakeCompletedListener(event -> completed[0]++);
            assertEquals("BEFORE", talk(socket, "before"));
            assertEquals("DURING", talk(socket, "during"));
            assertEquals("AFTER", talk(socket, "after"));
            socket.close();
            // Both sides must count the first handshake and the renegotiation.
            assertEquals(2, completed[0]);
            assertEquals(2, served.get(20, TimeUnit.SECONDS).intValue());
        }
    }

    @Test
    public void tlsLayersOverAPlainSocket() throws Exception {
        try (ServerSocket server = serverContext().getServerSocketFactory().createServerSocket(0)) {
            Future<SSLSession> served = serveOne(server);
            Socket plain = new Socket("localhost", server.getLocalPort());
            // autoClose true hands the plain socket's lifetime to the TLS socket, which the
            // isClosed check below confirms.
            Socket socket = clientContext().getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), true);
            assertEquals("LAYERED", talk(socket, "layered"));
            served.get(20, TimeUnit.SECONDS);
            socket.close();
            assertTrue(plain.isClosed());
        }
    }

    /** Connects a client of this context to a new server of the other; returns the client's session. */
    static SSLSession connect(SSLContext client, SSLContext server, ServerSocket listener) throws Exception {
        Future<SSLSession> served = serveOne(listener);
        // The explicit handshake inside the try makes a trust refusal surface as an IOException
        // before any data is sent, and the socket is closed either way.
        try (Socket socket = client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
            ((SSLSocket)socket).startHandshake();
            assertEquals("PING", talk(socket, "ping"));
            served.get(20, TimeUnit.SECONDS);
            // The session is read before the socket closes at the end of the try.
            return ((SSLSocket)socket).getSession();
        }
    }

    @Test
    public void theTrustManagerDecides() throws Exception {
        SSLContext server = serverContext();
        try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0)) {
            Vector calls = new Vector();
            // Records each call's chain, error value and context argument, and accepts every
            // chain.
            TrustManager acceptAll = (chain, error, ctx) -> {
                calls.addElement(new Object[] { chain, Integer.valueOf(error), ctx });
                return true;
            };
            SSLContext client = new SSLContext();
            // The second argument is handed back to the trust manager as its third parameter,
            // checked below.
            client.setTrustManager(acceptAll, "context");
            connect(client, server, listener);
            Object[] call = (Object[])calls.lastElement();
            assertEquals("C=US, O=Zalmerix Test, CN=localhost", ((X509Certificate[])call[0])[0].getSubjectDN().getName());
            // Pins the exact error value passed for this chain.
            assertEquals(0x10, ((Integer)call[1]).intValue());
            assertEquals("context", call[2]);

            client = clientContext();
            // Returning false refuses the chain even though ca.pem is trusted, so connect must
            // throw.
            client.setTrustManager((chain, error, ctx) -> false);
            try {
                connect(client, server, listener);
                fail("a refused chain was used");
            } catch (java.io.IOException expected) {
            }

            client = new SSLContext();
            // With the default trusted certificates off and none added, the chain cannot be
            // trusted.
            client.disableDefaultTrustedCertificates();
            try {
                connect(client, server, listener);
                fail("a chain trusted with no trusted certificate");
            } catch (java.io.IOException expected) {
            }
            client = new SSLContext();
            client.disableDefaultTrustedCertificates();
            // Adding just the CA certificate is enough for the same connection to succeed.
            client.addTrustedCertificate(TestData.cert("ca.pem"));
            connect(client, server, listener);
        }
    }

    /** A caller's session store, keyed by session id bytes and by peer. */
    static final class MapSessionDB implements SessionDB {
        /**
         * Byte array ids are stored under Arrays.toString because arrays hash by identity: id {1,
         * 2} becomes the key "[1, 2]", so equal contents find the same entry. Hashtable throws
         * NullPointerException on a null key or session.
         */
        final Hashtable sessions = new Hashtable();

        public void clear() { sessions.clear(); }
        public SSLSession get(byte[] id) { return (SSLSession)sessions.get(Arrays.toString(id)); }
        public SSLSession get(Serializable key) { return (SSLSession)sessions.get(key); }
        /**
         * Peer keys share the one table with ids and Serializable keys.
         */
        public SSLSession getByPeerID(Serializable key) { return get(key); }
        public Enumeration getKeys() { return sessions.keys(); }
        public Enumeration getSessions() { return sessions.elements(); }
        public boolean isEmpty() { return sessions.isEmpty(); }
        public SSLSession put(byte[] id, SSLSession s) { return (SSLSession)sessions.put(Arrays.toString(id), s); }
        public SSLSession put(Serializable key, SSLSession s) { return (SSLSession)sessions.put(key, s); }
        public SSLSession remove(byte[] id) { return (SSLSession)sessions.remove(Arrays.toString(id)); }
        public SSLSession remove(Serializable key) { return (SSLSession)sessions.remove(key); }
    }

    @Test
    public void sessionsResumeThroughACallersSessionDB() throws Exception {
        SSLContext server = serverContext();
        SSLContext client = clientContext();
        MapSessionDB db = new MapSessionDB();
        client.setSessionDB(db);
        try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0)) {
            byte[] first = connect(client, server, listener).getId();
            assertFalse(db.isEmpty());
            // An equal id on the second connection shows the session was resumed through the
            // store.
            assertArrayEquals(first, connect(client, server, listener).getId());
        }
    }

    @Test
    public void authChainsExportKeysAndSocketSettings() throws Exception {
        java.util.Vector identity = com.zalmerix.security.cert.der.PemReader.readCertificatesAndKey(
            TestData.open("server-identity.pem"), TestData.PASSWORD);
        // The identity file yields the certificates first and the private key last.
        X509Certificate[] chain = { (X509Certificate)identity.elementAt(0), (X509Certificate)identity.elementAt(1) };
        SSLContext server = new SSLContext();
        server.addAuthChain(chain, (java.security.PrivateKey)identity.lastElement());
        assertEquals(chain[0], server.getAuthChain("RSA", 0)[0]);
        // Export suites stay out of the defaults until an export key is added.
        assertFalse(Arrays.asList(server.getServerSocketFactory().getDefaultCipherSuites())
            .contains("TLS_RSA_EXPORT_WITH_RC4_40_MD5"));
        // A 512-bit RSA key is generated and registered for the export suites.
        server.addRSAExportKey(server.generateRSAExportKey(512, new java.security.SecureRandom()));
        assertTrue(Arrays.asList(server.getServerSocketFactory().getDefaultCipherSuites())
            .contains("TLS_RSA_EXPORT_WITH_RC4_40_MD5"));

        try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0)) {
            SSLContext client = clientContext();
            // Limiting the client to exportable suites forces one of the EXPORT suites the server
            // now offers.
            client.setIsExportedLimited(true);
            String suite = connect(client, server, listener).getCipherSuite();
            // The suite name starts with TLS_, so a found EXPORT always has an index above 0.
            assertTrue(suite, suite.indexOf("EXPORT") > 0);

            client = clientContext();
            Future<SSLSession> served = serveOne(listener);
            SSLSocket socket = (SSLSocket)client.getSocketFactory().createSocket("localhost", listener.getLocalPort());
            // Suite and protocol are narrowed before the first write in talk starts the handshake,
            // so SSLv3 with DES is negotiated.
            socket.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_DES_CBC_SHA" });
            socket.setEnabledProtocols(new String[] { "SSLv3" });
            assertEquals("X", talk(socket, "x"));
            assertEquals("TLS_RSA_WITH_DES_CBC_SHA", socket.getSession().getCipherSuite());
            assertEquals("SSLv3", served.get(20, TimeUnit.SECONDS).getProtocol());
            socket.close();

            server.removeAuthChain(chain[0]);
            // Removing the chain by its first certificate leaves no RSA chain at index 0.
            assertNull(server.getAuthChain("RSA", 0));
        }
    }

    @Test
    public void clientAuthenticationThroughTheSockets() throws Exception {
        SSLContext server = serverContext();
        // The server must trust ca.pem too, so that it can check the client's certificate.
        server.loadTrustedCertificates(TestData.open("ca.pem"));
        SSLContext client = clientContext();
        // Read without a password, unlike the server identity.
        client.loadLocalIdentity(TestData.open("client-identity.pem"), null);
        try (javax.net.ssl.SSLServerSocket listener =
                 (javax.net.ssl.SSLServerSocket)server.getServerSocketFactory().createServerSocket(0)) {
            // Set before serveOne accepts, so the handshake must include the client's certificate.
            listener.setNeedClientAuth(true);
            Future<SSLSession> served = serveOne(listener);
            try (Socket socket = client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                assertEquals("ME", talk(socket, "me"));
            }
            assertEquals("C=US, O=Zalmerix Test, CN=client",
                served.get(20, TimeUnit.SECONDS).getPeerCertificateChain()[0].getSubjectDN().getName());
        }
    }
}
