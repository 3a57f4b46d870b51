// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
// "RSA/PKCS1Block02Pad" and "RSA/NoPad" over the JDK's own RSA cipher.
package COM.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class JSAFE_AsymmetricCipher extends JSAFE_Object {
    private final Cipher cipher;

    private JSAFE_AsymmetricCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        String name;
        if (transformation.equals("RSA/PKCS1Block02Pad")) {
            name = "RSA/ECB/PKCS1Padding";
        } else if (transformation.equals("RSA/NoPad")) {
            name = "RSA/ECB/NoPadding";
        } else {
            throw new JSAFE_UnimplementedException(transformation);
        }
        try {
            return new JSAFE_AsymmetricCipher(Cipher.getInstance(name));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    public void encryptInit(JSAFE_PublicKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key.key, random == null ? new SecureRandom() : random);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void decryptInit(JSAFE_PrivateKey key) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key.key);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public byte[] encryptUpdate(byte[] in, int offset, int length)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        return update(in, offset, length);
    }

    public byte[] decryptUpdate(byte[] in, int offset, int length)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        return update(in, offset, length);
    }

    private byte[] update(byte[] in, int offset, int length) throws JSAFE_InvalidUseException {
        try {
            byte[] out = cipher.update(in, offset, length);
            return out == null ? new byte[0] : out;
        } catch (IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public byte[] encryptFinal() throws JSAFE_InvalidUseException, JSAFE_PaddingException {
        return doFinal();
    }

    public byte[] decryptFinal() throws JSAFE_InvalidUseException, JSAFE_PaddingException {
        return doFinal();
    }

    private byte[] doFinal() throws JSAFE_InvalidUseException, JSAFE_PaddingException {
        try {
            return cipher.doFinal();
        } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e.getMessage());
        } catch (GeneralSecurityException | IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }
}
