package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.der.CaClassifier;
import com.zalmerix.tls.TlsSession;
import com.zalmerix.tls.CertificateStore;
import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.SessionCache;
import com.zalmerix.tls.TlsConnection;
import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.event.AlertEvent;
import com.zalmerix.tls.event.SessionEvent;
import com.zalmerix.tls.event.SessionListener;
import com.zalmerix.tls.record.RecordInputStream;
import com.zalmerix.tls.record.RecordOutputStream;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.alert.AlertReader;
import com.zalmerix.tls.handshake.HandshakeContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.cert.X509Certificate;

/**
 * Implements an SSL connection.
 * @see HandshakeContext
 * 
 */
public final class Connection implements TlsConnection {

	/** Handshake context */
	private HandshakeContext handshake;
	/** Cached session */
	private Session session;
	/** Output stream */
	private RecordOutputStream recordOut;
	/** Input stream */
	private RecordInputStream recordIn;
	/** Helper class for dealing with protocol messages */
	private AlertReader alertReader;
	/** Protocol version */
	private ProtocolVersion version;
	/** Session cache */
	private SessionCache sessionCache;
	/** Session key */
	private Serializable sessionKey;
  /** Supported key store from which to build certificate chain */
  private CertificateStore keyStore;
	/** Supported cipher suites */
	private Vector enabledSuites;
	/** Filtered cipher suites */
	private Vector filteredSuites;
	/** Registered listeners for this TlsConnection object */
	private Vector listeners=new Vector();
	/** Whether the handshake of this connection has completed */
	private boolean handshakeComplete=false;
	/** Whether the handshake has been started by this connection */
	private boolean handshakeStarted=false;
	/** Whether this TlsConnection object has already closed the connection */
	private boolean clientMode,enabledOnly=false,closed=false,resumable=true;
  /** Whether this end will begin a session */
  private boolean sessionCreation=true;
  /* client authentication the server asks for: 0 none, 1 wanted, 2 needed */
  private int clientAuth=0;
  /** Are we in an export state? */
  private boolean exportRestricted=false;
	/** Are we in strict certificate chain check?*/
	private boolean strictChainCheck=true;	
	

	/**
	 * Creates a new TLS connection
	 * @param is input stream to read from
	 * @param os output stream to write to
	 * @param sessionKey session key for this connection
	 * @param sessionCache session cache for this connection
	 * @param version SSL protocol version this connection is using
	 * @param enabledSuites list of cipher suites this connection is allowed to use
	 * @param filteredSuites list receiving the cipher suites supported by the certificates
	 * @param keyStore store of certificate chains and key pairs
	 * @param clientMode true if operating in client mode, false if in server mode
	 * @param export whether we are operating in export-restricted mode
   * @param strictChainCheck true if classifying certificate chain is required
	 */
	public Connection(
		InputStream is,
		OutputStream os,
		Serializable sessionKey,
		SessionCache sessionCache,
		ProtocolVersion version,
		Vector enabledSuites,
		Vector filteredSuites,
		CertificateStore keyStore,
		boolean clientMode,
		boolean export,
    boolean strictChainCheck
	) {
		
		this.version=version;
		this.sessionCache=sessionCache;
		this.enabledSuites=enabledSuites;
		this.filteredSuites=filteredSuites;
		this.keyStore = keyStore;
		this.sessionKey=sessionKey;
		this.clientMode=clientMode;
		this.exportRestricted=export;
      this.strictChainCheck = strictChainCheck;
		
		// create handshake context
		alertReader=new AlertReader(this);
		// setClientMode runs last in this constructor and calls both the session cache and this
		// handshake context, so both must exist before it.
		handshake=new HandshakeContext(this,keyStore);
		
		recordOut=new RecordOutputStream(this,os);
		recordIn=new RecordInputStream(this,is);
	
		// automatically set up a session
		setClientMode(clientMode);
	}
	
	/**
	 * Adds a listener to this TlsConnection object
	 * @param listener listener to add to this connection
	 */
	public void addListener(SessionListener listener) {
		listeners.addElement(listener);
	}
	
	/**
	 * Closes this connection gracefully.
	 * @throws IOException if an I/O error occurs 
	 */
	public void closeGracefully() throws IOException {
		
		// send close alert if necessary
		if(!closed) {
			// The alert is sent only while not yet closed, so a second call, or a call after
			// abort, sends nothing more.
			sendCloseAlert();
		}
		
		// close record in if this side does not create sessions
    if(!sessionCreation) {
        // The inbound stream is closed here only when this side does not create sessions;
        // otherwise it stays open.
        closeRecordIn();
    }
		
		// Set even if sending the alert failed, because sendCloseAlert swallows I/O errors.
		closed=true;
	}
	
	/**
	 * Closes the inbound record stream
	 */
	public void closeRecordIn() {
		recordIn.close();
	}
	
	/**
	 * Sends a close alert to the other side indicating
	 * we are closing this connection.
	 */
	public void sendCloseAlert() {
		// warning level, close_notify
		Alert alert=new Alert(Alert.WARNING,AlertEvent.CLOSE_NOTIFY);
		try {
			// Pending data is flushed first so that close_notify follows it on the wire. Any I/O
			// error is dropped, so closing never fails on a broken stream.
			recordOut.flush();
			recordOut.writeMessage(alert);
			recordOut.close();
		} catch(IOException ioe) { 
      // these are ignored when we're trying to close
    }
	}
	
	/**
	 * Starts the handshake if it has not been started and reads
	 * records from this connection's input stream until it is complete
	 * @throws IOException if an I/O error occurs 
	 */
	public void completeHandshake() throws IOException {
		// The handshake is started at most once per connection, and nothing here clears the flag.
		// Records are read on every call, even when the handshake was already started.
		if(!handshakeStarted) {
			startHandshake();
		}
		recordIn.readPendingRecords();
	}
	
	/**
	 * Forces the connection to close (without sending a
	 * close_notify alert)
	 */
	public void abort() {
		// No alert is sent. Invalidating removes the session from the cache under both its key and
		// its ID, so it can no longer be resumed.
		recordOut.close();
		recordIn.close();
		session.invalidate();
		closed=true;
	}

  /**
   * Processes a received alert. If the alert is fatal, the connection
   * is aborted and an exception is thrown.
   * @param alert the received alert
   * @return the result of the operation
   * @throws IOException if the alert is fatal
   */
	public AlertEvent receiveAlert(Alert alert) throws IOException {
		AlertEvent result=new AlertEvent(this,false,
      alert.getDescription());
		// On a fatal alert the connection is aborted before throwing. throwAlert always throws, so
		// only warnings reach the return.
		if(alert.getLevel()==Alert.FATAL) {
			abort();
			throwAlert(result);
		}			
		return result;
	}
	
	/**
	 * Sends an alert to the peer. If the result is not a warning,
	 * the connection is aborted and an exception is thrown.
	 * @param alert the alert to send
	 * @return the result of the operation
   * @throws IOException if an I/O error occurs or the alert is not a warning
	 */
	public AlertEvent sendAlert(Alert alert) throws IOException {
		// The alert is written before its level is checked, so a non-warning alert still reaches
		// the peer before abort closes the streams.
		recordOut.writeMessage(alert);
		AlertEvent result=new AlertEvent(this,true,
      alert.getDescription());
		if(alert.getLevel()!=Alert.WARNING) {
			abort();
			throwAlert(result);
		}
		return result;
	}
	
	/**
	 * Generates an exception based on the alert code received
	 * @param result alert code
   * @throws IOException always, matching the alert code
	 */
	private void throwAlert(AlertEvent result) throws IOException {
		
		// generate exception from code
		int code=result.getCode();
		// Every branch throws. Codes not listed fall to SSLProtocolException, the same type as the
		// grouped protocol codes.
		switch(code) {
			case 0:
			case 90:
				throw new SSLException(result.toString());
			case 10:
			case 20:
			case 21:
			case 22:
			case 30:
			case 50:
			case 51:
			case 80:
				throw new SSLProtocolException(result.toString());
			case 40:
			case 47:
			case 49:
			case 60:
			case 70:
			case 71:
			case 100:
				throw new SSLHandshakeException(result.toString());
			case 41:
				throw new SSLPeerUnverifiedException(result.toString());
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 48:
				throw new SSLKeyException(result.toString());
			default:
				throw new SSLProtocolException(result.toString());
		}
	}

	/**
	 * Retrieves the helper class for this connection.
	 * @return the helper
	 */
	public AlertReader getAlertReader() {
		return alertReader;
	}

  /**
   * Gets the key store supporting this connection
   * @return key store
   */
  public CertificateStore getKeyStore() {
      return keyStore;
  }

	/**
	 * Determines if this connection can be resumed
	 * @return true if connection can be resumed, false otherwise
	 */
	public boolean isResumable() {
		// This reflects the current session's flag, and setClientMode replaces that session.
		return session.isResumable();
	}
	
	/**
	 * Gets the supportable cipher suites by this connection.
	 * @return the names of the cipher suites that are supportable. 
	 */
	public String[] getCipherSuiteNames() {
    String[] ret = null;
    final Vector set;
		// A client that is not limited to enabledOnly reports every enabled suite; otherwise only
		// the certificate-filtered list is reported. getCipherSuites makes the same choice.
		if(clientMode && !enabledOnly) {
      // a client offers all cipher suites unless explicitly
      // disabled
			set=enabledSuites;
		} else {
			set=filteredSuites;
		}
      ret=new String[set.size()];
		Enumeration e=set.elements();
		int index=0;
		while(e.hasMoreElements()) {
			CipherSuite suite=(CipherSuite)e.nextElement();
			ret[index++]=suite.getName();
		}
    return ret;
	}

	/**
	 * Gets the supported cipher suites currently available in this connection.
	 * @return the supportable cipher suites by this connection. 
	 */
	public Vector getCipherSuites() {
		// The vector itself is returned, not a copy, so a caller's changes affect this connection.
		if(clientMode && !enabledOnly) {
			return enabledSuites;
		} else {
			return filteredSuites;
		}
	}

	/**
	 * Gets the handshake context used by this connection.
	 * @return the handshake context
	 */
	public HandshakeContext getHandshake() {
		return handshake;
	}
	
	/**
	 * Gets the input stream for this connection.
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return recordIn;
	}

	/**
	 * Determines whether negotiation will occur using only the
	 * supported cipher suites currently available in the current session.
	 * @return The setting of the enabledOnly flag.
	 */
	public boolean isEnabledOnly() {
		return enabledOnly;
	}
	
	/**
	 * Gets the output stream for this connection.
	 * @return the output stream
	 */
	public OutputStream getOutputStream() {
		return recordOut;
	}
	
	/**
	 * Gets the protocol version this conection operates under
	 * @return protocol version
	 */
	public ProtocolVersion getVersion() {
		return version;
	}
	
	/**
	 * Gets this connection's record-input stream
	 * @return the record-input stream
	 */
	public RecordInputStream getRecordIn() {
		return recordIn;
	}
	
	/**
	 * Gets this connection's session
	 * @return the session
	 */
	public TlsSession getSessionInfo() {
		return session;
	}
	
	/**
	 * Gets this connection's session cache
	 * @return the session cache
	 */
	public SessionCache getSessionCache() {
		return sessionCache;
	}

	/**
	 * Gets the output stream
	 * @return output stream
	 */
	public RecordOutputStream getRecordOut() {
		return recordOut;
	}
	
	/**
	 * Gets this connection's internal <i>Session</i> implementation
	 * @return the session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Determines if this connection was created in the context of the client or server
	 * @return true if in client mode, false if in server mode
	 */
	public boolean isClientMode() {
		return clientMode;
	}
	
	
	/**
	 * Determines whether this TLS connection has been completed.
	 * @return true if and only if the TLS connection is already completed.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Determines if this connection has completed its handshake
	 * @return true if the handshake is complete, false if not
	 */
	public boolean isHandshakeComplete() {
		return handshakeComplete;
	}
  
  /**
   * Determines if this side is creating a session.
   * @return true if this side creates the session
   */
  public boolean isSessionCreation(){
    return sessionCreation;
  }
	
	/**
	 * Removes a listener from this connection
	 * @param listener the listener to remove
	 */
	public void removeListener(SessionListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Enables a cipher suite only if the server certificate
	 * is capable of supporting it
	 * (e.g. a RSA signing certificate can only support RSA-signed cipher suites)
	 */
	private void filterCipherSuites() {
	
		// The list is rebuilt in place from enabledSuites, keeping their order. Until
		// setCipherSuites runs, it holds whatever the constructor's caller passed in.
		filteredSuites.removeAllElements();

		// determine what certificate types can support
		boolean rsaCapable=false;
		boolean dsaCapable=false;
    boolean ecdsaCapable=false;
    boolean rsaClassify=false;
        
    // get certificate chains
    X509Certificate[] rsaChain;
    
    // A key type counts as usable only when the store has a chain for it at index 0. The RSA chain
    // is kept for classification below.
    if((rsaChain=keyStore.getChain("RSA",0))!=null) rsaCapable=true;
    if(keyStore.getChain("DSA",0)!=null) dsaCapable=true;
    if(keyStore.getChain("ECDSA",0)!=null) ecdsaCapable=true;

		// classify the RSA chain when strict chain checking is on
    if(rsaCapable && strictChainCheck){            
            // This stays false when strict checking is off. When true, it lets RSA suites through
            // even in export-restricted mode.
            rsaClassify = (new CaClassifier(rsaChain).classify()==0) ? false : true;
		}

		for(int i=0; i<enabledSuites.size(); i++) {
			
			// determine if cipher suite can be enabled; exportable
			// suites are always allowed, others only when not
			// export-restricted
			CipherSuite cs=(CipherSuite)enabledSuites.elementAt(i);
			int kind=cs.getKind();
			// Each key exchange needs a chain of the matching type. Anonymous DH needs no
			// certificate at all.
			if(kind==CipherSuite.KEY_EXCHANGE_DHE_DSS && dsaCapable) {
        if(cs.isExportable() || !exportRestricted) {
          filteredSuites.addElement(cs);
        }
			} else if(kind==CipherSuite.KEY_EXCHANGE_DHE_DSS_EXPORT1024 && dsaCapable) {
        if(cs.isExportable() || !exportRestricted) {
          filteredSuites.addElement(cs);
        }
      } else if(kind==CipherSuite.KEY_EXCHANGE_DHE_DSS_EXPORT && dsaCapable) {
        if(cs.isExportable() || !exportRestricted) {
          filteredSuites.addElement(cs);
        }
      } else if(kind==CipherSuite.KEY_EXCHANGE_ECDH_ECDSA && ecdsaCapable) {
        if(cs.isExportable() || !exportRestricted) {
          filteredSuites.addElement(cs);
        }
      } else if(kind==CipherSuite.KEY_EXCHANGE_DH_ANON) {
        if(cs.isExportable() || !exportRestricted) {
          filteredSuites.addElement(cs);
        }
			} else if(kind==CipherSuite.KEY_EXCHANGE_RSA && rsaCapable) {
        // Plain RSA suites also pass in export-restricted mode when the RSA chain was classified
        // non-zero.
        if(cs.isExportable() || !exportRestricted || rsaClassify) {
          filteredSuites.addElement(cs);
        }
			
			} else if(kind==CipherSuite.KEY_EXCHANGE_RSA_EXPORT && rsaCapable) {
        // An export RSA suite needs either a separate 512-bit key pair or a certificate modulus of
        // at most 512 bits. For example, a 1024-bit certificate with no 512-bit pair is skipped.
        // The cast assumes the leaf of the RSA chain holds an RSA key.
        int size=((RSAPublicKey)keyStore.getChain("RSA",0)[0].
          getPublicKey()).getModulus().bitLength();
				if((keyStore.getKeyPair(512)!=null || size<=512) &&
					(cs.isExportable() ||
           !exportRestricted ||rsaClassify)) {
          
					filteredSuites.addElement(cs);
				} 
			} else if(kind==CipherSuite.KEY_EXCHANGE_RSA_EXPORT1024 && rsaCapable) {
				// This applies the same rule at 1024 bits: a 2048-bit certificate passes only if
				// getKeyPair(1024) finds a pair.
				int size=((RSAPublicKey)keyStore.getChain("RSA",0)[0].
					getPublicKey()).getModulus().bitLength();
				if((keyStore.getKeyPair(1024)!=null || size<=1024) &&
					(cs.isExportable() ||
           !exportRestricted || rsaClassify)) {
          
					filteredSuites.addElement(cs);
				} 
			} 
		}
	}
	
	/**
	 * Switches the current mode to client (<code>true</code>)
	 * or server mode (<code>false</code>).
	 * @param clientMode <code>true</code> to switch to client mode.
	 * <code>false</code> to switch to server mode
	 */
	public void setClientMode(boolean clientMode) {
		// Every call replaces the session. A client reuses the cached session for its key, or else
		// starts one with an empty ID. A server always starts one with a fresh random 16-byte ID.
		this.clientMode = clientMode;
		// in client mode, reuse the cached session for the session key
		if(clientMode) {
			session=(Session)sessionCache.getSession(sessionKey);
			// if no session, create a new one
			if(session==null) {
				session=new Session(sessionKey,sessionCache,new SessionId());
			}
		} else {
			// server mode starts a new session with a random session ID
	    session=new Session(sessionKey,sessionCache,
        new SessionId(TlsContext.getSecureRandom()));
		}
		
		// The handshake is reinitialised after the session is chosen, so it works with the new
		// one.
		handshake.initHandshake();
	}

	/**
	 * Enables or disables session resumption
	 * @param e true to enable, false to disable
	 */
	public void setSessionResumption(boolean e) {
		session.setResumable(e);
	}

	/**
	 * Changes the names of the cipher suites to be used in the next negotiation.
	 * <p>
	 * Unknown suites, and non-exportable suites in export-restricted
	 * mode, cause an <code>IllegalArgumentException</code>.
	 * @param cs names of the cipher suites to enable
	 * @return the names of the supported cipher suites enabled for the next 
	 * connection
	 * @see CipherSuite
	 */
	public String[ ] setCipherSuites(String[ ] cs) throws IllegalArgumentException {
		// Names are resolved into a scratch list first, so one bad name throws before
		// enabledSuites is touched.
		Vector suites=new Vector();
		for(int i=0; i<cs.length; i++) {
			try {
				CipherSuite suite=AlgorithmLookup.findByName(cs[i]);
        // In export-restricted mode a non-exportable name is rejected with an exception rather
        // than silently dropped.
        if(exportRestricted && (!suite.isExportable())){
          throw new IllegalArgumentException(Resources.getMessage("45")+cs[i]);
        }else{
				suites.addElement(suite);
        }
			} catch(NoSuchAlgorithmException nsae) {
			  throw new IllegalArgumentException(cs[i]+" "+
				  Resources.getMessage("134"));
			}
		}
		// The contents are replaced in place, so the vector passed to the constructor sees the
		// change.
		enabledSuites.removeAllElements();
		for(int i=0; i<suites.size(); i++) {
			enabledSuites.addElement(suites.elementAt(i));
		}
		// The list must be refiltered before the names are read, since the returned names come
		// from the filtered list unless this is a client not limited to enabledOnly.
		filterCipherSuites();
		return getCipherSuiteNames();
	}

	/**
	 * Sets the handshake-complete flag. When set, all registered
	 * listeners are notified.
	 * @param handshakeComplete true to notify the listeners
	 */
	public void setHandshakeComplete(boolean handshakeComplete) {
		this.handshakeComplete=handshakeComplete;
		// Listeners are notified only when the flag is set to true. They run on the calling thread
		// in registration order; passing false just clears the flag.
		if(handshakeComplete) {
			SessionEvent event=new SessionEvent(this);
			for(int i=0; i<listeners.size(); ++i) {
				((SessionListener)listeners.elementAt(i)).onSessionEvent(event);
			}
		}
	}
		
	/**
	 * Sets whether to enable only the CipherSuites of the current
	 * Session for the next negotiation
	 * @param enabledOnly false to enable all CipherSuites regardless
	 * of session state
	 */
	public void setEnabledOnly(boolean enabledOnly) {
		this.enabledOnly=enabledOnly;
	}
	
	/**
	 * Sets the protocol version used by this connection.
	 * @param version protocol version
	 */
	public void setVersion(ProtocolVersion version) {
		this.version = version;
	}
	
	/**
	 * Sets this connection's current session
	 * @param session the session to set
	 */
	public void setSession(Session session) {
		this.session = session;
	}
  
  /**
   * Sets whether this side will create the session
   * @param creation true if this side creates session, false otherwise
   */
  public void setNeedClientAuth(boolean flag) {
    // Need and want share one field, so the last call wins. Passing false to either clears both.
    clientAuth = flag ? 2 : 0;
  }
  public void setWantClientAuth(boolean flag) {
    clientAuth = flag ? 1 : 0;
  }
  public int getClientAuth() {
    return clientAuth;
  }
  /**
   * Turning this off also makes closeGracefully close the inbound stream.
   */
  public void setSessionCreation(boolean creation){
    this.sessionCreation = creation;
  }
	
	/**
	 * Starts the handshake process
   * @throws IOException if an I/O error occurs 
	 */
	public void startHandshake() throws IOException {
		// The flag is set before negotiating, so if negotiation throws, completeHandshake will not
		// start it again.
		handshakeStarted=true;
		getHandshake().negotiateKeyExchange();
	}
}
