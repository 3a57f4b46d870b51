/*
 * Checks this code's client against the JDK's TLS server over loopback, with each run limited to
 * one suite and to TLS 1.0. The server's key and chain are read by PemReader and re-encoded into a
 * JDK KeyStore, so the test also shows that PEM reading yields keys and certificates the JDK
 * accepts. The server side runs on EngineTest's pool and echoes five bytes while the test thread
 * drives the client.
 */
package com.zalmerix.tls;

import static org.junit.Assert.*;

import com.zalmerix.TestData;
import com.zalmerix.tls.session.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Test;

/** This code's client against the JDK's own TLS server, with its legacy algorithms enabled. */
public class JdkPeerTest {
    static {
        // Clearing the JDK's disabled-algorithm list lets the server enable TLS 1.0 and the older
        // suites below; the static block sets it before any test in the class builds a JDK
        // context.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }

    /** A JDK server with the identity read by this code's PEM reader. */
    static SSLServerSocket jdkServer(String suite, String identity) throws Exception {
        java.util.Vector read = com.zalmerix.security.cert.der.PemReader.readCertificatesAndKey(
            TestData.open(identity), TestData.PASSWORD);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The Vector holds the certificates first and the key last, so its size minus one is the
        // chain length.
        Certificate[] chain = new Certificate[read.size() - 1];
        for (int i = 0; i < chain.length; i++) {
            // Each certificate is re-parsed by the JDK factory, because the KeyStore takes
            // java.security.cert certificates, not the javax ones PemReader returns.
            chain[i] = cf.generateCertificate(new ByteArrayInputStream(
                ((javax.security.cert.X509Certificate)read.elementAt(i)).getEncoded()));
        }
        java.security.PrivateKey key = (java.security.PrivateKey)read.lastElement();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty in-memory store.
        ks.load(null, null);
        // The key is rebuilt from its PKCS#8 encoding by the JDK KeyFactory for its algorithm, so
        // the KeyStore receives a JDK key object.
        ks.setKeyEntry("server", KeyFactory.getInstance(key.getAlgorithm()).generatePrivate(
            new PKCS8EncodedKeySpec(key.getEncoded())), TestData.PASSWORD, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, TestData.PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLSv1");
        // Null trust managers leave the JDK defaults in place; the server does not ask for client
        // certificates here.
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0);
        server.setEnabledProtocols(new String[] { "TLSv1" });
        server.setEnabledCipherSuites(new String[] { suite });
        return server;
    }

    @Test
    public void clientCompletesTls1WithTheJdksServer() throws Exception {
        // Each entry holds the suite name this client uses, the JDK's name for the same suite
        // (often with an SSL_ prefix), and the identity file for the server.
        String[][] suites = { { "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "server-identity.pem" },
                              { "TLS_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_SHA", "server-identity.pem" },
                              { "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "dsa-identity.pem" },
                              { "TLS_DH_anon_WITH_RC4_128_MD5", "SSL_DH_anon_WITH_RC4_128_MD5", "server-identity.pem" },
                              // a certificate message larger than one record
                              { "TLS_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA", "big-identity.pem" } };
        for (String[] entry : suites) {
            String suite = entry[0];
            try (SSLServerSocket server = jdkServer(entry[1], entry[2])) {
                Future<String> echo = EngineTest.run(() -> {
                    try (Socket s = server.accept()) {
                        // The server reads exactly the five bytes of "hello" and writes them back.
                        byte[] got = EngineTest.readFully(s.getInputStream(), 5);
                        s.getOutputStream().write(got);
                        s.getOutputStream().flush();
                        return new String(got);
                    }
                });
                TlsContext client = EngineTest.clientContext();
                // Anonymous suites must be allowed for the DH_anon entry; the setting is harmless
                // for the other entries, because only one suite is set.
                client.setNoAnonymous(false);
                // The client is limited to TLS1 because the JDK server enables only TLSv1.
                client.setVersion("TLS1");
                client.setCipherSuites(new String[] { suite });
                try (Socket socket = new Socket("localhost", server.getLocalPort())) {
                    socket.setSoTimeout(20000);
                    TlsConnection conn = client.createClientEngine(socket.getInputStream(), socket.getOutputStream(),
                        "localhost:" + server.getLocalPort());
                    OutputStream out = conn.getOutputStream();
                    out.write("hello".getBytes());
                    out.flush();
                    assertEquals("hello", new String(EngineTest.readFully(conn.getInputStream(), 5)));
                    // Waiting on the echo also raises any exception from the JDK server's thread.
                    assertEquals("hello", echo.get(20, TimeUnit.SECONDS));
                    assertEquals(suite, ((Session)conn.getSession()).getCipherSuiteName());
                    assertEquals("TLS1", conn.getSession().getProtocol());
                }
            }
        }
    }
}
