/*
 * Drives the client's flight after the server's certificate. A CertificateRequest (13) stores the
 * requested certificate types and authorities in owner. ServerHelloDone (14) sends Certificate
 * when types were stored, then the key exchange, then CertificateVerify when owner holds
 * certificates, then Finished, and moves to FinishedState. The constructor's publicKey and
 * encryptedSecret are used only in the key-exchange step.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public final class ClientHandshakeState extends HandshakeState implements CipherSuiteAlgorithms {
    /**
     * An RSA Key for suite kinds 7 and 8 or a DhPublicKey for kinds 1 to 4, cast by process
     * according to that kind.
     */
    private Object key;
    private Object encryptedSecret;

    public ClientHandshakeState(final HandshakeContext context, final Object publicKey, final Object encryptedSecret) {
        super(context);
        this.key = publicKey;
        this.encryptedSecret = encryptedSecret;
    }

    @Override
	void process(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        switch(hmm.getType()) {
        // Value 0 is HELLO_REQUEST in HandshakeType and is ignored.
        case 0:
            break;
        case 13:
            CertificateRequestMessage crm = (CertificateRequestMessage)hmm;
            owner.setCertificateTypes(crm.getCertificateTypes());
            owner.setAcceptedIssuers(crm.getAuthorities());
            break;
        case 14:
            if (owner.getCertificateTypes() != null) {
                CertificateRequestMessage.selectClientCertificate(owner);
                byte[] certificates1 = owner.getVersion().toBytes();
                // With version bytes 3,0 and no certificate selected, a level 1 (WARNING) alert
                // replaces the Certificate message; otherwise the message is sent, even with a
                // null chain, which CertificateMessage writes as an empty list.
                if (owner.getPeerCertificates() == null && certificates1[0] == 3 && certificates1[1] == 0) {
                    owner.fatalAlert(1, 41);
                } else {
                    CertificateMessage certs = new CertificateMessage(owner.getPeerCertificates());
                    owner.sendMessage(certs);
                }
            }

            int keyType = owner.getCipherSuite().getKind();
            // Kinds 7 and 8 send the secret encrypted under the stored key with PKCS#1 padding,
            // kinds 1 to 4 send the DH public value, and any other kind fails the handshake.
            if(keyType == 7 || keyType == 8) {
	                // encrypt the secret with the peer's RSA key
	                Key cipher1 = (Key)this.key;
	                byte[] writer1 = (byte[])this.encryptedSecret;
	                CipherAdapter e = CipherAdapter.getInstance("RSA/ECB/PKCS1Padding");
	                e.init(1, cipher1, TlsContext.getSecureRandom());
	                byte[] kem = e.doFinal(writer1, 0, writer1.length);
	                RawMessage exchange = new RawMessage(kem, owner.getVersion());
	                owner.sendMessage(exchange);
            }
            else if(keyType == 1 || keyType == 2 || keyType == 3
            				|| keyType == 4) {
                DhPublicValueMessage dhce = new DhPublicValueMessage(((DhPublicKey)this.key).getPublicValue());
                owner.sendMessage(dhce);
            } else {
                owner.fatalHandshakeFailure();
            }

            // The same owner certificates that fed the Certificate message decide whether a
            // CertificateVerify follows.
            if (owner.getPeerCertificates() != null) {
                CertificateVerify cv = new CertificateVerify(owner);
                owner.sendMessage(cv);
            }

            owner.sendClientFinished();
            FinishedMessage fm = new FinishedMessage(owner.computeFinished(true));
            owner.sendMessage(fm);
            owner.setState(new FinishedState(owner));
            break;
        default:
            owner.fatalAlert(2, 10);
            break;
        }

    }
}
