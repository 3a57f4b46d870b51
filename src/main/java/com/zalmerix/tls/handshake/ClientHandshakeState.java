package com.zalmerix.tls.handshake;

import com.zalmerix.tls.SecureRandoms;
import com.zalmerix.tls.cipher.Cipher2;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public final class ClientHandshakeState extends HandshakeState implements Cipher2 {
    private Object key;
    private Object encryptedSecret;

    public ClientHandshakeState(final HandshakeContext context, final Object publicKey, final Object encryptedSecret) {
        super(context);
        this.key = publicKey;
        this.encryptedSecret = encryptedSecret;
    }

    @Override
	void handle(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        switch(hmm.getType()) {
        case 0:
            break;
        case 13:
            CertificateRequestMessage crm = (CertificateRequestMessage)hmm;
            this.context.setCertificateTypes(crm.getCertificateTypes());
            this.context.setAuthorities(crm.getAuthorities());
            break;
        case 14:
            if (this.context.getCertificateRequest() != null) {
                CertificateRequestMessage.checkRequest(this.context);
                byte[] certificates1 = this.context.getProtocolVersion().toBytes();
                if (this.context.getPeerCertificates() == null && certificates1[0] == 3 && certificates1[1] == 0) {
                    this.context.sendAlert(1, 41);
                } else {
                    CertificateMessage certs = new CertificateMessage(this.context.getPeerCertificates());
                    this.context.sendMessage(certs);
                }
            }

            int keyType = this.context.getCipherSuite().getKeyType();
            if(keyType == 7 || keyType == 8) {
	                // encrypt the secret with the peer's RSA key
	                Key cipher1 = (Key)this.key;
	                byte[] writer1 = (byte[])this.encryptedSecret;
	                CipherAdapter e = CipherAdapter.getInstance("RSA/ECB/PKCS1Padding");
	                e.init(1, cipher1, SecureRandoms.getRandom());
	                byte[] kem = e.doFinal(writer1, 0, writer1.length);
	                RsaClientKeyExchange exchange = new RsaClientKeyExchange(kem, this.context.getProtocolVersion());
	                this.context.sendMessage(exchange);
            }
            else if(keyType == 1 || keyType == 2 || keyType == 3
            				|| keyType == 4) {
                DhClientKeyExchange dhce = new DhClientKeyExchange(((DhPublicKey)this.key).getPublicValue());
                this.context.sendMessage(dhce);
            } else {
                this.context.abortHandshake();
            }

            if (this.context.getPeerCertificates() != null) {
                CertificateVerifyMessage cv = new CertificateVerifyMessage(this.context);
                this.context.sendMessage(cv);
            }

            this.context.prepareFinished();
            FinishedMessage fm = new FinishedMessage(this.context.computeVerifyData(true));
            this.context.sendMessage(fm);
            this.context.setState(new FinishedState(this.context));
            break;
        default:
            this.context.sendAlert(2, 10);
            break;
        }

    }
}
