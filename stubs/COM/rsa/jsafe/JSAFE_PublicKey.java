// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
// RSA public keys over the JDK's own RSA.
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class JSAFE_PublicKey extends JSAFE_Object {
    RSAPublicKey key;

    /**
     * The device argument is ignored here, and any RSA key is backed by the JDK's own KeyFactory;
     * in the RSA toolkit, the device string names which implementation to use.
     */
    public static JSAFE_PublicKey getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        if (!algorithm.equals("RSA")) {
            throw new JSAFE_UnimplementedException(algorithm);
        }
        return new JSAFE_PublicKey();
    }

    /** Reads a DER SubjectPublicKeyInfo. */
    public static JSAFE_PublicKey getInstance(byte[] der, int offset, String device)
        throws JSAFE_UnimplementedException {
        try {
            JSAFE_PublicKey result = new JSAFE_PublicKey();
            byte[] data = java.util.Arrays.copyOfRange(der, offset, der.length);
            result.key = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
            return result;
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /** Sets { modulus, public exponent }. */
    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException {
        try {
            key = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, data[0]), new BigInteger(1, data[1])));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** Returns { modulus, public exponent }. */
    public byte[][] getKeyData() {
        return new byte[][] { key.getModulus().toByteArray(), key.getPublicExponent().toByteArray() };
    }

    /** "RSAPublicKey" as getKeyData(), "RSAPublicKeyBER" the SubjectPublicKeyInfo. */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.equals("RSAPublicKey")) {
            return getKeyData();
        } else if (format.equals("RSAPublicKeyBER")) {
            return new byte[][] { key.getEncoded() };
        }
        throw new JSAFE_UnimplementedException(format);
    }
}
