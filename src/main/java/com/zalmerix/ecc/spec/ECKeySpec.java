/*
 * Holds a key's raw bytes and curve for the two public spec classes; the bytes are cloned in and
 * out, so changes to a caller's array do not reach the stored copy. Algorithm is EC and format
 * RAW.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;

/**
 * A key as its raw encoding on a named curve.
 */
abstract class ECKeySpec {
    private final byte[] encoded;
    private final ECParams params;

    ECKeySpec(byte[] encoded, ECParams params) {
        this.encoded = (byte[])encoded.clone();
        this.params = params;
    }
    public ECParams getParams() {
        return params;
    }
    public byte[] getEncoded() {
        return (byte[])encoded.clone();
    }
    public String getAlgorithm() {
        return "EC";
    }
    public String getFormat() {
        return "RAW";
    }
}
