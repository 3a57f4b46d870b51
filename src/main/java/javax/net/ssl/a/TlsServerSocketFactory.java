/*
 * Hands out TlsServerSocket instances that all share the factory's TlsContext, so each listening
 * socket starts from that context's defaults.
 */
package javax.net.ssl.a;

import com.zalmerix.tls.TlsContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The server socket factory of an SSLContext.
 */
public final class TlsServerSocketFactory extends SSLServerSocketFactory {
    private final TlsContext system;

    public TlsServerSocketFactory(TlsContext system) {
        this.system = system;
    }

    /**
     * Defaults are the context's enabled suites, while the supported suites are the same for every
     * context.
     */
    public String[] getDefaultCipherSuites() {
        return system.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return TlsContext.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // 50 is the backlog used when the caller gives none, and a null address binds all local
        // addresses.
        return new TlsServerSocket(system, port, 50, null);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new TlsServerSocket(system, port, backlog, null);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new TlsServerSocket(system, port, backlog, address);
    }
}
