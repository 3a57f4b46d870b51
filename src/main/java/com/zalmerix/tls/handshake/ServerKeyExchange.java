/*
 * Parses or carries an RSA ServerKeyExchange (type 12): the key built from modulus and exponent,
 * the raw bytes they came from for signature checking, and the signature.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.provider.KeyFactoryAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

final class ServerKeyExchange extends HandshakeMessage {
    private RSAPublicKey publicKey;
    private byte[] signedParams;
    private byte[] signature;

    ServerKeyExchange(final ByteArrayInputStream bais) throws IOException {
        byte[] modulus = Encoding.readBytes16(bais);
        byte[] exponent = Encoding.readBytes16(bais);
        // reset goes back to the stream's mark, which must sit at the start of the params so the
        // same bytes are re-read raw. The two 2-byte length prefixes add 4: a 128-byte modulus and
        // a 3-byte exponent give 135 bytes.
        bais.reset();
        this.signedParams = new byte[modulus.length + exponent.length + 4];
        Encoding.readFully(this.signedParams, bais);
        this.signature = Encoding.readBytes16(bais);
        // Signum 1 reads both arrays as unsigned, so a leading high bit does not make them
        // negative.
        BigInteger mod = new BigInteger(1, modulus);
        BigInteger exp = new BigInteger(1, exponent);

        try {
            this.publicKey = (RSAPublicKey)KeyFactoryAdapter.getInstance("RSA").generateRsaPublicKey(mod, exp);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
    }

    ServerKeyExchange(final byte[] signedParams, final byte[] signature) {
        this.signedParams = signedParams;
        this.signature = signature;
    }

    @Override
	int getType() {
        return 12;
    }

    RSAPublicKey getPublicKey() {
        return this.publicKey;
    }

    byte[] getSignedParams() {
        return this.signedParams;
    }

    byte[] getSignature() {
        return this.signature;
    }

    @Override
	void writeBody() {
        try {
            // The written form is the stored params followed by the stored signature as they are.
            this.initHandshakeBody(this.signedParams.length + this.signature.length);
            this.body.write(this.signedParams);
            this.body.write(this.signature);
        } catch (IOException e) {
            ;
        }

    }
}
