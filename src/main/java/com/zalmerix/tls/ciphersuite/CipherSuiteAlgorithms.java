/*
 * Shared constants for suite definitions: algorithm names in the form the provider adapters are
 * asked for, numeric key-exchange codes, and the names of the MAC variants.
 */
package com.zalmerix.tls.ciphersuite;

public interface CipherSuiteAlgorithms {
    /**
     * Boolean aliases for an entry's on or off state.
     */
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final String NULL_CIPHER = "NullCipher";
    public static final String DES = "DES";
    public static final String DESEDE = "DESede";
    public static final String RC4 = "RC4";
    public static final String RSA_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    public static final String RSA_NO_PADDING = "RSA/ECB/NoPadding";
    /**
     * Key-exchange codes; 0x00 equals the kind value the default NULL suite carries.
     */
    public static final int KEY_EXCHANGE_NULL = 0x00;
    public static final int KEY_EXCHANGE_DH_ANON = 0x01;
    public static final int KEY_EXCHANGE_DHE_DSS = 0x02;
    public static final int KEY_EXCHANGE_DHE_DSS_EXPORT = 0x03;
    public static final int KEY_EXCHANGE_DHE_DSS_EXPORT1024 = 0x04;
    public static final int KEY_EXCHANGE_ECDH_ECDSA = 0x05;
    public static final int KEY_EXCHANGE_RSA = 0x06;
    public static final int KEY_EXCHANGE_RSA_EXPORT = 0x07;
    public static final int KEY_EXCHANGE_RSA_EXPORT1024 = 0x08;
    public static final String DIFFIE_HELLMAN = "DiffieHellman";
    public static final String ECDH = "ECDH";
    public static final String ANONYMOUS = "Anonymous";
    public static final String DSA = "DSA";
    public static final String RSA = "RSA";

    public static final String ECDSA = "ECDSA";
    public static final String SHA = "SHA";
    public static final String MD5 = "MD5";
    public static final String NULL_MAC = "NullMac";
    public static final String HMAC_SHA1 = "HmacSHA1";
    public static final String HMAC_MD5 = "HmacMD5";
    /**
     * MAC names for SSL 3.0, which KeyExchange chooses in place of HMAC when that protocol is in
     * use.
     */
    public static final String SSL3_MAC_SHA = "SSL3MAC_SHA";
    public static final String SSL3_MAC_MD5 = "SSL3MAC_MD5";
}
