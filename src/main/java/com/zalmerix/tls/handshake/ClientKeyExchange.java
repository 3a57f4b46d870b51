/*
 * Carries an elliptic-curve public key as a ClientKeyExchange message (type 16). Reading decodes a
 * 16-bit length-prefixed key through the EC key factory, and writing emits the key's encoding with
 * the same prefix, so the two forms match.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.provider.KeyFactoryAdapter;
import com.zalmerix.tls.provider.tlskey.TlsPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

final class ClientKeyExchange extends HandshakeMessage {
    private TlsPublicKey ecPublicKey = null;

    ClientKeyExchange(final TlsPublicKey ecPublicKey) {
        this.ecPublicKey = ecPublicKey;
    }

    ClientKeyExchange(final InputStream buffer) throws IOException {
        try {
            // A missing EC key factory surfaces as an IOException with the original message.
            this.ecPublicKey = (TlsPublicKey)KeyFactoryAdapter.getInstance("EC").decodePublicKey(Encoding.readBytes16(buffer), null);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
	int getType() {
        return 16;
    }

    public TlsPublicKey getEcPublicKey() {
        return this.ecPublicKey;
    }

    @Override
	void writeBody() {
        byte[] data = this.ecPublicKey.getEncoded();
        this.initHandshakeBody(data.length);

        try {
            Encoding.writeBytes16(data, this.body);
        } catch (IOException e) {
            ;
        }

    }
}
