package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * The SessionCache stores TLS/SSL sessions by their session id so that they
 * can be looked up again.
 */
public interface SessionCache extends Serializable {

    /**
	 * Clears all sessions from the session cache.
	 */
    void clear();

    /**
     * Returns the session associated with the given session identifier.
     * 
     * @param sessionId
     *            the identifier for the session.
     * @return the SSL session for this identifier.
     */
    TlsSession getSession(Serializable sessionId);

    /**
     * Returns the session associated with the given session identifier.
     * 
     * @param sessionId
     *            the byte array identifier for the session.
     * @return the SSL session for this identifier.
     */
    TlsSession getSessionById(byte[] sessionId);

    /**
     * Looks up the session associated with the given session identifier.
     * 
     * @param sessionId
     *            the identifier for the session.
     * @return the SSL session for this identifier.
     */
    TlsSession findSessionByKey(Serializable sessionId);

    /**
     * Returns an enumeration of the session ID's that this cache holds.
     * 
     * @return an enumeration of the session ID's maintained in this cache.
     */
    Enumeration getSessionKeys();

    /**
     * Returns an enumeration of the sessions that this cache holds.
     * 
     * @return an enumeration of the sessions maintained in this cache.
     * 
     */
    Enumeration getSessions();

    /**
     * Whether the cache holds no session.
     * 
     * @return true if the cache is empty.
     */
    boolean isEmpty();

    /**
     * Puts the session associated with the given session id into the session
     * cache.
     * 
     * @param sessionId
     *            the id for the session to place in the cache.
     * @param session
     *            the SSL session to place in the cache.
     * @return a session from the cache.
     */
    TlsSession putSession(Serializable sessionId, TlsSession session);

    /**
     * Puts the session associated with the given session id into the session
     * cache.
     * 
     * @param sessionId
     *            the id for the session to place in the cache.
     * @param session
     *            the SSL session to place in the cache.
     * @return a session from the cache.
     */
    TlsSession putSessionById(byte[] sessionId, TlsSession session);

    /**
     * Removes the specified session from the cache.
     * 
     * @param sessionId
     *            the id of the session to remove.
     * @return the removed session.
     */
    TlsSession removeSession(Serializable sessionId);

    /**
     * Removes the specified session from the cache.
     * 
     * @param sessionId
     *            the id of the session to remove.
     * @return the removed session.
     */
    TlsSession removeSessionById(byte[] sessionId);
}
