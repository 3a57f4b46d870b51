package com.zalmerix.tls.provider.key;

import java.security.Key;

/**
 * <b>KEY</b>
 * <p>Minimal implementation of the Key interface.</p>
 */
public final class RawKey implements Key {
    private String algorithm;
    /**
     * Being transient, the key bytes are lost on serialization and come back null.
     */
    private transient byte[] encoded;  // not serialized

    /**
     *
     * @param	encoded         key
     */
    public RawKey(byte[] encoded) {
        this(encoded, "NONE");
    }

    /**
     *
     * @param	encoded         key
     * @param	algorithm       algorithm name
     */
    public RawKey(byte[] encoded, String algorithm) {
        this.encoded = encoded;
        this.algorithm = algorithm;
    }

   /**
     * @see Key#getAlgorithm()
     */
    public String getAlgorithm()
    {
        return this.algorithm;
    }

    /**
     * @see Key#getEncoded()
     */
    public byte[] getEncoded()
    {
        return this.encoded;
    }

    /**
     * @see Key#getFormat()
     */
    public String getFormat()
    {
        return "NONE";
    }
}
