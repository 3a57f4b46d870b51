/*
 * Computes an HMAC over any DigestAdapter. init derives padded inner and outer keys, the update
 * calls stream data into the inner hash, and doFinal closes it with the outer hash. init must run
 * before any update, since the pads are built there.
 */
package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.MacAdapter;

import java.security.Key;

public final class Hmac extends MacAdapter {
    private static final byte INNER_PAD = 0x36;
    private static final byte OUTER_PAD = 0x5C;
    
    private byte[] innerKey;
    private byte[] outerKey;
    /**
     * True until the first update of a message; the inner key is fed to the digest on that
     * transition.
     */
    private boolean firstBlock = true;
    private int blockSize;
    private DigestAdapter digest;
    
    public Hmac(DigestAdapter digest, int blockSize) {
	this.digest = digest;
	this.blockSize = blockSize;
    }
    
    public final byte[] doFinal() {
	// An empty message still needs the inner key hashed first
	if (firstBlock) {
	    digest.updateBytes(innerKey);
	}
	firstBlock = true;
	byte[] prev = digest.computeDigest();
	digest.updateBytes(outerKey);
	// The outer hash covers outerKey followed by the inner digest; firstBlock is already reset, so
	// the next update starts a new message.
	byte[] ret = digest.digestBytes(prev);
	return ret;
    }
    
    public final byte[] computeMac(byte[] msg) {
	updateBytes(msg);
	return doFinal();
    }
    
    public final int getMacLength() {
	return digest.getDigestLength();
    }

    public final void init(Key key) {
	byte[] encoded = key.getEncoded();

	digest.reset();

	innerKey = new byte[blockSize];
	outerKey = new byte[blockSize];
	// Keys longer than a block are hashed first. Shorter keys sit at the front with zeros after
	// them: a 20-byte key with blockSize 64 leaves 44 bytes that become plain 0x36 and 0x5C after
	// the XOR.
	if (encoded.length > blockSize) {
	    encoded = digest.digestBytes(encoded);
	}
	    
	System.arraycopy(encoded, 0, innerKey, 0, encoded.length);
	System.arraycopy(encoded, 0, outerKey, 0, encoded.length);

	for (int i = 0; i < blockSize; i++) {
	    innerKey[i] ^= INNER_PAD;
	    outerKey[i] ^= OUTER_PAD;
	}
    }

    public final void reset() {
	firstBlock = true;
	digest.reset();
    }

    public final void updateByte(byte data) {
	if (firstBlock) {
	    digest.updateBytes(innerKey);
	    firstBlock = false;
	}
	digest.updateByte(data);
    }
    
    public final void updateBytes(byte[] data) {
	if (firstBlock) {
	    digest.updateBytes(innerKey);
	    firstBlock = false;
	}
	digest.updateBytes(data);
    }

    public final void updateRange(byte[] data, int offset, int length) {
	if (firstBlock) {
	    digest.updateBytes(innerKey);
	    firstBlock = false;
	}
	digest.updateRange(data, offset, length);
    }

}
