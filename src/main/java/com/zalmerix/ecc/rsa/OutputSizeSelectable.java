package com.zalmerix.ecc.rsa;

/**
 * A padding that tells the largest input that fits a given output size.
 */
public interface OutputSizeSelectable {
    /**
     * Returns the largest input length whose padded output still fits maxOutLen bytes.
     */
    int maxIn(int maxOutLen);
}
