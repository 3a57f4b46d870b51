package com.zalmerix.tls.session;

import com.zalmerix.tls.TlsSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an SSL session cache.
 * Cache is thread-safe.
 * 
 */
public final class SessionCache implements com.zalmerix.tls.SessionCache {

	/**
	 * Stores the sessions
	 * <ul>
	 * <li><b>keys</b>: session keys</li>
	 * <li><b>values</b>: CachedSessions</li>
	 * </ul>
	 */
	private Hashtable sessions=new Hashtable();
	
	
	/**
	 * Creates a new session cache
	 */
	public SessionCache() {
	}
	
	
	/**
	 * Clears all sessions in the cache
	 */
	public synchronized void clear() {
		sessions.clear();
	}
	
	/**
	 * Gets an entry from the cache given its key
	 * @param key key to retrieve
	 * @return the session for key, or <code>null</code> if not found
	 */
	public synchronized TlsSession getSession(Serializable key) {
		// Session keys and SessionId objects share this one table. A null key throws
		// NullPointerException.
		return (TlsSession)sessions.get(key);
	}
	
	/**
	 * Gets an entry from the cache given its session ID
	 * @param sessionId session ID to retrieve
	 * @return the session for sessionId, or <code>null</code> if not found
	 */
	public synchronized TlsSession getSessionById(byte[] sessionId) {
		// The bytes are wrapped so the lookup matches entries stored by putSessionById or
		// updateCache(false). Null or over 32 bytes throws IllegalArgumentException.
		return getSession(new SessionId(sessionId)); 
	}
	
	/**
	 * Gets an entry from the cache given any key in it
	 * @param key a key to find
	 * @return a TlsSession which has <code>key</code> inside it, or <code>null</code>
	 * if no session contains <code>key</code>
	 */
	public synchronized TlsSession findSessionByKey(Serializable key) {
		// This is a linear scan; key must not be null. A session stored under both its key and its
		// ID is seen twice, and the first one found is returned.
		Enumeration sessions=this.sessions.elements();
		while(sessions.hasMoreElements()) {
			TlsSession session=(TlsSession)sessions.nextElement();
			if(key.equals(session.getSessionKey())) {
				return session;
			}
		}
		return null;
	}
	
	/**
	 * Gets all keys in this cache
	 * @return Enumeration of keys in this cache
	 */
	public synchronized Enumeration getSessionKeys() {
		// The enumeration is over the live table, so walking it after this returns is not covered
		// by the cache lock.
		return this.sessions.keys();
	}
	
	/**
	 * Gets all sessions in this cache
	 * @return Enumeration of sessions in this cache
	 */
	public synchronized Enumeration getSessions() {
		// The enumeration is over the live table, so walking it after this returns is not covered
		// by the cache lock.
		return this.sessions.elements();
	}

	/**
	 * Gets the number of sessions in this cache
	 * @return number of sessions in this cache
	 */
	public synchronized int getSessionCount() {
		return this.sessions.size();
	}
	
	/**
	 * Determines if this cache is empty
	 * @return true if there are no sessions in this cache, false otherwise
	 */
	public synchronized boolean isEmpty() {
		return this.sessions.isEmpty();
	}
	
	/**
	 * Puts a session into the cache
	 * @param key session key
	 * @param session session
	 * @return previous value at <code>key</code> in cache if any exists, otherwise null
	 */
	public synchronized TlsSession putSession(Serializable key,TlsSession session) {
		// Any earlier session stored under the same key is replaced and returned.
		return (TlsSession)this.sessions.put(key,session);
	}
	
	
	/**
	 * Puts a session into the cache given its session ID
	 * @param sessionId session ID
	 * @param session session
	 * @return previous value with <code>sessionId</code> in cache, otherwise null
	 */
	public synchronized TlsSession putSessionById(byte[] sessionId,TlsSession session) {
		return putSession(new SessionId(sessionId),session);
	}
	
	/**
	 * Removes a session from the cache
	 * @param key session key
	 * @return session removed or <code>null</code> if no such session found
	 */
	public synchronized TlsSession removeSession(Serializable key) {
		return (TlsSession)this.sessions.remove(key);
	}
	
	/**
	 * Removes a session from the cache given its session ID
	 * @param sessionId session ID
	 * @return session removed or <code>null</code> if no such session found
	 */
	public synchronized TlsSession removeSessionById(byte[] sessionId) {
		return removeSession(new SessionId(sessionId));
	}
}
