package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Date;

import javax.security.cert.X509Certificate;

/**
 * A <code>TlsSession</code> holds the protocol state of a connection and
 * named values bound to it.
 */
public interface TlsSession extends Serializable {
    /**
     * Interface fields are implicitly public static final, so these strings are compile-time
     * constants copied into calling classes; changing a value needs those callers recompiled.
     */
    String VERSION_ANY = "ANY";
    
    /**
     * A separate name from VERSION_TLS1_ONLY and VERSION_TLS1_2HI; callers must pass the exact
     * string.
     */
    String VERSION_TLS1 = "TLS1";
    
    /**
     * Likewise distinct from VERSION_SSL3_2HI.
     */
    String VERSION_SSL3 = "SSL3";

    /**
     * Protocol version TLS 1.0 with an SSL 2.0 compatible hello.
     */
    String VERSION_TLS1_2HI = "TLS1/2HI";

    /**
     * Protocol version SSL 3.0 with an SSL 2.0 compatible hello.
     */
    String VERSION_SSL3_2HI = "SSL3/2HI";

    /**
     * Protocol version TLS 1.0 only.
     */
    String VERSION_TLS1_ONLY = "TLS1-ONLY";

    /**
     * Protocol version SSL 2.0.
     */
    String VERSION_SSL2 = "SSL2";

    /**
     * Protocol version SSL 2.0 only.
     */
    String VERSION_SSL2_ONLY = "SSL2-ONLY";

    /**
     * Returns the protocol version of this session.
     * 
     * @return the protocol version of this session.
     */
    String getProtocol();

    /**
     * Returns the time this session was established.
     * 
     * @return the time this session was established.
     */
    Date getCreationTime();

    /**
     * Returns the last time this session was accessed.
     * 
     * @return the last time this session was accessed.
     */
    Date getLastAccessTime();

    /**
     * @return the certificates of the peer, if any.
     */
    X509Certificate[] getPeerCertificates();

    /**
     * Returns the identifier for this session.
     * 
     * @return the identifier for this session.
     */
    Serializable getSessionId();

    /**
     * Returns the key under which this session is cached, such as the peer's host and port.
     * 
     * @return the session key.
     */
    Serializable getSessionKey();

    /**
     * Returns the object bound with the specified name in this session.
     * 
     * @param name
     *            the name of the object to retrieve from this session.
     * @return the object bound with the specified name.
     */
    Object getAttribute(String name);

    /**
     * Returns an array containing the names of all the objects bound to this
     * session.
     * 
     * @return an array containing the names of all the objects bound to this
     *         session.
     */
    String[] getAttributeNames();

    /**
     * Invalidate this session.
     */
    void invalidate();

    /**
     * Returns whether the session is valid.
     * 
     * @return the session is valid.
     */
    boolean isValid();

    /**
     * Binds an object into this session under the given name.
     * 
     * @param name
     *            the name under which the object is to be bound.
     * @param value
     *            the object to bind.
     */
    void putAttribute(String name, Object value);

    /**
     * Remove the object bound with the specified name from this session.
     * 
     * @param name
     *            the name of the object to remove.
     * @return the object removed from the session.
     */
    Object removeAttribute(String name);

}
