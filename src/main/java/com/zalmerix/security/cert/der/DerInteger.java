package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.math.BigInteger;

/*
 * An unsigned integer held as big-endian bytes.
 */

public final class DerInteger {
    private byte[] bytes;
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Constructs the object from a byte array.
     * @param bytes the array
     */
    public DerInteger(byte[] bytes) {
        // The array is copied so that callers cannot change the held value.
        this.bytes = (byte[])bytes.clone();
    }

    /**
     * Constructs the object from an int.
     * @param number the integer
     */

    public DerInteger(int number) {
        // Only as many big-endian bytes as needed are kept, so 0x1234 becomes two bytes; negative
        // numbers fall to the four-byte branch.
        if ((number >>> 8) == 0) {
            bytes = new byte[1];
            bytes[0] = (byte)number;
        } else if ((number >>> 16) == 0) {
            bytes = new byte[2];
            bytes[0] = (byte)(number>>8);
            bytes[1] = (byte)number;
        } else if ((number >>> 24) == 0) {
            bytes = new byte[3];
            bytes[0] = (byte)(number>>16);
            bytes[1] = (byte)(number>>8);
            bytes[2] = (byte)number;
        } else {
            bytes = new byte[4];
            bytes[0] = (byte)(number>>24);
            bytes[1] = (byte)(number>>16);
            bytes[2] = (byte)(number>>8);
            bytes[3] = (byte)number;
        }
    }

    /**
     * Constructs the object from a BigInteger
     * @param bigInt the big integer
     * @exception IllegalArgumentException thrown if the number is negative
     */

    public DerInteger(BigInteger bigInt) {
        byte[] tmpBytes = bigInt.toByteArray();
        // A set top bit in the two's-complement form means the number is negative.
        if((tmpBytes[0] & (byte)0x80) != 0) {
            throw new IllegalArgumentException(Resources.getMessage("11"));
        }
        // The sign byte that toByteArray adds for positive values with a high top bit is dropped,
        // e.g. 128 becomes 0x80 alone.
        if (tmpBytes[0] == (byte)0x00) {
            bytes = new byte[tmpBytes.length-1];
            for(int i=1; i<tmpBytes.length; i++) {
                bytes[i-1] = tmpBytes[i];
            }
        } else {
            bytes = tmpBytes;
        }
    }

    /**
     * Tells whether the objects carry the same bytes.
     * @param cmp the object to compare to
     * @return true if the bytes are the same
     */

    public boolean sameBytes(DerInteger cmp) {
        if(this == cmp) return true;
        byte[] cmpbytes = cmp.getBytes();
        // Lengths must match, so values with different leading zeros are unequal even when
        // numerically the same.
        if (bytes.length == cmpbytes.length) {
            for(int i = 0; i<bytes.length; i++) {
                if(bytes[i] != cmpbytes[i]) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tells whether this object represents the parameter number
     * @param cmp the object to compare to
     * @return true if the object represents the parameter
     */

    public boolean equals(Object cmp) {
        if (cmp instanceof DerInteger) {
            return sameBytes((DerInteger)cmp);
        }
        return false;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }

    /**
     * Constructs a positive BigInteger from the bytes
     * @return BigInteger
     */

    public BigInteger toBigInteger() {
        // The sign is forced positive because bytes hold an unsigned magnitude.
        return new BigInteger(/* positive sign */ + 1, bytes);
    }

    /**
     * Gets the bytes
     * @return byte[]
     */

    public byte[] getBytes() {
        return (byte[])bytes.clone();
    }

    /**
     * Gets the integer.
     * @return int
     * @exception NumberFormatException thrown if there are more than 4 bytes
     */

    public int toInt() {
        // More than four bytes cannot fit in an int; exactly four with the top bit set wraps to a
        // negative int.
        if (bytes.length > 4) {
            throw new NumberFormatException(Resources.getMessage("121"));
        }
        int number = 0;
        for(int i=0; i<bytes.length; i++) {
            number = number<<8;
            number = number + (bytes[i] & 0x000000FF);
        }
        return number;
    }

    /**
     * Converts the object to a hexadecimal string containing the bytes
     * @return the String containing the hexadecimal representation of the bytes
     */

    public String toString() {
        StringBuffer strBuffer = new StringBuffer(bytes.length*2);

        // Output is indented by four spaces, with a space every four bytes and a new line every
        // 32.
        strBuffer.append("    ");
        for(int i=0; i<bytes.length; i++) {
            strBuffer.append(HEX_DIGITS.charAt((bytes[i] >> 4) & ((1<<4)-1)));
            strBuffer.append(HEX_DIGITS.charAt(bytes[i] & ((1<<4)-1)));
            if(((i+1) % 32) == 0) {
                if ((i+1) != bytes.length) {
                    strBuffer.append("\n    ");
                }
            } else if (((i+1) % 4) == 0) {
                strBuffer.append(" ");
            }
        }
        return strBuffer.toString();
    }
}
