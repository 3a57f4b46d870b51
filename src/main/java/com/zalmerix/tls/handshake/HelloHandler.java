/*
 * Handles the hello state of the handshake. For message type 0 it builds a client hello from
 * owner's session id, offered cipher suites and version, and sends it: an Ssl2ClientHello when the
 * version reports a two-byte hello, otherwise a ClientHelloMessage. It then stores that hello's
 * random bytes through owner.setServerRandom and switches owner to a new KeyExchangeState. Any
 * other type sends Alert(2, 10) instead.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;

/**
 *  This class represents the hello state of the handshake protocol.
 *
 *
 */
final class HelloHandler extends HandshakeState
{
    /**
     * Constructor.
     */
    HelloHandler(HandshakeContext owner)
    {
        super(owner);
    }

    /**
     * Processes the hello message.
     *
     * @param msg the message to process
     */
    void process(HandshakeMessage msg) throws IOException
    {
        SessionId certParams = owner.getSessionId();
        switch (msg.getType()) {
        case 0:
            ProtocolVersion clientVersion = owner.getVersion();
            ClientHelloMessage helloMsg = null;
            CipherSuite cipherSuites[] = owner.getOfferedCipherSuites();
            HandshakeRandom serverRandom;
            // The two-byte form takes a 16-byte random as raw bytes. The random that gets recorded
            // is read from the toClientHello conversion, not taken from the array passed in.
            if (clientVersion.isTwoByteHello()) {
                Ssl2ClientHello ssl2Hello = 
                    new Ssl2ClientHello(certParams,
                                    cipherSuites, 
                                    clientVersion, 
                                    new HandshakeRandom(16).copyBytes());
                serverRandom = (ssl2Hello.toClientHello()).getRandom();
                owner.sendMessage(ssl2Hello);
            } else {
                helloMsg =
                    new ClientHelloMessage(certParams,
                                           cipherSuites, 
                                           clientVersion, 
                                           new HandshakeRandom());
                serverRandom = helloMsg.getRandom();
                
                owner.sendMessage(helloMsg);
            }
            // Runs after either hello is sent and before the state change, so the stored value is
            // set by the time KeyExchangeState is installed.
            owner.setServerRandom(serverRandom.getBytes());

            //Move onto key exchange state:
            owner.setState(new KeyExchangeState(owner));
            break;
        default:
            // An unexpected type leaves owner's state unchanged; only the alert is sent.
            Alert alert = new Alert(2, 10);
            owner.sendAlert(alert);
            break;
        }
    }

}
