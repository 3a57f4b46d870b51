package com.zalmerix.security.cert.encryption;

/**
 * Checked failure from PemDecryptor: a missing cipher or digest algorithm, or invalid padding
 * after decryption.
 */
public final class CryptoException extends Exception {

    /**
     * Create a <code>CryptoException</code> with <code>null</code> as its error
     * detail message.
     */
    public CryptoException() {
        super();
    }

    /**
     * Create a <code>CryptoException</code> with the given error detail
     * message.
     * 
     * @param message
     *            error detail message.
     */
    public CryptoException(final String message) {
        super(message);
    }
}
