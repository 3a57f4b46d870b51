package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class represents an ISO standards Object Identifier, as used with the ASN.1 standards. These are often used or
 * referred to by simple integer indices into local tables.
 */
final class ObjectIdentifier implements Serializable {

	private static final long SERIAL_VERSION_ID = 8697030238860181294L;
	// array of components of this OID
    private int[] components;
    
    // number of components in this OID
    private int length;

    // used internally by decoder
    private static final int INITIAL_CAPACITY = 5;

    /*
     * Internal ctor used by DER decoder.
     */
    ObjectIdentifier(DerInputBuffer in)
        throws IOException {

        // A limit of 0 decodes sub-identifiers until the buffer is exhausted.
        decodeOID(new DerInputStream(in), 0);
    }

    /**
     * Constructs an ObjectIdentifier from a DER stream.
     *
     * @param in DER input stream to read
     * @exception IOException  if the DER entry isn't an OID
     */
    public ObjectIdentifier(DerInputStream in)
        throws IOException {

        byte type = (byte)in.readUnsignedByte();

        if (type != DerHeader.TAG_OID)
            throw new IOException(Resources.getMessage("38") + type);
        // available() is taken before getLength() consumes the length byte, and the -1 covers that
        // single short-form length byte. With 20 bytes after the tag and length 5, limit is 20-5-1
        // = 14, so decoding stops once 14 bytes remain.
        int limit=in.available()-in.getLength()-1;
        if (limit<0)
        	throw new IOException(Resources.getMessage("81"));
        decodeOID(in, limit);
    }

    /**
     * Constructor for parsing a set of integers separated by dots. 
     */
    public ObjectIdentifier(String name) {

        // XXX This constructor should do some parsing and checking of
        // the name value to be sure it's OK ... e.g. not ".123", "1..2.3", "324,43", etc

        int			count = 0;
        // The array is sized from the dot count: "1.2.840" has 2 dots and gets 3 components.
        // Integer.valueOf throws NumberFormatException on a non-numeric or empty component.
        int			pos = 0;
        int			index = 0;
        length = 0;

        // count dots
        while ((index = name.indexOf('.', pos)) != - 1) {
            pos = index + 1;
            length++;
        }
        length++;
        components = new int [length];

        pos = index = 0;
        String			tmp;

        int comp_index=0;
        String comp=null;
        while ((index = name.indexOf('.', pos)) != - 1) {
            tmp = name.substring(pos, index);
            comp=tmp;
            components[comp_index++] = Integer.valueOf(comp);
            pos = index + 1;
        }

        tmp = name.substring(pos);
		comp=tmp;
        components[comp_index]=Integer.valueOf(comp);
        
    }

    /**
     * Constructor for building values internally. ASN.1 requires the first
     * component to be 0, 1 or 2; and the second component to be less than
     * 40 if the first component is 0 or 1.
     */
    public ObjectIdentifier (int[] values) {
        try{
        	// The clone keeps later changes to the caller's array from altering this OID.
        	components = (int[]) values.clone ();
        	length = values.length;    
        }catch (Throwable err) {
        	System.out.println("X509.ObjectIdentifier(), no cloning!");
        }
        
    }

    /**
     * Put the encoded form of the identifier into the buffer.
     */
    void encode(DEROutputStream out)
        throws IOException {

   		int i;
   	    DEROutputStream o=new DEROutputStream();
   	    // The first two components are written as one value, 40*X+Y; for example 1.2 becomes 42.
   	    // components must hold at least two entries.
   	    o.write(components[0]*40+components[1]);
       	// write the rest
       	for ( i=2;i<length;i++){

       		// The remaining components are written base-128, as readSubIdentifier expects.
       		writeSubIdentifier(o,components[i]);
       	}
        out.writeTaggedStream((byte)DerHeader.TAG_OID,o);
            
       	return;

    }

    /**
     * Compares this identifier with another, for equality.
     */

    public boolean isEqual (ObjectIdentifier other) {
        if (other == this)
            return true;
        if (length != other.length)
            return false;
        for (int i = 0; i < length; i++)
            if (components [i] != other.components [i])
                return false;
        return true;
    }

    /**
     * Compares this identifier with another, for equality. If the other object is not an ObjectIdentifier, this method
     * returns false.
     */
    public boolean equals(Object other) {
		if(other instanceof ObjectIdentifier) {
			return isEqual((ObjectIdentifier) other);
		}
		return false;
    }


    /**
     * Reads a sub-identifier and returns its value.
     */
    private static int readSubIdentifier(DerInputStream in)
        throws IOException {

        int tmp;
        int subidentifier = 0;

        // at most four base-128 digits are accepted
        for (int i = 0; i < 4; i++) {
			   // Sub-identifiers are big-endian base-128 with bit 0x80 meaning "more follows":
			   // 0x86 0x48 gives (6<<7)|0x48 = 840. At most four bytes are accepted, so values
			   // stay below 2^28.
			   subidentifier <<= 7;
		       tmp=in.readUnsignedByte();
			   subidentifier |= (tmp & 0x7f);
	           if ((tmp & 0x80) ==0) {
	                return subidentifier;
	           }
        }
        // A fourth byte that still has the continuation bit set is rejected.
        throw new IOException(Resources.getMessage("26"));
    }

    public  int hashCode () {
        // Equal OIDs have equal dotted strings, so hashCode stays consistent with equals.
        return toString ().hashCode ();
    }

    /**
     * Decodes the components of this object ID from the stream until only indefLenDiff bytes remain.
	 */
   private void decodeOID(DerInputStream in, int indefLenDiff) throws IOException {

         // decode the first byte
        boolean first = true;

        components = new int[INITIAL_CAPACITY];
        length = 0;
        // The loop stops once only indefLenDiff bytes remain, leaving any following elements
        // unread.
        while (in.available() > indefLenDiff) {
            int subidentifier = readSubIdentifier(in);
            if (first) {
                int xx;

                // The first sub-identifier packs two components. Values below 40 give arc 0, below
                // 80 give arc 1, and anything else gives arc 2 with the remainder: 42 gives 1.2,
                // and 180 gives 2.100.
                if (subidentifier < 40)
                    xx = 0;
                else if (subidentifier < 80)
                    xx = 1;
                else
                    xx = 2;
                subidentifier -= 40 * xx;

                components[0] = xx;
                components[1] = subidentifier;
                length = 2;
                first = false;
            }
            else {
                // The array grows by INITIAL_CAPACITY whenever it is full.
                if (length >= components.length) {
                    int newComponents[] = new int[components.length + INITIAL_CAPACITY];
                    System.arraycopy(components, 0, newComponents, 0, components.length);
                    components = newComponents;
                }
                components[length++] = subidentifier;
            }
        }
        // A sub-identifier that ran past the limit leaves fewer than indefLenDiff bytes, which is
        // rejected here.
        if (in.available() != indefLenDiff) 
            throw new IOException(Resources.getMessage("69"));

    }

    /**
     * Compares two OIDs and returns true if the 1st OID is greater than the 2nd one, false otherwise.
     */
   public boolean isGreaterThan (ObjectIdentifier other) {

        if (other == this)
            return false;

        // If one's longer, it's greater ...
        if (length < other.length)
            return false;
        // A longer OID counts as greater whatever its contents. Only equal-length OIDs are
        // compared component by component.
        if (other.length <length)
            return true;
        // if both components have the same length, we still need to compare the contents of the components.
        for (int i = 0; i < length; i++)
           if (other.components [i] != components [i]) return other.components [i] < components [i];

        // ... "else" this isn't greater, so return false.
    
        return false;
    }

    // write sub identifier base 128
    private static void writeSubIdentifier(DEROutputStream o, int value) throws IOException {
        // tab is filled from the end, 7 bits per slot, stopping once the remaining value is 0.
        // That gives at most four digits, matching readSubIdentifier.
        byte[] tab = new byte[4];
        int i = 3;

        while (i>=0) {
            tab[i] = (byte) (value & 0x7f);
            value>>>=7;
            if (value == 0) {
                break;
            }
            i--;
        }

        // Every digit except the last carries the continuation bit: 840 is written as 0x86 0x48.
        while (i < 3) {
            o.write(tab[i] | 0x80);
            i++;
        }
        o.write(tab[3]);
    }



    /**
     * Returns a string form of the OID, suitable for parsing by the public constructor.
     */
    public String toString () {
        // The dotted form is what the String constructor parses and what hashCode uses.
        String result = "";

        for (int i = 0; i < length; i++) {
            if (i != 0)
                result += ".";
            result += components [i];
        }
        return result;
    }

}
