/*
 * Runs the package's HttpsURLConnection against small in-process servers: a TLS listener from
 * SSLContextTest's server context, a plain listener, and a CONNECT proxy that relays bytes.
 * serveOne answers one request on a pool thread, and its Future hands back the request line, which
 * each test compares after the client side is done. The tests cover page fetching, tunnelling,
 * host name checks with default and per-connection verifiers, and plain HTTP.
 */
package com.zalmerix.net.ssl;

import static org.junit.Assert.*;

import com.zalmerix.TestData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import org.junit.Test;

public class HttpsTest {
    /** The protocol of the last TLS connection that serveOne answered. */
    static volatile String protocol;

    /** Answers one GET on the listener and returns the request line. */
    static Future<String> serveOne(ServerSocket listener) {
        return SSLContextTest.pool.submit(() -> {
            // Closing the socket when the block ends is what ends the body, since the HTTP/1.0
            // reply carries no Content-Length and the client reads until end of stream.
            try (Socket s = listener.accept()) {
                // The check lets the same helper answer the plain listener, where no protocol is
                // recorded.
                if (s instanceof SSLSocket) {
                    protocol = ((SSLSocket)s).getSession().getProtocol();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                // Skips the header lines up to the blank line that ends the request head.
                while (in.readLine().length() > 0) {
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-Test: yes\r\n\r\nthe body".getBytes("ISO-8859-1"));
                out.flush();
                return request;
            }
        });
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    static HttpsURLConnection get(String url) throws Exception {
        // Each connection uses a fresh clientContext, which loads ca.pem as trusted.
        return new HttpsURLConnection(new URL(url), SSLContextTest.clientContext());
    }

    @Test
    public void fetchesAPageOverHttps() throws Exception {
        try (ServerSocket listener = SSLContextTest.serverContext().getServerSocketFactory().createServerSocket(0)) {
            Future<String> served = serveOne(listener);
            HttpsURLConnection conn = get("https://localhost:" + listener.getLocalPort() + "/path");
            assertEquals(200, conn.getResponseCode());
            assertEquals("yes", conn.getHeaderField("X-Test"));
            assertEquals("the body", read(conn.getInputStream()));
            assertEquals("GET /path HTTP/1.0", served.get(20, TimeUnit.SECONDS));
            // Read after served.get returns, so the server thread has already stored the protocol.
            assertEquals("TLSv1", protocol);
            assertTrue(conn.getCipherSuite(), conn.getCipherSuite().startsWith("TLS_RSA_"));
            assertEquals("C=US, O=Zalmerix Test, CN=localhost", conn.getServerCertificateChain()[0].getSubjectDN().getName());
        }
    }

    @Test
    public void fetchesThroughAConnectProxy() throws Exception {
        try (ServerSocket listener = SSLContextTest.serverContext().getServerSocketFactory().createServerSocket(0);
             ServerSocket proxy = new ServerSocket(0)) {
            Future<String> served = serveOne(listener);
            Future<String> tunnel = SSLContextTest.pool.submit(() -> {
                try (Socket client = proxy.accept()) {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads the CONNECT head one byte at a time so nothing past the blank line is
                    // taken from the stream before it is relayed raw.
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char)in.read());
                    }
                    try (Socket server = new Socket("localhost", listener.getLocalPort())) {
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        // Client-to-server bytes are pumped on another pool thread while this
                        // thread pumps the other way until the server side ends.
                        SSLContextTest.pool.submit(() -> in.transferTo(server.getOutputStream()));
                        server.getInputStream().transferTo(client.getOutputStream());
                    }
                    // Keeps the request line up to the protocol, e.g. CONNECT localhost:port.
                    return head.substring(0, head.indexOf(" HTTP"));
                }
            });
            // The connection takes its proxy from these properties, and they are cleared in the
            // finally so later tests connect directly.
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            try {
                HttpsURLConnection conn = get("https://localhost:" + listener.getLocalPort() + "/proxied");
                // getResponseCode runs on the pool with a timeout, so a stalled tunnel fails the
                // test instead of hanging it.
                assertEquals(200, (int)SSLContextTest.pool.submit(() -> conn.getResponseCode()).get(20, TimeUnit.SECONDS));
                assertEquals("the body", read(conn.getInputStream()));
                conn.disconnect();
            } finally {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
            assertEquals("GET /proxied HTTP/1.0", served.get(20, TimeUnit.SECONDS));
            assertEquals("CONNECT localhost:" + listener.getLocalPort(), tunnel.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aCertificateForAnotherHostIsRefusedUnlessTheVerifierAccepts() throws Exception {
        try (ServerSocket listener = SSLContextTest.serverContext().getServerSocketFactory().createServerSocket(0)) {
            serveOne(listener);
            try {
                get("https://127.0.0.1:" + listener.getLocalPort() + "/").getResponseCode();
                fail("a certificate for localhost accepted for 127.0.0.1");
            } catch (IOException expected) {
            }
            Future<String> served = serveOne(listener);
            HostnameVerifier saved = HttpsURLConnection.getDefaultHostnameVerifier();
            // The default verifier is global state, so it is restored in the finally for the other
            // tests.
            HttpsURLConnection.setDefaultHostnameVerifier((expected, actual) -> true);
            try {
                assertEquals(200, get("https://127.0.0.1:" + listener.getLocalPort() + "/").getResponseCode());
            } finally {
                HttpsURLConnection.setDefaultHostnameVerifier(saved);
            }
            served.get(20, TimeUnit.SECONDS);

            served = serveOne(listener);
            HttpsURLConnection conn = get("https://127.0.0.1:" + listener.getLocalPort() + "/");
            // A verifier set on one connection overrides the default for that connection alone.
            conn.setHostnameVerifier((expected, actual) -> true);
            assertEquals(200, conn.getResponseCode());
            served.get(20, TimeUnit.SECONDS);
        }
        // the common name is found when other fields follow it
        HttpsURLTrustManager tm = new HttpsURLTrustManager();
        assertTrue(tm.certificateCallback(new X509Certificate[] { TestData.cert("cn-first.pem") }, 0,
            tm.new HostnameCheck("localhost", HttpsURLConnection.getDefaultHostnameVerifier())));
    }

    @Test
    public void fetchesAnHttpUrlInTheClear() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Future<String> served = serveOne(listener);
            HttpsURLConnection conn = get("http://localhost:" + listener.getLocalPort() + "/plain");
            assertEquals(200, conn.getResponseCode());
            assertEquals("the body", read(conn.getInputStream()));
            // An http URL goes over a plain socket, so there is no cipher suite to report.
            assertNull(conn.getCipherSuite());
            assertEquals("GET /plain HTTP/1.0", served.get(20, TimeUnit.SECONDS));
        }
    }
}
