package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class DerInputBuffer extends ByteArrayInputStream
implements Cloneable {

    DerInputBuffer(byte[] data) {
        super(data);
    }


    /**
     * Return a copy, reflecting the current readpoint of this buffer.
     * Both buffers will refer to the same data; but the readpoint for
     * the data will change independently.
     */
    DerInputBuffer copyWithMark() {
        try  {
            // The clone copies the position and limit fields, while the byte array itself is
            // shared.
            DerInputBuffer retval    = (DerInputBuffer) clone();
            retval.mark( Integer.MAX_VALUE );
            return retval;
        } catch (CloneNotSupportedException ee){
             throw new IllegalArgumentException(ee.toString());
        }
    }

    /**
     * Compare the remaining contents of this buffer with another DerInputBuffer.
     * @param other the other buffer to compare.
     * @return true iff the buffers are equivalent.
     */
    boolean contentEquals(DerInputBuffer other) {
        if (this == other) {
            return true;
        }
        // Only the unread rest of each buffer is compared, so equality depends on the current read
        // positions.
        if (other.available() != this.available()) {
            return false;
        }
        int max = this.available();
        for (int i = 0; i < max; i++) {
            if (this.buf[this.pos+i] != other.buf[other.pos+i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two objects of unknown type. Two DerInputBuffers
     * must have equality of contents to be considered equal; else
     * they are not equal and the comparison fails.
     *
     * @param other the object being compared with this one.
     * @return true iff <code>o</code> is equivalent
     *  to this one
     */
    public boolean equals(Object other) {
        return (other instanceof DerInputBuffer)
               ? contentEquals((DerInputBuffer) other)
               : false;
    }


    // Returns the bits after a zero unused-bits byte, or null otherwise
    byte[] readBitStringBody() {
        int len;

        byte[] retval;

        // A nonzero unused-bits byte or an empty body gives null instead of throwing.
        if (pos>=count || buf[pos] != (byte)0x00) {
            return null;
        }
        len = available();
        retval = new byte[len-1];
        System.arraycopy(buf, pos+1, retval, 0, len-1);
        // The whole remainder is consumed, so any later read sees an empty buffer.
        pos = count;
        return retval;
    }

    /*
     * Reads an integer of the given length from the buffer, dropping
     * a leading zero byte.
     */
    DerInteger readIntegerValue(int len) throws IOException {
        byte[] data;
        int offset;

        if (len > available()) {
            throw new IOException(
                Resources.getMessage("114"));
        }
        // skip a leading zero byte
        if (buf[pos] == (byte)0x00) {
            len--;
            skip(1);
        }
        data = new byte[len];
        System.arraycopy(buf, pos, data, 0, len);
        skip(len);
        return new DerInteger(data);
    }

    int peekTag() throws IOException {
        if (pos >= count) {
            throw new IOException(
                Resources.getMessage("98"));
        }
        return buf[pos];
    }

    void setLimit(int limit) throws IOException {

        // The limit can only shrink the readable region, never extend it past the current data.
        if (limit < 0 || limit > available()) {
            throw new IOException(
                Resources.getMessage("58"));
        }
        count = pos + limit;
    }

    /** Returns the current read point. */
    int getPosition() {
        return pos;
    }
}
