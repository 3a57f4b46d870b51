/*
 * Binds a listening socket and keeps an unconnected TlsSocket purely as a template for settings;
 * every setter and getter here works on that template. accept makes a fresh socket, copies the
 * template's settings into it and lets the JDK connect it to the incoming connection. A change
 * made here therefore affects only sockets accepted afterwards.
 */
package javax.net.ssl.a;

import com.zalmerix.tls.TlsContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * An SSLServerSocket whose accepted sockets run this library's server engine with the
 * settings made here.
 */
public final class TlsServerSocket extends SSLServerSocket {
    private final TlsContext system;
    private final TlsSocket settings;

    TlsServerSocket(TlsContext system, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.system = system;
        // The template is never connected; it only stores settings.
        settings = new TlsSocket(system);
    }

    public Socket accept() throws IOException {
        TlsSocket socket = new TlsSocket(system);
        socket.copySettings(settings);
        // The socket must be connected before any stream use, because it builds its engine from
        // its own streams on the first read or write.
        implAccept(socket);
        return socket;
    }

    public String[] getEnabledCipherSuites() {
        return settings.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        settings.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedCipherSuites() {
        return settings.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return settings.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return settings.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        settings.setEnabledProtocols(protocols);
    }

    /**
     * Need and want share one setting on the template, so setting either to false clears the other
     * as well.
     */
    public void setNeedClientAuth(boolean need) {
        settings.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return settings.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        settings.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return settings.getWantClientAuth();
    }

    public void setUseClientMode(boolean mode) {
        settings.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return settings.getUseClientMode();
    }

    public void setEnableSessionCreation(boolean flag) {
        settings.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return settings.getEnableSessionCreation();
    }
}
