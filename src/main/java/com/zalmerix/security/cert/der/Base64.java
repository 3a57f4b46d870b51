package com.zalmerix.security.cert.der;

/**
 * Provides utility methods for Base64 encoding and decoding.
 * 
 */
public final class Base64 {

    /**
     * Decode from Base64 to binary.
     */
    public static byte[] decode(String inString) {
        // Ignore any characters not part of the Base64 alphabet
        int extraChars = 0;
        // For empty input len starts at -1, nothing is skipped and an empty array is returned.
        int len = inString.length() - 1;

        // Walk back over trailing padding and characters outside the alphabet
        while ((len >= 0) && ((Base64.fromBase64Char(inString.charAt(len)) == -1)
                || (inString.charAt(len) == '='))) {
            // Keep track of padded bytes.
            if (Base64.fromBase64Char(inString.charAt(len)) != -1) {
                // fromBase64Char maps '=' to 0, so only trailing '=' are counted here; other
                // trailing non-alphabet characters are skipped without being counted. The padding
                // count is later subtracted from the output size: "QUI=" gives 4*6/8 - 1 = 2
                // bytes.
                extraChars++;
            }
            len--;
        }
        // Determine the length of the output byte array from the input length
        byte[] result = new byte[(inString.length() * 6 / 8) - extraChars];
        int cursor = 0;
        // Counts characters anywhere in the input that are outside the alphabet, such as line
        // breaks. This is separate from the trailing padding counted in extraChars.
        int extraChar = 0;

        // Loop over the input string decoding base64.
        for (int i = 0; i < inString.length();) {

            // Keep track of the data four characters at a time.
            int store = 0;

            // For every four characters
            int j = 0;
            for (; j < 4 && i < inString.length();) {
                // Get the index of the 6 bit mapping in the Base64 alphabet
                int temp = Base64.fromBase64Char(inString.charAt(i));
                // '=' decodes as 0 and is shifted in as zero bits. Its output bytes are cut off by
                // the result.length check below.
                if (temp != -1) {
                    // Shift the 6 data bits onto the word
                    store <<= 6;
                    store += temp;
                    j++;
                } else {
                    // A skipped character does not advance j, so a group always collects four real
                    // characters unless the input ends.
                    extraChar++;
                }
                i++;
            }
            // A last group cut short by missing padding is shifted as if padded
            store <<= 6 * (4 - j);

            // Copy the data from the 4 character 24 bit chunk into the
            // result.
            for (int k = 0; (k < 3) && ((cursor + k) < result.length); k++) {
                // Bytes past result.length are the zero bits produced by padding and are dropped.
                result[cursor + k] = (byte) ((store >> (8 * (2 - k))) & 0xff);
            }
            // 3 bytes are in each Base64 word.
            cursor += 3;
        }

        // Copy the data into a buffer of the correct size.
        if (extraChar > 0) {
            // Resize using the count of real characters. For 9 characters with one line break and
            // one '=', this gives (9-1)*6/8 - 1 = 5 bytes.
            len = (((inString.length() - extraChar) * 6) / 8) - extraChars;
            byte[] temp = new byte[len];
            System.arraycopy(result, 0, temp, 0, len);
            result = temp;
        }
        return result;
    }

    /**
     * Encode from binary data to Base64.
     */
    public static String encode(byte b[]) {

        // The length of the output is a function of the input.
        // This uses a StringBuffer to build the result.
        StringBuffer sb = new StringBuffer();

        // loop over the input bytes in multiples of 3 bytes.
        int i = 0;
        // The last block may hold only 1 or 2 bytes; encodeBlock pads it. Empty input yields "".
        for (; i < b.length; i += 3) {
            // encode 3 bytes into 4 base64 characters
            sb.append(Base64.encodeBlock(b, i));
        }
        return sb.toString();
    }

    /**
     * This method encodes at most three bytes into 4 base64 characters.
     */
    protected static char[] encodeBlock(byte[] input, int offset) {
        int bits = 0;
        // This is the index of the last byte in the block (0 to 2), not a count.
        int bytesInBuffer = input.length - offset - 1;
        if (bytesInBuffer >= 2) {
            bytesInBuffer = 2;
        }

        for (int i = 0; i <= bytesInBuffer; i++) {
            int b = input[offset + i];
            // Java bytes are signed; adding 256 restores the 0..255 value before shifting.
            if (b < 0) {
                b = 256 + b;
            }
            // Bytes are packed big-endian into 24 bits. Positions with no input byte stay zero.
            bits += b << (8 * (2 - i));
        }

        // Convert the four 6-bit values to ascii characters
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = Base64.toBase64Char((bits >>> (6 * (3 - i))) & 0x3f);
        }

        // if there were only 1 or 2 bytes, the trailing
        // base64 characters of the output are '='.
        if (bytesInBuffer < 1) {
            // A single input byte gives two data characters followed by two '='; two bytes give
            // three data characters and one '='.
            c[2] = '=';
        }
        if (bytesInBuffer < 2) {
            c[3] = '=';
        }
 
        return c;
    }

    /**
     * Translate one binary byte to base64 character.
     */
    protected static char toBase64Char(int i) {
        // convert from 6 data bits into the character of the base64 alphabet.
        if (i >= 0 && i <= 25) {
            // 26
            return (char) ('A' + i);
        } else if (i >= 26 && i <= 51) {
            // 26 + 26
            return (char) ('a' + (i - 26));
        } else if (i >= 52 && i <= 61) {
            // 26 + 26 + 10
            return (char) ('0' + (i - 52));
        } else if (i == 62) {
            return '+';
        } else if (i == 63) {
            return '/';
        } else {
            // Not reached from encodeBlock, because it masks every value to 0..63.
            return '?';
        }
    }

    /**
     * Translate from a character in the Base64 alphabet to a binary 6 bit mapping
     */
    protected static int fromBase64Char(char c) {
        // convert the Base64 character into index into the Base64 alphabet.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        } else if (c == '=') {
            // '=' maps to 0 rather than -1, so decode treats padding as zero data bits. Callers
            // compare against '=' themselves to count it.
            return 0;
        } else {
            // -1 marks a character outside the alphabet, which decode skips.
            return -1;
        }
    }

}
