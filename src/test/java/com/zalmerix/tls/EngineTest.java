/*
 * Runs this code's TLS engines against each other over loopback sockets. Pair connects a client
 * socket to an accepted server socket and wraps each side in an engine built by a TlsContext. Both
 * exchange and handshake drive the server side on the shared pool while the calling thread drives
 * the client, because each side blocks until the other answers. The server context holds the RSA
 * identity chain and the client context trusts only the test CA; the tests vary versions, suites
 * and trust on top of these.
 */
package com.zalmerix.tls;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.session.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.security.cert.X509Certificate;

import org.junit.Test;

public class EngineTest {
    /**
     * Cached pool threads run the server half of each exchange; the pool is never shut down and is
     * shared with the other TLS test classes.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool();

    static TlsContext serverContext() throws Exception {
        CertificateStore store = new CertificateStore();
        // Loads the server's certificate chain and private key, decrypting with the test password.
        store.loadChainFromStream(TestData.open("server-identity.pem"), TestData.PASSWORD);
        return new TlsContext(store);
    }

    static TlsContext clientContext() throws Exception {
        CertificateStore store = new CertificateStore();
        // Only the CA certificate is loaded, so it becomes the trust anchor for server chains and
        // the client has no private key.
        store.loadCertificates(TestData.open("ca.pem"));
        return new TlsContext(store);
    }

    /** Connects a client and a server engine over loopback and runs each side in its own thread. */
    static final class Pair {
        final TlsConnection client;
        final TlsConnection server;
        final Socket clientSocket;
        final Socket serverSocket;

        Pair(TlsContext clientContext, TlsContext serverContext) throws Exception {
            this(clientContext, serverContext, null);
        }

        /** Connects through the given listener, which stays open, or through a new one. */
        Pair(TlsContext clientContext, TlsContext serverContext, ServerSocket listener) throws Exception {
            // A null resource is allowed in try-with-resources and is not closed, so only a
            // listener made here is closed and a caller's listener stays open for reuse.
            try (ServerSocket temporary = listener == null ? new ServerSocket(0) : null) {
                ServerSocket accepting = listener == null ? temporary : listener;
                // The client connects before accept is called; the connection waits in the
                // listener's backlog, so accept returns at once.
                clientSocket = new Socket("localhost", accepting.getLocalPort());
                serverSocket = accepting.accept();
            }
            // A 20-second read timeout makes a stalled handshake fail the test instead of hanging
            // it.
            clientSocket.setSoTimeout(20000);
            serverSocket.setSoTimeout(20000);
            // clientSocket.getPort() is the remote port, which is the listener's, so pairs made
            // through one listener give the client engine the same name.
            client = clientContext.createClientEngine(clientSocket.getInputStream(), clientSocket.getOutputStream(),
                "localhost:" + clientSocket.getPort());
            server = serverContext.createServerEngine(serverSocket.getInputStream(), serverSocket.getOutputStream(),
                "server");
        }
    }

    static <T> Future<T> run(Callable<T> task) {
        return pool.submit(task);
    }

    /**
     * The loop is needed because one read may return fewer bytes than asked when data spans
     * records; a count of 0 or -1 fails with the number of bytes read so far.
     */
    static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(data, done, length - done);
            assertTrue("end of stream after " + done, n > 0);
            done += n;
        }
        return data;
    }

    /** The server echoes what it reads; the client writes and reads back. */
    static void exchange(Pair pair, byte[] data) throws Exception {
        // The server must read on its own thread, because the client's write can block on the
        // handshake, which needs the server to answer.
        Future<byte[]> server = run(() -> {
            byte[] got = readFully(pair.server.getInputStream(), data.length);
            OutputStream out = pair.server.getOutputStream();
            out.write(got);
            out.flush();
            return got;
        });
        OutputStream out = pair.client.getOutputStream();
        out.write(data);
        out.flush();
        assertArrayEquals(data, readFully(pair.client.getInputStream(), data.length));
        // Waiting on the future last also raises any exception the server thread threw, wrapped in
        // ExecutionException.
        assertArrayEquals(data, server.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void rsaSuitesNegotiateOverTls1AndSsl3() throws Exception {
        TlsContext server = serverContext();
        TlsContext client = clientContext();
        String[] suites = { "TLS_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_RC4_128_SHA", "TLS_RSA_WITH_DES_CBC_SHA",
                            "TLS_RSA_WITH_3DES_EDE_CBC_SHA" };
        byte[] data = new byte[40000];
        // 40000 bytes exceeds the 16384-byte plaintext limit of one TLS record, so the data spans
        // several records.
        new java.util.Random(3).nextBytes(data);
        for (String version : new String[] { "TLS1", "SSL3" }) {
            client.setVersion(version);
            server.setVersion(version);
            for (String suite : suites) {
                // Only the client's list is narrowed to one suite, and the server keeps its
                // defaults, so the server has to pick the one suite offered.
                client.setCipherSuites(new String[] { suite });
                Pair pair = new Pair(client, server);
                int[] completed = new int[1];
                // The one-element array lets the lambda count listener calls; each fresh pair must
                // report exactly one.
                pair.client.addListener(event -> completed[0]++);
                exchange(pair, data);
                assertEquals(1, completed[0]);
                assertEquals(suite, ((Session)pair.client.getSession()).getCipherSuiteName());
                assertEquals(suite, ((Session)pair.server.getSession()).getCipherSuiteName());
                assertEquals(version, pair.client.getSession().getProtocol());
                assertEquals(version, pair.server.getSession().getProtocol());
            }
        }
    }

    /** Runs both handshakes; returns what each side threw, or null. */
    static Throwable[] handshake(Pair pair) throws Exception {
        // Reading one byte on the server and writing one on the client forces each side's
        // handshake; an exception is returned rather than thrown, so the caller can check its
        // type.
        Future<Throwable> server = run(() -> {
            try {
                pair.server.getInputStream().read();
                return null;
            } catch (Exception e) {
                return e;
            }
        });
        Throwable clientError = null;
        try {
            pair.client.getOutputStream().write(1);
        } catch (Exception e) {
            clientError = e;
        }
        // Element 0 holds the client's error and element 1 the server's; the server's read may
        // wait up to the socket timeout.
        return new Throwable[] { clientError, server.get(20, TimeUnit.SECONDS) };
    }

    @Test
    public void anUntrustedServerOrNoCommonSuiteEndsTheHandshake() throws Exception {
        CertificateStore trustsOther = new CertificateStore();
        trustsOther.loadCertificates(TestData.open("other.pem"));
        // The client trusts only an unrelated certificate, so it rejects the server's chain; the
        // client must see an SSLException and the server an SSLKeyException.
        Throwable[] errors = handshake(new Pair(new TlsContext(trustsOther), serverContext()));
        assertTrue(String.valueOf(errors[0]), errors[0] instanceof SSLException);
        assertTrue(String.valueOf(errors[1]), errors[1] instanceof SSLKeyException);

        // a lone self-signed certificate named like a trusted root is not taken for that root
        CertificateStore trustsCa = clientContext().getCredentials();
        // Both calls pass the same suite name, so the only difference between them is the
        // certificate.
        assertFalse(trustsCa.verifyChain(new X509Certificate[] { TestData.cert("fake-ca.pem") }, "TLS_RSA_WITH_RC4_128_MD5"));
        assertTrue(trustsCa.verifyChain(new X509Certificate[] { TestData.cert("ca.pem") }, "TLS_RSA_WITH_RC4_128_MD5"));

        TlsContext client = clientContext();
        // With no suite in common, both sides must end with SSLHandshakeException.
        client.setCipherSuites(new String[] { "TLS_RSA_WITH_DES_CBC_SHA" });
        TlsContext server = serverContext();
        server.setCipherSuites(new String[] { "TLS_RSA_WITH_RC4_128_MD5" });
        errors = handshake(new Pair(client, server));
        assertTrue(String.valueOf(errors[0]), errors[0] instanceof SSLHandshakeException);
        assertTrue(String.valueOf(errors[1]), errors[1] instanceof SSLHandshakeException);
    }

    @Test
    public void suiteSettingsChangeWhatIsOfferedAndNegotiated() throws Exception {
        TlsContext client = clientContext();
        TlsContext server = serverContext();
        // The default list leaves out NULL and anonymous suites.
        List<String> all = Arrays.asList(client.getCipherSuites());
        assertFalse(all.contains("TLS_RSA_WITH_NULL_MD5"));
        assertFalse(all.contains("TLS_DH_anon_WITH_RC4_128_MD5"));

        // Both sides must allow these suites: the client so that it offers a NULL suite, and the
        // server so that it accepts one.
        client.setNoAnonymous(false);
        server.setNoAnonymous(false);
        assertTrue(Arrays.asList(client.getCipherSuites()).contains("TLS_RSA_WITH_NULL_MD5"));
        client.setCipherSuites(new String[] { "TLS_RSA_WITH_NULL_SHA" });
        Pair pair = new Pair(client, server);
        exchange(pair, "in the clear".getBytes());
        assertEquals("TLS_RSA_WITH_NULL_SHA", ((Session)pair.server.getSession()).getCipherSuiteName());

        client.setCipherSuites(new String[] { "TLS_RSA_WITH_RC4_128_SHA", "TLS_RSA_WITH_DES_CBC_SHA" });
        // Disabling removes the suite from the current list; enabling then puts 3DES first, giving
        // [3DES, DES], and the first of these is the one negotiated.
        client.disableCipherSuite("TLS_RSA_WITH_RC4_128_SHA");
        assertEquals(Arrays.asList("TLS_RSA_WITH_DES_CBC_SHA"), Arrays.asList(client.getCipherSuites()));
        client.enableCipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA");
        assertEquals("TLS_RSA_WITH_3DES_EDE_CBC_SHA", client.getCipherSuites()[0]);
        pair = new Pair(client, server);
        exchange(pair, "x".getBytes());
        assertEquals("TLS_RSA_WITH_3DES_EDE_CBC_SHA", ((Session)pair.client.getSession()).getCipherSuiteName());

        // In export-only mode the list keeps only names containing EXPORT or NULL; indexOf > 0 is
        // enough because every name starts with "TLS_".
        client.setExportOnly(true);
        for (String suite : client.getCipherSuites()) {
            assertTrue(suite, suite.indexOf("EXPORT") > 0 || suite.indexOf("NULL") > 0);
        }
        try {
            // In export-only mode a strong suite is refused with IllegalArgumentException.
            client.setCipherSuites(new String[] { "TLS_RSA_WITH_RC4_128_SHA" });
            fail("a strong suite set in export-only mode");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void suitesAreFoundByNameBeforeAnyContextIsMade() throws Exception {
        // The loader has a null parent and holds only the locations of AlgorithmLookup and the
        // Bouncy Castle EC classes, so AlgorithmLookup's static state starts fresh, with no
        // TlsContext ever made in it.
        URL[] path = { AlgorithmLookup.class.getProtectionDomain().getCodeSource().getLocation(),
            org.bouncycastle.math.ec.ECPoint.class.getProtectionDomain().getCodeSource().getLocation() };
        try (URLClassLoader fresh = new URLClassLoader(path, null)) {
            // Reflection is needed because classes from the fresh loader are distinct from this
            // test's classes and cannot be cast to them.
            Object suite = fresh.loadClass(AlgorithmLookup.class.getName())
                .getMethod("findByName", String.class).invoke(null, "TLS_RSA_WITH_RC4_128_MD5");
            assertEquals("TLS_RSA_WITH_RC4_128_MD5", suite.getClass().getMethod("getName").invoke(suite));
        }
    }

    @Test
    public void eachSideSeesEndOfStreamAfterTheOtherCloses() throws Exception {
        Pair pair = new Pair(clientContext(), serverContext());
        exchange(pair, "bye".getBytes());
        // The server's read is started before the close, and closeGracefully must make it return
        // -1.
        Future<Integer> server = run(() -> pair.server.getInputStream().read());
        pair.client.closeGracefully();
        assertEquals(-1, (int)server.get(20, TimeUnit.SECONDS));
        // After closing, the client's own read must also give -1 rather than throw.
        assertEquals(-1, pair.client.getInputStream().read());
    }
}
