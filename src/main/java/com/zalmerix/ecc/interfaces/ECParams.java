package com.zalmerix.ecc.interfaces;

/**
 * The domain parameters of a named curve.
 */
public interface ECParams {
    /**
     * The name the curve was looked up by.
     */
    String getName();
}
