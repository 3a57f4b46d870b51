package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.record.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The identifier of an SSL session.  This
 * is a value between 0 and 32 bytes long.
 * 
 */
public final class SessionId implements Serializable {

	/** Session ID bytes */
	private byte[] id;
	/** Byte array to denote the empty session ID */
	private static final byte[] EMPTY_MARKER=new byte[1];

	/**
	 * Creates an empty session ID
	 */
	public SessionId() {
		this.id=new byte[0];
	}

	/**
	 * Creates a new session id by reading 
	 * from a stream.
	 * @param is input stream to read from
	 * @throws IOException if an error occurs reading from <code>is</code>
	 */
	public SessionId(InputStream is) throws IOException {
		int len=is.read();
		// read() gives -1 at end of stream, which is rejected here along with lengths over 32, so
		// 0 to 32 bytes are accepted.
		if(len>32 || len<0) throw new IOException();
		this.id=new byte[len];
		Encoding.readFully(this.id,is);
	}

	/**
	 * Creates a new SessionId by reading it from an input stream.
	 * @param is the input stream to read the session ID from
	 * @param len the length of the session ID
	 * @exception IOException if error occurs
	 */
	public SessionId(InputStream is,int len) throws IOException {
		// Only lengths 0 and 16 are accepted here.
		if(len!=0 && len!=16) throw new IOException();
		this.id=new byte[len];
		Encoding.readFully(this.id,is);
	}

	/**
	 * Creates a new session ID using random bytes
	 * @param sr random number generator
	 */
	public SessionId(SecureRandom sr) {
		// Always exactly 16 bytes.
		id=new byte[16];
		sr.nextBytes(id);
	}

	/**
	 * Creates a new session ID.
	 * <code>id</code> cannot be longer
	 * than 32 bytes
	 * @param id the session ID
	 */
	public SessionId(byte[] id) {
		setId(id);
	}

	/**
	 * Determines if an object is logically equal to this one.
	 * True is returned if the object is a session ID and
	 * if the session IDs are equal.
	 * @return true if equal, false otherwise
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof SessionId)) return false;
		SessionId that=(SessionId)obj;
		if(this.id.length!=that.id.length) return false;
		for(int i=0; i<this.id.length; ++i) {
			if(this.id[i]!=that.id[i]) return false;
		}
		return true;
	}

	/**
	 * Gets the session ID bytes
	 * @return session ID bytes
	 */
	public byte[] getId() {
		return id;
	}

	/**
	 * Generates a hash code for this session ID.
	 * The hash is derived from the last two
	 * bytes in this session ID.
	 * @return a hash for this session ID
	 */
	public int hashCode() {

		// cases where session ID is less than 2 bytes long
		// get same hash
		int len=id.length;
		if(len<2) return 0;
		// Equal IDs give equal hashes, which keeps hashing consistent with equals. For trailing
		// bytes 3 and 5, (3<<1)&5 = 6&5 = 4. Bytes are sign-extended, so negative values are
		// possible.
		return (id[len-2]<<1)&id[len-1];
	}

	/**
	 * Determines if this is an empty session ID.
	 * An empty session ID holds no session ID bytes.
	 * @return true if this is an empty session ID
	 */
	public boolean isEmpty() {
		return (id.length==0);
	}

	/**
	 * Sets the session ID.
	 * <code>id</code> cannot be longer than 32 bytes
	 * @param id the session ID
	 */
	public void setId(byte[] id) {
		if(id==null || id.length>32) {
			throw new IllegalArgumentException(Resources.getMessage("173"));
		}
		// The array is kept, not copied, and getId returns it. Changing its bytes after the ID is
		// used as a cache key breaks lookups.
		this.id=id;
	}
	
	/**
	 * Gets this session ID in binary format
	 * @return the bytes that represent this SessionID
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream baos=new ByteArrayOutputStream(33);
		try {
			// An empty ID is written as the one-byte EMPTY_MARKER, so output is never empty.
			// Otherwise a length byte precedes the bytes: a 16-byte ID gives 17 bytes, and at most
			// 33 matches the buffer size.
			if(id.length==0) {
				baos.write(EMPTY_MARKER);
			} else {
				baos.write(id.length);
				baos.write(id);
			}
		} catch(IOException ioe) { }
		byte[] ret=baos.toByteArray();
		return ret;
	}
}
