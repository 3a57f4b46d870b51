package com.zalmerix.tls.handshake;

import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.io.InputStream;

/**
 * A FINISHED handshake message carrying the verify data value.
 * 
 */

final class FinishedMessage extends HandshakeMessage {
	/**
	 * The verify data value.
	 */
	private byte[] verifyData;

	/**
	 * Internal constructor.
	 * 
	 * @param in          The input stream.
	 * @param keyExchange The current protocol version.
	 */
	FinishedMessage(InputStream in, ProtocolVersion keyExchange) {
		try {
			// SSL 3.0 verify data is 36 bytes (MD5 and SHA-1 halves), and every other version uses
			// 12. This matches computeFinished.
			if (keyExchange.equals(VersionConstants.VERSION_SSL3)) {
				verifyData = new byte[36];
			} // End if then
			else {
				verifyData = new byte[12];
			} // End else
			// A single read call fills the array. Bytes it does not supply stay zero, and an
			// IOException is swallowed.
			in.read(verifyData);
		} // End try
		catch (IOException e) {
		} // End catch
	} // End constructor

	/**
	 * Constructs a FINISHED HandshakeMessage from a verify data value.
	 * 
	 * @param verifyData The value to verify.
	 */
	FinishedMessage(byte[] verifyData) {
		// The array is kept as given, not copied.
		this.verifyData = verifyData;
	} // End constructor

	/**
	 * Returns the type of this message.
	 * 
	 * @return The type.
	 */
	int getType() {
		return 20;
	} // End method getType

	/**
	 * Returns the verify data value.
	 * 
	 * @return The verifyData value.
	 * 
	 * 
	 */
	byte[] getVerifyData() {
		return verifyData;
	} // End method getVerifyData

	/**
	 * Initializes the body of this HandshakeMessage.
	 */
	void writeBody() {
		// The body length equals the verify data length. For TLS, 12 bytes give a 16-byte payload.
		initHandshakeBody(verifyData.length);

		try {
			body.write(verifyData);
		} // End try
		catch (IOException e) {
		} // End catch
	} // End method writeBody

} // End class FinishedMessage
