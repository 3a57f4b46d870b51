/*
 * Builds the body of a handshake message that signs the running handshake hashes with the private
 * key that the certificate store holds for the first certificate from owner.getPeerCertificates().
 * writeBody picks a scheme from that key's algorithm name: names containing "EC" get ECDSA over
 * the SHA hash, "RSA" gets a signature over the MD5 and SHA hashes, and "DSA" gets RawDSA over the
 * SHA hash. For version 3.1 the hashes come from finishMd5 and finishSha, and for 3.0 from
 * computeMd5Verify and computeShaVerify applied to copies of the digests. Each branch writes the
 * signature with a 16-bit length prefix, sizes the body with initHandshakeBody and then writes it.
 * An instance built from a stream has no owner, so only owner-built instances can run writeBody.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;
import com.zalmerix.tls.provider.sig.RsaTransformSignature;
import com.zalmerix.tls.session.ProtocolVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.security.cert.X509Certificate;

/**
 *  This class represents the certificate verify message sent by the client
 *  to the server during the Full Handshake.
 *
 */
final class CertificateVerify extends HandshakeMessage 
    implements CipherSuiteAlgorithms
{
    /**
     * Supplies the peer certificates, the certificate store, the version and the hash values that
     * writeBody reads.
     */
    private HandshakeContext owner;
    private ByteArrayInputStream stream;

    /**
     * Constructor.
     */
    CertificateVerify(HandshakeContext owner)
    {
		this.owner = owner;
    }

    /**
     * Constructor.
     */
    CertificateVerify(ByteArrayInputStream stream) throws IOException
    {
		this.stream = stream;
    }

    /**
     * Gets the type of message.
     */
    int getType()
    {
		return 15;
    }

    /**
     * Gets the stream.
     */
    ByteArrayInputStream getStream()
    {
		return stream;
    }

    /**
     * Writes the contents of this certificate verify message to its output
     * stream.
     */
    void writeBody()
    {
        X509Certificate certArray[] = owner.getPeerCertificates();
        String algorithm = certArray[0].getPublicKey().getAlgorithm();
        PrivateKey privKey = owner.getCertificateStore().getPrivateKey(certArray[0]);
        ProtocolVersion pVersion = owner.getVersion();

        // This is a substring test, so any algorithm name containing "EC" takes this branch, and
        // it is checked before the exact "RSA" and "DSA" matches. A name that matches none of the
        // three writes no body.
        if (algorithm.indexOf("EC") >= 0) {
            try {
                SignatureAdapter sa = SignatureAdapter.getInstance("ECDSA");
                sa.initSign(privKey, TlsContext.getSecureRandom());
                // Both known versions feed the same finishSha value here. For any other version
                // nothing is passed to update before sign.
                if (pVersion.getMajor() == 3 && pVersion.getMinor() == 1) {
                    sa.update(owner.finishSha());
                } else if (pVersion.getMajor() == 3 && pVersion.getMinor() == 0){
                    sa.update(owner.finishSha());
                }
                ByteArrayOutputStream bOStream = new ByteArrayOutputStream();
                Encoding.writeBytes16(sa.sign(), bOStream);
                byte []r5 = bOStream.toByteArray();
                // The body is sized to exactly the encoded length. For example, a 70-byte
                // signature becomes 72 bytes once writeBytes16 adds its 2-byte length prefix.
                initHandshakeBody(r5.length);
                body.write(r5);
            } catch (NoSuchAlgorithmException e1) {
            } catch (InvalidKeyException e2) {
            } catch (SignatureException e3) {
            } catch (IOException e4) {
            }
        } else if (algorithm.equals("RSA")) {
            try {

                byte []finishMd5 = null;
                byte []finishSha = null;

                if (pVersion.getMajor() == 3 && pVersion.getMinor() == 1) {
                    finishMd5 = owner.finishMd5();
                    finishSha = owner.finishSha();
                } else if (pVersion.getMajor() == 3 && pVersion.getMinor() == 0){
                    // The 3.0 path works on copies returned by copyMd5 and copySha, which is where
                    // CloneNotSupportedException can arise.
                    finishMd5 = owner.computeMd5Verify(owner.copyMd5());
                    finishSha = owner.computeShaVerify(owner.copySha());
                }

                byte [] bArray = null;
                SignatureAdapter sa = SignatureAdapter.getInstance("RSA");
                // The provider signature path is used when the key is the library's own RSA key
                // class or when the adapter is an RsaTransformSignature. Any other key goes
                // through manual padding and raw RSA in rsaEncrypt. Either way the MD5 value comes
                // before the SHA value.
                if ((privKey instanceof ZalmerixRsaPrivateKey) || (sa instanceof RsaTransformSignature)
                    ) { 
                    sa.initSign(privKey, TlsContext.getSecureRandom());
                    sa.update(finishMd5); 
                    sa.update(finishSha); 
                    bArray = sa.sign();
                } else {
                    bArray = rsaEncrypt(privKey, finishMd5, finishSha);
                }

                ByteArrayOutputStream bOStream = new ByteArrayOutputStream();
                Encoding.writeBytes16(bArray, bOStream);
                byte []r5 = bOStream.toByteArray();
                initHandshakeBody(r5.length);
                body.write(r5);
            } catch (NoSuchAlgorithmException e1) {
            } catch (CloneNotSupportedException e3) {
            } catch (InvalidKeyException e4) {
            } catch (SignatureException e5) {
            } catch (IOException e6) {
            }
        } else if (algorithm.equals("DSA")) { 
                 
            try {
                byte []finishSha = null;

                if (pVersion.getMajor() == 3 && pVersion.getMinor() == 1) {
                    finishSha = owner.finishSha();
                } else if (pVersion.getMajor() == 3 && pVersion.getMinor() == 0){
                    finishSha = owner.computeShaVerify(owner.copySha());
                } 
    
                // RawDSA signs the bytes it is given directly, and here it receives only the SHA
                // value.
                SignatureAdapter sa = SignatureAdapter.getInstance("RawDSA");
                sa.initSign(privKey, TlsContext.getSecureRandom());
                sa.update(finishSha);
                ByteArrayOutputStream bOStream = new ByteArrayOutputStream();
                Encoding.writeBytes16(sa.sign(), bOStream);
                byte []r5 = bOStream.toByteArray();
                initHandshakeBody(r5.length);
                body.write(r5);
                
            } catch (NoSuchAlgorithmException e1) {
            } catch (InvalidKeyException e2) {
            } catch (CloneNotSupportedException e3) {
            } catch (SignatureException e4) { 
            } catch (IOException e4) {
            }
        }
    }

    /**
     *  Encrypts the DIGEST with the private key using RSA.
     */
    private byte []rsaEncrypt(PrivateKey privKey, byte []finishMd5, byte []finishSha) throws NoSuchAlgorithmException, InvalidKeyException {
        // The digest is the MD5 bytes followed by the SHA bytes. For example, 16- and 20-byte
        // inputs give 36 bytes, with the SHA part starting at offset 16.
        byte []digest = new byte[finishMd5.length + finishSha.length];
        System.arraycopy(finishMd5, 0, digest, 0, finishMd5.length);
        System.arraycopy(finishSha, 0, digest, finishMd5.length, finishSha.length);
        // A key that does not implement RSAPrivateKey makes this cast throw ClassCastException.
        RSAPrivateKey rsaPrivKey = (RSAPrivateKey)privKey;
        int modBits = rsaPrivKey.getModulus().bitLength();
        // Rounds the modulus size up to whole bytes: 1024 bits gives 128 bytes, 1023 gives 128,
        // and 1025 gives 129.
        int modBytes = (modBits + 7) / 8;
        // owner.padBlock expands the digest to the full modulus length. The NoPadding cipher below
        // needs that, because it applies raw RSA to the block.
        byte []messagePadded = owner.padBlock(modBytes, digest);
        CipherAdapter cipherCipher = CipherAdapter.getInstance("RSA/ECB/NoPadding");
        cipherCipher.init(Cipher.ENCRYPT_MODE, privKey, TlsContext.getSecureRandom());
        // Encrypting the padded block with the private key produces the signature bytes that
        // writeBody length-prefixes.
        byte []bArray = cipherCipher.doFinal(messagePadded, 0, messagePadded.length);
        return bArray;
    }
}
