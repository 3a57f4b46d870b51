package com.zalmerix.security.cert.der;

import static org.junit.Assert.*;

import com.zalmerix.TestData;

import java.io.ByteArrayInputStream;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Vector;

import javax.security.cert.CertificateExpiredException;

import org.junit.Test;

public class CertificateTest {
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
        assertEquals(expected.getNotBefore().getTime() / 1000, cert.getNotBefore().getTime() / 1000);
        assertEquals(expected.getNotAfter().getTime() / 1000, cert.getNotAfter().getTime() / 1000);
        assertEquals(X509CertificateImpl.VERSION_3, cert.getVersion());
        assertEquals(expected.getPublicKey(), cert.getPublicKey());
        assertEquals(new Vector(), cert.getCriticalExtensionOIDs());
        byte[] keyUsage = expected.getExtensionValue("2.5.29.15");
        assertArrayEquals(Arrays.copyOfRange(keyUsage, 2, keyUsage.length), cert.getExtensionValue("2.5.29.15"));

        X509CertificateImpl ca = (X509CertificateImpl)TestData.cert("ca.pem");
        assertTrue(ca.getCriticalExtensionOIDs().contains("2.5.29.19"));
        assertTrue(ca.getBasicConstraints() >= 0);
        assertEquals(-1, cert.getBasicConstraints());
    }

    @Test
    public void verifiesWithTheIssuersKeyOnly() throws Exception {
        X509CertificateImpl cert = (X509CertificateImpl)TestData.cert("server.pem");
        cert.verify(TestData.cert("ca.pem").getPublicKey());
        try {
            cert.verify(TestData.cert("other.pem").getPublicKey());
            fail("verified with a foreign key");
        } catch (SignatureException expected) {
        }
        cert.checkValidity();
        try {
            TestData.cert("expired.pem").checkValidity();
            fail("expired certificate accepted");
        } catch (CertificateExpiredException expected) {
        }
    }

    @Test
    public void distinguishedNamesCompareAndReencode() throws Exception {
        java.security.cert.X509Certificate expected = jdk((X509CertificateImpl)TestData.cert("server.pem"));
        byte[] der = expected.getSubjectX500Principal().getEncoded();
        DistinguishedName name = new DistinguishedName(der);
        assertEquals("C=US, O=Zalmerix Test, CN=localhost", name.getName());
        assertEquals(name, new DistinguishedName(name.getEncoded()));
        assertEquals(name.hashCode(), new DistinguishedName(der).hashCode());
        assertArrayEquals(der, name.getEncoded());
        assertFalse(name.equals(new DistinguishedName(expected.getIssuerX500Principal().getEncoded())));
    }
}
