/*
 * Keeps one process-wide instance; getConfig always returns that same object, whose
 * point-compression and hash-type values are set through the setters.
 */
package com.zalmerix.ecc.system;

/**
 * Settings shared by every elliptic-curve transform.
 */
public final class SystemConfig {
    private static final SystemConfig config = new SystemConfig();

    private int ptCompression;
    private int hashType;

    public static SystemConfig getConfig() {
        return config;
    }
    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }
    public void setHashType(int hashType) {
        this.hashType = hashType;
    }
}
