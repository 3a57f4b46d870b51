/*
 * Handles the server's hello on the client side. It settles the protocol version, resumes the
 * cached session when the server echoes its id, and otherwise looks up the chosen suite and
 * records a new session; on success it hands over to CertificateStateHandler. A refused version or
 * an unknown suite sends an alert and leaves the state unchanged.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.KeyExchange;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.Session;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

final class KeyExchangeState extends HandshakeState {
    /**
     * Holds the most recent alert process sent.
     */
    Alert alertToSend;

    KeyExchangeState(final HandshakeContext context) {
        super(context);
    }

    /**
     * True only when the server's non-empty session id equals the one in owner. Example: an
     * offered id X echoed as X resumes; an empty id, or a new id Y, returns false and the full
     * handshake continues.
     */
    private boolean tryResume(final ServerHelloMessage sm) throws IOException, NoSuchAlgorithmException {
        CipherSuite suite = null;
        SessionId sid = owner.getSessionId();
        SessionId id = sm.getSessionId();
        if(id.equals(sid) && !id.isEmpty()) {
            Session sess = owner.getSession();
            KeyExchange sp = sess.getSecurityParams();
            // When flag 1 is clear, the server's suite must be one of the offered suites or
            // resumption is refused; when it is set, the suite is taken without that check.
            if(!owner.getFlags()[1]) {
                suite = AlgorithmLookup.findById(sm.getCipherSuiteId());
                CipherSuite[] suites = owner.getOfferedCipherSuites();
                boolean flag = false;

                for(int i = 0; i < suites.length; ++i) {
                    if(suites[i].equals(suite)) {
                        flag = true;
                    }
                }

                if(!flag) {
                    return false;
                }
            } else {
                suite = AlgorithmLookup.findById(sm.getCipherSuiteId());
            }

            // Suites of kind 1 skip the check of the stored peer chain; for others, a failed check
            // sends a level 2 alert.
            if(suite.getKind() != 1 && !owner.getCertificateStore().verifyChain(sess.getPeerCertificates(), suite.getName())) {
                owner.fatalAlert(2, 42);
            }

            owner.setCipherSuite(suite);
            // The version comes from the saved security parameters, replacing the one just
            // negotiated.
            owner.setVersion(sp.getProtocolVersion());
            owner.resumeHandshake();
            return true;
        } else {
            return false;
        }
    }

    @Override
	void process(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException {
        switch(hmm.getType()) {
        case 0:
            break;
        case 2:
            ServerHelloMessage sm = (ServerHelloMessage)hmm;
            // The random is stored before the version check, so it is kept even when the version
            // is refused.
            owner.setClientRandom(sm.getRandom().getBytes());
            ProtocolVersion version = owner.getVersion();
            ProtocolVersion serverProtocolVersion = sm.getVersion();
            // Server VERSION_TLS1 is accepted when the client is TLS1, or SSL3 or SSL2 marked
            // TLS-capable. Otherwise server SSL3 is accepted when the client is SSL3, TLS-capable
            // SSL2, or TLS1 with fallback allowed; anything else gets a level 2 alert.
            if(!serverProtocolVersion.equals(VersionConstants.VERSION_TLS1) || !version.equals(VersionConstants.VERSION_TLS1) && (!version.equals(VersionConstants.VERSION_SSL3) || !version.isTlsCapable()) && (!version.equals(VersionConstants.VERSION_SSL2) || !version.isTlsCapable())) {
                if(serverProtocolVersion.equals(VersionConstants.VERSION_SSL3) && (version.equals(VersionConstants.VERSION_SSL3) || version.equals(VersionConstants.VERSION_SSL2) && version.isTlsCapable() || version.equals(VersionConstants.VERSION_TLS1) && version.isFallbackAllowed())) {
                    owner.setVersion(serverProtocolVersion);
                } else {
                    this.alertToSend = new Alert(2, 70);
                    owner.sendAlert(this.alertToSend);
                    break;
                }
            } else {
                owner.setVersion(serverProtocolVersion);
            }

            if(!this.tryResume(sm)) {
                CipherSuite cipherSuite = null;

                try {
                    cipherSuite = AlgorithmLookup.findById(sm.getCipherSuiteId());
                } catch (NoSuchAlgorithmException e) {
                    owner.fatalHandshakeFailure();
                    break;
                }

                // A new session starts under the client's current id; the server's id then
                // replaces it when non-empty.
                owner.assignSession(owner.getSessionId());
                SessionId id = sm.getSessionId();
                if(!id.isEmpty()) {
                    owner.setSessionId(id);
                }
                owner.setCipherSuite(cipherSuite);
            }

            owner.setState(new CertificateStateHandler(owner));
            break;
        // Value 4 equals NEW_SESSION_TICKET in HandshakeType and is refused with the same alert as
        // a bad version.
        case 4:
            this.alertToSend = new Alert(2, 70);
            owner.sendAlert(this.alertToSend);
            break;
        default:
            this.alertToSend = new Alert(2, 10);
            owner.sendAlert(this.alertToSend);
        }

    }
}
