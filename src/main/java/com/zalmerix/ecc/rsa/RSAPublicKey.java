/*
 * Holds an RSA public key as modulus n and exponent e, built either from BigIntegers, which must
 * not be negative, or from big-endian byte arrays through Conversion.OS2IP, and printed in
 * hexadecimal by toString.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;

public class RSAPublicKey implements RSAKey {
    
    protected BigInteger modulus;
    protected BigInteger publicExponent;

    public RSAPublicKey(BigInteger n, BigInteger e) {
        // Zero is accepted; only a negative n or e throws.
        if ((n.signum() == -1) || (e.signum() == -1)) {
            throw new IllegalArgumentException("nonnegative integers only.");
        }
        modulus = n;
        publicExponent = e;
    }
    
    public RSAPublicKey(byte[] n, byte[] e) {
        modulus = Conversion.OS2IP(n);
        publicExponent = Conversion.OS2IP(e);
    }
    
    public BigInteger e() {
        return publicExponent;
    }
    
    public BigInteger n() {
        return modulus;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
            
        buffer.append("[").append("n = ")
            .append(modulus.toString(16))
            .append(" ").append("e = ")
            .append(publicExponent.toString(16))
            .append(" ]");

        return buffer.toString();
    }            
}
