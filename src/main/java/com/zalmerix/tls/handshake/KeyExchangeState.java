package com.zalmerix.tls.handshake;

import com.zalmerix.tls.cipher.AlgorithmLookup;
import com.zalmerix.tls.cipher.CipherSuite;
import com.zalmerix.tls.cipher.KeyExchange;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.Session;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

final class KeyExchangeState extends HandshakeState {
    Alert alertToSend;

    KeyExchangeState(final HandshakeContext context) {
        super(context);
    }

    private boolean tryResume(final SessionMessage sm) throws IOException, NoSuchAlgorithmException {
        CipherSuite suite = null;
        SessionId sid = this.context.getSessionId();
        SessionId id = sm.getSessionId();
        if(id.equals(sid) && !id.isEmpty()) {
            Session sess = this.context.getSession();
            KeyExchange sp = sess.getSecurityParams();
            if(!this.context.getFlags()[1]) {
                suite = AlgorithmLookup.forId(sm.getCipherSuiteId());
                CipherSuite[] suites = this.context.getCipherSuites();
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
                suite = AlgorithmLookup.forId(sm.getCipherSuiteId());
            }

            if(suite.getKeyType() != 1 && !this.context.getTrustStore().isTrusted(sess.getPeerCertificates(), suite.getName())) {
                this.context.sendAlert(2, 42);
            }

            this.context.setCipherSuite(suite);
            this.context.setKeyType(sp.getExchangeType());
            this.context.resumeHandshake();
            return true;
        } else {
            return false;
        }
    }

    @Override
	void handle(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException {
        switch(hmm.getType()) {
        case 0:
            break;
        case 2:
            SessionMessage sm = (SessionMessage)hmm;
            this.context.setServerRandom(sm.getRandom().getBytes());
            ProtocolVersion version = this.context.getProtocolVersion();
            ProtocolVersion serverProtocolVersion = sm.getVersion();
            if(!serverProtocolVersion.equals(VersionConstants.VERSION_TLS1) || !version.equals(VersionConstants.VERSION_TLS1) && (!version.equals(VersionConstants.VERSION_SSL3) || !version.isTlsCapable()) && (!version.equals(VersionConstants.VERSION_SSL2) || !version.isTlsCapable())) {
                if(serverProtocolVersion.equals(VersionConstants.VERSION_SSL3) && (version.equals(VersionConstants.VERSION_SSL3) || version.equals(VersionConstants.VERSION_SSL2) && version.isTlsCapable() || version.equals(VersionConstants.VERSION_TLS1) && version.isFallbackAllowed())) {
                    this.context.setVersion(serverProtocolVersion);
                } else {
                    this.alertToSend = new Alert(2, 70);
                    this.context.sendRecord(this.alertToSend);
                    break;
                }
            } else {
                this.context.setVersion(serverProtocolVersion);
            }

            if(!this.tryResume(sm)) {
                CipherSuite cipherSuite = null;

                try {
                    cipherSuite = AlgorithmLookup.forId(sm.getCipherSuiteId());
                } catch (NoSuchAlgorithmException e) {
                    this.context.abortHandshake();
                    break;
                }

                this.context.getSessionHolder().assign(this.context.getSessionId());
                SessionId id = sm.getSessionId();
                if(!id.isEmpty()) {
                    this.context.setSessionId(id);
                    this.context.setCipherSuite(cipherSuite);
                }
            }

            this.context.setState(new ServerCertificateState(this.context));
            break;
        case 4:
            this.alertToSend = new Alert(2, 70);
            this.context.sendRecord(this.alertToSend);
            break;
        default:
            this.alertToSend = new Alert(2, 10);
            this.context.sendRecord(this.alertToSend);
        }

    }
}
