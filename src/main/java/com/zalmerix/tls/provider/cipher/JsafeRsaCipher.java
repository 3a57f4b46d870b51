/*
 * Adapts a JSAFE asymmetric cipher to CipherAdapter for RSA in ECB mode, with PKCS#1 block type 2
 * padding or with no padding. The constructor picks the matching JSAFE transformation. init
 * accepts JSAFE-backed or standard java.security RSA keys in either direction, converts them to
 * the JSAFE key type the chosen direction requires, and records the mode. updateRange and doFinal
 * branch on that recorded mode to call JSAFE's encrypt or decrypt update/final pair. JSAFE
 * exceptions become InvalidKeyException during init and IllegalStateException during processing.
 */
package com.zalmerix.tls.provider.cipher;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InputException;
import COM.rsa.jsafe.JSAFE_InvalidKeyException;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_PaddingException;
import COM.rsa.jsafe.JSAFE_PrivateKey;
import COM.rsa.jsafe.JSAFE_PublicKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.key.JsafeRSAPublicKey;
import com.zalmerix.tls.provider.key.JsafeRsaPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Wraps a CipherAdapter around the JSAFE RSA implementation.
 */
public final class JsafeRsaCipher extends CipherAdapter implements CipherSuiteAlgorithms {

    /**
     * Created once in the constructor and re-initialised by every init call.
     */
    JSAFE_AsymmetricCipher jsafeCipher = null;
    /**
     * Still 0 before init, which is not Cipher.ENCRYPT_MODE, so updateRange and doFinal would
     * follow the decrypt path until init records a mode.
     */
    int mode;

    public JsafeRsaCipher(String padding) throws NoSuchAlgorithmException,
            ClassNotFoundException {
        try {
            // Maps the JCE transformation name to the JSAFE one: PKCS1Padding becomes
            // "RSA/PKCS1Block02Pad" and NoPadding becomes "RSA/NoPad".
            if (padding.equals("RSA/ECB/PKCS1Padding")) {
                this.jsafeCipher = JSAFE_AsymmetricCipher.getInstance(
                        "RSA/PKCS1Block02Pad", "Java");
            } else if (padding.equals("RSA/ECB/NoPadding")) {
                this.jsafeCipher = JSAFE_AsymmetricCipher.getInstance(
                        "RSA/NoPad", "Java");
            } else {
                // Thrown inside the try but not matched by the JSAFE catch clauses, so it leaves
                // the constructor unchanged.
                throw new NoSuchAlgorithmException();
            }
        } catch (JSAFE_UnimplementedException e) {
            // Both JSAFE lookup failures are reported as NoSuchAlgorithmException and keep the
            // JSAFE message.
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (JSAFE_InvalidParameterException e2) {
            throw new NoSuchAlgorithmException(e2.getMessage());
        }
    }

    public byte[] doFinal(byte[] in, int offset, int length) {
        // Collects the update output and then the final output into one array; 1024 is only the
        // starting capacity, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                // ENCRYPT
                out.write(this.jsafeCipher.encryptUpdate(in, offset, length));
                // The bytes from the final call are appended after the update output, so the
                // result is the complete encryption of in[offset..offset+length).
                out.write(this.jsafeCipher.encryptFinal());
            } else {
                // DECRYPT
                out.write(this.jsafeCipher.decryptUpdate(in, offset, length));
                out.write(this.jsafeCipher.decryptFinal());
            }
        } catch (IOException ie) {
        } catch (JSAFE_InputException e) {
            // Input errors keep their message, while invalid-use and padding errors below become
            // IllegalStateException without one.
            throw new java.lang.IllegalStateException(e.getMessage());
        } catch (JSAFE_InvalidUseException e2) {
            throw new java.lang.IllegalStateException();
        } catch (JSAFE_PaddingException e3) {
            throw new java.lang.IllegalStateException();
        }
        // Contains whatever was written before any IOException was caught.
        return out.toByteArray();
    }

    /**
     * Utility method to convert a public key to a private key (RSA).
     */
    private JSAFE_PrivateKey toPrivateKey(JSAFE_PublicKey publicKey)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            // Builds a JSAFE RSA private key whose key data is taken from the public key and set
            // under the "RSAPrivateKey" format name.
            JSAFE_PrivateKey pk = JSAFE_PrivateKey.getInstance("RSA", "Java");
            pk.setKeyData("RSAPrivateKey", publicKey.getKeyData());
            return pk;
        } catch (JSAFE_UnimplementedException ue) {
            // Rethrown as an invalid-use exception so that init turns it into InvalidKeyException.
            throw new JSAFE_InvalidUseException(ue.getMessage());
        }
    }

    /**
     * Utility method to convert a private key to a public key (RSA).
     */
    JSAFE_PublicKey toPublicKey(JSAFE_PrivateKey privKey)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            // Reads the private key's data in the "RSAPrivateKey" format and loads it into a new
            // JSAFE RSA public key.
            JSAFE_PublicKey pukey = JSAFE_PublicKey.getInstance("RSA", "Java");
            pukey.setKeyData(privKey.getKeyData("RSAPrivateKey"));
            return pukey;
        } catch (JSAFE_UnimplementedException ue) {
            throw new JSAFE_InvalidUseException(ue.getMessage());
        }
    }

    /**
     * Returns 0, the same as the other RSA adapter.
     */
    public int getBlockSize() {
        return 0;
    }

    public void init(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            // Only encrypt and decrypt modes initialise the JSAFE cipher; any other mode value
            // matches no case, leaves the cipher untouched and is still recorded.
            switch (mode) {
            case Cipher.ENCRYPT_MODE:
                // Encryption accepts four key kinds: JSAFE public keys are used directly, and the
                // other three are first turned into a JSAFE public key.
                if (key instanceof JsafeRSAPublicKey) {
                    jsafeCipher.encryptInit(
                            ((JsafeRSAPublicKey) key).getJsafeKey(), random);
                } else if (key instanceof JsafeRsaPrivateKey) {
                    JSAFE_PublicKey pubKey = toPublicKey(((JsafeRsaPrivateKey) key)
                            .getJsafeKey());
                    jsafeCipher.encryptInit(pubKey, random);
                } else if (key instanceof java.security.interfaces.RSAPublicKey) {
                    // A standard public key is rebuilt from its modulus and public exponent.
                    JsafeRSAPublicKey jk = new JsafeRSAPublicKey(
                            ((java.security.interfaces.RSAPublicKey) key)
                                    .getModulus(),
                            ((java.security.interfaces.RSAPublicKey) key)
                                    .getPublicExponent());
                    jsafeCipher.encryptInit(jk.getJsafeKey(), random);
                } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                    // A standard private key is wrapped from its encoded bytes and then converted
                    // to a public key through toPublicKey.
                    JsafeRsaPrivateKey pk = new JsafeRsaPrivateKey(key
                            .getEncoded());
                    JSAFE_PublicKey pubKey = toPublicKey(pk.getJsafeKey());
                    jsafeCipher.encryptInit(pubKey, random);
                } else {
                    throw new InvalidKeyException();
                }
                break;
            case Cipher.DECRYPT_MODE:
                // Decryption also accepts four kinds: private keys are used directly, and public
                // keys go through toPrivateKey.
                if (key instanceof JsafeRsaPrivateKey) {
                    jsafeCipher.decryptInit(((JsafeRsaPrivateKey) key)
                            .getJsafeKey());
                } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                    JsafeRsaPrivateKey pk = new JsafeRsaPrivateKey(key
                            .getEncoded());
                    jsafeCipher.decryptInit(pk.getJsafeKey());
                } else if (key instanceof JsafeRSAPublicKey) {
                    JSAFE_PrivateKey pk = toPrivateKey(((JsafeRSAPublicKey) key)
                            .getJsafeKey());
                    jsafeCipher.decryptInit(pk);
                } else if (key instanceof java.security.interfaces.RSAPublicKey) {
                    // Same rebuild from modulus and exponent as in the encrypt branch, followed by
                    // conversion to a JSAFE private key.
                    JsafeRSAPublicKey pubK = new JsafeRSAPublicKey(
                            ((java.security.interfaces.RSAPublicKey) key)
                                    .getModulus(),
                            ((java.security.interfaces.RSAPublicKey) key)
                                    .getPublicExponent());
                    JSAFE_PrivateKey pk = toPrivateKey(pubK.getJsafeKey());
                    jsafeCipher.decryptInit(pk);
                } else {
                    throw new InvalidKeyException();
                }
                break;
            }
        } catch (JSAFE_InvalidUseException e) {
            // JSAFE invalid-use and invalid-key errors both surface as InvalidKeyException without
            // their message.
            throw new InvalidKeyException();
        } catch (JSAFE_InvalidKeyException e2) {
            throw new InvalidKeyException();
        }
        // Reached only if no exception was thrown, so a failed init leaves the earlier mode in
        // place.
        this.mode = mode;
    }

    public byte[] update(byte[] input) {
        // Processes the whole array without finishing the operation.
        return updateRange(input, 0, input.length);
    }

    public byte[] updateRange(byte[] input, int offset, int length) {
        try {
            // The recorded mode picks the JSAFE direction; update output can be partial, and
            // doFinal returns whatever remains.
            return (this.mode == Cipher.ENCRYPT_MODE) ? jsafeCipher
                    .encryptUpdate(input, offset, length) : jsafeCipher
                    .decryptUpdate(input, offset, length);
        } catch (JSAFE_InputException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (JSAFE_InvalidUseException e2) {
            throw new IllegalStateException(e2.getMessage());
        }
    }
}
