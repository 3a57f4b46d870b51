/*
 * Reads the test certificates and keys from classpath resources under /certs/, all opened with the
 * one shared password.
 */
package com.zalmerix;

import com.zalmerix.security.cert.der.PemReader;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/** The committed test certificates and keys, made once with openssl. */
public final class TestData {
    public static final char[] PASSWORD = "secret".toCharArray();

    public static InputStream open(String name) {
        return TestData.class.getResourceAsStream("/certs/" + name);
    }

    public static X509Certificate cert(String name) throws Exception {
        return PemReader.readCertificates(open(name))[0];
    }

    public static PrivateKey key(String name) throws Exception {
        // The stream reads server.pem first and then the named file, and the cast below takes
        // whatever element was read last as the key.
        Vector read = PemReader.readCertificatesAndKey(new java.io.SequenceInputStream(open("server.pem"), open(name)), PASSWORD);
        return (PrivateKey)read.lastElement();
    }
}
