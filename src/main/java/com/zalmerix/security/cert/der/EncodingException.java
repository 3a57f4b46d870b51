package com.zalmerix.security.cert.der;

/**
 * Thrown when an encoded key or structure is badly formed.
 */
public class EncodingException extends Exception {
    /**
     * The message is the only detail kept. There is no cause.
     */
    public EncodingException(String message) {
        super(message);
    }
}
