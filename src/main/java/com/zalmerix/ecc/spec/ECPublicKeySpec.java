/*
 * Public-key form of ECKeySpec; the scheme classes store an uncompressed point in it.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPublicKey;

public final class ECPublicKeySpec extends ECKeySpec implements ECPublicKey {
    public ECPublicKeySpec(byte[] encoded, ECParams params) {
        super(encoded, params);
    }
}
