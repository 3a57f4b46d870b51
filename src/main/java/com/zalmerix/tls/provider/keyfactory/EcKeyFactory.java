/*
 * Decodes elliptic-curve private and public keys through the KEYFAC transform against the fixed
 * curve sect163k1. It wraps the resulting specs in the provider's EC key adapters. Both decode
 * methods ignore format and re-initialise the shared transform before decoding.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.key.ECPrivateKeyAdapter;
import com.zalmerix.tls.provider.key.ECPublicKeyAdapter;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class EcKeyFactory extends KeyFactoryAdapter {
    /**
     * Passed to every decode call, so all keys are decoded with these curve parameters.
     */
    private static final ECParams curveParams = CurveList.byName("sect163k1");
    private CryptoTransform transform;
    public EcKeyFactory() {
        // Sets point compression to mode 2 on the configuration from SystemConfig.getConfig each
        // time a factory is built.
        SystemConfig.getConfig().setPtCompression(2);
        transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "KEYFAC");
    }
    
    public PrivateKey decodePrivateKey(byte[] data, String format) {
        transform.init(5, new Object[] { ECPrivateKey.class, curveParams }, null);
        // The result is cast to ECPrivateKeySpec, so the transform must return that type or a
        // ClassCastException follows.
        ECKey key = (ECKey)transform.transformToObject(data, 0, data.length, true);
        return new ECPrivateKeyAdapter((ECPrivateKeySpec)key);
    }

    public PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        return null;
    }
    
    public PublicKey decodePublicKey(byte[] data, String format) {
        transform.init(5, new Object[] { ECPublicKey.class, curveParams }, null);
        ECKey key = (ECKey)transform.transformToObject(data, 0, data.length, true);
        return new ECPublicKeyAdapter((ECPublicKeySpec)key);
    }
}
