/*
 * Checks the peer's CertificateVerify signature and then handles its Finished. The signature is
 * checked with the public key of the first peer certificate over the running MD5 and SHA-1
 * handshake digests, the method picked by key algorithm and, for RSA and DSA, by protocol version
 * 3.0 or 3.1. The certificateReceived flag links the two cases, so CertificateVerify must precede
 * Finished. Each failed check sends a FATAL alert and throws IOException; after Finished the local
 * Finished is sent, the cipher activated and the state moved on.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.record.Encoding;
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
public final class CertificateVerifyState extends HandshakeState implements CipherSuiteAlgorithms {
    /**
     * Peer chain as an X509Certificate array; index 0 supplies the key checked below, and null
     * means no chain was received.
     */
    Object peerCertificates = null;
    /**
     * Running handshake digest adapters passed in by the creator; they are read only when a
     * CertificateVerify arrives.
     */
    DigestAdapter md5Hash = null;
    DigestAdapter sha1Hash = null;
    /**
     * Set by CertificateVerify and read when Finished arrives.
     */
    boolean certificateReceived = false;

    CertificateVerifyState(final HandshakeContext context, final Object peerCerts, final Object _md5Hash, final Object _sha1Hash) {
        super(context);
        peerCertificates = peerCerts;

        md5Hash = (DigestAdapter) _md5Hash;
        sha1Hash = (DigestAdapter) _sha1Hash;
    }

    @Override
	void process(final HandshakeMessage hmm) throws IOException, NoSuchAlgorithmException,
                                           InvalidKeyException, SignatureException {
        final ProtocolVersion version = owner.getVersion();
        switch (hmm.getType()) {
            case HandshakeType.CERTIFICATE_VERIFY:
                certificateReceived = true;

                // A CertificateVerify with no peer chain at all is refused.
                if (peerCertificates == null) {
                    owner.fatalAlert(Alert.FATAL, 10);
                    throw new IOException("unexpected certificate verify message");
                }

                byte [] hashData = null;
                // This local byte array shadows the sha1Hash field, so below this.sha1Hash names
                // the digest adapter and sha1Hash its output.
                byte [] sha1Hash = null;
                byte[] signature = null;

                final PublicKey peerPublicKey = ((X509Certificate [])peerCertificates)[0].
                                                getPublicKey();

                final HandshakeMessage msg = hmm;
                signature = Encoding.readBytes16(((CertificateVerify)msg).getStream());

                if (peerPublicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                    // Version 3.1 uses the plain MD5 and SHA-1 digests; 3.0 takes both values from
                    // owner's computeMd5Verify and computeShaVerify instead.
                    if (version.getMajor() == 3 && version.getMinor() == 1) {
                       hashData = md5Hash.computeDigest();
                       sha1Hash = this.sha1Hash.computeDigest();
                    } else
                    if (version.getMajor() == 3 && version.getMinor() == 0) {
                       hashData = owner.computeMd5Verify(md5Hash);
                       sha1Hash = owner.computeShaVerify(this.sha1Hash);
                    }

                    final SignatureAdapter rsaAdapter =
                        SignatureAdapter.getInstance("RSA");

                    // A key that is not a ZalmerixRSAPublicKey, with an adapter that is not an
                    // RsaTransformSignature, is checked by raw decryption; otherwise the adapter
                    // verifies over both hashes, fed MD5 first, then SHA-1.
                    if (!(peerPublicKey instanceof ZalmerixRSAPublicKey) &&
                        !(rsaAdapter instanceof RsaTransformSignature)) {
                        final boolean isValid = verifyRsaSignature(peerPublicKey, hashData,
                                                                   sha1Hash, signature);

                        if (!isValid) {
                            owner.fatalAlert(Alert.FATAL, 51);
                            throw new IOException("certificate verify signature is invalid");
                        }
                    } else {
                        rsaAdapter.initVerify(peerPublicKey);
                        rsaAdapter.update(hashData);
                        rsaAdapter.update(sha1Hash);

                        if (!rsaAdapter.verify(signature)) {
                            owner.fatalAlert(Alert.FATAL, 51);
                            throw new IOException("certificate verify signature is invalid");
                        }
                    }
                } else if (peerPublicKey.getAlgorithm().equalsIgnoreCase("DSA")) {
                    // DSA uses only the SHA-1 value, and RawDSA verifies that precomputed hash
                    // without hashing it again.
                    if (version.getMajor() == 3 && version.getMinor() == 1) {
                       sha1Hash = this.sha1Hash.computeDigest();
                    } else
                    if (version.getMajor() == 3 && version.getMinor() == 0) {
                       sha1Hash = owner.computeShaVerify(this.sha1Hash);
                    }

                    final SignatureAdapter dsaAdapter =
                        SignatureAdapter.getInstance("RawDSA");

                    dsaAdapter.initVerify(peerPublicKey);
                    dsaAdapter.update(sha1Hash);

                    if (!dsaAdapter.verify(signature)) {
                        owner.fatalAlert(Alert.FATAL, 51);
                        throw new IOException("certificate verify signature is invalid");
                    }
                } else if (peerPublicKey.getAlgorithm().startsWith("EC")) {
                    // Both digests are computed, but only the SHA-1 value reaches the ECDSA
                    // adapter.
                    hashData = md5Hash.computeDigest();
                    sha1Hash = this.sha1Hash.computeDigest();

                    final SignatureAdapter dsaAdapter =
                        SignatureAdapter.getInstance("ECDSA");

                    dsaAdapter.initVerify(peerPublicKey);
                    dsaAdapter.update(sha1Hash);

                    if (!dsaAdapter.verify(signature)) {
                        owner.fatalAlert(Alert.FATAL, 51);
                        throw new IOException("certificate verify signature is invalid");
                    }
                } else {
                    // Any key algorithm other than RSA, DSA or one starting with EC ends the
                    // handshake here.
                    owner.fatalAlert(Alert.FATAL, 47);
                    throw new IOException("unsupported certificate key algorithm");
                }

                break;

            case HandshakeType.FINISHED:
                if (!certificateReceived) {
                    //  a Finished without a preceding CertificateVerify is only accepted
                    //  when the peer sent no certificates
                    if ((peerCertificates != null) &&
                        (((X509Certificate [])peerCertificates).length > 0)) {

                        owner.fatalAlert(Alert.FATAL, 10);
                        throw new IOException("missing certificate verify message");
                    }
                }
                // Reached when certificateReceived is set, or when the chain is null or empty.
                owner.sendClientFinished();

                final FinishedMessage fm = new FinishedMessage(owner.computeFinished
                                                               (owner.isClient()));
                owner.sendMessage(fm);
                owner.activateCipher();
                // ready for a new handshake, as after a resumed one
                owner.setState(new ServerKeyExchangeState(owner));
                break;

            default:
                // Unexpected types get a FATAL alert but no exception, and the state stays as it
                // is.
                owner.fatalAlert(Alert.FATAL, 10);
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

        // Raw decryption with no padding leaves the padded block; unpadBlock strips it before the
        // hashes are compared.
        rsaAdapter.init(2, peerPublicKey, TlsContext.getSecureRandom());
        final byte[] decrypted = rsaAdapter.doFinal(signature, 0, signature.length);
        final byte[] finalDecrypted = owner.unpadBlock(decrypted);

        // The unpadded block is compared as MD5 at offset 0 with 16, then SHA-1 at offset 16 with
        // 20; a mismatch in either makes the result false.
        if (!owner.arraysEqual(finalDecrypted, 0, 16, hashData, 0, hashData.length)) {
            isValid = false;
        } else
        if (!owner.arraysEqual(finalDecrypted, 16, 20, sha1Hash, 0, sha1Hash.length)) {
            isValid = false;
        }

        return isValid;
    }
}
