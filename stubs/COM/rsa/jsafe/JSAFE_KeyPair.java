// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
// RSA key generation over the JDK's own generator.
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair extends JSAFE_Object {
    private KeyPairGenerator generator;
    private KeyPair pair;

    public static JSAFE_KeyPair getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        if (!algorithm.equals("RSA")) {
            throw new JSAFE_UnimplementedException(algorithm);
        }
        return new JSAFE_KeyPair();
    }

    /** params: { modulus bits, public exponent }. */
    public void generateInit(Object algorithmParams, int[] params, SecureRandom random)
        throws JSAFE_InvalidParameterException {
        try {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(params[0], BigInteger.valueOf(params[1])), random);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    public void generate() throws JSAFE_InvalidUseException {
        if (generator == null) {
            throw new JSAFE_InvalidUseException("not initialized");
        }
        pair = generator.generateKeyPair();
    }

    public JSAFE_PublicKey getPublicKey() {
        JSAFE_PublicKey result = new JSAFE_PublicKey();
        result.key = (RSAPublicKey)pair.getPublic();
        return result;
    }

    public JSAFE_PrivateKey getPrivateKey() {
        JSAFE_PrivateKey result = new JSAFE_PrivateKey();
        result.key = (RSAPrivateKey)pair.getPrivate();
        return result;
    }
}
