package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.Encoding;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 *  This class represents the DH public value message.
 *
 *
 */
final class DhPublicValueMessage extends HandshakeMessage
{
    BigInteger value;
    
    /**
     * Constructor
     */
    DhPublicValueMessage(InputStream value) throws IOException{ 
        byte[] valueArray = Encoding.readBytes16(value);
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above still gives a
        // positive value; an empty array gives zero.
        this.value =  new BigInteger(1, valueArray);
    }

    /**
     * Constructor
     */
    DhPublicValueMessage(BigInteger value){ this.value = value; }

    /**
     * Gets the type of message.
     */
    int getType()
    {
		return 16;
    }

    /**
     * Gets the value.
     *
     * @return the value.
     */
    BigInteger getValue()
    {
		return value;
    }
    
    /**
     * Writes the contents of this dh public value message to its output
     * stream.
     */
    void writeBody()
    {
        initHandshakeBody(1024);
        try {
            Encoding.writeBytes16(Encoding.toUnsignedBytes(value), body);
        } catch (IOException exc) {
        }
    }
}
