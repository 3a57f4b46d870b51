package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.io.InputStream;

/**
 *  This class represents the Signature of the Server Key Exchange
 *  as a raw, byte array.  
 *
 */
final class RawMessage extends HandshakeMessage
{
    private byte []data;
	private ProtocolVersion encoding;

    /**
     * Constructor.
     */
    RawMessage(InputStream stream, ProtocolVersion pVersion) throws IOException { 
        this.encoding = pVersion;
        // For TLS1 the data is a length-prefixed block. Any other version takes everything left in
        // the stream unprefixed, so this must be the last field.
        if (pVersion.equals(VersionConstants.VERSION_TLS1)){ 
            data = Encoding.readBytes16(stream); 
        }else { 
            data = new byte[stream.available()];
            Encoding.readFully(data, stream);
        } 
    }

    /**
     * Constructor.
     *
     * @param data
     */
    RawMessage(byte []data, ProtocolVersion pVersion){ 
        this.data = data; 
		this.encoding = pVersion;}

    /**
     * Gets the data.
     *
     * @return the data.
     */
    byte []getData()
    {
		return data;
    }

    /**
     * Gets the type of message.
     */
    int getType()
    {
		return 16;
    }
    
    /**
     * Writes the contents of this message to its output
     * stream.
     */
    void writeBody()
    {
        initHandshakeBody(48);
        try {
            // Writing mirrors reading: the prefix is added only for TLS1, so a message that is
            // read and rewritten with the same version keeps its form.
            if (encoding.equals(VersionConstants.VERSION_TLS1)) { 
                Encoding.writeBytes16(data, body);
            } else { 
                body.write(data);
            } 
        } catch (IOException exc) {
        }
    }
}
