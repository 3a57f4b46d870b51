/*
 * Adapts RSA encryption and decryption to CipherAdapter by delegating to a CryptoTransform that
 * CryptoManager supplies for "RSA". The constructor accepts only the ECB transformation strings
 * with PKCS#1 padding or no padding. init turns that choice and the Cipher mode into an operation
 * name, converts the supplied RSA key into the key object the transform expects, and hands both to
 * transform.init along with the hash parameters. Afterwards updateRange and doFinal both call
 * transform.transform and differ only in the final flag, so init has to run before either of them.
 */
package com.zalmerix.tls.provider.cipher;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.keyfactory.CertRsaKeyFactory;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Wraps a CipherAdapter around the Zalmerix ECC RSA implementation.
 */
public final class CryptoManagerRsaCipher extends CipherAdapter implements
        CipherSuiteAlgorithms {

    /**
     * Fetched in the constructor before the transformation string is checked, so a failed
     * CryptoManager lookup is reported ahead of an unsupported transformation.
     */
    CryptoTransform transform = null;
    /**
     * Passed as the third element of the parameter array in every transform.init call, whatever
     * padding was chosen.
     */
    Object hashParams = new Object[] { "SHA-1", "MGF1" };
    /**
     * Holds the Cipher mode from the last init that succeeded; it is assigned only after
     * transform.init returns.
     */
    int mode;
    private String padding;

    public CryptoManagerRsaCipher(String type) throws NoSuchAlgorithmException,
            ClassNotFoundException {
        this.transform = (CryptoTransform) CryptoManager.getInstance(
                CryptoTransform.TYPE, "RSA");
        // The accepted transformation string is stored as given, and getOperationName later
        // compares it again; any other string is rejected with NoSuchAlgorithmException.
        if (type.equals("RSA/ECB/PKCS1Padding") || type.equals("RSA/ECB/NoPadding")) {
            padding = type;
        } else {
            throw new NoSuchAlgorithmException();
        }
    }

    public byte[] doFinal(byte[] in, int offset, int length) {
        // The true flag marks this as the last transform of the operation, while updateRange
        // passes false.
        return transform.transform(in, offset, length, true);
    }

    private RSAPrivateKey convertToPrivateKey(RSAPublicKey publicKey) {
        // Not implemented; always returns null.
        return null;
    }

    public int getBlockSize() {
        // Returns 0, the same value the JSAFE RSA adapter reports.
        return 0;
    }

    /**
     * With no padding the name is "RawRSA" for any mode; with PKCS#1 padding the encode or decode
     * name follows the mode, and any other mode yields null.
     */
    private String getOperationName(int mode) {
        if (padding.equals("RSA/ECB/NoPadding")) {
            return "RawRSA";
        }
        switch (mode) {
        case Cipher.ENCRYPT_MODE:
            return "EME-PKCS1-v1_5-Encode";
        case Cipher.DECRYPT_MODE:
            return "EME-PKCS1-v1_5-Decode";
        }
        return null;
    }

    public void init(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // This local shadows the padding field and holds the operation name from getOperationName,
        // not the transformation string.
        String padding = getOperationName(mode);
        // transform mode for encryption (3) or decryption (4)
        int opMode = (mode == Cipher.ENCRYPT_MODE) ? 3 : 4;
        // Every key branch builds the same three-element array of key object, operation name and
        // hash parameters; they differ only in how the key object is obtained.
        if (key instanceof ZalmerixRSAPublicKey) {
            this.transform.init(opMode, new Object[] {
                    ((ZalmerixRSAPublicKey) key).getKey(), padding, hashParams },
                    random);
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            // A standard public key is rebuilt from its modulus and public exponent so that getKey
            // can supply the transform's key type.
            ZalmerixRSAPublicKey crk = new ZalmerixRSAPublicKey(
                    ((java.security.interfaces.RSAPublicKey) key).getModulus(),
                    ((java.security.interfaces.RSAPublicKey) key).getPublicExponent());
            this.transform.init(opMode, new Object[] { crk.getKey(), padding,
                    hashParams }, random);
        } else if (key instanceof ZalmerixRsaPrivateKey) {
            this.transform.init(opMode, new Object[] {
                    ((ZalmerixRsaPrivateKey) key).getKey(), padding, hashParams },
                    random);
        } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
            // A standard private key goes through its encoded form and CertRsaKeyFactory; the cast
            // requires the factory to return a ZalmerixRsaPrivateKey, otherwise a
            // ClassCastException is thrown.
            CertRsaKeyFactory factory = new CertRsaKeyFactory();
            ZalmerixRsaPrivateKey rk = (ZalmerixRsaPrivateKey) factory
                    .decodePrivateKey(key.getEncoded(), null);
            this.transform.init(opMode, new Object[] { rk.getKey(), padding,
                    hashParams }, random);
        } else {
            // Any key that is not an RSA public or private key of the four handled kinds is
            // refused here, before the transform is initialised.
            throw new InvalidKeyException(Resources.getMessage("44"));
        }
        this.mode = mode;
    }

    public byte[] update(byte[] input) {
        // Shorthand for processing the whole array as a non-final step.
        return updateRange(input, 0, input.length);
    }

    public byte[] updateRange(byte[] input, int offset, int length) {
        // The false flag lets the transform treat this call as intermediate; doFinal ends the
        // operation.
        return transform.transform(input, offset, length, false);
    }
}
