package com.zalmerix.tls.handshake;

import com.zalmerix.tls.protocol.Encoding;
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
            this.ecPublicKey = (TlsPublicKey)KeyFactoryAdapter.getInstance("EC").decodePublicKey(Encoding.readVector16(buffer), null);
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
        this.reserve(data.length);

        try {
            Encoding.writeBytes(data, this.body);
        } catch (IOException e) {
            ;
        }

    }
}
