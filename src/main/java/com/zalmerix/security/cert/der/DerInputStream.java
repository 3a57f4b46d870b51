package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 *  A DER input stream, used for parsing ASN.1 DER-encoded data such as that found in X.509 certificates.
 */
final class DerInputStream {


    /*
     * The buffer incorporates the concept of a mark to allow for mark/reset
     * functionality.
     */
    DerInputBuffer input;

    /**
     *  Create a DER input stream from a buffer.
     */
    DerInputStream(DerInputBuffer buf) {
        input = buf;
		
        // set the mark to the limit of the stream
        input.mark(Integer.MAX_VALUE);
    }

    /**
     * Create a DER input stream from data.
     */
    public DerInputStream(byte[] data) {
        input = new DerInputBuffer(data);
     
        // set the mark to the limit of the stream
        input.mark(Integer.MAX_VALUE);
    }

    /**
     * Returns the number of bytes available to be read.
     * @return the number of remaining bytes.
     */
    public int available() {
        return input.available();
    }

    /**
     * Get a bit string from the input buffer.
     * @return a bit string, or null if it has unused bits.
     */
    public byte[] readBitString()
        throws IOException {

        int lengthTag;

        int tag = input.read();
        if (tag != DerHeader.TAG_BIT_STRING)
            throw new IOException(Resources.getMessage("56"));

        lengthTag = readLength(input);
        // The length must cover at least the leading unused-bits byte.
        if (lengthTag < 1)
            throw new IOException(Resources.getMessage("113"));

        int unusedBits = input.read();
        // Only whole-byte bit strings are returned. On null, the content bytes after the
        // unused-bits byte are left unread in the stream.
        if (unusedBits != 0) {
            return null;
        }

        // The unused-bits byte is counted in the length but is not part of the returned data.
        lengthTag--;
        byte[] retval = new byte[lengthTag];
        int len = input.read(retval);
        if (len != lengthTag)
            throw new IOException(Resources.getMessage("113"));
        return retval;
    }

    /**
     * Get a single byte from the input stream.
     * @return a byte.
     */
    int readUnsignedByte() throws IOException {
        // Masking gives 0..255. An end-of-stream -1 from read() comes back as 255.
        return (0xff & input.read());
    }

    /** 
     * Read exactly buf.length bytes from the input stream.
     */

    public void readFully(byte[] buf) throws IOException {

        int len = input.read(buf);
        // A short read is an error rather than a partial result.
        if (len != buf.length)
            throw new IOException(Resources.getMessage("117"));
    }

    /**
     * Read a DER element from the input stream.
     */

    public DerValue readValue() throws IOException {

        return new DerValue(input);
    }

    /**
     * Read a DER integer value from the input stream.
     */
    public DerInteger readInteger()
        throws IOException {

        if (input.read() != DerHeader.TAG_INTEGER)
            throw new IOException(Resources.getMessage("33"));
         // The tag and length are consumed here; the buffer parses only the content bytes.
         int length=readLength(input);

     
        return input.readIntegerValue(length);
    }
    
   
	/**
	* Read a length from the DER input stream.
	*
	*/
    int getLength() throws IOException {
	    return readLength(input);
    }
  	
    
    /**
     * Read a length from the input stream, in either the
     * <em>short</em> or the <em>long</em> form.
     */
	static int readLength(InputStream input) throws IOException {
	    // Short form: with the high bit clear, the byte itself is the length (0..127). Long form:
	    // the low 7 bits give the number of following length bytes. Only 1 to 4 are accepted; 0
	    // would be the indefinite form. An end-of-stream -1 has the high bit set and fails the
	    // range check.
	    int value,lengthByte = input.read();
	
	    // NOTE: BER indefinite length is not supported
	
	    if ((lengthByte & 0x80) != 0) { // long form
	        int tmp=lengthByte & 0x7f;
	        if (tmp>4 || tmp<=0){
	        	throw new IOException(Resources.getMessage("120")+tmp+","+(tmp==0?Resources.getMessage("55"):Resources.getMessage("122"))); 
	        }
	        value = 0;
	        while (tmp>0) {
	            tmp--;
	            // Length bytes are big-endian: 0x82 0x01 0x00 gives 256.
	            value = (value << 8) 
	                        + (0xff & input.read());
	        }
	    } else { // short form
	        value = lengthByte;
	    }
	
	    return value;
	}
    /**
     * Read a null from the input stream.
     */
    public void readNull()
        throws IOException {

        // The length byte is read only if the tag matched. A NULL must have length 0.
        if (input.read() != DerHeader.TAG_NULL || input.read() != 0)
            throw new IOException(Resources.getMessage("6"));
    }

    /**
     * Get an Object Identifier from the input buffer.
     */
    public ObjectIdentifier readObjectIdentifier()
        throws IOException {

        return new ObjectIdentifier(this);
    }

    /**
     * Get an octet string and return an octet string read from the stream.
     */
    public byte[] readOctetString()
        throws IOException {

        int lengthTag;
        int tag = input.read();
        if (tag != DerHeader.TAG_OCTET_STRING)
            throw new IOException(Resources.getMessage("32"));
        lengthTag = readLength(input);
        byte[] retval = new byte[lengthTag];
        int len = input.read(retval);
        if (len != lengthTag)
            throw new IOException(Resources.getMessage("117"));
        return retval;
    }

    /**
     * Gets a DER-encoded sequence of data.
     */
     public DerValue[] readSequence(int startLen)
        throws IOException { 

        if (input.read() != DerHeader.TAG_SEQUENCE)
            throw new IOException(Resources.getMessage("118"));
        return readElements(startLen);
    }

    /**
     * Gets a DER-encoded set of data.
     */
    public DerValue[] readSet(int startLen)
        throws IOException {

        if (input.read() != DerHeader.TAG_SET)
            throw new IOException(Resources.getMessage("112"));
        return readElements(startLen);
    }

    /**
     * Gets a DER-encoded set of data, optionally accepting a tag other than SET.
     */
    public DerValue[] readTaggedSet(int startLen,
        boolean allowOptional)
        throws IOException {

        // If the optional clause was set in the schema specification,
        // an ASN1_CONTEXT tag may or may not be present
        int tag = input.read();
        // With allowOptional, any tag byte is consumed and the contents are still parsed as a set.
        if (!allowOptional && (tag != DerHeader.TAG_SET))
            throw new IOException(Resources.getMessage("112"));
        return readElements(startLen);
    }

    /**
     * Convenience function to mark the limit of the input stream.
     * @param readlimit the maximum number of bytes that can be read before the mark becomes invalid.
     */
    public void mark(int readlimit) {
        input.mark(readlimit);
    }

    public int getPosition()
        throws IOException {

        return input.getPosition();
    }


    /**
     * Private helper that reads data elements.
     * @param startLen estimated size of the sequence/set/
     * @return array of sequence or set elements
     */

    protected DerValue[] readElements(int startLen)
        throws IOException {
     
        int lengthTag = readLength(input);
        // An empty set or sequence returns at once without reading further.
        if (lengthTag == 0) {
            return (new DerValue[0]);
        }

        DerInputStream sub;
        // If the element fills the rest of the stream, parse in place. Otherwise a sub-stream
        // limited to lengthTag bytes is used, and this stream skips past them so the caller
        // continues after the element.
        if (input.available() == lengthTag) {
            sub = this;
        } else {
            sub = subStream(lengthTag, true);
        }
        
        
        // create a vector to hold the object and continue loading until we have read all the data
        Vector newSet = new Vector(startLen,5);
        // At least one element is read, since lengthTag is nonzero here. Reading stops when the
        // sub-stream is exhausted.
        do {
            // Create marshaled value read from stream and accumulate into set or sequence
			DerValue v=new DerValue(sub.input);
			
            newSet.addElement(v);

        } while (sub.available() > 0);
        if (sub.available() != 0)
            throw new IOException(Resources.getMessage("149"));

        // Create the final value based on the available data in the stream.
        int max = newSet.size();
        DerValue[] result = new DerValue[max];
        for (int i = 0; i < max; i++)
            result[i] = (DerValue) newSet.elementAt(i);

        return result;
    }

    /**
     * Convenience function to reset the input stream to the marked position.
     */
    public void reset() {
        input.reset();
    }
    
    /**
     * Makes a new DER input stream over the next size bytes,
     * optionally skipping them in this stream.
     */
    public DerInputStream subStream(int size, boolean do_skip)
        throws IOException {

        // This allows nested streams for constructed types.
        DerInputBuffer newbuf = input.copyWithMark();
        
        // The copy is limited to size bytes. With do_skip, this stream moves past them so the
        // element is not read twice.
        newbuf.setLimit(size);
        if (do_skip) {
            input.skip(size);
        }

        return new DerInputStream(newbuf);
    }
}
