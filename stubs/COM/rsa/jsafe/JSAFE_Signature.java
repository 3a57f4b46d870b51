// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
// "NoDigest|MD5|SHA1|MD2/RSA/PKCS1Block01Pad" over the JDK's own RSA signatures.
package COM.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;

public class JSAFE_Signature extends JSAFE_Object {
    private Signature signature;

    /**
     * The device argument is ignored, and the JDK's default Signature provider is always used; in
     * the RSA toolkit, the device string picks the implementation.
     */
    public static JSAFE_Signature getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!transformation.endsWith("/RSA/PKCS1Block01Pad")) {
            throw new JSAFE_UnimplementedException(transformation);
        }
        String digest = transformation.substring(0, transformation.indexOf('/'));
        JSAFE_Signature result = new JSAFE_Signature();
        try {
            result.signature = Signature.getInstance((digest.equals("NoDigest") ? "NONE" : digest) + "withRSA");
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
        return result;
    }

    public void signInit(JSAFE_PrivateKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        try {
            signature.initSign(key.key, random == null ? new SecureRandom() : random);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void verifyInit(JSAFE_PublicKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        try {
            signature.initVerify(key.key);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void signUpdate(byte[] data, int offset, int length) throws JSAFE_InvalidUseException {
        update(data, offset, length);
    }

    public void verifyUpdate(byte[] data, int offset, int length) throws JSAFE_InvalidUseException {
        update(data, offset, length);
    }

    private void update(byte[] data, int offset, int length) throws JSAFE_InvalidUseException {
        try {
            signature.update(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public byte[] signFinal() throws JSAFE_InvalidUseException {
        try {
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public boolean verifyFinal(byte[] signatureBytes, int offset, int length) throws JSAFE_InvalidUseException {
        try {
            return signature.verify(signatureBytes, offset, length);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }
}
