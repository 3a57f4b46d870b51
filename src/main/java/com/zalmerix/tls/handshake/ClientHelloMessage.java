package com.zalmerix.tls.handshake;

import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.VersionConstants;
import com.zalmerix.tls.record.Encoding;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * The client hello message is the initiating message for a TLS connection.
 */
final class ClientHelloMessage extends HandshakeMessage {
    private ProtocolVersion version;
    private HandshakeRandom random;
    private SessionId sessionId;
    private CipherSuite[] cipherSuites;

    /**
     * Create a client hello from its parts.
     *
     * @param sessionId - the session id.
     * @param cipherSuites - the cipher list.
     * @param version - the protocol version.
     * @param random - the random value.
     */
    ClientHelloMessage(SessionId sessionId, CipherSuite[] cipherSuites,
            ProtocolVersion version, HandshakeRandom random) {
        this.sessionId = sessionId;
        this.cipherSuites = cipherSuites;
        this.version = version;
        this.random = random;
    }

    /**
     * Create a client hello message by reading from an existing stream.
     * Cipher suites that are not known are skipped.
     *
     * @param input - the byte stream to create the message from.
     */
    ClientHelloMessage(InputStream input) throws java.io.IOException, IllegalArgumentException {
        // Fields are read in wire order: version, random, session id, then the cipher suite list.
        version = new ProtocolVersion(input);
        random = new HandshakeRandom(input);
        sessionId = new SessionId(input);
        int cipherSuitesByteLength = Encoding.readUint16(input);
        // Each suite id takes two bytes, so a 10-byte list gives 5 suites; an odd trailing byte is
        // not read by this loop.
        int cipherSuitesLength = cipherSuitesByteLength/2;
        Vector cipherSuitesVector = new Vector(cipherSuitesLength);
        for (int i = 0; i < cipherSuitesLength; i++) {
            try {
                // Unknown suites are dropped, so the array can be shorter than the list on the
                // wire, or empty.
                CipherSuite suite = AlgorithmLookup.readById(input, VersionConstants.VERSION_TLS1);
                cipherSuitesVector.addElement(suite);
            } catch (NoSuchAlgorithmException nsa) {}
        }
        cipherSuites = new CipherSuite[cipherSuitesVector.size()];
        cipherSuitesVector.copyInto(cipherSuites);
        // These two reads take the compression-methods length and one method byte, matching what
        // writeBody emits; a longer list is not read.
        input.read();
        input.read();
    }

    /**
     * Returns the cipher suites.
     */
    CipherSuite[] getCipherSuites() {
        return cipherSuites;
    }

    /**
     * Get the message type.
     */
    int getType() {
        // 1 is the client_hello handshake type.
        return 1;
    }

    /**
     * Returns the protocol version of this hello message.
     */
    ProtocolVersion getVersion() {
        return version;
    }

    /**
     * Returns the random value of this hello message.
     */
    HandshakeRandom getRandom() {
        return random;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Writes the message body to a stream.
     */
    void writeBody() {
        initHandshakeBody(128);
        try {
            body.write(version.toBytes());
            body.write(random.copyBytes());
            body.write(sessionId.toBytes());
            // The length is in bytes, two per suite; for example, 3 suites give 6.
            body.write(Encoding.encodeUint16(2*cipherSuites.length));
            for (int i = 0; i < cipherSuites.length; i++) {
                int id = cipherSuites[i].getId();
                // The high byte is written before the low byte, and write(int) keeps only the low
                // eight bits.
                body.write(id>>8);
                body.write(id);
            }
            body.write(1); //compressionMethods length
            body.write(0); //compressionMethod[0] NULL
        } catch (IOException ex) {}
    }
}
