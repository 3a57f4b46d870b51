/*
 * Client side of the handshake after the server certificate: it handles the server key exchange,
 * certificate request and server hello done messages, ignores hello request, and raises a fatal
 * unexpected_message for anything else. Kinds 1 to 4 run a Diffie-Hellman agreement, and kinds 7
 * and 8 check an RSA-signed server key before making a premaster secret. Server hello done sends
 * the client certificate, the key exchange, any certificate verify and the finished message, then
 * hands over to FinishedState. The randoms, premaster and master secrets and the chosen client
 * chain all live on the shared owner context, so each step reads what an earlier one stored there.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.KeyAgreementAdapter;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.cipher.CryptoManagerRsaCipher;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.MacSpec;
import com.zalmerix.tls.provider.tlskey.TlsPublicKey;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.tls.provider.key.DhPublicKey;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

final class KeyExchangeStateHandler
extends HandshakeState
implements CipherSuiteAlgorithms, MacSpec
{
    /**
     * The peer key handed in at construction: CertificateStateHandler passes the first
     * certificate's public key, or null when it forwards a server key exchange directly. It
     * verifies signatures and, at server hello done, is the RSA encryption key or the ECDH peer
     * key.
     */
    private PublicKey publicKey;

    KeyExchangeStateHandler(HandshakeContext owner, PublicKey key) {
        super(owner);
        this.publicKey = key;
    }

    void process(HandshakeMessage hmsg)
            throws IOException, NoSuchAlgorithmException, SignatureException
    {
        // The suite kind is read once and picks the branch in both the key exchange and the server
        // hello done cases.
        int kind = owner.getCipherSuite().getKind();
        switch (hmsg.getType()) {
        case 0: // hello request
            break;
        case 12: // server key exchange
            try {
                if (kind == 2 ||
                        kind == 3 ||
                        kind == 4 ||
                        kind == 1)
                {
                    /*
                      A Diffie-Hellman key is supplied in the server
                      key exchange message, and an ephemeral key
                      pair is generated.  The shared secret is generated and
                      used to derive the master secret.
                    */
                    KeyExchangeMessage km = (KeyExchangeMessage) hmsg;
                    // kind 1 carries no signature
                    if (kind != 1) {
                        // The signature covers server random, client random and the message header
                        // in that order; any other order yields a different digest and fails
                        // verification.
                        SignatureAdapter sig = SignatureAdapter.getInstance("DSA");
                        sig.initVerify(publicKey);
                        sig.update(owner.getServerRandom());
                        sig.update(owner.getClientRandom());
                        sig.update(km.getHeader());
                        if (!sig.verify(km.getSignature())) {
                            owner.fatalAlert(2, 51); // fatal, decrypt_error
                        }
                    }
                    DHParams dhp = km.getKeyPair();
                    DhPublicKey otherKey = km.getDhParams();
                    // A fresh key pair is generated on the server's Diffie-Hellman parameters so
                    // both sides share the same group.
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
                    kpg.initialize(dhp, TlsContext.getSecureRandom());
                    KeyPair kp = kpg.generateKeyPair();
                    // This local shadows the field: it is the client's own ephemeral public key,
                    // while the field keeps the server's key.
                    PublicKey publicKey = kp.getPublic();
                    KeyAgreementAdapter ka = KeyAgreementAdapter.getInstance("DiffieHellman");
                    ka.init(kp.getPrivate(), TlsContext.getSecureRandom());
                    // A single doPhase with the last-phase flag suffices for two-party agreement,
                    // making the secret available at once.
                    ka.doPhase(otherKey, true);
                    byte[] preMasterSecret = ka.generateSecret();
                    // The premaster secret must be stored before computeMasterSecret, which
                    // derives the master secret from it.
                    owner.setPreMasterSecret(preMasterSecret);
                    owner.computeMasterSecret();
                    owner.sendFinished();
                    // The premaster argument is null because the secret has already been applied
                    // to the context above.
                    owner.setState(new ClientHandshakeState(owner, publicKey, null));
                }
                else if (kind == 7 ||
                        kind == 8)
                {
                    /*
                      An RSA key is supplied; its signature is checked and
                      the premaster secret is generated.
                    */
                    ServerKeyExchange skx = (ServerKeyExchange) hmsg;
                    // No padding is requested so verifyRsaSignature receives the raw block and
                    // strips the padding itself through owner.unpadBlock.
                    CipherAdapter ca = CipherAdapter.getInstance("RSA/ECB/NoPadding");
                    /*
                      With a plain RSA cipher and key the signature is decrypted
                      and compared directly; otherwise it is checked through
                      an RSA signature object.
                     */
                    if (!(ca instanceof CryptoManagerRsaCipher) && !(publicKey instanceof ZalmerixRSAPublicKey)) {
                        if (!verifyRsaSignature(skx, ca)) {
                            owner.fatalAlert(2, 51); // fatal, decrypt_error
                        }
                    } else {
                        ZalmerixRSAPublicKey tempKey;
                        if (publicKey instanceof ZalmerixRSAPublicKey) {
                            tempKey = (ZalmerixRSAPublicKey)publicKey;
                        } else {
                            // A standard RSA key is rebuilt as the provider's key type from its
                            // modulus and public exponent so the RSA signature object can use it.
                            tempKey = new ZalmerixRSAPublicKey(((RSAPublicKey)publicKey).getModulus(), ((RSAPublicKey)publicKey).getPublicExponent());
                        }
                        byte[] serverRandom = owner.getServerRandom();
                        byte[] clientRandom = owner.getClientRandom();
                        byte[] signedParams = skx.getSignedParams();
                        // MD5 and SHA digests are taken over the same three inputs and fed in
                        // MD5-then-SHA order, giving the same 16 plus 20 byte layout that
                        // verifyRsaSignature compares.
                        DigestAdapter md5 = DigestAdapter.getInstance("MD5");
                        md5.updateBytes(serverRandom);
                        md5.updateBytes(clientRandom);
                        md5.updateBytes(signedParams);
                        DigestAdapter sha = DigestAdapter.getInstance("SHA");
                        sha.updateBytes(serverRandom);
                        sha.updateBytes(clientRandom);
                        sha.updateBytes(signedParams);
                        SignatureAdapter sig = SignatureAdapter.getInstance("RSA");
                        sig.initVerify(tempKey);
                        sig.update(md5.computeDigest());
                        sig.update(sha.computeDigest());
                        if (!sig.verify(skx.getSignature())) {
                            owner.fatalAlert(2, 51); // fatal, decrypt_error
                        }
                    }
                    // Shadows the field: the RSA key carried in the message, not the certificate
                    // key, is passed to the next state.
                    RSAPublicKey publicKey = skx.getPublicKey();
                    // Besides returning the secret, this call also stores it, computes the master
                    // secret and calls sendFinished.
                    byte[] preMasterSecret = generatePreMasterSecret();
                    owner.setState(new ClientHandshakeState(owner, publicKey, preMasterSecret));
                }
                else {
                    // Leaves the switch without changing state, so this handler stays current.
                    break; //other key exchange kinds are not handled here
                }
            } catch (NoSuchAlgorithmException nsa) {
                // A missing algorithm or unusable key ends the handshake as a handshake failure
                // instead of propagating.
                owner.fatalHandshakeFailure();
            } catch (InvalidKeyException ike) {
                owner.fatalHandshakeFailure();
            }
            break;
        case 13: // certificate request
            // The request is only recorded here; selection waits for server hello done, where
            // selectClientCertificate reads these values back from the context.
            CertificateRequestMessage crm = (CertificateRequestMessage) hmsg;
            owner.setCertificateTypes(crm.getCertificateTypes());
            owner.setAcceptedIssuers(crm.getAuthorities());
            break;
        case 14: // server hello done
            /*
              Any client certificate is sent, followed by the
              client key exchange message.
             */
            if (owner.getCertificateTypes() != null) {
                // Clears the peer certificates, then sets the first chain for a supported type (1
                // RSA, 2 DSA, 5 EC) in which any certificate's issuer equals an accepted
                // authority.
                CertificateRequestMessage.selectClientCertificate(owner);
                byte[] test = owner.getVersion().toBytes();
                // A version of bytes 3,0 is SSL 3.0: there, lacking a chain draws a warning
                // no_certificate alert, while any later version sends a certificate message even
                // with a null chain.
                if (owner.getPeerCertificates() != null || !(test[0] == 3 && test[1] == 0)) {
                    CertificateMessage cmsg = new CertificateMessage(owner.getPeerCertificates());
                    owner.sendMessage(cmsg);
                } else {
                    owner.fatalAlert(1, 41); // warning, no_certificate
                }
            }
            try {
                ClientKeyExchange ckx;
                RawMessage raw;
                // Kind 5 agrees an ECDH secret against the server's certificate key held in the
                // field.
                if (kind == 5) {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA");
                    kpg.initialize(0, TlsContext.getSecureRandom());
                    KeyPair kp = kpg.generateKeyPair();
                    PublicKey publicKey = kp.getPublic();
                    KeyAgreementAdapter ka = KeyAgreementAdapter.getInstance("ECDH");
                    ka.init(kp.getPrivate(), TlsContext.getSecureRandom());
                    ka.doPhase(this.publicKey, true);
                    byte[] modulusBuffer = new byte[20];
                    byte[] preMaster = ka.generateSecret();
                    owner.setPreMasterSecret(preMaster);
                    owner.computeMasterSecret();
                    owner.sendFinished();
                    // The client key exchange carries the client's ephemeral public key so the
                    // server can complete the same agreement.
                    ckx = new ClientKeyExchange((TlsPublicKey) publicKey);
                    owner.sendMessage(ckx);
                } else {
                    // Other kinds send a fresh 48-byte premaster secret encrypted under the field
                    // key with PKCS#1 padding.
                    byte[] preMasterSecret = generatePreMasterSecret();
                    /*
                      We send the encrypted secret back.
                      We use the public key that we were passed.
                    */
                    CipherAdapter ca = CipherAdapter.getInstance("RSA/ECB/PKCS1Padding");
                    ca.init(Cipher.ENCRYPT_MODE, publicKey, TlsContext.getSecureRandom());
                    byte[] payload = ca.doFinal(preMasterSecret, 0, preMasterSecret.length);
                    raw = new RawMessage(payload, owner.getVersion());
                    owner.sendMessage(raw);
                }
                /*
                  Any client certificate verification messages sent
                  back, as well as finished.
                */
                if (owner.getPeerCertificates() != null) {
                    CertificateVerify cv = new CertificateVerify(owner);
                    owner.sendMessage(cv);
                }
                // sendClientFinished runs before computeFinished, then the finished message is
                // sent and the state advances.
                owner.sendClientFinished();
                FinishedMessage fin = new FinishedMessage(owner.computeFinished(true));
                owner.sendMessage(fin);
                owner.setState(new FinishedState(owner));
            } catch (NoSuchAlgorithmException nsa) {
                owner.fatalHandshakeFailure();
            } catch (InvalidKeyException ike) {
                owner.fatalHandshakeFailure();
            }
        break;
        default:
            owner.fatalAlert(2, 10); // fatal, unexpected_message
        }
    }

    /*
      The pre-master secret is generated and written to the handshake
      context.
    */
    private byte[] generatePreMasterSecret() throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        // The secret is 48 random bytes whose first two are overwritten with the offered version,
        // e.g. offered 3.1 gives bytes 3 and 1 followed by 46 random ones; the offered rather than
        // negotiated version is used.
        byte[] preMasterSecret = new byte[48];
        TlsContext.getSecureRandom().nextBytes(preMasterSecret);
        ProtocolVersion version = owner.getOfferedVersion();
        preMasterSecret[0] = (byte)version.getMajor();
        preMasterSecret[1] = (byte)version.getMinor();
        // These side effects make the master secret ready for the caller, so callers need not
        // compute it again.
        owner.setPreMasterSecret(preMasterSecret);
        owner.computeMasterSecret();
        owner.sendFinished();
        return preMasterSecret;
    }

    /**
     * Hashes server random, client random and signed parameters in the same order as the inline
     * signature path.
     */
    private byte[] computeVerifyHash(String hash, ServerKeyExchange skx) throws NoSuchAlgorithmException {
        DigestAdapter digest = DigestAdapter.getInstance(hash);
        digest.updateBytes(owner.getServerRandom());
        digest.updateBytes(owner.getClientRandom());
        digest.updateBytes(skx.getSignedParams());
        return digest.computeDigest();
    }

    private boolean verifyRsaSignature(ServerKeyExchange skx, CipherAdapter ca) throws NoSuchAlgorithmException, InvalidKeyException {
        // RSA decryption with the public key recovers the signed block, which is then stripped of
        // its padding.
        ca.init(Cipher.DECRYPT_MODE, publicKey, TlsContext.getSecureRandom());
        byte[] temp = ca.doFinal(skx.getSignature(), 0, skx.getSignature().length);
        temp = owner.unpadBlock(temp);
        // MD5 (16 bytes) followed by SHA-1 (20 bytes)
        if (temp.length != 36) {
            return false;
        }
        byte[] md5 = computeVerifyHash("MD5", skx);
        byte[] sha = computeVerifyHash("SHA", skx);
        // The first 16 bytes must match the MD5 hash and the following 20 the SHA hash for the
        // signature to be accepted.
        if (owner.arraysEqual(temp, 0, 16, md5, 0, md5.length) &&
            owner.arraysEqual(temp, 16, 20, sha, 0, sha.length)) {
            return true;
        } else {
            return false;
        }
    }


}
