/*
 * A MAC that does nothing: init and updates are ignored, and doFinal returns an empty array,
 * matching a MAC length of 0.
 */
package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.MacAdapter;

import java.security.Key;

public final class NullMac extends MacAdapter {
    /**
     * It has no state, so it returns itself as its clone.
     */
    public final Object clone() {
        return this;
    }
    
    public final byte[] doFinal() {
        return new byte[0];
    }

    public final int getMacLength() {
        return 0;
    }

    public final void init(Key key) {
    }

    public final void reset() {
    }

    public final void updateByte(byte data) {
    }
    
    public final void updateBytes(byte[] data) {
    }

    public final void updateRange(byte[] data, int offset, int length) {
    }

}
