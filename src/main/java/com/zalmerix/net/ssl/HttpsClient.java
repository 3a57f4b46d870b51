/*
 * Opens the TLS socket for an HTTPS client built on the HTTP client base. The constructor stores
 * the SSLContext and then calls the base openServer. doConnect configures that context with a
 * TLS-only hello, the basic-constraint flag, a shared SecureRandom and, optionally, trusted
 * certificates from the "trustedfile" property. It then creates the SSL socket, either directly or
 * through a CONNECT tunnel to the proxy in https.proxyHost and https.proxyPort. The client
 * registers itself as the handshake listener, so getSSLSession returns null until a handshake
 * completes.
 */
package com.zalmerix.net.ssl;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.http.HttpClientBase;
import com.zalmerix.net.ssl.http.HttpConnectionBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpsClient extends HttpClientBase implements HandshakeCompletedListener {

    static SecureRandom rng = null;
    private SSLContext sslr = null;
    protected SSLSession session = null;

    /**
     * Constructor.
     * @param url URL to be accessed.
     * @param sslr Default SSLContext API.
     * @exception java.io.IOException If an I/O error occurs.
     */
    public HttpsClient(URL url, SSLContext sslr) throws IOException {
        super(url, null, -1, true);
        // The context is stored before openServer runs, because doConnect dereferences sslr.
        this.sslr = sslr;
        super.openServer();
    }

    protected Socket doConnect(String host, int port) throws IOException, UnknownHostException {
        Object reserved = null;
        Object reservedOther = null;
        String trustedFile = System.getProperty("trustedfile");
        sslr.setHelloProtocol("TLS1-ONLY");
        sslr.setX509BasicConstraintBug(true);
        initRNG();
        sslr.setRNG(rng);
        // A KeyManagementException only prints a message and the connection goes on without those
        // certificates. Any other failure, such as a missing file, is rethrown as an SSLException
        // that names the file.
        if (trustedFile != null)
            try {
                sslr.loadTrustedCertificates(new FileInputStream(trustedFile));
            } catch (KeyManagementException key) {
                System.out.println(Resources.getMessage("139"));
            } catch (Exception e) {
                throw new SSLException(Resources.getMessage("13") + trustedFile);
            }
        SSLSocketFactory sslsocketfactory = sslr.getSocketFactory();
        Socket socket = null;
        String proxyHost = null;
        int proxyPort = 0;
        proxyHost = System.getProperty("https.proxyHost");
        // Integer.getInteger yields 0 when the property is absent or not a number.
        proxyPort = Integer.getInteger("https.proxyPort", 0).intValue();
        // With a proxy, a plain socket first tunnels through CONNECT, and the SSL socket is
        // layered on it with autoClose true, so closing the SSL socket also closes the proxy
        // socket.
        if (proxyHost != null) {
            Socket proxySocket = new Socket(proxyHost, proxyPort);
            sendConnectRequest(proxySocket, proxyHost, proxyPort, host, port);
            socket = sslsocketfactory.createSocket(proxySocket, host, port, true);
        } else {
            socket = sslsocketfactory.createSocket(host, port);
        }
        ((SSLSocket)socket).addHandshakeCompletedListener(this);
        return socket;
    }

    public void doHandshake() throws IOException {
            byte empty[] = new byte[0];
            serverSocket.getOutputStream().write(empty, 0, 0);
    }

    private void sendConnectRequest(Socket socket, String proxyHost, int proxyPort, String host, int port) throws IOException {
        OutputStream outputstream = socket.getOutputStream();
        StringBuffer stringbuffer = new StringBuffer("CONNECT ");
        // The request asks the proxy to tunnel to host:port, sends a User-Agent header and ends
        // with a blank line.
        stringbuffer.append(host).append(":").append(port).append(" HTTP/1.0\n").append("User-Agent: ").append(HttpConnectionBase.userAgent).append("\r\n\r\n");
        byte buffer[];
        try {
            // If the "ASCII7" charset is not supported, the platform default encoding is used.
            buffer = stringbuffer.toString().getBytes("ASCII7");
        } catch (UnsupportedEncodingException e) {
            buffer = stringbuffer.toString().getBytes();
        }
        outputstream.write(buffer);
        outputstream.flush();
        byte statusLine[] = new byte[200];
        int length = 0;
        boolean lineEnded = false;
        boolean unusedFlag = false;
        int newlines = 0;
        // Read the proxy response up to the empty line, keeping only the status line.
        for (InputStream inputstream = socket.getInputStream(); newlines < 2;) {
            int ch = inputstream.read();
            // An end of stream before the blank line aborts the tunnel.
            if (ch < 0)
                throw new IOException(Resources.getMessage("136"));
            // Each LF raises newlines and CR is ignored, while any other byte resets the count, so
            // two LFs in a row mark the end of the headers. For example, "...OK\r\n\r\n" reaches
            // 1, then 2. Only bytes before the first LF are kept, up to 200.
            if (ch == 10) {
                lineEnded = true;
                newlines++;
            } else {
                if (ch != 13) {
                    newlines = 0;
                    if (!lineEnded && length < statusLine.length)
                        statusLine[length++] = (byte)ch;
                }
            }
        }

        String statusText;
        try {
            statusText = new String(statusLine, 0, length, "ASCII7");
        } catch (UnsupportedEncodingException e) {
            statusText = new String(statusLine, 0, length);
        }
        // Only a 200 status from HTTP/1.0 or 1.1 opens the tunnel; otherwise the error names the
        // proxy host:port and the status line.
        if (!statusText.startsWith("HTTP/1.0 200") && !statusText.startsWith("HTTP/1.1 200")) {
            StringBuffer message = new StringBuffer(Resources.getMessage("125"));
            message.append(proxyHost).append(":").append(proxyPort).append(Resources.getMessage("101")).append(statusText);
            throw new IOException(message.toString());
        } else {
            return;
        }
    }

    /**
     * Returns the default HTTPS port (443).
     * @return The default HTTPS port (443).
     */
    protected int getDefaultPort() {
        return 443;
    }

    /**
     * Gets the default SSLContext API.
     * @return SSLContext object.
     */
    public SSLContext getSSLContext() {
        return sslr;
    }

    /**
     * Returns an SSLSession.
     * @return SSLSession.
     */
    public SSLSession getSSLSession() {
        return session;
    }

    /**
     * Stores the session of the completed handshake.
     * @param l Handshake completed event.
    */
    public void handshakeCompleted(HandshakeCompletedEvent l) {
        session = l.getSession();
    }

    /**
     * The static synchronized method lets concurrent clients create one shared SecureRandom,
     * lazily.
     */
    protected static synchronized void initRNG() {
        if (rng == null) {
            // Let the platform seed the generator from a strong entropy source.
            rng = new SecureRandom();
        }
    }

    /**
     * The HostnameCheck, holding the expected host and the verifier, is passed as the callback
     * argument the trust manager receives with each certificate chain.
     */
    protected void setTrustManagerAndInfo(String hostname, HostnameVerifier verifier) {
        HttpsURLTrustManager tm = new HttpsURLTrustManager();
        HttpsURLTrustManager.HostnameCheck hc = tm.new HostnameCheck(hostname, verifier);
        sslr.setTrustManager(tm, hc);
    }

}
