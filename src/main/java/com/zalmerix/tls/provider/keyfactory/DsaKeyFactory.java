/*
 * Decodes DSA keys from DER bytes and returns null instead of throwing when decoding fails.
 * Private keys go to inherited parsers chosen by format name. Public keys are walked by hand with
 * a DerReader to pull out p, q, g and y.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.der.DerHeader;
import com.zalmerix.security.cert.der.DerReader;
import com.zalmerix.security.cert.der.EncodingException;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.key.DSAPublicKeyImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.cert.CertificateEncodingException;

public final class DsaKeyFactory extends KeyFactoryAdapter {
    /**
     * format must be non-null because equals is called on it; only dsa_pkcs8 and dsa_openssl_asn1
     * are accepted.
     */
    public PrivateKey decodePrivateKey(byte[] data, String format) {
        try {
            if(format.equals("dsa_pkcs8")) {
                return parseDsaPrivateKey(data);
            } else if(format.equals("dsa_openssl_asn1")) {
                return parseDsaOpensslKey(data);
            }
        } catch(EncodingException e) {}
        return null;
    }
    
    /**
     * DSA has no RSA form, so this returns null.
     */
    public PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        return null;
    }

    public PublicKey decodePublicKey(byte[] data, String format) {
        DerReader dr = new DerReader();

        try {
            // domain parameters p, q, g, then the BIT STRING holding y
            DerHeader hd =  DerReader.readHeader(data, 0);
            // Enters the outer element, skips one element and restarts there, so the next three
            // INTEGERs read are p, q and g in that order.
            dr.begin(data, data.length, hd.getOffset());

            dr.skipElement();
            dr.begin(data, data.length, dr.getOffset());

            BigInteger p = readInteger(data, dr.getOffset());
            dr.skipElement();
            BigInteger q = readInteger(data, dr.getOffset());
            dr.skipElement();
            BigInteger g = readInteger(data, dr.getOffset());

            // Restarts the reader at offset 0 and skips one element; the header at the resulting
            // offset must be a BIT STRING.
            dr.begin(data, data.length, 0);
            dr.skipElement();
            hd = DerReader.readHeader(data, dr.getOffset());

            if (hd.getTag() != 3) { // BIT STRING
                throw new CertificateEncodingException(
                    Resources.getMessage("164") + ' ' + Resources.getMessage("183"));
            } else if (data[hd.getOffset()] != 0) {
                throw new CertificateEncodingException(
                    Resources.getMessage("184"));
            }

            BigInteger y = readInteger(data, hd.getOffset() + 1);

            return new DSAPublicKeyImpl(p, q, g, y);
        } catch(Exception e) {
            return null;
        }
    }
    
}
