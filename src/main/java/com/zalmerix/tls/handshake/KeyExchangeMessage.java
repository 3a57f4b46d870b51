package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.tls.provider.key.DhPublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 *  This class represents the server key exchange message.  The constructor
 *  takes data from a stream and parses this data into its various components.
 *
 *
 */
final class KeyExchangeMessage extends HandshakeMessage
{
    private BigInteger prime;
    private BigInteger generator;
    private BigInteger publicValue;
    private byte []header;
	private byte []signature;
    private DhPublicKey dhParams;
    private DHParams keyPair;
    /**
     * Constructor.
     * This method attempts to parse out each of the DH parameters from
     * the incoming stream and create a new key params.
     * @param stream the stream containing the DH parameters
     * @exception IOException if there is a read error
     */
    KeyExchangeMessage(ByteArrayInputStream stream) throws IOException
    {
        // Three length-prefixed unsigned integers are read in order: prime, generator, then public
        // value.
        byte []primeBytes = Encoding.readBytes16(stream);
        prime = new BigInteger(1, primeBytes);
        byte []generatorBytes = Encoding.readBytes16(stream);
        generator = new BigInteger(1, generatorBytes);
        byte []publicValueBytes = Encoding.readBytes16(stream);
        publicValue = new BigInteger(1, publicValueBytes);
        // Rewinds to the mark so the same bytes can be re-read raw. The 6 covers three 2-byte
        // length prefixes: a 128-byte prime, a 1-byte generator and a 128-byte public value give a
        // 263-byte header.
        stream.reset();
        header = new byte[primeBytes.length + generatorBytes.length + publicValueBytes.length + 6];
        Encoding.readFully(header, stream);
        // The signature is optional. Whatever follows the header is read as one length-prefixed
        // block.
        if (stream.available() > 0) {
            signature = Encoding.readBytes16(stream);
        }
        // dhParams holds the full public key, while keyPair holds only the prime and generator.
        this.dhParams = new DhPublicKey(publicValue, prime, generator);
        this.keyPair = new DHParams(prime, generator);
    }

    /**
     * Constructor.
     *
     * @param header The message header
     * @param signature The signature
     */
    KeyExchangeMessage(byte []header, byte []signature)
    {
        // Built this way, the message holds only header and signature; the numeric fields and keys
        // stay null.
        this.header = header;
		this.signature = signature;
    }

    /**
     * Gets the Header.
     *
     * @return the Header.
     */
    byte []getHeader()
    {
		return header;
    }

    /**
     * Gets the dh parameters.
     *
     * @return the dh parameters.
     */
    DHParams getKeyPair()
    {
		return keyPair;
    }

    /**
     * Gets the dh public key.
     *
     * @return the dh public key.
     */
    DhPublicKey getDhParams()
    {
        return dhParams;
    }

    /*
     * Gets the dh generator value.
     *
     * @return the dh generator value.
     */
    BigInteger getGenerator()
    {
		return generator;
    }

    /**
     * Gets the type of message.
     */
    int getType()
    {
		return 12;
    }

    /**
     * Gets the dh prime.
     *
     * @return the dh prime.
     */
    BigInteger getPrime() { return prime; }

    /**
     * Gets the signature.
     *
     * @return the signature value.
     */
    byte []getSignature()
    {
		return signature;
    }

    /**
     * Gets the dh public value.
     *
     * @return the dh public value.
     */
    BigInteger getPublicValue()
    {
		return publicValue;
    }

    /**
     * Writes the contents of this server key exchange message to its output
     * stream.
     */
    void writeBody()
    {
        try {
            // The body is the header followed by the signature, with no extra prefix between them.
            initHandshakeBody(header.length + signature.length);
            body.write(header);
            body.write(signature);
        } catch (IOException exc) {
        }
    }
}
