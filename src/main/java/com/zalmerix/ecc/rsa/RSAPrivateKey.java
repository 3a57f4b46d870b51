/*
 * Holds an RSA private key in CRT form: the primes p and q, the exponents dP and dQ, and the
 * coefficient qInv, with no modulus or private exponent. One constructor takes BigIntegers and
 * rejects negative values; the other converts big-endian byte arrays through Conversion.OS2IP. The
 * accessors return the stored values, and toString lists them in hexadecimal.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;

public class RSAPrivateKey implements RSAKey {
    
    protected BigInteger primeP, primeQ;
    protected BigInteger dpExponent, dqExponent;
    protected BigInteger qInverse;
    
    public RSAPrivateKey(BigInteger p, BigInteger q,
        BigInteger dP, BigInteger dQ,
        BigInteger qInv) {

        // A negative value in any of the five throws; zero passes.
        if ((p.signum() == -1) || (q.signum() == -1) || 
            (dP.signum() == -1) || (dQ.signum() == -1) || 
            (qInv.signum() == -1)) {
            throw new IllegalArgumentException("nonnegative integers only.");
        }
            
        primeP = p;
        primeQ = q;
            
        dpExponent = dP;
        dqExponent = dQ;

        qInverse = qInv;
    }
           
        
    
    /**
     * Unlike the BigInteger constructor, this one makes no sign check of its own.
     */
    public RSAPrivateKey(byte[] p, byte[] q,
                         byte[] dP, byte[] dQ,
                         byte[] qInv) {
        primeP = Conversion.OS2IP(p);
        primeQ = Conversion.OS2IP(q);
            
        dpExponent = Conversion.OS2IP(dP);
        dqExponent = Conversion.OS2IP(dQ);

        qInverse = Conversion.OS2IP(qInv);
    }
        
    public BigInteger dP() {
        return dpExponent;
    }
    
    public BigInteger dQ() {
        return dqExponent;
    }

    public BigInteger p() {
        return primeP;
    }
    
    public BigInteger q() {
        return primeQ;
    }
    
    public BigInteger qInv() {
        return qInverse;    
    }

    /**
     * Prints each value in base 16, in the same order as the constructor arguments.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
            
        buffer.append("[ ").append("p = ")
            .append(primeP.toString(16))
            .append(" ").append("q = ")
            .append(primeQ.toString(16))
            .append(" ").append("dP = ")
            .append(dpExponent.toString(16))
            .append(" ").append("dQ = ")
            .append(dqExponent.toString(16))
            .append(" ").append("qInv = ")
            .append(qInverse.toString(16))
            .append(" ]");

        return buffer.toString();
    }            

}
