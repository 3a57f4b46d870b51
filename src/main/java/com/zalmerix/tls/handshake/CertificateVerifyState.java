package com.zalmerix.tls.handshake;

import com.zalmerix.tls.SecureRandoms;
import com.zalmerix.tls.cipher.Cipher2;
import com.zalmerix.tls.protocol.Encoding;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;
import com.zalmerix.tls.provider.sig.RsaTransformSignature;
import com.zalmerix.tls.session.ProtocolVersion;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.security.cert.X509Certificate;

/**
 * Handles the CertificateVerify and Finished messages.
 *
 */
public final class CertificateVerifyState extends HandshakeState implements Cipher2 {
    Object peerCertificates = null;
    DigestAdapter md5Hash = null;
    DigestAdapter sha1Hash = null;
    boolean certificateReceived = false;

    CertificateVerifyState(final HandshakeContext context, final Object peerCerts, final Object _md5Hash, final Object _sha1Hash) {
        super(context);
        peerCertificates = peerCerts;

        md5Hash = (DigestAdapter) _md5Hash;
        sha1Hash = (DigestAdapter) _sha1Hash;
    }

    @Override
	void handle(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException,
                                           InvalidKeyException, SignatureException {
        final ProtocolVersion version = context.getProtocolVersion();
        switch (hmm.getType()) {
            case HandshakeType.CERTIFICATE_VERIFY:
                certificateReceived = true;

                if (peerCertificates == null) {
                    context.sendAlert(Alert.FATAL, 10);
                    throw new IOException("unexpected certificate verify message");
                }

                byte [] hashData = null;
                byte [] sha1Hash = null;
                byte[] signature = null;

                final PublicKey peerPublicKey = ((X509Certificate [])peerCertificates)[0].
                                                getPublicKey();

                final HandshakeMessage msg = hmm;
                signature = Encoding.readVector16(((CertificateVerifyMessage)msg).getStream());

                if (peerPublicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                    if (version.getMajor() == 3 && version.getMinor() == 1) {
                       hashData = md5Hash.computeDigest();
                       sha1Hash = this.sha1Hash.computeDigest();
                    } else
                    if (version.getMajor() == 3 && version.getMinor() == 0) {
                       hashData = context.finishMd5(md5Hash);
                       sha1Hash = context.finishSha1(this.sha1Hash);
                    }

                    final SignatureAdapter rsaAdapter =
                        SignatureAdapter.getInstance("RSA");

                    if (!(peerPublicKey instanceof ZalmerixRSAPublicKey) &&
                        !(rsaAdapter instanceof RsaTransformSignature)) {
                        final boolean isValid = verifyRsaSignature(peerPublicKey, hashData,
                                                                   sha1Hash, signature);

                        if (!isValid) {
                            context.sendAlert(Alert.FATAL, 51);
                            throw new IOException("certificate verify signature is invalid");
                        }
                    } else {
                        rsaAdapter.initVerify(peerPublicKey);
                        rsaAdapter.update(hashData);
                        rsaAdapter.update(sha1Hash);

                        if (!rsaAdapter.verify(signature)) {
                            context.sendAlert(Alert.FATAL, 51);
                            throw new IOException("certificate verify signature is invalid");
                        }
                    }
                } else if (peerPublicKey.getAlgorithm().equalsIgnoreCase("DSA")) {
                    if (version.getMajor() == 3 && version.getMinor() == 1) {
                       sha1Hash = this.sha1Hash.computeDigest();
                    } else
                    if (version.getMajor() == 3 && version.getMinor() == 0) {
                       sha1Hash = context.finishSha1(this.sha1Hash);
                    }

                    final SignatureAdapter dsaAdapter =
                        SignatureAdapter.getInstance("RawDSA");

                    dsaAdapter.initVerify(peerPublicKey);
                    dsaAdapter.update(sha1Hash);

                    if (!dsaAdapter.verify(signature)) {
                        context.sendAlert(Alert.FATAL, 51);
                        throw new IOException("certificate verify signature is invalid");
                    }
                } else if (peerPublicKey.getAlgorithm().startsWith("EC")) {
                    hashData = md5Hash.computeDigest();
                    sha1Hash = this.sha1Hash.computeDigest();

                    final SignatureAdapter dsaAdapter =
                        SignatureAdapter.getInstance("ECDSA");

                    dsaAdapter.initVerify(peerPublicKey);
                    dsaAdapter.update(sha1Hash);

                    if (!dsaAdapter.verify(signature)) {
                        context.sendAlert(Alert.FATAL, 51);
                        throw new IOException("certificate verify signature is invalid");
                    }
                } else {
                    context.sendAlert(Alert.FATAL, 47);
                    throw new IOException("unsupported certificate key algorithm");
                }

                break;

            case HandshakeType.FINISHED:
                if (!certificateReceived) {
                    //  a Finished without a preceding CertificateVerify is only accepted
                    //  when the peer sent no certificates
                    if ((peerCertificates != null) &&
                        (((X509Certificate [])peerCertificates).length > 0)) {

                        context.sendAlert(Alert.FATAL, 10);
                        throw new IOException("missing certificate verify message");
                    }
                }
                context.prepareFinished();

                final FinishedMessage fm = new FinishedMessage(context.computeVerifyData
                                                               (context.isServerMode()));
                context.sendMessage(fm);
                context.closeHandshake();
                break;

            default:
                context.sendAlert(Alert.FATAL, 10);
        }
    }

    /**
     * Verifies an RSA signature by raw decryption, comparing the MD5 part and the
     * SHA-1 part of the result with the given hashes.
     */
    private boolean verifyRsaSignature(final PublicKey peerPublicKey, final byte [] hashData,
                                       final byte [] sha1Hash, final byte[] signature)
                                       throws NoSuchAlgorithmException, InvalidKeyException {
        boolean isValid = true;

        final CipherAdapter rsaAdapter =
            CipherAdapter.getInstance("RSA/ECB/NoPadding");

        rsaAdapter.init(2, peerPublicKey, SecureRandoms.getRandom());
        final byte[] decrypted = rsaAdapter.doFinal(signature, 0, signature.length);
        final byte[] finalDecrypted = context.stripPadding(decrypted);

        if (!context.matches(finalDecrypted, 0, 16, hashData, 0, hashData.length)) {
            isValid = false;
        } else
        if (!context.matches(finalDecrypted, 16, 20, sha1Hash, 0, sha1Hash.length)) {
            isValid = false;
        }

        return isValid;
    }
}
