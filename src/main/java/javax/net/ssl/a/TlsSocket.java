/*
 * Wraps either its own TCP connection or a caller's connected socket in this library's engine. The
 * engine is built once, under the socket's lock, from the values the fields hold at that moment:
 * protocols, suites, client mode, client authentication and session creation. Setters called after
 * that no longer reach the engine. Streams, handshakes, sessions and close all pass through the
 * engine, and each completed handshake is passed on to the listeners registered here.
 */
package javax.net.ssl.a;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.TlsConnection;
import com.zalmerix.tls.session.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSLSocket over this library's engine. The engine is made when first needed, so the
 * settings made before take effect; the handshake runs on the first read or write, on
 * startHandshake or on getSession.
 */
public final class TlsSocket extends SSLSocket {
    private static final String[] PROTOCOLS = { "SSLv3", "TLSv1" };

    private final TlsContext system;
    private Socket base;
    /**
     * Only a socket layered over a caller's socket can have this false, and close then leaves the
     * base socket open.
     */
    private boolean autoClose = true;
    private String host;
    private int port;
    private TlsConnection connection;
    private final Vector listeners = new Vector();
    private boolean clientMode;
    /**
     * 0 means no client authentication, 1 wanted and 2 needed; because this is one field, setting
     * need or want replaces the other.
     */
    private int clientAuth;
    private boolean sessionCreation = true;
    /**
     * null leaves the choice of suites to the context.
     */
    private String[] suites;
    private String[] protocols = PROTOCOLS;

    /** A server side socket, connected by its server socket's accept. */
    TlsSocket(TlsContext system) {
        this.system = system;
    }

    /** A client socket connected to host and port. */
    TlsSocket(TlsContext system, String host, int port, InetAddress local, int localPort) throws IOException {
        super(host, port, local, localPort);
        this.system = system;
        this.host = host;
        this.port = port;
        clientMode = true;
    }

    /** A client socket layered over a connected socket. */
    TlsSocket(TlsContext system, Socket base, String host, int port, boolean autoClose) {
        this.system = system;
        this.base = base;
        this.host = host;
        this.port = port;
        this.autoClose = autoClose;
        clientMode = true;
    }

    /** Takes the settings of a server socket's template for an accepted socket. */
    void copySettings(TlsSocket from) {
        clientMode = from.clientMode;
        clientAuth = from.clientAuth;
        sessionCreation = from.sessionCreation;
        suites = from.suites;
        protocols = from.protocols;
    }

    /** "TLS1" and "SSL3" under their standard names. */
    static String toStandardName(String version) {
        // Any version not starting with "SSL3", such as "TLS1", maps to "TLSv1".
        return version == null ? null : version.startsWith("SSL3") ? "SSLv3" : "TLSv1";
    }

    private synchronized TlsConnection engine() throws IOException {
        if (connection == null) {
            // A layered socket talks through its base socket; any other socket uses its own
            // connection.
            InputStream in = base == null ? super.getInputStream() : base.getInputStream();
            OutputStream out = base == null ? super.getOutputStream() : base.getOutputStream();
            if (host == null) {
                // A server-side socket learns its peer only when accepted, so the "host:port" key
                // falls back to the remote address and port.
                host = getInetAddress().getHostAddress();
                port = getPort();
            }
            String key = host + ":" + port;
            // The context's version is switched only while this engine is made. Locking the
            // context keeps other sockets from building under the temporary setting, and finally
            // restores the version even when creation fails. With both protocols enabled, or an
            // empty list, the version is left unchanged.
            synchronized (system) {
                String saved = system.getVersion();
                if (protocols.length == 1) {
                    // Exactly one enabled protocol pins the version: ["SSLv3"] gives "SSL3-ONLY"
                    // and ["TLSv1"] gives "TLS1-ONLY".
                    system.setVersion(protocols[0].equals("SSLv3") ? "SSL3-ONLY" : "TLS1-ONLY");
                }
                try {
                    connection = clientMode ? system.createClientEngine(in, out, key) : system.createServerEngine(in, out, key);
                } finally {
                    system.setVersion(saved);
                }
            }
            if (suites != null) {
                ((Connection)connection).setCipherSuites(suites);
            }
            // With clientAuth 0 neither call is made, leaving the engine's own default.
            if (clientAuth == 2) {
                connection.setNeedClientAuth(true);
            } else if (clientAuth == 1) {
                connection.setWantClientAuth(true);
            }
            connection.setSessionCreation(sessionCreation);
            // Each completion builds one event around a fresh session view and passes it to the
            // listeners in the order they were added.
            connection.addListener(event -> {
                HandshakeCompletedEvent completed = new HandshakeCompletedEvent(this, getSession());
                for (int i = 0; i < listeners.size(); i++) {
                    ((HandshakeCompletedListener)listeners.elementAt(i)).handshakeCompleted(completed);
                }
            });
        }
        return connection;
    }

    public InputStream getInputStream() throws IOException {
        return engine().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return engine().getOutputStream();
    }

    public void startHandshake() throws IOException {
        // after a completed handshake the engine starts a new one: a server sends HelloRequest, a client a new hello
        if (engine().isHandshakeComplete()) {
            connection.startHandshake();
        }
        // a write of nothing runs the handshake when none has completed yet
        engine().getOutputStream().write(new byte[0]);
    }

    public SSLSession getSession() {
        try {
            // Drives the handshake itself when none has completed. A failure is swallowed, so the
            // view shows whatever the engine's session holds.
            if (!engine().isHandshakeComplete()) {
                startHandshake();
            }
        } catch (IOException e) {
            // the session reports what was agreed, nothing when the handshake failed
        }
        return new TlsSessionView(connection.getSession(), host, port);
    }

    public synchronized void close() throws IOException {
        // The engine is closed gracefully only if it was built and is still open. The socket's own
        // connection is then always closed, and a base socket only when autoClose is set.
        if (connection != null && !connection.isClosed()) {
            connection.closeGracefully();
        }
        if (base == null) {
            super.close();
        } else if (autoClose) {
            base.close();
        }
    }

    public String[] getSupportedCipherSuites() {
        return TlsContext.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        // Without an explicit list, a client reports the context's cipher suites and a server the
        // context's enabled ones.
        return suites != null ? suites : clientMode ? system.getCipherSuites() : system.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        this.suites = suites;
    }

    public String[] getSupportedProtocols() {
        return PROTOCOLS.clone();
    }

    public String[] getEnabledProtocols() {
        return protocols.clone();
    }

    public void setEnabledProtocols(String[] protocols) {
        // Each entry must be exactly "SSLv3" or "TLSv1". The array is cloned, so later changes by
        // the caller do not reach this socket.
        for (int i = 0; i < protocols.length; i++) {
            if (!protocols[i].equals(PROTOCOLS[0]) && !protocols[i].equals(PROTOCOLS[1])) {
                throw new IllegalArgumentException(protocols[i]);
            }
        }
        this.protocols = protocols.clone();
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.addElement(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.removeElement(listener);
    }

    public void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    public boolean getUseClientMode() {
        return clientMode;
    }

    public void setNeedClientAuth(boolean need) {
        // false clears a wanted setting as well, because both live in clientAuth.
        clientAuth = need ? 2 : 0;
    }

    public boolean getNeedClientAuth() {
        return clientAuth == 2;
    }

    public void setWantClientAuth(boolean want) {
        // false likewise clears a needed setting.
        clientAuth = want ? 1 : 0;
    }

    public boolean getWantClientAuth() {
        return clientAuth == 1;
    }

    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }
}
