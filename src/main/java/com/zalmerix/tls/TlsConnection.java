package com.zalmerix.tls;

import com.zalmerix.tls.event.SessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An <code>TlsConnection</code> represents a secure connection between a
 * client and server.
 */
public interface TlsConnection extends Serializable {

    /**
     * Add a handshake listener.
     */
    void addListener(SessionListener hl);

    /**
     * Begin the SSL handshake operation.
     * 
     * @exception IOException
     *                thrown when a problem occurs during the handshake process.
     */
    void startHandshake() throws IOException;

    /**
     * Query whether or not SSL handshake for connection is complete.
     * 
     * @return true if handshake complete, false otherwise.
     */
    boolean isHandshakeComplete();

    /**
     * Returns a reference to an <code>InputStream</code> for the connection.
     * 
     * @return a reference to an InputStream object for the connection
     */
    InputStream getInputStream();

    /**
     * Check if underlying connection has been closed.
     * 
     * @return true if closed otherwise false.
     */
    boolean isClosed();

    /**
     * Returns a reference to an <code>OutputStream</code> for the connection.
     * 
     * @return a reference to an OutputStream object for the connection
     */
    OutputStream getOutputStream();

    /**
     * Returns the session used by the connection.
     * 
     * @return session object referencing the session used by the connection.
     */
    TlsSession getSession();

    /**
     * Check if this connection acts as the client.
     * 
     * @return true if connection is in client mode.
     */
    boolean isClientMode();

    /**
     * Check if session creation is enabled.
     * 
     * @return true if session creation enabled.
     * @see #setSessionCreation
     */
    boolean isSessionCreation();

    /**
     * Remove a handshake listener.
     */
    void removeListener(SessionListener hl);

    /**
     * If <code>flag</code> is true, then the client is required to supply its
     * authentication certificate during the handshake.
     * 
     * @param flag
     *            <code>true</code> if user certificate required, otherwise
     *            false.
     */
    void setNeedClientAuth(boolean flag);

    /**
     * If <code>flag</code> is true, then the client is asked for its
     * authentication certificate during the handshake.
     * 
     * @param flag
     *            <code>true</code> if want user's certificate for validation.
     */
    void setWantClientAuth(boolean flag);

    /**
     * If <code>mode</code> is true, then the connection acts as the client.
     * 
     * @param mode
     *            <code>true</code> for client mode otherwise false
     */
    void setClientMode(boolean mode);

    /**
     * Enable or disable session creation.
     * 
     * @param flag
     *            <code>true</code> to enable session creation.
     */
    void setSessionCreation(boolean flag);

    /**
     * Close the underlying connection.
     */
    void closeGracefully() throws IOException;
}
