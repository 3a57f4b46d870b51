/*
 * Adapts HttpClientBase to the HttpURLConnection API: connect opens a plain client only when none
 * was supplied, and the first call that needs the response sends the request once and reads the
 * response head. Header getters return null instead of throwing when connecting or requesting
 * fails. disconnect closes the client's socket.
 */
package com.zalmerix.net.ssl.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HttpURLConnection whose request and response go through an HttpClientBase.
 */
public class HttpConnectionBase extends HttpURLConnection {
    /**
     * Shared by every connection, so changing it affects later requests.
     */
    public static String userAgent = "Java/" + System.getProperty("java.version");

    protected HttpClientBase httpClient;
    private boolean requested;

    /**
     * @param client the client to use, or null for one made on connect
     */
    public HttpConnectionBase(URL url, HttpClientBase client) {
        super(url);
        httpClient = client;
    }

    public void connect() throws IOException {
        if (connected) {
            return;
        }
        // A client passed to the constructor is used as it is; this method does not open it.
        if (httpClient == null) {
            httpClient = new HttpClientBase(url, null, -1, false);
            httpClient.openServer();
        }
        connected = true;
    }

    /**
     * Synchronized and guarded by requested, so the request goes out at most once even when header
     * and body getters run on several threads.
     */
    private synchronized void request() throws IOException {
        connect();
        if (!requested) {
            requested = true;
            httpClient.sendRequest(getRequestMethod(), userAgent);
        }
    }

    public InputStream getInputStream() throws IOException {
        request();
        return httpClient.getInputStream();
    }

    public String getHeaderField(int n) {
        try {
            request();
        } catch (IOException e) {
            return null;
        }
        return httpClient.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
        // Calls getHeaderField(n) first so the request has been made; its null also covers an
        // index past the last header.
        return getHeaderField(n) == null ? null : httpClient.getHeaderFieldKey(n);
    }

    public String getHeaderField(String name) {
        // getHeaderField(0) forces the request, and a failure there gives null.
        return getHeaderField(0) == null ? null : httpClient.getHeaderField(name);
    }

    public void disconnect() {
        try {
            if (httpClient != null) {
                httpClient.closeServer();
            }
        } catch (IOException e) {
            // nothing is left to release
        }
    }

    public boolean usingProxy() {
        return false;
    }
}
