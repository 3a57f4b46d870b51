package com.zalmerix.tls.handshake;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 *  This abstract class represents the current state of the handshake protocol.
 *  This class is extended to allow the handler of each message to handler the
 *  data appropriately.
 */
abstract class HandshakeState implements HandshakeType
{
	/**
	 * All states share the context they were built with, and they move the handshake on through
	 * owner.setState, as HelloHandler does.
	 */
	protected HandshakeContext owner;

    /**
     * Constructor.
     */
    HandshakeState(HandshakeContext owner)
    {
		this.owner = owner;
    }

    /**
     * Processes the given message.
     *
     * @param msg the message to process
     */
    abstract void process(HandshakeMessage msg) throws 
        IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException;
}
