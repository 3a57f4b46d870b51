/*
 * Adapts the standard SSLSocketFactory API onto one TlsContext: every createSocket overload builds
 * a TlsSocket that shares the context held in the field, and the two cipher suite queries forward
 * to it. Overloads given no local address pass null and port 0.
 */
package javax.net.ssl.a;

import com.zalmerix.tls.TlsContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The client socket factory of an SSLContext.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    private final TlsContext system;

    public TlsSocketFactory(TlsContext system) {
        this.system = system;
    }

    public String[] getDefaultCipherSuites() {
        return system.getCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return TlsContext.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        return new TlsSocket(system, socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new TlsSocket(system, host, port, null, 0);
    }

    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return new TlsSocket(system, host, port, local, localPort);
    }

    /**
     * Only the host name string reaches TlsSocket, and InetAddress.getHostName may do a reverse
     * lookup when the address was made from raw bytes.
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new TlsSocket(system, host.getHostName(), port, null, 0);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return new TlsSocket(system, host.getHostName(), port, local, localPort);
    }
}
