package com.zalmerix.tls.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

final class CertificateStateHandler
extends HandshakeState
implements CipherSuiteAlgorithms
{
    CertificateStateHandler(HandshakeContext owner) {
        super(owner);
    }

    /**
     * Hello requests are ignored. Any type other than 0, 11, 12 or 20 ends the handshake with an
     * unexpected_message alert.
     */
    void process(HandshakeMessage hmsg) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        switch (hmsg.getType()) {
        case 0: // hello request
            break;
        case 11: // certificate
            /* The certificates from the remote peer are
              verified and stored.
             */
            CertificateMessage cm = (CertificateMessage) hmsg;
            // The chain is checked against the negotiated suite name before it is stored on the
            // session.
            if (!owner.getCertificateStore().verifyChain(cm.getCertificates(), owner.getCipherSuite().getName())) {
                owner.fatalAlert(2, 42); // fatal, bad_certificate
            }
            owner.getSession().setPeerCertificates(cm.getCertificates());
            /*
              Depending on the classification of the chain, the
              handshake flags are updated or the handshake is aborted.
             */
            com.zalmerix.security.cert.der.CaClassifier classifier = new com.zalmerix.security.cert.der.CaClassifier(cm.getCertificates());
            int classification = classifier.classify();
            // Classification 1 or 2 sets the first flag and clears the second, unless the second
            // flag is already set.
            if (classification == 1 ||
                    classification == 2) {
                if (!owner.getFlags()[1]) {
                    owner.setFlags(new boolean[] { true, false });
                }
            }
            // Classification 0 is fatal only while the second flag is set.
            if (classification == 0 && owner.getFlags()[1]) {
                owner.fatalAlert(2, 41); // fatal, no_certificate
            }
            // The first certificate in the chain supplies the key for the key exchange that
            // follows.
            PublicKey primaryTarget = cm.getCertificates()[0].getPublicKey();
            /*
              The key exchange phase begins with the peer's public key.
             */
            owner.setState(new KeyExchangeStateHandler(owner, primaryTarget));
            break;
        case 12: // server key exchange
            // No certificate was received, so the key exchange handler is given a null key.
            new KeyExchangeStateHandler(owner, null).process(hmsg);
            break;
        case 20: // finished
            // Both finished messages are sent before the cipher is activated.
            owner.sendClientFinished();
            FinishedMessage fin = new FinishedMessage(owner.computeFinished(true));
            owner.sendMessage(fin);
            owner.activateCipher();
            owner.setState(new HelloHandler(owner));
            break;
        default:
            owner.fatalAlert(2, 10); // fatal, unexpected_message
        }
    }
}
