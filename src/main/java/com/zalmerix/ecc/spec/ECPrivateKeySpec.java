/*
 * Private-key form of ECKeySpec; the scheme classes store a padded scalar in it.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;

public final class ECPrivateKeySpec extends ECKeySpec implements ECPrivateKey {
    public ECPrivateKeySpec(byte[] encoded, ECParams params) {
        super(encoded, params);
    }
}
