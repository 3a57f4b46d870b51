package com.zalmerix.ecc.rsa;

/**
 * A padding that tells the largest input that fits a given output size.
 */
public interface outputSizeSelectable {
    int maxIn(int maxOutLen);
}
