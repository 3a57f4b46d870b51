package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.CertificateStore;
import com.zalmerix.tls.SessionCache;
import com.zalmerix.tls.ciphersuite.AlgorithmLookup;
import com.zalmerix.tls.ciphersuite.CipherSuiteConstants;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.KeyExchange;
import com.zalmerix.tls.record.ChangeCipherSpecMessage;
import com.zalmerix.tls.record.RecordOutputStream;
import com.zalmerix.tls.record.RecordState;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.MacSpec;
import com.zalmerix.tls.session.Connection;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.Session;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * HandshakeContext is an abstraction of the handshake protocol that allows
 * client- and server-side agents to cooperatively establish secure sessions. It
 * helps process handshake messages, generate handshake messages, and generates
 * cryptographic parameters, including the session master secret.
 */

public final class HandshakeContext implements VersionConstants, MacSpec,
		CipherSuiteConstants {

	/**
	 * Handshake flags, indexed by INDEX_PENDING and INDEX_ACTIVE.
	 */
	private boolean[] flags = new boolean[2];

	/**
	 * Index of the flag that requests the extended cipher suite list in the next
	 * client hello.
	 */
	public static final int INDEX_PENDING = 0;

	/**
	 * Index of the flag that is set once the extended cipher suite list was sent.
	 */
	public static final int INDEX_ACTIVE = 1;

	/**
	 * Issuers of trusted authorities.
	 */
	private Principal[] acceptedIssuers;

	/**
	 * Peer certificates.
	 */
	private X509Certificate[] peerCertificates;

	/**
	 * The current state of the handshaking process.
	 */
	private HandshakeState state = null;

	/**
	 * Bytes of a handshake message that has not been received completely yet.
	 */
	private ReplayableInputStream inputBuffer = new ReplayableInputStream(new byte[0]);

	/**
	 * Passed after serverRandom in every PRF and key derivation call in this class; set through
	 * setClientRandom.
	 */
	private byte[] clientRandom = null;

	/**
	 * Assigned by negotiateKeyExchange from the random of the hello it sends, or through
	 * setServerRandom.
	 */
	private byte[] serverRandom = null;

	/**
	 * Pre-master secret.
	 */
	private byte[] preMasterSecret = null;

	/**
	 * Master secret.
	 */
	private byte[] masterSecret = null;

	/**
	 * The negotiated cipher suite.
	 */
	private CipherSuite cipherSuite = CipherSuiteConstants.NULL_WITH_NULL_NULL;

	/**
	 * The protocol version to use for the handshake.
	 */
	private ProtocolVersion version;

	/**
	 * The protocol version offered in the handshake.
	 */
	private ProtocolVersion offeredVersion;

	/**
	 * The certificate types that the server asked for.
	 */
	private byte[] certificateTypes;

	/**
	 * The connection this handshake runs on.
	 */
	private Connection connection;

	/**
	 * An adapter to a MD5 digest implementation used in the handshake.
	 */
	private DigestAdapter md5Hash;

	/**
	 * An adapter to a SHA digest implementation used in the handshake.
	 */
	private DigestAdapter shaHash;

	/**
	 * Validates peer certificate chains for the handshake states, which reach it through
	 * getCertificateStore.
	 */
	private CertificateStore certificateStore;

	/**
	 * All parameter constructor.
	 * 
	 * @param sess      The connection.
	 * @param certStore The certificate store.
	 */
	public HandshakeContext(Connection sess, CertificateStore certStore) {
		connection = sess;
		certificateStore = certStore;
		// Both versions start as the connection's version. setVersion and
		// setOfferedVersion can later move them apart.
		offeredVersion = sess.getVersion();
		version = offeredVersion;
		// Neither flag is set yet: no extended list has been requested or sent.
		flags[INDEX_ACTIVE] = false;
		flags[INDEX_PENDING] = false;
	} // End constructor

	// Miscellaneous

	/**
	 * Pads a message in the PKCS#1 block type 1 scheme:
	 * <p>
	 * 
	 * <code>
	 * 00|01|FF..FF|00|raw message
	 * </code>
	 * 
	 * @param length The length to pad to.
	 * @param raw    The raw message to pad.
	 * 
	 * @return The padded message, or an empty array if there is no room for
	 *         padding.
	 */
	public byte[] padBlock(int length, byte[] raw) {
		// This array is returned when raw leaves fewer than four free bytes. The three framing
		// bytes need room, plus at least one FF byte.
		byte[] result = new byte[0];

		// No room for padding
		if (raw.length >= length - 3) {
			return result;
		} // End if then

		result = new byte[length];
		int index = 0;
		result[index++] = (byte) 0x00;
		result[index++] = (byte) 0x01;

		// Fills FF up to the byte before the separator. For example, length 8 and 4 raw bytes give
		// 00 01 FF 00 followed by the 4 raw bytes.
		while (index < length - raw.length - 1) {
			result[index++] = (byte) 0xFF;
		} // End while

		result[index++] = (byte) 0x00;
		System.arraycopy(raw, 0, result, index, raw.length);
		return result;
	} // End method padBlock

	// ALERT-related actions

	/**
	 * Sends a ChangeCipherSpec message and activates the pending write state.
	 */
	public void sendClientFinished() throws IOException {
		// ChangeCipherSpec is written first, before the record layer is switched and the new write
		// state is installed.
		RecordOutputStream out = connection.getRecordOut();
		out.writeMessage(new ChangeCipherSpecMessage());
		connection.setVersion(version);
		KeyExchange security = null;

		// Setup the security parameters and state
		try {
			security = getSession().getSecurityParams();
			security.deriveKeys(serverRandom, clientRandom, isClient());
			// The write side gets the server cipher and MAC. sendClientKeyExchange puts the client
			// pair on the read side.
			out.setState(new RecordState(security.getServerCipher(), security.getServerMac()));
		} catch (NoSuchAlgorithmException e) {
			// When key derivation fails, a fatal handshake failure alert is sent and the new write
			// state is not installed.
			sendAlert(new Alert(2, 40));
		}

	} // end method sendClientFinished

	/**
	 * Activates the cipher by changing the internal state.
	 */
	void activateCipher() {
		// Marks the handshake complete and updates the session cache before resetHashes
		// clears the transcript.
		connection.setHandshakeComplete(true);
		getSession().updateCache(isClient());

		// Support renegotiation
		resetHashes();
	} // End method activateCipher

	/**
	 * Sends a fatal handshake failure alert.
	 */
	void fatalHandshakeFailure() throws IOException {
		sendAlert(new Alert(2, 40));
	} // End method fatalHandshakeFailure

	/**
	 * Sends an alert with the given parameters.
	 * 
	 * @param level The alert level.
	 * @param type  The alert value.
	 */
	void fatalAlert(int level, int type) throws IOException {
		sendAlert(new Alert(level, type));
	} // End method fatalAlert

	/**
	 * Sends an alert message.
	 * 
	 * @param alert The alert to send.
	 */
	void sendAlert(Alert alert) throws IOException {
		connection.sendAlert(alert);
	} // End method sendAlert

	// FINISHED-related actions

	/**
	 * Computes the master secret from the pre-master secret.
	 */
	void computeMasterSecret() throws IOException {
		try {
			// Only TLS 1.0 and SSL 3.0 are handled, and both produce a 48-byte master secret. Any
			// other version falls through to the handshake failure alert.
			if (version.equals(VERSION_TLS1)) {
				masterSecret = KeyExchange.tlsPrf(preMasterSecret, MacSpec.MASTER_SECRET_LABEL, serverRandom,
						clientRandom, 48);
			} else if (version.equals(VERSION_SSL3)) {
				masterSecret = KeyExchange.ssl3Prf(preMasterSecret, serverRandom, clientRandom, 48);
			} else {
				throw new NoSuchAlgorithmException();
			}
		} // End try
		catch (NoSuchAlgorithmException e) {
			// On this path masterSecret is not assigned.
			sendAlert(new Alert(2, 40));
		} // End catch
	} // End method computeMaterSecret

	/**
	 * Creates the security parameters from the master secret and stores them in
	 * the session.
	 */
	void sendFinished() throws IOException {
		KeyExchange security = null;

		try {
			// Needs masterSecret, both randoms, cipherSuite and version in place, so
			// computeMasterSecret has to run first.
			security = new KeyExchange(cipherSuite, masterSecret, serverRandom, clientRandom, version, isClient());
			getSession().setSecurityParams(security);
		} // End try
		catch (NoSuchAlgorithmException e) {
			sendAlert(new Alert(2, 40));
		} // End catch
	} // End method sendFinished

	// Accessor-related methods

	/**
	 * Returns the certificate store.
	 * 
	 * @return The certificate store in this context.
	 * 
	 */
	CertificateStore getCertificateStore() {
		return certificateStore;
	} // End method getCertificateStore

	/**
	 * Returns the peer certificates.
	 * 
	 * @return The peer certificates in this context.
	 * 
	 */
	X509Certificate[] getPeerCertificates() {
		return peerCertificates;
	} // End method getPeerCertificates

	/**
	 * Returns accepted issuers.
	 * 
	 * @return The accepted issuers in this context.
	 * 
	 */
	Principal[] getAcceptedIssuers() {
		return acceptedIssuers;
	} // End method getAcceptedIssuers

	/**
	 * Returns the certificate types that the server asked for.
	 * 
	 * @return The certificate types in this context.
	 * 
	 */
	byte[] getCertificateTypes() {
		return certificateTypes;

	} // End method getCertificateTypes

	/**
	 * Returns the server random field.
	 * 
	 * @return The server random field in this context.
	 * 
	 */
	byte[] getServerRandom() {
		return serverRandom;
	} // End method getServerRandom

	/**
	 * Returns the array of cipher suites offered for negotiation.
	 * 
	 * @return The array of cipher suites.
	 * 
	 */
	CipherSuite[] getOfferedCipherSuites() {
		Vector vector = connection.getCipherSuites();
		// A fresh array is built on every call, so callers can change it without altering the
		// connection's list.
		CipherSuite[] offered = new CipherSuite[vector.size()];
		vector.copyInto(offered);
		return offered;
	} // End method getOfferedCipherSuites

	/**
	 * Returns the offered protocol version.
	 * 
	 * @return The offered protocol version.
	 * 
	 */
	ProtocolVersion getOfferedVersion() {
		return offeredVersion;
	} // End method getOfferedVersion

	/**
	 * Returns a copy of the MD5 hash.
	 * 
	 * @return A copy of the MD5 hash in this context.
	 * @throws CloneNotSupportedException
	 */
	DigestAdapter copyMd5() throws CloneNotSupportedException {

		// The running hash is cloned so it keeps accepting later handshake messages.
		return (DigestAdapter) md5Hash.clone();

	} // End method getMd5Hash

	/**
	 * Finishes a copy of the MD5 hash.
	 * 
	 * @return The final MD5 hash in this context.
	 */
	byte[] finishMd5() {
		// Digests a clone so the running transcript stays open. Returns null if cloning fails.
		try {
			return ((DigestAdapter) md5Hash.clone()).computeDigest();
		} // End try
		catch (CloneNotSupportedException e) {
			return null;
		} // End catch
	} // End method finishMd5

	/**
	 * Returns true if the session is being reused, false otherwise.
	 * 
	 * @return True if the session is being reused.
	 * 
	 */
	boolean isSessionReused() {

		return connection.isEnabledOnly();

	} // End method isSessionReused

	/**
	 * Returns the CipherSuite object in this context.
	 * 
	 * @return The CipherSuite object in this context.
	 * 
	 */
	CipherSuite getCipherSuite() {
		return cipherSuite;
	} // End method getCipherSuite

	/**
	 * Returns the protocol version in this context.
	 * 
	 * @return The protocol version in this context.
	 * 
	 */
	ProtocolVersion getVersion() {
		return version;
	} // End method getVersion

	/**
	 * Returns the Session object in this context.
	 * 
	 * @return The Session object in this context.
	 * 
	 */
	Session getSession() {
		return connection.getSession();
	} // End method getSession

	/**
	 * Returns the SessionId object in this context.
	 * 
	 * @return The SessionId object in this context.
	 * 
	 */
	SessionId getSessionId() {
		return getSession().getSessionId();
	} // End method getSessionId

	/**
	 * Returns the default protocol version in this context.
	 * 
	 * @return The default protocol version in this context.
	 * 
	 */
	ProtocolVersion getDefaultVersion() {
		return connection.getVersion();
	} // End method getDefaultVersion

	/**
	 * Returns the array of handshake flags.
	 * 
	 * @return The array of handshake flags.
	 */
	boolean[] getFlags() {
		// This is the live array, not a copy, so writes by callers change this context's flags.
		return flags;
	}

	/**
	 * Finishes a copy of the SHA hash.
	 * 
	 * @return The final SHA hash in this context.
	 */
	byte[] finishSha() {

		try {
			return ((DigestAdapter) shaHash.clone()).computeDigest();
		} catch (CloneNotSupportedException e) {

			return null;
		}

	} // End method finishSha

	/**
	 * Returns a copy of the SHA hash.
	 * 
	 * @return A copy of the SHA hash in this context.
	 * @throws CloneNotSupportedException
	 */
	DigestAdapter copySha() throws CloneNotSupportedException {
		return (DigestAdapter) shaHash.clone();
	} // End method getShaHash

	/**
	 * Returns the client random field.
	 * 
	 * @return The client random field in this context.
	 * 
	 */
	byte[] getClientRandom() {
		return clientRandom;
	} // End method getClientRandom

	/**
	 * Returns the cache used to store sessions.
	 * 
	 * @return The session cache in this context.
	 * 
	 */
	SessionCache getSessionCache() {
		return connection.getSessionCache();
	} // End method getSessionCache

	/**
	 * Computes the MD5 part of the SSL 3.0 style verify value from the given
	 * handshake hash and the master secret.
	 * 
	 * @param handshakeHash The MD5 handshake hash.
	 * @return The MD5 verify value.
	 * @exception NoSuchAlgorithmException Thrown when there is no such algorithm.
	 */
	byte[] computeMd5Verify(DigestAdapter handshakeHash) throws NoSuchAlgorithmException {
		// Updates the caller's digest in place, so pass a copy (copyMd5) to keep the transcript
		// usable. Result is MD5(master, pad2, MD5(transcript, master, pad1)).
		handshakeHash.updateBytes(masterSecret);
		handshakeHash.updateBytes(MD5_PAD1);
		DigestAdapter md5Verify = DigestAdapter.getInstance("MD5");
		md5Verify.updateBytes(masterSecret);
		md5Verify.updateBytes(MD5_PAD2);
		md5Verify.updateBytes(handshakeHash.computeDigest());
		return md5Verify.computeDigest();
	} // End method computeMd5Verify

	/**
	 * Computes the SHA part of the SSL 3.0 style verify value from the given
	 * handshake hash and the master secret.
	 * 
	 * @param handshakeHash The SHA handshake hash.
	 * @return The SHA verify value.
	 * @exception NoSuchAlgorithmException Thrown when there is no such algorithm.
	 */
	byte[] computeShaVerify(DigestAdapter handshakeHash) throws NoSuchAlgorithmException {

		// Updates the caller's digest in place, so pass a copy (copySha). Result is SHA(master,
		// pad2, SHA(transcript, master, pad1)).
		handshakeHash.updateBytes(masterSecret);
		handshakeHash.updateBytes(SHA_PAD1);
		DigestAdapter shaVerify = DigestAdapter.getInstance("SHA");
		shaVerify.updateBytes(masterSecret);
		shaVerify.updateBytes(SHA_PAD2);
		shaVerify.updateBytes(handshakeHash.computeDigest());
		return shaVerify.computeDigest();
	} // End method computeShaVerify

	/**
	 * Computes the finished verify_data value.
	 * 
	 * @param client Whether this message is from client or server.
	 * @return The value used for the FINISHED message.
	 */
	byte[] computeFinished(boolean client) throws IOException {
		byte[] data = null;

		try {
			// Works on clones so the running transcript hashes are neither finished nor extended.
			DigestAdapter md5Hash = (DigestAdapter) this.md5Hash.clone();
			DigestAdapter shaHash = (DigestAdapter) this.shaHash.clone();

			if (version.equals(VERSION_TLS1)) {
				byte[] label = client ? CLIENT_FINISHED_LABEL : SERVER_FINISHED_LABEL;

				// For TLS, verify_data is 12 bytes of PRF output over the label and both
				// transcript digests.
				data = KeyExchange.tlsPrf(masterSecret, label, md5Hash.computeDigest(), shaHash.computeDigest(),
						12);

			} else if (version.equals(VERSION_SSL3)) {
				// For SSL 3.0, each half is hash(master, pad2, hash(transcript, sender, master,
				// pad1)). MD5 gives 16 bytes and SHA-1 gives 20, 36 in all, matching
				// FinishedMessage's SSL 3.0 length.
				byte[] sender = client ? SSL3_CLIENT_SENDER : SSL3_SERVER_SENDER;

				md5Hash.updateBytes(sender);
				md5Hash.updateBytes(masterSecret);
				md5Hash.updateBytes(MD5_PAD1);

				DigestAdapter md5Verify = DigestAdapter.getInstance("MD5");
				md5Verify.updateBytes(masterSecret);
				md5Verify.updateBytes(MD5_PAD2);
				md5Verify.updateBytes(md5Hash.computeDigest());

				byte[] md5 = md5Verify.computeDigest();

				shaHash.updateBytes(sender);
				shaHash.updateBytes(masterSecret);
				shaHash.updateBytes(SHA_PAD1);

				DigestAdapter shaVerify = DigestAdapter.getInstance("SHA");
				shaVerify.updateBytes(masterSecret);
				shaVerify.updateBytes(SHA_PAD2);
				shaVerify.updateBytes(shaHash.computeDigest());

				byte[] sha = shaVerify.computeDigest();

				data = new byte[md5.length + sha.length];

				System.arraycopy(md5, 0, data, 0, md5.length);
				System.arraycopy(sha, 0, data, md5.length, sha.length);

			} // End IF else
			else {
				throw new NoSuchAlgorithmException();
			} // End else

		} // End try
		catch (NoSuchAlgorithmException e2) {

			// If sendAlert returns, the method returns null.
			sendAlert(new Alert(2, 40));

		} catch (CloneNotSupportedException e) {
			sendAlert(new Alert(2, 40));

		}

		return data;

	} // End method computeFinished

	// Handshake methods

	/**
	 * Derives the keys from the security parameters, activates the pending read
	 * state and switches the record protocol version.
	 */
	public void sendClientKeyExchange() throws IOException {
		try {
			KeyExchange security = getSession().getSecurityParams();
			security.deriveKeys(serverRandom, clientRandom, isClient());
			// The read side gets the client cipher and MAC, the reverse of the write side set in
			// sendClientFinished.
			RecordState state = new RecordState(security.getClientCipher(), security.getClientMac());

			connection.getRecordIn().setState(state);

			// Exchange the next record layer state before writing the next record
			connection.setVersion(version);
		}

		catch (NoSuchAlgorithmException e) {
			sendAlert(new Alert(2, 40));
		}
	} // End method sendClientKeyExchange

	/**
	 * Dispatches an incoming handshake message to the current pending handshake
	 * state.
	 * 
	 * @param message The record to process.
	 */
	private void dispatchMessage(HandshakeMessage message) throws IOException {
		// Finished
		if (message.getType() == 20) {
			// FINISHED is checked before its own bytes are hashed, because verify_data covers only
			// the messages before it.
			verifyFinished(((FinishedMessage) message).getVerifyData());
		} // End if then

		// Update the hashes
		updateHashes(message);

		try {
			// Hashing comes before processing, so a state that snapshots the transcript here
			// includes the current message.
			state.process(message);
		} // End try
		catch (Exception e) {
			// Any exception from a state becomes a handshake failure alert, including a failed
			// cast on an unexpected message type.
			fatalHandshakeFailure();
		} // End catch
	} // End method dispatchMessage

	/**
	 * Receives one or more handshake messages.
	 * 
	 * @param data           The incoming data.
	 * @param availableBytes The number of bytes of data to use.
	 */
	public void receiveData(byte[] data, int availableBytes) throws IOException {
		// Only the first availableBytes of data are read.
		ReplayableInputStream stream = new ReplayableInputStream(data, 0, availableBytes);

		// Complete a message left over from the previous call
		if (inputBuffer.available() > 0) {
			// Leftover bytes from the previous call are placed in front of the new data, and
			// parsing restarts at the first leftover byte.
			HandshakeMessage message = null;

			try {
				int available = stream.available();
				int streamLength = inputBuffer.available();
				// For example, 3 leftover bytes and 10 new ones give a 13-byte buffer.
				data = new byte[available + streamLength];
				inputBuffer.read(data, 0, streamLength);
				stream.read(data, streamLength, available);
				inputBuffer = new ReplayableInputStream(data);
				message = HandshakeMessage.readMessage(inputBuffer, cipherSuite, version);
			} // End try
			catch (IOException e) {
				// Still incomplete: reset and keep the buffer for the next call.
				inputBuffer.reset();
				return;

			} // end catch
			catch (IllegalArgumentException e) {
				// The message cannot be interpreted, so a fatal alert is sent and the leftover
				// bytes are discarded.
				sendAlert(new Alert(2, 40));
				inputBuffer = new ReplayableInputStream(new byte[0]);
				return;
			}    // end catch

			dispatchMessage(message);
			// The merged bytes may hold more messages after the completed one
			stream = inputBuffer;
			inputBuffer = new ReplayableInputStream(new byte[0]);
		} // End if then

		// Read and parse the incoming messages
		while (stream.available() > 0) {
			// The mark is set before each message so that a truncated one can be rewound to its
			// start.
			stream.setMark();

			HandshakeMessage message = null;

			try {
				message = HandshakeMessage.readMessage(stream, cipherSuite, version);
			} // End try
			catch (IOException e) {
				// The partial message, from the mark on, is kept as the leftover for the next
				// call.
				stream.reset();
				inputBuffer = stream;
				return;
			} // End catch
			catch (IllegalArgumentException e) {

				sendAlert(new Alert(2, 40));
				inputBuffer = new ReplayableInputStream(new byte[0]);
				return;
			} // end catch

			dispatchMessage(message);

		} // End while

	} // End method receiveData

	/**
	 * Receives a handshake message passed as a single record.
	 * 
	 * @param data The incoming data.
	 * 
	 */
	public void receiveRecord(byte[] data) throws IOException {
		HandshakeMessage message = null;

		try {
			// parseMessage accepts only type 1. Any other record is dropped here without an alert.
			message = HandshakeMessage.parseMessage(data, connection.getCipherSuites());
		}

		catch (IllegalArgumentException e) {
			return;
		}

		dispatchMessage(message);
	} // end method receiveReceord

	// Miscellaneous

	boolean isClient() {
		return connection.isClientMode();
	} // End method isClient

	/**
	 * Tests two byte array ranges for equality.
	 * 
	 * @param array1  The first array tested.
	 * @param offset1 The offset in the first array.
	 * @param length1 The length of the array to compare.
	 * @param array2  The second array tested.
	 * @param offset2 The offset in the second array.
	 * @param length2 The length of the array to compare.
	 * @return Boolean True if the arrays are equal, false otherwise.
	 * 
	 */
	public boolean arraysEqual(byte[] array1, int offset1, int length1, byte[] array2, int offset2, int length2) {
		// Both arrays must be the same length.
		if (length1 != length2) {
			// Ranges of different lengths are unequal, even if one is a prefix of the other.
			return false;
		}

		// Offset plus length must lie within each array, or ArrayIndexOutOfBoundsException is
		// thrown.
		for (int i = 0; i < length1; i++) {
			if (array1[offset1 + i] != (array2[offset2 + i])) {
				return false;
			}
		} // End for-loop

		return true;

	} // End method arraysEqual

	/**
	 * Removes the PKCS#1 padding block from an incoming message.
	 * 
	 * @param padded The padded message.
	 * 
	 * @return The unpadded message, or an empty array if the padding is invalid.
	 * 
	 */
	public byte[] unpadBlock(byte[] padded) {
		byte[] result = new byte[0];
		int offset = -1;

		// Needs at least 4 bytes, a leading 00, a type byte of 01 or 02 and a 00 separator.
		// Anything else yields an empty array.
		if ((padded.length < 4) || (padded[0] != (byte) 0x00)) {
			return result;
		} // End if then

		switch (padded[1]) {
		case (byte) 0x01:
		case (byte) 0x02:
			// The first zero byte from index 2 on ends the padding.
			for (int i = 2; (i < padded.length) && (offset == -1); i++) {
				if (padded[i] == (byte) 0x00) {
					offset = i;
				} // End if then
			} // End for-loop

			// No zero separator found
			if (offset == -1) {
				return result;
			} // End if then

			// For example, 00 02 AA BB 00 11 22 has its separator at index 4, giving 11 22. A
			// trailing separator gives an empty array.
			offset++;
			result = new byte[padded.length - offset];
			System.arraycopy(padded, offset, result, 0, result.length);
		} // End case

		return result;
	} // End method unpadBlock

	// Handshake state management

	/**
	 * Resets the handshake digests.
	 */

	void resetHashes() {
		// initHandshake must have run first, or both digests are null.
		shaHash.reset();
		md5Hash.reset();
	} // End method resetHashes

	/**
	 * Sets up the initial handshake state and the handshake digests.
	 */
	public void initHandshake() {

		// The client side may start from no state or from ServerKeyExchangeState. The server side
		// may start from no state or from HelloHandler. Any other case throws
		// IllegalArgumentException.
		if (isClient() && ((state == null) || (state instanceof ServerKeyExchangeState))) {
			state = new HelloHandler(this);
		} // End if then

		else if (isClient() || ((state != null) && !(state instanceof HelloHandler))) {
			throw new IllegalArgumentException(Resources.getMessage("12"));
		}

		else {
			state = new ServerKeyExchangeState(this);
		} // End else

		try {

			// Fresh digests give each handshake an empty transcript. If an algorithm is missing,
			// the exception is swallowed and any field not yet reassigned keeps its old value,
			// which is null on first use.
			md5Hash = DigestAdapter.getInstance("MD5");

			shaHash = DigestAdapter.getInstance("SHA");

		}

		catch (NoSuchAlgorithmException e) {
		}

	} // End method initHandshake

	// Accessor-related methods

	/**
	 * Sets the peer certificates.
	 * 
	 * @param peerCertificates The updated peer certificates.
	 * 
	 */
	void setPeerCertificates(X509Certificate[] peerCertificates) {
		this.peerCertificates = peerCertificates;
	} // End method setPeerCertificates

	/**
	 * Sets accepted issuers.
	 * 
	 * @param acceptedIssuers The updated accepted issuers.
	 * 
	 */
	void setAcceptedIssuers(Principal[] acceptedIssuers) {
		this.acceptedIssuers = acceptedIssuers;
	} // End method setAcceptedIssuers

	/**
	 * Sets the certificate types that the server asked for.
	 * 
	 * @param certificateTypes The certificate types of the CertificateRequest.
	 * 
	 */
	void setCertificateTypes(byte[] certificateTypes) {
		this.certificateTypes = certificateTypes;
	} // End method setCertificateTypes

	/**
	 * Sets the server random field to the given value.
	 * 
	 * @param serverRandom The new value.
	 * 
	 */
	void setServerRandom(byte[] serverRandom) {
		this.serverRandom = serverRandom;
	} // End method setServerRandom

	/**
	 * Sets the offered protocol version to the value provided.
	 * 
	 * @param offeredVersion The offered protocol version to set.
	 * 
	 */
	void setOfferedVersion(ProtocolVersion offeredVersion) {
		this.offeredVersion = offeredVersion;
	} // End method setOfferedVersion

	/**
	 * Sets the master secret to the value provided.
	 * 
	 * @param masterSecret The updated master secret from this context.
	 * 
	 */
	void setMasterSecret(byte[] masterSecret) {
		this.masterSecret = masterSecret;
	} // End method setMasterSecret

	/**
	 * Takes the master secret of the session the client resumes.
	 */
	void resumeHandshake() {
		setMasterSecret(getSession().getSecurityParams().getMasterSecret());
	} // End method resumeHandshake

	/**
	 * Takes the master secret of the session the server resumes, then sends ChangeCipherSpec
	 * ahead of the server's Finished.
	 */
	void resetState() throws IOException {
		resumeHandshake();
		sendClientFinished();
	} // End method resetState

	/**
	 * Installs a new session under the connection's session key in place of the cached one.
	 */
	void assignSession(SessionId sessionId) {
		Session params = getSession();
		getSessionCache().removeSession(params.getSessionKey());
		setSession(new Session(params.getSessionKey(), getSessionCache(), sessionId));
	} // End method assignSession

	/**
	 * Ends an export handshake that a server-gated-crypto step-up follows: the next handshake
	 * starts with an empty transcript, offers the version just agreed and asks for no resumption
	 * of the export session.
	 */
	void beginFinish() {
		resetHashes();
		setSessionId(new SessionId());
		setOfferedVersion(version);
	} // End method beginFinish

	/**
	 * Starts the stepped-up handshake and returns the state that awaits its ServerHello.
	 */
	HandshakeState getNextState() throws IOException {
		negotiateKeyExchange();
		return state;
	} // End method getNextState

	/**
	 * Nothing of the export handshake is kept: it is neither cached nor reported to listeners.
	 */
	void endFinish() {
	} // End method endFinish

	boolean isCertificateRequested() {
		return connection.getClientAuth() != 0;
	} // End method isCertificateRequested

	boolean isCertificateNeeded() {
		return connection.getClientAuth() == 2;
	} // End method isCertificateNeeded

	/**
	 * Sets the CipherSuite used in this context to the value provided.
	 * 
	 * @param cipherSuite The CipherSuite object specified for this context.
	 * 
	 */
	void setCipherSuite(CipherSuite cipherSuite) {
		this.cipherSuite = cipherSuite;
	} // End method setCipherSuite

	/**
	 * Sets the protocol version used in this context to the value provided.
	 * 
	 * @param version The updated protocol version for this context.
	 * 
	 */
	void setVersion(ProtocolVersion version) {
		this.version = version;
	} // End method setVersion

	/**
	 * Sets the Session object used in this context to the value provided.
	 * 
	 * @param newSession The updated Session object from this context.
	 * 
	 */
	void setSession(Session newSession) {
		connection.setSession(newSession);
	} // End method setSession

	/**
	 * Sets the Session ID object used in this context to the value provided.
	 * 
	 * @param sessionId The updated Session ID object from this context.
	 * 
	 */
	void setSessionId(SessionId sessionId) {
		getSession().setSessionId(sessionId);
	} // End method setSessionId

	/**
	 * Sets the pre-master secret to the value provided.
	 * 
	 * @param preMasterSecret The updated pre-master secret for this context.
	 * 
	 */
	void setPreMasterSecret(byte[] preMasterSecret) {
		this.preMasterSecret = preMasterSecret;
	} // End method setPreMasterSecret

	/**
	 * Sets the handshake flags.
	 * 
	 * @param flags The updated flags.
	 */
	void setFlags(boolean[] flags) {
		// Replaces the array. INDEX_PENDING and INDEX_ACTIVE require at least two entries.
		this.flags = flags;
	} // End method setFlags

	/**
	 * Sets the client random field to the given value.
	 * 
	 * @param clientRandom The new value.
	 * 
	 */
	void setClientRandom(byte[] clientRandom) {
		this.clientRandom = clientRandom;
	} // End method setClientRandom

	/**
	 * Sets the state of the handshake protocol to the state provided.
	 * 
	 * @param state The desired handshake state.
	 */
	void setState(HandshakeState state) {
		this.state = state;
	} // End method setState

	// Key exchange

	/**
	 * Starts a handshake. On the client side a hello message is sent, after
	 * trying to resume the cached session; on the server side a hello request is
	 * sent unless the handshake is already at its beginning.
	 * 
	 * @exception IOException Thrown when there is an I/O error.
	 */
	public void negotiateKeyExchange() throws IOException {

		// The client side requires the HelloHandler state set by initHandshake.
		if (isClient() && !(state instanceof HelloHandler)) {
			throw new IllegalStateException();
		} // End if then

		if (isClient()) {

			// The state is switched before the hello is sent, so the reply goes to the new state.
			state = new KeyExchangeState(this);

			CipherSuite[] offeredCipherSuites = getOfferedCipherSuites();
			Session params = getSession();

			// Try to resume the cached session
			if (!params.getSessionId().isEmpty()) {
				try {

					CipherSuite cipherSuite = AlgorithmLookup.findByName(params.getCipherSuiteName());

					if ((connection.getCipherSuites()).contains(cipherSuite)) {
						if (offeredVersion.isTwoByteHello()) {
							ProtocolVersion version = params.getSecurityParams().getProtocolVersion();

							setOfferedVersion(version);
							connection.setVersion(version);
						}

					}

					else {
						throw new NoSuchAlgorithmException();
					} // End else

				}

				catch (NoSuchAlgorithmException e) {
					// Any failure to resume drops the cached entry and starts a fresh session with
					// an empty ID under the same key.
					getSessionCache().removeSession(params.getSessionKey());
					setSession(new Session(params.getSessionKey(), getSessionCache(), new SessionId()));
				} // End catch

			} // End if then

			if (offeredVersion.isTwoByteHello()) {

				Ssl2ClientHello ssl2Hello = new Ssl2ClientHello(getSessionId(), offeredCipherSuites,
						offeredVersion, (new HandshakeRandom(16)).copyBytes());

				serverRandom = ssl2Hello.toClientHello().getRandom().getBytes();
				sendMessage(ssl2Hello);
			} // End if then

			else {
				// The extended list is sent once: the pending flag is cleared and the active flag
				// is set.
				if (flags[INDEX_PENDING]) {
					flags[INDEX_PENDING] = false;
					flags[INDEX_ACTIVE] = true;
					CipherSuite[] browserCipherSuites = getOfferedCipherSuites();
					AlgorithmLookup.reset();

					// ciphersuites vector
					java.util.Vector vec1 = new java.util.Vector();
					CipherSuite[] cipherSuites = AlgorithmLookup.getAll();
					vec1.removeAllElements();

					// add all except export, anonymous, and NULL
					// to beginning of ciphersuites vector
					for (int i = 0; i < cipherSuites.length; i++) {
						if (!(cipherSuites[i].isExportable())
								&& !(cipherSuites[i].getKeyExchange().equalsIgnoreCase("Anonymous"))
								&& !(cipherSuites[i].getName().indexOf("NULL") != -1)) {

							vec1.addElement(cipherSuites[i]);
						}
					}
					// With no suite left after filtering, no hello is sent and
					// IllegalStateException is thrown.
					if (vec1.size() == 0) {
						throw new IllegalStateException(Resources.getMessage("82"));
					}
					// Filtered suites come first, then the connection's own list, with no
					// duplicate removal. For example, 5 filtered and 3 configured suites give 8
					// entries.
					CipherSuite[] newCipherSuites = new CipherSuite[vec1.size() + browserCipherSuites.length];
					vec1.copyInto(newCipherSuites);
					int index = vec1.size();
					for (int i = 0; i < browserCipherSuites.length; i++) {
						newCipherSuites[i + index] = browserCipherSuites[i];
					}

					ClientHelloMessage clientHello = new ClientHelloMessage(getSessionId(), newCipherSuites,
							offeredVersion, (new HandshakeRandom()));

					serverRandom = clientHello.getRandom().getBytes();
					sendMessage(clientHello);
				}
				else {
					ClientHelloMessage clientHello = new ClientHelloMessage(getSessionId(), offeredCipherSuites,
							offeredVersion, (new HandshakeRandom()));

					serverRandom = clientHello.getRandom().getBytes();
					sendMessage(clientHello);
				} // End else
			} // End else

		} // End if then

		// Otherwise, the local entity must be the server
		else {
			// Cue the client for a new connection only if not already at the
			// beginning of the handshaking protocol, or after a completed handshake
			if ((state != null) && (!(state instanceof ServerKeyExchangeState) || connection.isHandshakeComplete())) {
				// Written straight to the record layer rather than through sendMessage, so it
				// never enters the transcript hashes.
				connection.getRecordOut().writeMessage(new HelloRequestMessage());
			} // End if then
			// The server side always ends in ServerKeyExchangeState, whether or not a HelloRequest
			// was written.
			state = new ServerKeyExchangeState(this);
		} // End else

	} // End method negotiateKeyExchange

	// Hash and Finished handlers

	/**
	 * Updates the message digest values, based on the contents of the given
	 * handshake message.
	 * 
	 * @param message The message used for computing the message digests.
	 */
	void updateHashes(HandshakeMessage message) {
		// The payload includes the 4-byte header, so the whole wire form is hashed.
		byte[] payload = message.getPayload();

		// Hello requests are not hashed
		if (message.getType() != 0) {
			md5Hash.updateBytes(payload);
			shaHash.updateBytes(payload);
		} // End if
	} // End method updateHashes

	/**
	 * Verifies the verify_data from a received FINISHED handshake message against
	 * the locally computed value, and sends an alert on mismatch.
	 * 
	 * @param verifyData The verify_data provided by the peer.
	 */
	private void verifyFinished(byte[] verifyData) throws IOException {
		// The expected value is computed for the peer's side. On a mismatch, fatal alert 51 is
		// sent.
		if (!DigestAdapter.isEqual(verifyData, computeFinished(!isClient()))) {
			sendAlert(new Alert(2, 51));
		} // End if then
	} // End method verifyFinished

	/**
	 * Updates the message digests and then writes the message to the record output
	 * stream.
	 * 
	 * @param message The message to write.
	 * 
	 */
	void sendMessage(HandshakeMessage message) throws IOException {
		// Hashing before writing keeps the local transcript in the same order as the peer's.
		updateHashes(message);
		connection.getRecordOut().writeMessage(message);
	} // End method sendMessage

} // End class HandshakeContext
