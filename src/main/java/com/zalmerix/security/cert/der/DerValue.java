package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/*
 * A DER value is any kind of value that can be encoded in DER.
 */

final class DerValue {
    /*
     * The type tag bits, primitive.
     */
    public static final byte BOOLEAN         = (byte)0x01;
    public static final byte INTEGER         = (byte)0x02;
    public static final byte BIT_STRING      = (byte)0x03;
    public static final byte OCTET_STRING    = (byte)0x04;
    public static final byte NULL            = (byte)0x05;
    public static final byte OID             = (byte)0x06;
    public static final byte PRINTABLE_STRING = (byte)0x13;
    public static final byte T61_STRING      = (byte)0x14;
    public static final byte IA5_STRING      = (byte)0x16;
    public static final byte UTC_TIME        = (byte)0x17;
    public static final byte GENERALIZED_TIME= (byte)0x18;


    /*
     * The type tag bits, constructed.
     */
    public static final byte SEQUENCE        = (byte)0x30;
    public static final byte SEQUENCE_TAG    = (byte)0x30; // SEQUENCE tag
    public static final byte SET_TAG         = (byte)0x31; // SET tag
    public static final byte SET             = (byte)0x31;

    /*
     * The type tag bits, classes and modes.
     */
    public static final byte UNIVERSAL       = (byte)0x00;
    public static final byte APPLICATION     = (byte)0x40;
    public static final byte CONTEXT         = (byte)0x80;
    public static final byte PRIVATE         = (byte)0xc0;

    /*
     * The full tag (class, mode, number) of this value.
     */
    public byte tag;

    /*
     * The contents of this value.
     */
    protected DerInputBuffer content;
    private int length;

    /* Reader over the contents. */
    public DerInputStream reader;

    /** Creates a value with the given tag and contents.
     */
    public DerValue(byte tag, byte[] data) {
        // The data is wrapped without copying and the mark is set at its start, so reset re-reads
        // the full contents.
        this.tag = tag;
        this.content = new DerInputBuffer(data);
        this.length = data.length;

        reader = new DerInputStream(content);
        reader.mark(Integer.MAX_VALUE);
    }

    /**
     * Package private: reads one value from the buffer and advances the
     * buffer past it.
     */
    DerValue(DerInputBuffer in) throws IOException {
        tag = (byte)in.read();

    // The tag is a single byte, so multi-byte tag numbers are not supported.
    length = DerInputStream.readLength(in);

    // The copy shares the data but keeps its own position, limited to this value's contents; the
    // outer buffer then skips past them.
    content = in.copyWithMark();
    content.setLimit(length);
    reader = new DerInputStream(content);

    in.skip(length);
    }

    /**
     * Constructs the value from the input stream.
     * In -- Stream containing a single DER-encoded value.
     */
    public DerValue(InputStream in) throws IOException {
        readFrom(false, in);
    }

    /* create a tmp Value from a PRINTABLESTRING */
    public DerValue(String stringValue) throws IOException {
        byte[] data;
        tag = PRINTABLE_STRING;

        length = stringValue.length();
        data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) stringValue.charAt(i);
        }
        // Each char is cut to its low byte, so only single-byte characters keep their value.
        this.content = new DerInputBuffer(data);
        reader = new DerInputStream(content);
        reader.mark(Integer.MAX_VALUE);
    }

    /**
     * Constructs the value from a passed byte array (which is copied).
     *
     * @param buffer DER-encoded value being constructed.
     */
    public DerValue(byte buffer[]) throws IOException {
        readFrom(true, new ByteArrayInputStream(buffer));
    }

    /**
     * Constructs the value from a passed byte array
     */
    public DerValue(byte buffer[], int offset, int len) throws IOException {
        readFrom(true, new ByteArrayInputStream(buffer, offset, len));
    }

    /*
     * Calculates a tag value given the class, method and id tag.
     */
    public static byte makeTag(byte tagClass,
                               boolean constructed,
                               byte tagNum) {
        // 0x20 is the constructed bit; tagNum must fit in the low five bits.
        return (byte)(tagClass | (constructed ? (byte)0x20 : 0) | tagNum);
    }

    public void encode(DEROutputStream out) throws IOException {
        byte[] tmpdata;

       out.write(tag);
       out.writeLength(this.length);

        if (length > 0) {
            tmpdata = new byte[length];
                // The contents are re-read from the mark, so encoding works after earlier reads of
                // this value.
                content.reset();
                if (content.read(tmpdata) != length)
                    throw new IOException(
                        Resources.getMessage("116"));
                out.write(tmpdata);
        }
    }

    /*
     * Compares two Values for equality.
     */
    public boolean valueEquals(DerValue other) {
        // Both readers are rewound first, so the comparison covers the full contents regardless of
        // earlier reads.
        reader.reset();

        other.reader.reset();
        if (this == other) {
            return true;
        }
        if (tag != other.tag) {
            return false;
        }
        return content.contentEquals(other.content);
    }

    /**
     * Compares this value with the specified object for equality.
     *
     * @return true iff the object is a Value with an identical type
     *  and contents.
     */
    public boolean equals(Object other) {
        return (other instanceof DerValue)? valueEquals((DerValue)other)
                : false;
    }

    /**
     * Returns a printable string if this DerValue is one of the key string
     * types.
     */
    public String getAsString() throws IOException {
        if (tag == PRINTABLE_STRING) {
            return getPrintableString();
        } else if (tag == IA5_STRING) {
            return getIA5String();
        } else if (tag == T61_STRING) {
            return getT61String();
        }
        // not one of the strings
        return null;
    }

    /** Returns the BitString value; throws exception if not a BitString. */
    public byte[] getBitString() throws IOException {
        if (tag != BIT_STRING)
            throw new IOException(Resources.getMessage("79") +
                tag);
        return content.readBitStringBody();
    }

    /** Returns the BIT STRING contents; the tag is not checked when
     * optional is true.
     * @param optional true if the value is optional
     */
    public byte[] getBitStringLenient(boolean optional) throws IOException {
        if (optional || tag == BIT_STRING) {
            return content.readBitStringBody();
        }
        throw new IOException(Resources.getMessage("79") +
            tag);

    }

    /** Returns the BOOLEAN value; throws exception if not a BOOLEAN. */
    public boolean getBoolean() throws IOException {
        if (tag != BOOLEAN)
            throw new IOException(Resources.getMessage("78") +
            tag);
        if (length != 1)
            throw new IOException(Resources.getMessage("65") +
            length);
        return (content.read() != 0);
    }


    public String getIA5String() throws IOException {
        if (tag == IA5_STRING) {
            return readRawString();
        }
        throw new IOException(Resources.getMessage("85") +
            tag);
    }

    /** Returns the integer value; throws exception if not an Integer. */
    public DerInteger getInteger() throws IOException {
        if (tag != INTEGER)
            throw new IOException(Resources.getMessage("86")
            + tag);
        return content.readIntegerValue(reader.available());
    }

    /*
     * Returns the integer value; the tag is not checked when optional is true.
     */
    public DerInteger getIntegerLenient(boolean optional)
    throws IOException {
        if (!optional && tag != INTEGER)
            throw new IOException(Resources.getMessage("86") +
            tag);
        return content.readIntegerValue(reader.available());
    }

    /** Returns an ObjectIdentifier if this is an OID value. */
    public ObjectIdentifier getOid() throws IOException {
        if (tag != OID)
            throw new IOException(Resources.getMessage("87") +
                tag);
        return new ObjectIdentifier(content);
    }

    /** Return an ASN.1 OCTET STRING value. */
    public byte[] getOctetString() throws IOException {
        byte[] bytes;

        if (tag != OCTET_STRING)
            throw new IOException(Resources.getMessage("88") +
            tag);
        bytes = new byte[length];
        if (content.read(bytes) != length)
            throw new IOException(Resources.getMessage("115"));
        return bytes;
    }

    public String getPrintableString() throws IOException {
        if (tag == PRINTABLE_STRING)
            return readRawString();
        throw new IOException(Resources.getMessage("90") +
                              tag);
    }

    public String getT61String() throws IOException {
        if (tag == T61_STRING) {
            return readRawString();
        }

        throw new IOException(Resources.getMessage("91") +
                              tag);
    }


    // read a value that should be the same length as the input buffer
    private void readFrom(boolean buffered, InputStream in)
        throws IOException {

        byte[] buffer;

        tag = (byte) in.read();

        length = DerInputStream.readLength(in);
        if (length < 0)
            throw new IOException(Resources.getMessage("150"));
        // A zero length gives empty content, with nothing more to read.
        if (length == 0) {
            content = new DerInputBuffer(new byte[0]);
            reader = new DerInputStream(content);
            return;
        }
        // For an array source the remaining bytes must equal the length exactly, rejecting
        // trailing or missing data.
        if (buffered && in.available() != length)
            throw new IOException(Resources.getMessage("150"));

        if (buffered) {
            buffer = new byte [length];
            (new DataInputStream(in)).readFully(buffer);
        } else {
            // Stream input is read in chunks so a large declared length does not allocate its full
            // size before data arrives.
            buffer = readContent(in, length);
        }

        content = new DerInputBuffer(buffer);
        reader = new DerInputStream(content);
    }

    // reads exactly len bytes, growing the buffer only as data arrives
    private static byte[] readContent(InputStream in, int len)
        throws IOException {

        // Chunks are at most 8192 bytes; the loop ends only when len bytes arrive or throws
        // EOFException at the stream end.
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reports if the value is an ASN.1 "APPLICATION" value or not.
     */
    boolean isApplication() {
        return (tag & 0xc0) == APPLICATION;
    }

    /** Returns true iff the specified CONSTRUCTED bit is set in the
     * DER encoded value, otherwise returns false.
     */
    public boolean isConstructed() {
        return (tag & 0x20) == 0x20;
    }

    /** Returns true iff the value is an ASN.1 "CONTEXT SPECIFIC" value. */
    public boolean isContextSpecific() {
        return (tag & (byte)0xc0) == (byte)0x80;
    }

    /** Returns true iff the value is an ASN.1 "CONTEXT SPECIFIC" value and
     * has the matching tag number (e.g. matching value in the tag)
     */
    public boolean hasContextTag(byte tag) {
        if (!isContextSpecific()) {
            return false;
        }
        // The low five bits hold the tag number, so this compares numbers up to 30 only.
        return (this.tag & 0x1f) == tag;
    }

    /**
     * Reports if the value is an ASN.1 "PRIVATE" value or not.
     */
    boolean isPrivate() {
        return (tag & 0xc0) == 0xc0;
    }

    /**
     * Reports if the value is an ASN.1 "UNIVERSAL" value or not.
     */
    boolean isUniversal() {
        return (tag & 0xc0) == UNIVERSAL;
    }

    /** Returns the length of the encoded value. */
    public int getLength() {
        return length;
    }

    /**
     * For "String" types, this function will return the data as a
     * string, using the obvious mapping.
     */
    private String readRawString() throws IOException {
        StringBuffer strBuf = new StringBuffer(length);
        try {
            int i = length;
            reader.reset();
            while (i-- > 0) {
                // Each byte maps to the char of the same value, so the text is read as Latin-1.
                strBuf.append((char) reader.readUnsignedByte());
            }
        } catch (IOException e) {
            return null;
        }
        return new String(strBuf);
    }

    /**
     * Returns the value as a byte array.
     */
    public byte[] toByteArray() throws IOException {
        DEROutputStream out = new DEROutputStream();
        encode(out);
        // The reader is rewound after encoding so later reads start from the beginning again.
        reader.reset();
        return out.toByteArray();
    }

    /** Return the data of this DerValue as a DerInputStream.
     *  This only applies to types SEQUENCE and SET.
     * @return a DerInputStream of the data content in this DerValue.
     */
    public DerInputStream getStructuredReader() throws IOException {
        // Only the exact universal SEQUENCE and SET tags are accepted, not context-tagged
        // constructed values.
        if (tag == SEQUENCE || tag == SET)
            return new DerInputStream(content);
        throw new IOException(Resources.getMessage("110") +
            tag);
    }

    /** Return a printable representation of the value */
    public String toString() {
        try {
           if (tag == PRINTABLE_STRING) {
                return "\"" + getPrintableString() + "\"";
            } else if (tag == NULL) {
                return "[DerValue, null]";
            } else if (tag == OID) {
                return "OID." + getOid();
            } else {
                return "[DerValue, tag = " + tag
                     + ", length = " + length + "]";
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(Resources.getMessage("71"));
        }
    }
}
