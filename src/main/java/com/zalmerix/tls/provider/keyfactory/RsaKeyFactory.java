/*
 * Builds RSA keys backed by the JSAFE library. The constructor checks that JSAFE is present.
 * PKCS#8 and public encodings go straight to the JSAFE key classes. PKCS#1 private keys are first
 * split into components by the inherited parser.
 */
package com.zalmerix.tls.provider.keyfactory;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.security.cert.der.EncodingException;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.key.JsafeRSAPublicKey;
import com.zalmerix.tls.provider.key.JsafeRsaPrivateKey;
import com.zalmerix.tls.provider.key.RsaPrivateComponents;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class RsaKeyFactory extends KeyFactoryAdapter {
    public RsaKeyFactory() {
        try {
            // The cipher is fetched only as a probe and discarded. A missing JSAFE class rethrows
            // NoClassDefFoundError so construction fails, while the two JSAFE lookup exceptions
            // are ignored.
            JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1Block02Pad","Java");
        } catch(NoClassDefFoundError e) {
            throw e;
        } catch (JSAFE_UnimplementedException e) {
        } catch (JSAFE_InvalidParameterException e) {
        }
        
    }
    
    public PrivateKey decodePrivateKey(byte[] data, String format) {
        // Null means PKCS#8; any format other than pkcs8 or rsa_pkcs1 gives null.
        if(format == null || format.equals("pkcs8")) {
            return new JsafeRsaPrivateKey(data);
        } else if(format.equals("rsa_pkcs1")) {
            try {
                RsaPrivateComponents comp = parseRsaPrivateKey(data, 0);
                return new JsafeRsaPrivateKey(
                        comp.getModulus(), comp.getPublicExponent(),
                        comp.getPrivateExponent(), comp.getPrime1(), comp.getPrime2(),
                        comp.getExponent1(), comp.getExponent2(), comp.getCoefficient());
            } catch(EncodingException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        return new JsafeRSAPublicKey(modulus, publicExponent);
    }

    /**
     * format is ignored; the bytes go to JsafeRSAPublicKey as they are.
     */
    public PublicKey decodePublicKey(byte[] data, String format) {
        return new JsafeRSAPublicKey(data);
    }
}
