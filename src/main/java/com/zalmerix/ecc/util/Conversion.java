package com.zalmerix.ecc.util;

import java.math.BigInteger;

/**
 * Octet string and integer conversions of PKCS#1.
 */
public final class Conversion {
    private Conversion() {
    }

    /**
     * Reads an unsigned big-endian octet string.
     */
    public static BigInteger OS2IP(byte[] octets) {
        return new BigInteger(1, octets);
    }

    /**
     * Writes x as an unsigned big-endian octet string of exactly len bytes.
     */
    public static byte[] I2OSP(BigInteger x, int len) {
        byte[] value = x.toByteArray();
        // toByteArray adds a sign byte when the top bit is set: 255 gives 00 FF, and that 00 is
        // skipped.
        int skip = (value.length > 1 && value[0] == 0) ? 1 : 0;
        int valueLen = value.length - skip;
        if (x.signum() < 0 || valueLen > len) {
            throw new IllegalArgumentException("integer too large");
        }
        byte[] out = new byte[len];
        // Right-aligned with zeros on the left: 255 with len 4 gives 00 00 00 FF.
        System.arraycopy(value, skip, out, len - valueLen, valueLen);
        return out;
    }
}
