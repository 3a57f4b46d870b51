// Stand-in for the outside RSA toolkit, which no registry serves: only what this library calls.
// RSA private keys over the JDK's own RSA.
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

public class JSAFE_PrivateKey extends JSAFE_Object {
    RSAPrivateKey key;

    public static JSAFE_PrivateKey getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        if (!algorithm.equals("RSA")) {
            throw new JSAFE_UnimplementedException(algorithm);
        }
        return new JSAFE_PrivateKey();
    }

    /** Reads a DER PKCS#8 PrivateKeyInfo. */
    public static JSAFE_PrivateKey getInstance(byte[] der, int offset, String device)
        throws JSAFE_UnimplementedException {
        byte[] data = java.util.Arrays.copyOfRange(der, offset, der.length);
        JSAFE_PrivateKey result = new JSAFE_PrivateKey();
        try {
            result.set(new PKCS8EncodedKeySpec(data));
        } catch (JSAFE_InvalidKeyException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        return result;
    }

    private void set(KeySpec spec) throws JSAFE_InvalidKeyException {
        try {
            key = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    private static BigInteger at(byte[][] data, int i) {
        return new BigInteger(1, data[i]);
    }

    /**
     * Sets { modulus, private exponent } or the CRT form { modulus, public exponent, private
     * exponent, p, q, d mod p-1, d mod q-1, q^-1 mod p }.
     */
    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException {
        if (data.length == 8) {
            set(new RSAPrivateCrtKeySpec(at(data, 0), at(data, 1), at(data, 2), at(data, 3),
                at(data, 4), at(data, 5), at(data, 6), at(data, 7)));
        } else {
            set(new RSAPrivateKeySpec(at(data, 0), at(data, 1)));
        }
    }

    /** "RSAPrivateKey": { modulus, exponent }. */
    public void setKeyData(String format, byte[][] data) throws JSAFE_InvalidKeyException {
        if (!format.equals("RSAPrivateKey")) {
            throw new JSAFE_InvalidKeyException(format);
        }
        set(new RSAPrivateKeySpec(at(data, 0), at(data, 1)));
    }

    /** Returns the CRT form, in the order setKeyData takes it; zero where a key has no CRT values. */
    public byte[][] getKeyData() {
        BigInteger[] values;
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey)key;
            values = new BigInteger[] { crt.getModulus(), crt.getPublicExponent(), crt.getPrivateExponent(),
                crt.getPrimeP(), crt.getPrimeQ(), crt.getPrimeExponentP(), crt.getPrimeExponentQ(),
                crt.getCrtCoefficient() };
        } else {
            BigInteger zero = BigInteger.ZERO;
            values = new BigInteger[] { key.getModulus(), zero, key.getPrivateExponent(), zero, zero, zero, zero, zero };
        }
        byte[][] data = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            data[i] = values[i].toByteArray();
        }
        return data;
    }

    /** "RSAPrivateKey": { modulus, private exponent }; "RSAPrivateKeyBER": the PKCS#8 encoding. */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.equals("RSAPrivateKey")) {
            return new byte[][] { key.getModulus().toByteArray(), key.getPrivateExponent().toByteArray() };
        } else if (format.equals("RSAPrivateKeyBER")) {
            return new byte[][] { key.getEncoded() };
        }
        throw new JSAFE_UnimplementedException(format);
    }
}
