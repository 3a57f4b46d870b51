package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import javax.security.cert.CertificateEncodingException;

/**
 * Walks DER elements in place by offset. begin() enters the element at an offset, after which
 * getOffset() is the offset of its first child and skipElement() moves to the next one.
 */
public final class DerReader {
    private int limit;
    private int offset;
    private byte[] data;
    /**
     * There is room for 8 recorded offsets. A template that records more throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] flags = new int[8];

    /**
     * Reads the tag and length at off; the header's offset is that of the contents.
     */
    public static DerHeader readHeader(byte[] data, int off) throws CertificateEncodingException {
        // The tag and the first length byte must both fit in data.
        if (off < 0 || off + 2 > data.length) {
            throw new CertificateEncodingException(Resources.getMessage("98"));
        }
        int tag = data[off++] & 0xFF;
        int length = data[off++] & 0xFF;
        // Long form: the low 7 bits count the length bytes that follow. At most 3 are allowed, so
        // the length stays below 2^24 and fits an int. Example: 0x82 0x01 0x2C gives 300.
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 3 || off + count > data.length) {
                throw new CertificateEncodingException(Resources.getMessage("150"));
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[off++] & 0xFF);
            }
        } else if (length == 0x80) {
            // 0x80 would be an indefinite length, which DER does not allow.
            throw new CertificateEncodingException(Resources.getMessage("55"));
        }
        // This only checks that the contents fit inside data. The tighter limit is checked in
        // skipElement.
        if (length > data.length - off) {
            throw new CertificateEncodingException(Resources.getMessage("150"));
        }
        return new DerHeader(tag, off, length);
    }

    /**
     * limit bounds later skipElement calls. The offset moves to the first content byte of the
     * element at off.
     */
    public void begin(byte[] data, int limit, int off) throws CertificateEncodingException {
        this.data = data;
        this.limit = limit;
        offset = readHeader(data, off).getOffset();
    }

    public int getOffset() {
        return offset;
    }

    public void skipElement() throws CertificateEncodingException {
        DerHeader header = readHeader(data, offset);
        // A child may not run past the limit given to begin.
        if (header.getOffset() + header.getLength() > limit) {
            throw new CertificateEncodingException(Resources.getMessage("150"));
        }
        offset = header.getOffset() + header.getLength();
    }

    /**
     * Checks the element at off against a template: its first byte is the tag of the element,
     * which is entered; then come pairs of a child's tag and its flags (bit 0: record its offset
     * as the next flag, bit 1: required). A recorded child that is absent leaves its flag 0.
     */
    public void checkEncoding(byte[] template, byte[] data, int limit, int off)
        throws CertificateEncodingException {
        DerHeader outer = readHeader(data, off);
        if (outer.getTag() != (template[0] & 0xFF)) {
            throw new CertificateEncodingException(Resources.getMessage("4"));
        }
        begin(data, limit, off);
        int end = outer.getOffset() + outer.getLength();
        // flag counts only the recorded children, so getFlag indexes follow the recorded entries,
        // not the template pairs.
        int flag = 0;
        // The template is a tag followed by pairs. A trailing unpaired byte is ignored.
        for (int i = 1; i + 1 < template.length; i += 2) {
            boolean present = offset < end && (data[offset] & 0xFF) == (template[i] & 0xFF);
            if ((template[i + 1] & 1) != 0) {
                // 0 cannot be a real child offset, because the outer header always comes before
                // the child.
                flags[flag++] = present ? offset : 0;
            }
            if (present) {
                skipElement();
            } else if ((template[i + 1] & 2) != 0) {
                throw new CertificateEncodingException(Resources.getMessage("4"));
            }
        }
        // Children left over after the template is used up fail the check.
        if (offset != end) {
            throw new CertificateEncodingException(Resources.getMessage("4"));
        }
    }

    public int getFlag(int index) {
        return flags[index];
    }
}
