/*
 * Builds, reads or wraps the random value of a hello message.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.record.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a CLIENT or SERVER 'random' record.
 *
 */
final class HandshakeRandom {
    private byte[] bytes;

    HandshakeRandom() {
        this.generate(32);
    }

    HandshakeRandom(final int len) {
        this.generate(len);
    }

    HandshakeRandom(final InputStream source) throws IOException {
        // A random read from a stream is always exactly 32 bytes.
        this.bytes = new byte[32];
        Encoding.readFully(this.bytes, source);
    }

    HandshakeRandom(final byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return this.bytes;
    }

    /**
     * Generated values are the current time in whole seconds as a 4-byte prefix followed by length
     * - 4 random bytes; the default 32 gives 4 + 28.
     */
    private void generate(final int length) {
        try {
            byte[] rand = new byte[length - 4];
            TlsContext.getSecureRandom().nextBytes(rand);
            long time = System.currentTimeMillis() / 1000L;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(32);
            bos.write(Encoding.encodeUint32((int)time));
            bos.write(rand);
            this.bytes = bos.toByteArray();
        } catch (IOException e) {
            ;
        }

    }

    /**
     * Returns the stored array itself, as getBytes does, so changes by the caller show up here.
     */
    byte [] copyBytes() {
        return this.getBytes();
    }
}
