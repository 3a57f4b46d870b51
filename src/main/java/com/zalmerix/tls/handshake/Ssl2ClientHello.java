/*
 * Converts between an SSL 2.0-format client hello and ClientHelloMessage. Parsing reads the
 * version and three 16-bit lengths, then the suite list, session id and challenge in that order,
 * keeping only suites that are known and in supportedSuites. toClientHello fits the challenge into
 * a 32-byte random, and writeBody emits the same layout.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.VersionConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * A client hello in the SSL 2.0 record format, which a client may send to open an SSL 3.0 or
 * TLS 1.0 handshake.
 */
final class Ssl2ClientHello extends HandshakeMessage {
    private byte[] sessionId;
    private CipherSuite[] cipherSuites;
    private byte[] random;
    private ProtocolVersion version;

    Ssl2ClientHello(final SessionId sessionId, final CipherSuite[] cipherSuites, final ProtocolVersion version, final byte[] random) {
        this.sessionId = sessionId.getId();
        this.cipherSuites = cipherSuites;
        this.version = version;
        this.random = random;
    }

    /**
     * The suite count is suitesLen / 3; an id that the lookup rejects is skipped, and reading goes
     * on with the next.
     */
    Ssl2ClientHello(final InputStream buffer, final Vector supportedSuites) throws IOException, IllegalArgumentException {
        this.version = new ProtocolVersion(buffer);
        int suitesLen = Encoding.readUint16(buffer);
        int sessionIdLen = Encoding.readUint16(buffer);
        int clientRandomLen = Encoding.readUint16(buffer);
        int total = suitesLen / 3;
        Vector temp = new Vector(total);

        for(int i = 0; i < total; ++i) {
            try {
                final CipherSuite e = AlgorithmLookup.readById(buffer, VersionConstants.VERSION_SSL2);
                // Known suites missing from supportedSuites are dropped, so the array can be
                // shorter than the count on the wire, even empty.
                if(supportedSuites.contains(e)) {
                    temp.addElement(e);
                }
            } catch (NoSuchAlgorithmException e) {
                ;
            }
        }

        this.cipherSuites = new CipherSuite[temp.size()];
        temp.copyInto(this.cipherSuites);
        this.sessionId = new byte[sessionIdLen];
        Encoding.readFully(this.sessionId, buffer);
        this.random = new byte[clientRandomLen];
        Encoding.readFully(this.random, buffer);
    }

    ClientHelloMessage toClientHello() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        int i;
        // A challenge of at most 32 bytes is left-padded with zeros, and a longer one keeps its
        // last 32. Example: a 16-byte challenge becomes 16 zero bytes followed by the challenge.
        if(this.random.length <= 32) {
            for(i = 0; i < 32 - this.random.length; ++i) {
                baos.write(0);
            }

            baos.write(this.random);
        } else {
            for(i = this.random.length - 32; i < this.random.length; ++i) {
                baos.write(this.random[i]);
            }
        }

        HandshakeRandom random = new HandshakeRandom(baos.toByteArray());
        baos.reset();
        SessionId sessionId = new SessionId(this.sessionId);
        return new ClientHelloMessage(sessionId, this.cipherSuites, this.version, random);
    }

    byte[] getRandom() {
        return this.random;
    }

    CipherSuite[] getCipherSuites() {
        return this.cipherSuites;
    }

    @Override
	int getType() {
        return 1;
    }

    @Override
	public int getContentType() {
        return 0;
    }

    ProtocolVersion getVersion() {
        return this.version;
    }

    byte[] getSessionId() {
        return this.sessionId;
    }

    @Override
	void writeBody() {
        this.initBody(128);

        try {
            ByteArrayOutputStream e = new ByteArrayOutputStream();

            for(int i = 0; i < this.cipherSuites.length; ++i) {
                int id = this.cipherSuites[i].getId();
                // write keeps only the low 8 bits, so these three calls emit the id's low 24 bits,
                // most significant first: 0x010080 gives 01 00 80.
                e.write(id >> 16);
                e.write(id >> 8);
                e.write(id);

                // Ids 3 and 4 are each followed by three more fixed bytes, so they take six bytes
                // in the list and raise the suite length written below.
                switch(id) {
                case 3:
                    e.write(2);
                    e.write(0);
                    e.write(128);
                    break;
                case 4:
                    e.write(1);
                    e.write(0);
                    e.write(128);
                }
            }

            // The three lengths come before the data they describe, in the order the parsing
            // constructor reads them.
            this.body.write(this.version.toBytes());
            Encoding.writeUint16(e.size(), this.body);
            Encoding.writeUint16(this.sessionId.length, this.body);
            Encoding.writeUint16(this.random.length, this.body);
            this.body.write(e.toByteArray());
            this.body.write(this.sessionId);
            this.body.write(this.random);
        } catch (IOException ex) {
            ;
        }

    }
}
