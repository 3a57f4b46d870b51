package com.zalmerix.net.ssl.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * An HTTP/1.0 client for one request to the server of a URL. The connection is opened by
 * openServer, through doConnect, which a subclass may replace.
 */
public class HttpClientBase {
    protected URL url;
    protected Socket serverSocket;
    private final Vector headerKeys = new Vector();
    private final Vector headerValues = new Vector();
    private InputStream body;

    /**
     * Does not connect. The proxy host and port and the last flag are kept for subclasses that
     * need them; this class speaks to the server directly.
     */
    public HttpClientBase(URL url, String proxyHost, int proxyPort, boolean secure) {
        this.url = url;
    }

    protected void openServer() throws IOException {
        // -1 means the URL names no port.
        int port = url.getPort() == -1 ? getDefaultPort() : url.getPort();
        serverSocket = doConnect(url.getHost(), port);
    }

    protected Socket doConnect(String host, int port) throws IOException {
        // The connection every request uses; override it for another transport.
        return new Socket(host, port);
    }

    protected int getDefaultPort() {
        return 80;
    }

    /**
     * Writes the request for the URL's file and reads the status line and the headers; the
     * body is left to getInputStream.
     */
    public void sendRequest(String method, String userAgent) throws IOException {
        // An empty file, as in a URL with no path, is sent as "/"; getFile keeps any query.
        String file = url.getFile().length() == 0 ? "/" : url.getFile();
        // HTTP/1.0 with Connection: close, so the body runs until the server closes.
        String request = method + " " + file + " HTTP/1.0\r\nHost: " + url.getHost()
            + "\r\nUser-Agent: " + userAgent + "\r\nConnection: close\r\n\r\n";
        OutputStream out = serverSocket.getOutputStream();
        // ISO-8859-1 maps each char of the head to one byte.
        out.write(request.getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = new BufferedInputStream(serverSocket.getInputStream());
        // Slot 0 holds the status line with no name, so the two vectors keep equal indexes.
        headerKeys.addElement(null);
        headerValues.addElement(readLine(in));
        // The headers end at the first empty line.
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            headerKeys.addElement(line.substring(0, colon).trim());
            headerValues.addElement(line.substring(colon + 1).trim());
        }
        // The same buffered stream is kept, so body bytes already read ahead are not lost.
        body = in;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // A bare LF or a CRLF ends a line; every CR is dropped.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed before the end of the response head");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** The n-th header's name; the status line, at 0, has none. */
    public String getHeaderFieldKey(int n) {
        return n < headerKeys.size() ? (String)headerKeys.elementAt(n) : null;
    }

    /** The n-th header's value; 0 is the status line. */
    public String getHeaderField(int n) {
        return n < headerValues.size() ? (String)headerValues.elementAt(n) : null;
    }

    public String getHeaderField(String name) {
        // Searched from the end, so the last of repeated headers wins; index 0 is skipped as it
        // has no name.
        for (int i = headerKeys.size() - 1; i > 0; i--) {
            if (name.equalsIgnoreCase((String)headerKeys.elementAt(i))) {
                return (String)headerValues.elementAt(i);
            }
        }
        return null;
    }

    public InputStream getInputStream() {
        return body;
    }

    public void closeServer() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }
}
