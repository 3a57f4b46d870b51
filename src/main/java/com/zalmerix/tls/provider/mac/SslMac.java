/*
 * Computes the SSLv3 MAC over a DigestAdapter using the MD5 or SHA pad constants from MacSpec.
 * Every update form funnels into updateRange, which feeds the secret and pad1 before a message's
 * first data. doFinal then hashes the secret, pad2 and the inner digest.
 */
package com.zalmerix.tls.provider.mac;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.MacAdapter;
import com.zalmerix.tls.provider.MacSpec;

import java.security.Key;

// SSLv3 MAC: hash(secret + pad2 + hash(secret + pad1 + data))
public final class SslMac extends MacAdapter implements MacSpec {

    private byte[] innerPad;
    private byte[] outerPad;
    private boolean firstBlock = true;
    private byte[] key;
    private DigestAdapter digest;
    
    public SslMac(DigestAdapter digest) {
	this.digest = digest;
    }
    
    public final byte[] doFinal() {
	// Setting firstBlock first means the next update begins a fresh message with the secret and
	// pad1.
	firstBlock = true;
	byte[] prev = digest.computeDigest();
	digest.updateBytes(key);
	digest.updateBytes(outerPad);
	byte[] ret = digest.digestBytes(prev);
	return ret;
    }
    
    /**
     * An empty msg still passes through updateRange with length 0, so the secret and pad1 are
     * hashed.
     */
    public final byte[] computeMac(byte[] msg) {
	updateBytes(msg);
	return doFinal();
    }
    
    public final int getMacLength() {
	return digest.getDigestLength();
    }

    public final void init(Key key) {
	this.key = key.getEncoded();

	digest.reset();

	String alg = digest.getAlgorithm();
	// The pads are chosen by the digest's algorithm name, ignoring case, so md5 and sha-1 match;
	// any other name reaches the exception below.
	if (alg.equalsIgnoreCase("MD5")) {
	    innerPad = MacSpec.MD5_PAD1;
	    outerPad = MacSpec.MD5_PAD2;
        } else if (alg.equalsIgnoreCase("SHA") || alg.equalsIgnoreCase("SHA-1")) {
	    innerPad = MacSpec.SHA_PAD1;
	    outerPad = MacSpec.SHA_PAD2;
        } else {
	    throw new IllegalStateException(Resources.getMessage("111"));
	}
	    
    }

    public final void reset() {
	firstBlock = true;
	digest.reset();
    }

    public final void updateByte(byte data) {
	updateBytes(new byte[] { data });
    }
    
    public final void updateBytes(byte[] data) {
	updateRange(data, 0, data.length);
    }

    public final void updateRange(byte[] data, int offset, int length) {
	if (firstBlock) {
	    digest.updateBytes(key);
	    digest.updateBytes(innerPad);
	    firstBlock = false;
	}
	digest.updateRange(data, offset, length);
    }

}
