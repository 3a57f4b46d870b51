/*
 * A ByteArrayInputStream whose mark can be set to the current position, so a later reset replays
 * the bytes read since then.
 */
package com.zalmerix.tls.handshake;

import java.io.ByteArrayInputStream;

class ReplayableInputStream extends ByteArrayInputStream {
    ReplayableInputStream(final byte[] buffer) {
        super(buffer);
    }

    ReplayableInputStream(final byte[] buffer, final int offset, final int length) {
        super(buffer, offset, length);
    }

    void setMark() {
        this.mark(this.pos);
    }
}
