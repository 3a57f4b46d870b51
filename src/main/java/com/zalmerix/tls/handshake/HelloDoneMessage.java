package com.zalmerix.tls.handshake;

/**
 * A '<code>ServerHelloDone</code>' message.
 */

final class HelloDoneMessage extends HandshakeMessage {
	/**
	 * Returns the type of this message.
	 * 
	 * @return The type for the ServerHelloDone message.
	 */

	int getType() {
		return 14;
	} // End method getType

	/**
	 * Initializes the body of this message.
	 */
	void writeBody() {
		// Empty body: only the 4-byte header, with a length field of 0.
		initHandshakeBody(0);
	} // End writeBody

} // End class HelloDoneMessage
