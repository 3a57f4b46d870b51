/*
 * Adapts the engine's session to the JDK SSLSession interface. Attributes, validity and timing
 * pass straight through, peer certificates are checked for presence and converted to
 * java.security.cert form, and the peer host and port are whatever the creator passed. A new view
 * is made on each request, so views over one session share its state.
 */
package javax.net.ssl.a;

import com.zalmerix.tls.TlsSession;
import com.zalmerix.tls.session.Session;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

/**
 * The SSLSession that the sockets hand out, over the engine's own session.
 */
public final class TlsSessionView implements SSLSession {
    private final TlsSession session;
    private final String host;
    private final int port;

    public TlsSessionView(TlsSession session, String host, int port) {
        this.session = session;
        this.host = host;
        this.port = port;
    }

    /** The engine's session behind the view. */
    public TlsSession getSession() {
        return session;
    }

    public byte[] getId() {
        // The id and the cipher suite name require the session to be the engine's Session class.
        return ((Session)session).getSessionId().toBytes();
    }

    public SSLSessionContext getSessionContext() {
        // No session context is offered.
        return null;
    }

    public long getCreationTime() {
        return session.getCreationTime().getTime();
    }

    public long getLastAccessedTime() {
        // A session that was never accessed reports its creation time.
        return session.getLastAccessTime() == null ? getCreationTime() : session.getLastAccessTime().getTime();
    }

    public void invalidate() {
        session.invalidate();
    }

    public boolean isValid() {
        return session.isValid();
    }

    public void putValue(String name, Object value) {
        session.putAttribute(name, value);
    }

    public Object getValue(String name) {
        return session.getAttribute(name);
    }

    public void removeValue(String name) {
        session.removeAttribute(name);
    }

    public String[] getValueNames() {
        return session.getAttributeNames();
    }

    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        X509Certificate[] chain = session.getPeerCertificates();
        // A missing or empty chain means the peer was not authenticated.
        if (chain == null || chain.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return chain;
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        X509Certificate[] chain = getPeerCertificateChain();
        Certificate[] result = new Certificate[chain.length];
        try {
            // Each certificate is re-parsed from its DER encoding by the JDK X.509 factory,
            // keeping chain order; any failure is reported as an unverified peer.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < chain.length; i++) {
                result[i] = factory.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
            }
        } catch (CertificateException | javax.security.cert.CertificateEncodingException e) {
            throw new SSLPeerUnverifiedException(e.getMessage());
        }
        return result;
    }

    public Certificate[] getLocalCertificates() {
        // Local certificates and the local principal are not tracked, so both give null.
        return null;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The first entry of the chain is the peer's own certificate, so its subject names the
        // peer.
        return getPeerCertificateChain()[0].getSubjectDN();
    }

    public Principal getLocalPrincipal() {
        return null;
    }

    public String getCipherSuite() {
        return ((Session)session).getCipherSuiteName();
    }

    public String getProtocol() {
        return TlsSocket.toStandardName(session.getProtocol());
    }

    public String getPeerHost() {
        return host;
    }

    public int getPeerPort() {
        return port;
    }

    public int getPacketBufferSize() {
        // A record holds at most 16384 plaintext bytes; adding 2048 bytes of room for expansion
        // and a 5-byte header gives 18437.
        return 16384 + 2048 + 5;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }
}
