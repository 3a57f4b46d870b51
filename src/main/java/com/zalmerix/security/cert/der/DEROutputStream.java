package com.zalmerix.security.cert.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects DER encodings in memory.
 */
public class DEROutputStream extends ByteArrayOutputStream {

    /** Writes a definite length, in short form below 128. */
    public void writeLength(int length) {
        if (length < 0x80) {
            write(length);
            return;
        }
        // count is the number of bytes the length needs. Example: 300 (0x012C) needs 2 and is
        // written as 0x82 0x01 0x2C.
        int count = 1;
        while ((length >>> (8 * count)) != 0) {
            count++;
        }
        write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            // write(int) keeps only the low 8 bits, so each call emits one byte, most significant
            // first.
            write(length >>> (8 * i));
        }
    }

    public void writeTaggedBytes(byte tag, byte[] value) throws IOException {
        write(tag);
        writeLength(value.length);
        write(value);
    }

    public void writeTaggedStream(byte tag, DEROutputStream value) throws IOException {
        writeTaggedBytes(tag, value.toByteArray());
    }

    /** Writes a non-negative INTEGER, with a leading zero where the top bit is set. */
    public void writeInteger(DerInteger value) throws IOException {
        byte[] bytes = value.getBytes();
        // bytes must hold at least one byte. Example: 0x80 becomes 0x00 0x80, so it reads as 128
        // rather than -128.
        if ((bytes[0] & 0x80) != 0) {
            byte[] tmp = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, tmp, 1, bytes.length);
            bytes = tmp;
        }
        writeTaggedBytes((byte)DerHeader.TAG_INTEGER, bytes);
    }

    public void writeNull() {
        // NULL is its tag followed by a zero length.
        write(DerHeader.TAG_NULL);
        write(0);
    }
}
