package com.zalmerix.tls.handshake;

/**
 * A hello request message, by which a server asks the client
 * to start a new handshake.
 */
final class HelloRequestMessage extends HandshakeMessage {
    int getType() {
        return 0;
    }

    void writeBody() {
        // A hello request has an empty body.
        initHandshakeBody(0);
    }
}
