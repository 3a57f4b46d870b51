package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteConstants;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.KeyAgreementAdapter;
import com.zalmerix.tls.provider.key.DHPrivateKeyImpl;
import com.zalmerix.tls.provider.key.DhPublicKey;
import com.zalmerix.tls.provider.tlskey.TlsPrivateKey;
import com.zalmerix.tls.provider.tlskey.TlsPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.security.cert.X509Certificate;

/**
 * Server-side handshake state that processes the peer's certificate and key
 * exchange messages.
 */
public final class ChangeCipherMessage extends HandshakeState implements CipherSuiteConstants {
	/**
	 * Private key used during key exchange.
	 */
	private PrivateKey privateKey;

	/**
	 * Set by a Certificate message. While null, no transcript snapshot is taken on client key
	 * exchange.
	 */
	private X509Certificate[] peerCertificates = null;

	/**
	 * Copy of the MD5 transcript taken on client key exchange and handed to
	 * CertificateVerifyState.
	 */
	private DigestAdapter md5Snapshot;

	/**
	 * Copy of the SHA transcript, taken at the same point as md5Snapshot.
	 */
	private DigestAdapter shaSnapshot;

	/**
	 * Constructor.
	 * 
	 * @param hsContext  The handshake context this state is attached to.
	 * @param privateKey The private key used during key exchange.
	 */
	ChangeCipherMessage(HandshakeContext hsContext, PrivateKey privateKey) {
		super(hsContext);
		this.privateKey = privateKey;
	} // End constructor

	/**
	 * Processes a handshake message.
	 * 
	 * @param handshake The handshake message.
	 */
	void process(HandshakeMessage handshake) throws IOException {
		switch (handshake.getType()) {
		// Certificate
		case 11:
			CertificateMessage ccm = (CertificateMessage) handshake;
			this.peerCertificates = ccm.getCertificates();

			// Ask the listener to handle the peer certificates; a client without a certificate may go
			// on when its certificate is wanted, not needed
			if ((peerCertificates.length != 0 || owner.isCertificateNeeded())
					&& !owner.getCertificateStore().validateChain(peerCertificates, owner.getCipherSuite().getName())) {
				// A rejected empty chain gets handshake failure (40). A rejected non-empty chain
				// gets bad_certificate (42).
				if (peerCertificates.length == 0) {
					owner.fatalAlert(2, 40);
				} // End if then
				else {
					owner.fatalAlert(2, 42);
				} // End else
			} // End if then

			// Store the certificates in the session parameters
			owner.getSession().setPeerCertificates(ccm.getCertificates());

			break;

		// Client key exchange
		case 16:
			try {
				if (this.peerCertificates != null) {
					// The snapshot includes this client key exchange message, since
					// dispatchMessage hashes each message before processing it.
					md5Snapshot = owner.copyMd5();
					shaSnapshot = owner.copySha();
				} // End if then

				int kind = owner.getCipherSuite().getKind();

				SecureRandom secureRandom = TlsContext.getSecureRandom();

				// Diffie-Hellman key exchange
				if ((kind == 1) || (kind == 2) || (kind == 3) || (kind == 4)) {
					DHPrivateKeyImpl myControlKey = (DHPrivateKeyImpl) privateKey;
					// get the public value from the key exchange message
					DhPublicValueMessage sKeyExMsg = (DhPublicValueMessage) handshake;
					sKeyExMsg.getValue();
					// form the peer's public key from its public value
					DhPublicKey myXferKey = new DhPublicKey(sKeyExMsg.getValue(), myControlKey.getPrime(),
							myControlKey.getBase());
					// init DH agreement
					KeyAgreementAdapter dhAgreement = KeyAgreementAdapter.getInstance("DiffieHellman");
					dhAgreement.init(myControlKey, secureRandom);
					dhAgreement.doPhase(myXferKey, true);
					// now that we have done the final phase we can get the pre-master secret.
					byte[] preMasterSecret = dhAgreement.generateSecret();
					owner.setPreMasterSecret(preMasterSecret);
				} // End if then

				// ECDH key exchange
				if (kind == 5) {
					TlsPrivateKey ec1 = (TlsPrivateKey) privateKey;
					ClientKeyExchange cke = ((ClientKeyExchange) handshake);
					TlsPublicKey pu = cke.getEcPublicKey();
					// generate pre-master
					KeyAgreementAdapter ka1 = KeyAgreementAdapter.getInstance("ECDH");
					// init
					ka1.init(ec1, secureRandom);
					// first phase
					ka1.doPhase(pu, true);
					byte sharedSecret1[] = new byte[20];
					// second phase
					sharedSecret1 = ka1.generateSecret();
					owner.setPreMasterSecret(sharedSecret1);
				} // End if then

				// RSA key exchange
				if ((kind == 6) || (kind == 7) || (kind == 8)) {
					// readMessage builds a RawMessage for kinds 6 to 8. The decrypted PKCS#1
					// payload becomes the pre-master secret; a payload that fails to decrypt or
					// is not 48 bytes long is replaced by random bytes, so that the failure shows
					// only as a Finished message that does not match.
					byte[] input = ((RawMessage) handshake).getData();
					byte[] decryptRes = new byte[48];
					secureRandom.nextBytes(decryptRes);

					// Decrypt the pre-master secret with the private key
					CipherAdapter decrypter = CipherAdapter.getInstance("RSA/ECB/PKCS1Padding");
					decrypter.init(Cipher.DECRYPT_MODE, privateKey, secureRandom);
					try {
						byte[] decrypted = decrypter.doFinal(input, 0, input.length);
						if (decrypted.length == 48) {
							decryptRes = decrypted;
						}
					} catch (RuntimeException e) {
					}
					// Store the pre-master secret
					owner.setPreMasterSecret(decryptRes);
				} // End if then

				// Compute the master secret from the pre-master secret
				owner.computeMasterSecret();

				// The master secret must exist before sendFinished builds the key material from
				// it.
				owner.sendFinished();
			} // End catch
			catch (NoSuchAlgorithmException e) {
				// Each failure sends a handshake failure and returns without changing the state.
				owner.fatalHandshakeFailure();
				return;
			} // End catch
			catch (CloneNotSupportedException e1) {
				owner.fatalHandshakeFailure();
				return;
			} // End catch
			catch (InvalidKeyException e2) {
				owner.fatalHandshakeFailure();
				return;
			} // End catch

			// Proceed to the next handshake state
			owner.setState(new CertificateVerifyState(owner, peerCertificates, md5Snapshot, shaSnapshot));
			break;
		default:
			// Any other message type in this state gets fatal alert 10.
			Alert alert = new Alert(2, 10);
			owner.sendAlert(alert);
		} // End switch
	} // End method process

} // End class ChangeCipherMessage
