package com.zalmerix.tls.provider;

/**
 * The pads (0x36 is '6', 0x5c is '\\'), labels and senders of the SSL 3.0 MAC and handshake
 * hashes and of the TLS 1.0 PRF.
 */
public interface MacSpec {
    /**
     * The pads repeat 0x36 and 0x5C 48 times for MD5 and 40 times for SHA, as the SSL 3.0 MAC and
     * handshake hashes require.
     */
    byte[] MD5_PAD1 = "6".repeat(48).getBytes();
    byte[] MD5_PAD2 = "\\".repeat(48).getBytes();
    byte[] SHA_PAD1 = "6".repeat(40).getBytes();
    byte[] SHA_PAD2 = "\\".repeat(40).getBytes();

    byte[] MASTER_SECRET_LABEL = "master secret".getBytes();
    byte[] KEY_EXPANSION_LABEL = "key expansion".getBytes();
    byte[] CLIENT_WRITE_KEY_LABEL = "client write key".getBytes();
    byte[] SERVER_WRITE_KEY_LABEL = "server write key".getBytes();
    byte[] IV_BLOCK_LABEL = "IV block".getBytes();
    byte[] CLIENT_FINISHED_LABEL = "client finished".getBytes();
    byte[] SERVER_FINISHED_LABEL = "server finished".getBytes();

    /**
     * The four-byte sender values that the SSL 3.0 finished hash takes for the client and the
     * server.
     */
    byte[] SSL3_CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
    byte[] SSL3_SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };
}
