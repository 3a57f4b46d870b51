/*
 * Serves the engine's session cache from a caller's SessionDB. Each TlsSession going in is wrapped
 * in a TlsSessionView, and each SSLSession coming out is unwrapped back to the engine's session,
 * so both sides see their own type. Lookups by key, by session id and by peer all go to the same
 * SessionDB.
 */
package com.zalmerix.net.ssl.session;

import com.zalmerix.net.ssl.SessionDB;
import com.zalmerix.tls.SessionCache;
import com.zalmerix.tls.TlsSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.a.TlsSessionView;

/**
 * The session cache over a caller's SessionDB, which holds the sessions as SSLSessions.
 */
public final class SessionDBAdapter implements SessionCache {
    private final SessionDB db;

    public SessionDBAdapter(SessionDB db) {
        this.db = db;
    }

    /**
     * A null result from the database stays null; any other entry must be a TlsSessionView,
     * because the cast fails on any other SSLSession type.
     */
    private static TlsSession unwrap(SSLSession session) {
        return session == null ? null : ((TlsSessionView)session).getSession();
    }

    /**
     * Stored views carry a null peer host and port -1, since the cache has neither to give.
     */
    private static SSLSession wrap(TlsSession session) {
        return new TlsSessionView(session, null, -1);
    }

    public void clear() {
        db.clear();
    }

    public TlsSession getSession(Serializable key) {
        return unwrap(db.get(key));
    }

    public TlsSession getSessionById(byte[] sessionId) {
        return unwrap(db.get(sessionId));
    }

    public TlsSession findSessionByKey(Serializable key) {
        return unwrap(db.getByPeerID(key));
    }

    public Enumeration getSessionKeys() {
        return db.getKeys();
    }

    /**
     * Copies the unwrapped sessions into a new Vector, so the returned enumeration walks that copy
     * in the order the database gave.
     */
    public Enumeration getSessions() {
        Vector sessions = new Vector();
        for (Enumeration e = db.getSessions(); e.hasMoreElements();) {
            sessions.addElement(unwrap((SSLSession)e.nextElement()));
        }
        return sessions.elements();
    }

    public boolean isEmpty() {
        return db.isEmpty();
    }

    public TlsSession putSession(Serializable key, TlsSession session) {
        return unwrap(db.put(key, wrap(session)));
    }

    public TlsSession putSessionById(byte[] sessionId, TlsSession session) {
        return unwrap(db.put(sessionId, wrap(session)));
    }

    public TlsSession removeSession(Serializable key) {
        return unwrap(db.remove(key));
    }

    public TlsSession removeSessionById(byte[] sessionId) {
        return unwrap(db.remove(sessionId));
    }
}
