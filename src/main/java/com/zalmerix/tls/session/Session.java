package com.zalmerix.tls.session;

import com.zalmerix.tls.TlsSession;
import com.zalmerix.tls.SessionCache;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * Represents an SSL/TLS session	
 * 
 */
public final class Session implements TlsSession {

	/** SessionId of this session */
	private SessionId sessionId=new SessionId();
	/** Session key to find this session */
	private Serializable sessionKey;
	/** The session cache in which to look for this session */
	private SessionCache sessionCache;
	/** Security parameters for this session */
	private com.zalmerix.tls.ciphersuite.KeyExchange securityParams=
			new com.zalmerix.tls.ciphersuite.KeyExchange();
	/** Peer's certificate chain */
	private X509Certificate[] peerCertificates=null;
	/** Time the session was created */
	private Date creationTime=new Date();
	/** Time the session was last accessed */
	private Date lastAccessTime;
	/** The names of user-defined attributes in this session */
	private Vector attributeNames=new Vector();
	/** The values of user-defined attributes in this session */
	private Vector attributeValues=new Vector();
	/** Whether this session may be resumed or not */
	private boolean resumable=true;
	/** Whether this session is active or not */
	private boolean active=true;
	
	
	/**
	 * Creates a new session.  Initializes creation time.
	 */
	public Session() {
	}

	/**
	 * Creates a new session with the supplied session key,
	 * cache and session ID.
	 * @param sessionKey session key to find this session in <code>cache</code>
	 * @param cache session cache to find this session in
	 * @param sessionId session ID to set as the new session's sessionId. 
	 * Can be <code>null</code> if none set until later.
	 */
	public Session(Serializable sessionKey,SessionCache cache,SessionId sessionId) {
		this.sessionKey=sessionKey;
		this.sessionCache=cache;
		this.sessionId=sessionId;
	}
	

	/**
	 * Determines if this session is resumable
	 * @return true if may be resumed, false if not resumable
	 */
	public boolean isResumable() {
		return resumable;
	}
	
	/**
	 * Gets the name of this session's cipher suite
	 * @return the cipher suite name
	 */
	public String getCipherSuiteName() {
		// This needs the security parameters to already hold a cipher suite.
		return securityParams.getCipherSuite().getName();
	}

	/**
	 * Gets the name of this session's protocol version
	 * @return the protocol version name
	 */
	public String getProtocol() {
		// This needs the security parameters to already hold a protocol version.
		return securityParams.getProtocolVersion().getName();
	}

	/**
	 * Gets the time at which this session was created
	 * @return the time date this session was created
	 */
	public Date getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Gets the last time this session was accessed
	 * @return time last accessed
	 */
	public Date getLastAccessTime() {
		return lastAccessTime;
	}
	
	/**
	 * Gets this session's peer's certificates
	 * @return peer certificates
	 */
	public X509Certificate[] getPeerCertificates() {
		// The array itself is returned, not a copy.
		return peerCertificates;
	}

	/**
	 * Gets this session's session key.
	 * This key may be used to find this session in this
	 * its cache
	 * @return session key
	 */
	public Serializable getSessionKey() {
		return sessionKey;
	}
	
	/**
	 * Gets this session's session parameters
	 * @return security parameters
	 */
	public com.zalmerix.tls.ciphersuite.KeyExchange getSecurityParams() {
		return securityParams;
	}

	/**
	 * Gets the session cache in which this session was created
	 * @return session cache
	 */
	public SessionCache getSessionCache() {
		return sessionCache;
	}

	/**
	 * Gets this session's session ID
	 * @return session ID
	 */
	public SessionId getSessionId() {
		return sessionId;
	}
	
	/**
	 * Returns the named attribute to which this map maps the
	 * specified name, or <code>null</code> if the map contains
	 * no mapping for the name.
	 * @param name the name of the attribute
	 * @return the value to which this map maps the specified key
	 */
	public Object getAttribute(String name) {
		
		// The first matching name wins. putAttribute never replaces, so an older value shadows
		// newer ones stored under the same name.
		int index=attributeNames.indexOf(name);
		if(index!=-1) {
			return attributeValues.elementAt(index);
		}
		
		return null;
	}
	
	/**
	 * Returns an array of <code>String</code> objects 
	 * containing all of the attributes names bound to 
	 * this session.
	 * @return an array of String objects specifying the names of all 
	 * the objects bound to this session
	 */
	public String[] getAttributeNames() {
		// A copy is returned, so callers cannot change the stored names.
		String[] ret=new String[attributeNames.size()];
		attributeNames.copyInto(ret);
		return ret;
	}
	
	/**
	 * Invalidates this session, removing it from
	 * its cache under its session key and its session ID.
	 */
	public void invalidate() {
		// The session is removed under both its key and its ID because updateCache may have stored
		// it under either. Like isValid and updateCache, this needs a session built with a cache.
		sessionCache.removeSession(sessionKey);
    sessionCache.removeSession(sessionId);
	}
	
	/**
	 * Returns true if this session is still valid
	 * @return true if this session is still valid
	 */
	public boolean isValid() {
		// This counts as valid if any entry exists under either key, without checking that the
		// entry is this session.
		if(sessionCache.getSession(sessionKey)==null &&
			 sessionCache.getSession(sessionId)==null) {
			return false;
		}
		return true;
	}

	/**
	 * Stores this session in its cache, taking into
	 * account the resumable flag
	 * @param withKey true to store under the session key, false to store
	 * under the session ID
	 */
	public void updateCache(boolean withKey) {
		// A non-resumable session is never stored, but an entry stored earlier is not removed.
		if(!resumable) return;
		if(withKey) {
			sessionCache.putSession(sessionKey,this);
		}else {
			sessionCache.putSession(sessionId, this);
		}
	}
	
	
	/**
	 * Binds an object to this session, using the name
	 * specified.  The name and value are appended to
	 * the attributes of this session.
	 * @param name name to which the object is bound
	 * @param value object to be bound
	 */	
	public void putAttribute(String name,Object value) {
		// The two vectors stay index-aligned: position i of names pairs with position i of values.
		attributeNames.addElement(name);
		attributeValues.addElement(value);
	}
	
	/**
	 * Removes the object bound with the specified name from this
	 * session. If the session does not have an object bound with the
	 * specified name, this method does nothing.
	 * @param name name of the object to remove from this session
	 * @return bound object, or <code>null</code> if no such object exists
	 */
	public Object removeAttribute(String name) {
		// Only the first match is removed, so a later duplicate then becomes visible.
		int index=attributeNames.indexOf(name);
		Object obj=null;
		if(index!=-1) {
			obj=attributeValues.elementAt(index);
			// Both entries are removed at the same index to keep the two vectors aligned.
			attributeNames.removeElementAt(index);
			attributeValues.removeElementAt(index);
		}	
		return obj;
	}
	
	/**
	 * Sets whether this session is resumable or not
	 * @param resumable true to enable session resumption, false to disable
	 */
	public void setResumable(boolean resumable) {
		this.resumable=resumable;
	}

	/**
	 * Sets the certificates of this session's peer
	 * @param peerCertificates this session's peer certificates
	 */
	public void setPeerCertificates(X509Certificate[] peerCertificates) {
		this.peerCertificates = peerCertificates;
	}
	
	/**
	 * Sets this session's security parameters.
	 * @param securityParams the security parameters to store
	 */
	public void setSecurityParams(com.zalmerix.tls.ciphersuite.KeyExchange securityParams) {
		this.securityParams = securityParams;
	}

	/**
	 * Sets this session's ID.
	 * @param sessionId ID of this session
	 */
	public void setSessionId(SessionId sessionId) {
		this.sessionId = sessionId;
	}
}
