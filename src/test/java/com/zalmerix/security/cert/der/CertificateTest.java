/*
 * Checks the DER certificate classes against the JDK's own X.509 parser. Each test loads PEM files
 * through TestData, re-parses the encoded bytes with the JDK's CertificateFactory, and compares
 * fields, signatures, validity checks and distinguished names. Where both parsers agree, the value
 * is taken as correct.
 */
package com.zalmerix.security.cert.der;

import static org.junit.Assert.*;

import com.zalmerix.TestData;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Vector;

import javax.security.cert.CertificateExpiredException;

import org.junit.Test;

public class CertificateTest {
    /**
     * Re-parses this class's encoding with the JDK so that the JDK's values serve as the expected
     * ones; it throws if getEncoded yields bytes the JDK cannot read.
     */
    private static java.security.cert.X509Certificate jdk(X509CertificateImpl cert) throws Exception {
        return (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    @Test
    public void parsesAnOpensslCertificate() throws Exception {
        X509CertificateImpl cert = (X509CertificateImpl)TestData.cert("server.pem");
        java.security.cert.X509Certificate expected = jdk(cert);
        assertEquals("C=US, O=Zalmerix Test, CN=localhost", cert.getSubjectDN().getName());
        assertEquals("C=US, O=Zalmerix Test, CN=Zalmerix Test CA", cert.getIssuerDN().getName());
        assertEquals(expected.getSerialNumber(), cert.getSerialNumber());
        // Dividing by 1000 compares whole seconds and ignores any millisecond part that either
        // parser may set.
        assertEquals(expected.getNotBefore().getTime() / 1000, cert.getNotBefore().getTime() / 1000);
        assertEquals(expected.getNotAfter().getTime() / 1000, cert.getNotAfter().getTime() / 1000);
        // DerCertificate is built from the same bytes, which checks that its own validity parsing
        // matches the full certificate class.
        DerCertificate info = new DerCertificate(cert.getEncoded());
        assertEquals(expected.getNotBefore().getTime() / 1000, info.getNotBefore().getTime() / 1000);
        assertEquals(expected.getNotAfter().getTime() / 1000, info.getNotAfter().getTime() / 1000);
        assertArrayEquals(expected.getTBSCertificate(), cert.getTBSCertificate());
        assertArrayEquals(expected.getSignature(), cert.getSignature());
        assertEquals(X509CertificateImpl.VERSION_3, cert.getVersion());
        assertEquals(expected.getPublicKey(), cert.getPublicKey());
        // The server certificate is expected to have no critical extensions, reported as an empty
        // list rather than null.
        assertEquals(new Vector(), cert.getCriticalExtensionOIDs());
        byte[] keyUsage = expected.getExtensionValue("2.5.29.15");
        // The JDK returns the extension value wrapped in a DER OCTET STRING; skipping its two
        // header bytes (tag and a one-byte length) leaves the bare value that this class returns.
        assertArrayEquals(Arrays.copyOfRange(keyUsage, 2, keyUsage.length), cert.getExtensionValue("2.5.29.15"));

        X509CertificateImpl ca = (X509CertificateImpl)TestData.cert("ca.pem");
        assertTrue(ca.getCriticalExtensionOIDs().contains("2.5.29.19"));
        // A CA gives a path length of zero or more, and a certificate that is not a CA gives -1.
        assertTrue(ca.getBasicConstraints() >= 0);
        assertEquals(-1, cert.getBasicConstraints());

        // a stream that tells only of its first half still gives the whole certificate
        byte[] der = cert.getEncoded();
        // SequenceInputStream.available() reports only the current sub-stream, here the first 100
        // bytes, so the constructor must read by the encoded length rather than stop at what is
        // available.
        X509CertificateImpl streamed = new X509CertificateImpl(new SequenceInputStream(
            new ByteArrayInputStream(der, 0, 100), new ByteArrayInputStream(der, 100, der.length - 100)));
        assertArrayEquals(der, streamed.getEncoded());
        // signed with SHA-256, which has no name here
        assertTrue(TestData.cert("cn-first.pem").toString().contains("localhost"));
    }

    @Test
    public void verifiesWithTheIssuersKeyOnly() throws Exception {
        X509CertificateImpl cert = (X509CertificateImpl)TestData.cert("server.pem");
        // verify must accept the issuing CA's key and throw SignatureException for an unrelated
        // key rather than return quietly.
        cert.verify(TestData.cert("ca.pem").getPublicKey());
        try {
            cert.verify(TestData.cert("other.pem").getPublicKey());
            fail("verified with a foreign key");
        } catch (SignatureException expected) {
        }
        // checkValidity without an argument checks against the current time, so this passes only
        // while the server certificate is within its dates.
        cert.checkValidity();
        try {
            // The expired certificate must raise the javax.security.cert
            // CertificateExpiredException, not the java.security.cert one.
            TestData.cert("expired.pem").checkValidity();
            fail("expired certificate accepted");
        } catch (CertificateExpiredException expected) {
        }
    }

    @Test
    public void derValuesEncodeAndCompare() throws Exception {
        // Negative values are sign-extended to four bytes (-2 becomes ff ff ff fe), while positive
        // ones drop leading zero bytes (0x1234 becomes two bytes).
        assertArrayEquals(new byte[] { -1, -1, -1, -2 }, new DerInteger(-2).getBytes());
        assertArrayEquals(new byte[] { 0x12, 0x34 }, new DerInteger(0x1234).getBytes());
        // A value built from raw bytes returns those bytes unchanged.
        assertArrayEquals(new byte[] { 5, 0 }, new DerValue(new byte[] { 5, 0 }).toByteArray());
        // Arcs are compared in order: 1.2.5 against 1.3.1 is decided at the second arc, where 2 <
        // 3, so the later arcs 5 and 1 play no part.
        assertFalse(new ObjectIdentifier("1.2.5").isGreaterThan(new ObjectIdentifier("1.3.1")));
        assertTrue(new ObjectIdentifier("1.3.1").isGreaterThan(new ObjectIdentifier("1.2.5")));
    }

    @Test
    public void distinguishedNamesCompareAndReencode() throws Exception {
        // The JDK's encoding of the subject is the reference: DistinguishedName must print it,
        // re-encode it to the same bytes, and hash equal names alike.
        java.security.cert.X509Certificate expected = jdk((X509CertificateImpl)TestData.cert("server.pem"));
        byte[] der = expected.getSubjectX500Principal().getEncoded();
        DistinguishedName name = new DistinguishedName(der);
        assertEquals("C=US, O=Zalmerix Test, CN=localhost", name.getName());
        assertEquals(name, new DistinguishedName(name.getEncoded()));
        assertEquals(name.hashCode(), new DistinguishedName(der).hashCode());
        assertArrayEquals(der, name.getEncoded());
        // The subject and issuer share their C and O parts but must still compare unequal.
        assertFalse(name.equals(new DistinguishedName(expected.getIssuerX500Principal().getEncoded())));
    }
}
