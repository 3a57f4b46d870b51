package com.zalmerix.net.ssl;

import java.io.Serializable;
import java.util.Enumeration;

import javax.net.ssl.SSLSession;

/**
 * An interface for the secure session cache storage. 
 * <br>
 * Each entry in the database stores secure session information, keyed by 
 * the session IDs and SSLSession objects.
 * Supports session lookup (get), insertion (put), and removal (remove). 
 * Also allows removal of all entries in the cache (clear). 
 * NOTE: The security information stored in the database could be sensitive.
 */

public interface SessionDB {

    /**
     * Entries can be keyed by a session ID byte array or by a serializable peer ID. Lookup,
     * insertion and removal each have one overload per key kind.
     */
    public void clear ();
    public SSLSession get (byte [] session_id);
    public SSLSession get (Serializable peer_id);
    public SSLSession getByPeerID (Serializable peer_id);
    public Enumeration getKeys ();
    public Enumeration getSessions ();
    public boolean isEmpty ();
    public SSLSession put (byte [] session_id, SSLSession session);
    public SSLSession put (Serializable peer_id, SSLSession session);
    public SSLSession remove (byte [] session_id);
    public SSLSession remove (Serializable peer_id);
}
