/*
 * Generates a new RSA key pair whose modulus has a requested bit length. init with mode 5 sets
 * bitLength from params[0] and, if given, the public exponent from params[1]. transformToObject
 * then draws two probable primes and returns the private and public keys together. reset restores
 * the defaults of 512 bits, certainty 80 and no exponent.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.util.Random;

public final class RSAKeyGen extends CryptoTransform {
    private int bitLength;
    private BigInteger publicExponent;
    private int certainty;

    public RSAKeyGen() {
        super("RSA");
        certainty = 80;
        reset();
    }

    public void init(int mode, Object[] params, 
            Random random) throws IllegalArgumentException {
        reset();
        super.init(mode, params, random);
            
        if ((mode != 5) || (random == null) || (params == null)) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }
        
        // params[0] must be an Integer; params[1], when present, is read as an unsigned big-endian
        // byte array.
        bitLength = ((Integer)params[0]).intValue();
            
        if (params.length >= 2) {
            publicExponent = new BigInteger(1, (byte[])params[1]);
        }
    }

    public int outputSize(int inputLen, boolean finalFlag) {
        return 0;
    }

    public void reset() {
        super.reset();    
            
        bitLength = 512;
        certainty = 80;
        publicExponent = null;
    }

    public int transform(byte[] inputBuffer, int inputOffset, int inputLength, 
                         byte[] outputBuffer, int outputOffset, 
                         boolean finalFlag)
        throws IllegalArgumentException, IllegalStateException {
    
        return 0;
    }

    public Object transformToObject(
        byte[] inputBuffer, int inputOffset, int inputLength, 
        boolean finalFlag)
        throws IllegalArgumentException, IllegalStateException {
            
        if (mode != 5) {
            throw new IllegalStateException("not init");
        }
                
        BigInteger p, q;
        BigInteger dP, dQ;
        BigInteger qInv;
        BigInteger n, z;
        BigInteger qMinusOne, pMinusQ;

        // Splits the bits so that p gets the larger half: 1025 gives 513 bits for p and 512 for q.
        int bitsp = (bitLength+1)/2;
        int bitsq = bitLength - bitsp;

        BigInteger one = BigInteger.valueOf(1);

        // The default is stored in the field, so it stays in force for later calls until reset or
        // init.
        if (publicExponent == null) {
            publicExponent = new BigInteger(new byte[] { 0x01, 0x00, 0x01});
        }

        while (true) {
                
            // Each prime is drawn from rnd with certainty 80, so the chance that it is composite
            // is below 2 to the power -80.
            p = new BigInteger(bitsp, certainty, rnd);

            z = p.subtract(one);

            q = new BigInteger(bitsq, certainty, rnd);
            qMinusOne = q.subtract(one);
            
            // e must be coprime to p - 1 and q - 1, or the modInverse calls below would throw; a
            // failing pair is dropped and both primes are drawn again.
            if (!(publicExponent.gcd(z).equals(one))
                || !(publicExponent.gcd(qMinusOne).equals(one))) {
                continue;
            }
            
            n = p.multiply(q);
            pMinusQ = p.subtract(q);
            
            // Two primes of these sizes can give a product one bit short, and equal primes are
            // refused, so the loop repeats until n has exactly bitLength bits and p differs from
            // q.
            if (n.bitLength() == bitLength && !pMinusQ.equals(BigInteger.valueOf(0))) {
                break;
            }
        }

        // CRT values: dP and dQ invert e modulo p - 1 and q - 1, and qInv inverts q modulo p.
        dP = publicExponent.modInverse(z);
        dQ = publicExponent.modInverse(qMinusOne);
        qInv = q.modInverse(p);

        // Index 0 holds the private key and index 1 the public key.
        return (new Object[] { 
            new RSAPrivateKey(p, q, dP, dQ, qInv),
            new RSAPublicKey(n, publicExponent) }
        );
    }
}
