/*
 * Common view of EC keys: the named curve and the raw encoding.
 */
package com.zalmerix.ecc.interfaces;

public interface ECKey {
    ECParams getParams();

    byte[] getEncoded();
}
