package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.ciphersuite.CipherSuiteConstants;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.record.RecordMessage;
import com.zalmerix.tls.session.ProtocolVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The base class for all handshake messages. This class defines a handshake
 * message type and provides a static method for reading handshake messages.
 * HandshakeMessage is an abstract class, and is extended by other class
 * representing a specific type of handshake message.
 * 
 */

abstract class HandshakeMessage implements RecordMessage, HandshakeType, CipherSuiteConstants {
	/**
	 * The cached message bytes.
	 */
	private byte[] cachedBytes = null;

	/**
	 * The body of this message.
	 */
	protected ByteArrayOutputStream body = null;

	/**
	 * Reads a handshake message from the input stream, given the appropriate cipher
	 * suite and protocol version.
	 * 
	 * @param in          The input stream.
	 * @param cipherSuite The current cipher suite.
	 * @param keyExchange The current protocol version.
	 * @exception IllegalArgumentException Thrown when the HandshakeMessage cannot
	 *                                     be interpreted.
	 * @exception IOException              Thrown when there is an I/O exception
	 *                                     during the read.
	 */

	static HandshakeMessage readMessage(InputStream in, CipherSuite cipherSuite, ProtocolVersion keyExchange)
			throws IllegalArgumentException, IOException {

		HandshakeMessage message = null;
		// The header is one type byte, followed by a body with a 24-bit length prefix.
		int type = in.read();
		// receiveData treats an IOException from these reads as an incomplete message and waits
		// for more data.
		byte[] body = Encoding.readBytes24(in);
		ByteArrayInputStream bodyInput = new ByteArrayInputStream(body);
		// Types 12 and 16 are decoded by the current suite's kind, so the suite must be set before
		// they arrive.
		int kind = cipherSuite.getKind();

		switch (type) {
		case 0:
			message = new HelloRequestMessage();
			break;

		case 1:
			message = new ClientHelloMessage(bodyInput);
			break;

		case 2:
			message = new ServerHelloMessage(bodyInput);
			break;

		case 11:
			message = new CertificateMessage(bodyInput);
			break;

		case 12:
			if ((kind == 1) || (kind == 2) || (kind == 3) || (kind == 4)) {
				message = new KeyExchangeMessage(bodyInput);
			} // End if then
			else if ((kind == 7) || (kind == 8)) {
				message = new ServerKeyExchange(bodyInput);

			} // End if then
			else {
				throw new IllegalArgumentException(Resources.getMessage("67"));
			} // End else

			break;

		case 13:
			message = new CertificateRequestMessage(bodyInput);
			break;

		case 14:
			message = new HelloDoneMessage();
			break;

		case 15:
			message = new CertificateVerify(bodyInput);
			break;

		case 16:
			if ((kind == 1) || (kind == 2) || (kind == 3) || (kind == 4)) {
				message = new DhPublicValueMessage(bodyInput);
			} // End if then
			else if (kind == 5) {
				message = new ClientKeyExchange(bodyInput);
			} // End if then
			else if ((kind == 6) || (kind == 7) || (kind == 8)) {
				message = new RawMessage(bodyInput, keyExchange);
			} // End else if then
			else {
				throw new IllegalArgumentException(Resources.getMessage("67"));
			} // End else
			break;

		case 20:
			message = new FinishedMessage(bodyInput, keyExchange);
			break;

		default:
			// Unknown types raise IllegalArgumentException, which receiveData answers with a fatal
			// alert.
			throw new IllegalArgumentException();
		} // End switch

		// Cache this message's bytes that they don't have to be recomputed
		ByteArrayOutputStream cache = new ByteArrayOutputStream(body.length + 4);

		// The rebuilt header plus body equal the bytes read, so the hashes see the wire form. For
		// example, a 12-byte FINISHED body caches 14 00 00 0C followed by the body.
		cache.write(type);

		Encoding.writeBytes24(body, cache);

		message.cachedBytes = cache.toByteArray();

		return message;
	} // End method readMessage

	/**
	 * Parses a handshake message passed as a single record.
	 * 
	 * @param buf    The bytes of the record.
	 * @param suites The cipher suites.
	 * @exception IllegalArgumentException Thrown when the HandshakeMessage cannot
	 *                                     be interpreted.
	 * @exception IOException              Thrown when there is an I/O exception
	 *                                     during parsing.
	 */

	static HandshakeMessage parseMessage(byte[] buf, Vector suites) throws IllegalArgumentException, IOException {
		HandshakeMessage message = null;

		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		// Only type 1 is recognised here and decoded as Ssl2ClientHello. The whole record buffer is
		// cached as its payload.
		int type = in.read();

		switch (type) {
		case 1:
			message = new Ssl2ClientHello(in, suites);
			// Cache this message's bytes because they don't have to be
			// recomputed
			message.cachedBytes = buf;
			break;

		default:
			throw new IllegalArgumentException();
		} // End switch

		return message;
	} // End method parseMessage

	/**
	 * Returns the message type.
	 * 
	 * @return The message type as a byte.
	 */
	abstract int getType();

	/**
	 * Returns the length of the message.
	 * 
	 * @return The length of the message.
	 */

	public int getLength() {
		if (body == null) {
			writeBody();
		} // End if then
		// The size includes the placeholder header bytes written by initHandshakeBody or initBody.
		return body.size();
	} // End method getLength

	/**
	 * Returns the record content type.
	 * 
	 * @return The content type.
	 */

	public int getContentType() {
		// Content type 22 marks handshake records.
		return 22;
	} // End method getContentType

	/**
	 * Initializes this HandshakeMessage with a 4-byte handshake header for a body
	 * of the specified length.
	 * 
	 * @param length The length of the message.
	 */
	protected void initHandshakeBody(int length) {
		try {
			// Four placeholder bytes reserve room for the type and 24-bit length that getPayload
			// fills in later.
			body = new ByteArrayOutputStream(length + 4);

			// Write a dummy version of the header
			byte[] dummy = new byte[4];
			body.write(dummy);
		} // End try
		catch (IOException e) {
		} // End catch
	} // End method initHandshakeBody

	/**
	 * Initializes this HandshakeMessage with a 1-byte dummy header for a body of
	 * the specified length.
	 * 
	 * @param length The length of the message.
	 */
	protected void initBody(int length) {
		try {
			// Reserves a single placeholder byte, which getPayload overwrites with the type.
			body = new ByteArrayOutputStream(length + 1);

			// Write a dummy version of the header
			byte[] dummy = new byte[1];
			body.write(dummy);
		} // End try
		catch (IOException e) {
		} // End catch
	} // End method initBody

	/**
	 * Writes out the body of this message. The body varies for each message.
	 */
	abstract void writeBody();

	/**
	 * Returns the message payload.
	 * 
	 * @return An array of bytes comprising the message payload.
	 */

	public byte[] getPayload() {
		// The payload is built once. Later changes to body are not reflected.
		if (cachedBytes != null) {
			return cachedBytes;
		} // End if then

		if (body == null) {
			writeBody();
		} // End if then

		byte[] payload = body.toByteArray();
		payload[0] = (byte) getType();

		// The length excludes the header. For example, a 4-byte HelloDone body encodes length 0,
		// giving 0E 00 00 00.
		if (getContentType() != 0) {
			// Write the size of the message (without the 4-byte header)
			System.arraycopy(Encoding.encodeUint24(body.size() - 4), 0, payload, 1, 3);
		} // End if then

		cachedBytes = payload;

		return payload;
	} // End method getPayload

} // End class HandshakeMessage
