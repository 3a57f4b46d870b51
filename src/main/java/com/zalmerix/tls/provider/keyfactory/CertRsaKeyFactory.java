/*
 * Builds RSA private and public keys from encoded bytes as Zalmerix key objects. Private keys go
 * through the inherited PKCS#8 or PKCS#1 parsers into components. Public keys go through the RSA
 * key-factory transform obtained from CryptoManager at construction.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.security.cert.der.EncodingException;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;
import com.zalmerix.tls.provider.key.RsaPrivateComponents;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA key factory backed by the Zalmerix crypto transforms rather than JSAFE.
 */
public final class CertRsaKeyFactory extends KeyFactoryAdapter {
    /**
     * Shared by every decodePublicKey call and re-initialised at the start of each one before
     * decoding.
     */
    private CryptoTransform transformer;
    public CertRsaKeyFactory() {
        transformer = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "RSAKEYFAC");
    }
        
    public PrivateKey decodePrivateKey(byte[] data, String format) {
        try {
            // A null format is treated as PKCS#8; an unrecognised format, or an EncodingException
            // from either parser, yields null instead of an exception.
            if(format == null || format.equals("pkcs8")) {
                RsaPrivateComponents comp = parsePkcs8RsaKey(data);
                return new ZalmerixRsaPrivateKey(
                        comp.getModulus(), comp.getPublicExponent(),
                        comp.getPrivateExponent(), comp.getPrime1(), comp.getPrime2(),
                        comp.getExponent1(), comp.getExponent2(), comp.getCoefficient());
            } else if(format.equals("rsa_pkcs1")) {
                RsaPrivateComponents comp = parseRsaPrivateKey(data, 0);
                return new ZalmerixRsaPrivateKey(
                        comp.getModulus(), comp.getPublicExponent(),
                        comp.getPrivateExponent(), comp.getPrime1(), comp.getPrime2(),
                        comp.getExponent1(), comp.getExponent2(), comp.getCoefficient());
            } else {
                return null;
            }
        } catch(EncodingException e) {
            return null;
        }
    }
    
    /**
     * Builds the key straight from modulus and exponent with no decoding step.
     */
    public PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        return new ZalmerixRSAPublicKey(modulus, publicExponent);
    }
    
    /**
     * The format argument is ignored and the whole array is decoded as one RSAPublicKey; decoding
     * failures are not caught in this method.
     */
    public PublicKey decodePublicKey(byte[] data, String format) {
        transformer.init(5, new Object[] { RSAPublicKey.class } , null );
        RSAPublicKey key = (RSAPublicKey)transformer.transformToObject(data, 0, data.length, true);
        return new ZalmerixRSAPublicKey(key);
    }
}
