package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the server hello message, which carries the version, the
 * server random, the session id and the cipher suite chosen by the server.
 *
 * 
 */
final class ServerHelloMessage extends HandshakeMessage
{
    private SessionId sessionId;
    private int cipherSuiteId;
    private HandshakeRandom random;
    private ProtocolVersion version;

    /**
     * Constructor.
     *
     * @param sessionId
     * @param cipherSuiteId
     * @param serverRandom
     * @param helloMsgVersion
     */
    ServerHelloMessage(SessionId sessionId, int cipherSuiteId,
                                  HandshakeRandom serverRandom, ProtocolVersion helloMsgVersion)
    {
        this.sessionId = sessionId;
        this.cipherSuiteId = cipherSuiteId;
        this.random = serverRandom;
		this.version = helloMsgVersion;
    }

    /**
     * Constructor.
     *
     * @param stream The InputStream to read the data for this message from
     */
    ServerHelloMessage(InputStream stream) throws IOException
    {
        // Fields are read in wire order: version, 32-byte random, session id, two-byte suite id,
        // and one last byte.
        this.version = new ProtocolVersion(stream);
        this.random = new HandshakeRandom(stream);
        this.sessionId = new SessionId(stream);
        // The first byte is the high byte, so 0x00 then 0x0A gives suite id 0x000A.
        this.cipherSuiteId = stream.read() << 8;
        this.cipherSuiteId |= stream.read();
        // The byte after the suite id is read and dropped; writeBody always writes 0 there.
        stream.read();
    }

    /**
     * Gets the id of the chosen cipher suite.
     *
     * @return the cipher suite id.
     */
    int getCipherSuiteId()
    {
		return cipherSuiteId;
    }

    /**
     * Gets the type of message.
     *
     * @return the type of message.
     */
    int getType()
    {
		// Handshake type 2 is server_hello in SSL 3.0 and TLS.
		return 2;
    }

    /**
     * Gets the message version.
     *
     * @return the message version.
     */
    ProtocolVersion getVersion()
    {
		return version;
    }

    /**
     *  Gets the ServerRandom value
     *
     */
    HandshakeRandom getRandom(){ return random; }

    /**
     * Gets the session id.
     *
     * @return the session id.
     */
    SessionId getSessionId(){ return sessionId; }

    /**
     * Writes the contents of this server hello message to its output
     * stream.
     */
    void writeBody()
    {
        initHandshakeBody(68);
        try {
            // Writes the fields in the same order the stream constructor reads them, so a written
            // message reads back to the same values.
            byte []values = version.toBytes();
            byte []info = random.copyBytes();
            byte []id = sessionId.toBytes();
            body.write(values);
            body.write(info);
            body.write(id);
            // The suite id goes out high byte first, matching the reading constructor.
            body.write(cipherSuiteId >> 8);
            body.write(cipherSuiteId);
            body.write(0);
        } catch (IOException exc) {
        }
    }
}
