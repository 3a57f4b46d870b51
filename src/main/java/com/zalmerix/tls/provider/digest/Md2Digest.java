package com.zalmerix.tls.provider.digest;

import com.zalmerix.tls.provider.DigestAdapter;

/**
 * At most 15 unprocessed bytes wait in buffer, and count (0 to 15) is their number between calls.
 * state[0..15] is the running hash; the other 32 entries are rebuilt for each block.
 */
public final class Md2Digest extends DigestAdapter implements Cloneable {
    private final static int BLOCK_SIZE = 16;

    private int count;
    private int[] checksum = new int[BLOCK_SIZE];
    private int[] buffer = new int[BLOCK_SIZE];
    private int[] state = new int[3 * BLOCK_SIZE];

    /*
     * 256-entry substitution table.
     */
    private static final int[] substTable = { 41, 46, 67, 201, 162, 216, 124, 1,
            61, 54, 84, 161, 236, 240, 6, 19, 98, 167, 5, 243, 192, 199, 115,
            140, 152, 147, 43, 217, 188, 76, 130, 202, 30, 155, 87, 60, 253,
            212, 224, 22, 103, 66, 111, 24, 138, 23, 229, 18, 190, 78, 196,
            214, 218, 158, 222, 73, 160, 251, 245, 142, 187, 47, 238, 122, 169,
            104, 121, 145, 21, 178, 7, 63, 148, 194, 16, 137, 11, 34, 95, 33,
            128, 127, 93, 154, 90, 144, 50, 39, 53, 62, 204, 231, 191, 247,
            151, 3, 255, 25, 48, 179, 72, 165, 181, 209, 215, 94, 146, 42, 172,
            86, 170, 198, 79, 184, 56, 210, 150, 164, 125, 182, 118, 252, 107,
            226, 156, 116, 4, 241, 69, 157, 112, 89, 100, 113, 135, 32, 134,
            91, 207, 101, 230, 45, 168, 2, 27, 96, 37, 173, 174, 176, 185, 246,
            28, 70, 97, 105, 52, 64, 126, 15, 85, 71, 163, 35, 221, 81, 175,
            58, 195, 92, 249, 206, 186, 197, 234, 38, 44, 83, 13, 110, 133, 40,
            132, 9, 211, 223, 205, 244, 65, 129, 77, 82, 106, 220, 55, 200,
            108, 193, 171, 250, 36, 225, 123, 8, 12, 189, 177, 74, 120, 136,
            149, 139, 227, 99, 232, 109, 233, 203, 213, 254, 59, 0, 29, 57,
            242, 239, 183, 14, 102, 88, 208, 228, 166, 119, 114, 248, 235, 117,
            75, 10, 49, 68, 80, 180, 143, 237, 31, 26, 219, 153, 141, 51, 159,
            17, 131, 20 };

    /**
     * Constructor for Md2Digest.
     */
    public Md2Digest() {
        reset();
    }

    /**
     * Copy constructor used by clone.
     */
    private Md2Digest(Md2Digest digest) throws CloneNotSupportedException {
        // this() resets first, and the arrays are then cloned so the copy and the original never
        // share state.
        this();
        this.state = (int[]) digest.state.clone();
        this.checksum = (int[]) digest.checksum.clone();
        this.buffer = (int[]) digest.buffer.clone();
        this.count = digest.count;
    }

    /**
     * Returns a clone of this Md2Digest in its current state (possibly not
     * completed).
     */
    public Object clone() throws CloneNotSupportedException {
        return new Md2Digest(this);
    }

    /**
     * Computes the final digest value after all updateBytes have been called,
     * and resets the internal buffer after obtaining the resulting hash value.
     */
    public final byte[] computeDigest() {
        /*
         * Pad out to multiple of BLOCK_SIZE octets.
         */
        int padding = BLOCK_SIZE - count;
        // The padding value equals the number of missing bytes, 1 to 16. With 5 bytes buffered, 11
        // bytes of value 11 are added; with none buffered, a full block of 16s is added.
        for (int i = count; i < BLOCK_SIZE; i++) {
            buffer[i] = (byte) padding;
        }

        /*
         * Convert the resulting block.
         */
        processIntBlock(buffer, 0);
        // The checksum is processed as a final block after the padded data; its own update here is
        // discarded by reset.
        processIntBlock(checksum, 0);

        byte[] digest = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            digest[i] = (byte) state[i];
        }
        reset();
        return digest;
    }

    /**
     * Returns the hash function name as a string.
     */
    public final String getAlgorithm() {
        return "MD2";
    }

    /**
     * Returns the length of the digest in bytes.
     */
    public final int getDigestLength() {
        return BLOCK_SIZE;
    }

    /**
     * Resets the internal state of this Md2Digest object leaving the engine in
     * a state as if it had just been constructed.
     */
    public final void reset() {
        count = 0;
        // buffer and state[16..47] need no clearing, because count = 0 marks buffer empty and each
        // block overwrites the upper state.
        for (int i = 0; i < BLOCK_SIZE; i++) {
            state[i] = 0;
            checksum[i] = 0;
        }
    }

    private final void processBlock(byte m[], int mOff) {
        for (int i = 0; i < BLOCK_SIZE; i++) {
            state[BLOCK_SIZE + i] = m[mOff + i] & 0xff;
            state[2 * BLOCK_SIZE + i] = state[i] ^ state[BLOCK_SIZE + i];
        }
        int t = 0;
        // Makes 18 passes over the 48-entry state, advancing t by the pass number between passes.
        for (int j = 0; j < 18; j++) {
            for (int k = 0; k < 3 * BLOCK_SIZE; k++) {
                t = (state[k] ^= substTable[t]);
            }
            t = (t + j) & 0xff;
        }
        // The checksum chain starts from its last byte, carried over from the previous block.
        t = checksum[BLOCK_SIZE - 1];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            t = (checksum[i] ^= substTable[(m[mOff + i] & 0xff) ^ t]);
        }

    }

    /**
     * Same as processBlock, but reads from the int buffer instead of a byte array.
     */
    private final void processIntBlock(int m[], int mOff) {
        for (int i = 0; i < BLOCK_SIZE; i++) {
            state[BLOCK_SIZE + i] = (int) (m[mOff + i] & 0xff);
            state[2 * BLOCK_SIZE + i] = state[i] ^ state[BLOCK_SIZE + i];
        }
        int t = 0;
        for (int j = 0; j < 18; j++) {
            for (int k = 0; k < 3 * BLOCK_SIZE; k++) {
                t = (state[k] ^= substTable[t]);
            }
            t = (t + j) & 0xff;
        }
        t = checksum[BLOCK_SIZE - 1];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            t = (checksum[i] ^= substTable[((int) m[mOff + i] & 0xff) ^ t]);
        }
    }

    /**
     * Update the running hash with a single byte.
     */
    public final void updateByte(final byte input) {
        buffer[count] = (int) (input & 0xff);
        // The 16th byte completes a block, which is processed at once, so count never reaches 16
        // between calls.
        if (count == 15) {
            processIntBlock(buffer, 0);
            count = 0;
        } else {
            count++;
        }
    }

    /**
     * Update the running hash with an array of bytes.
     */
    public final void updateBytes(final byte[] input) {
        updateRange(input, 0, input.length);
    }

    /**
     * Update the running hash with a given range's worth of bytes from an array
     * of bytes.
     */
    public final void updateRange(final byte[] input, int offset, int length) {
        int i = 0;
        // The sum is taken as long so a large offset plus length cannot wrap past the bounds
        // check.
        if (offset >= 0 && length >= 0 && (long) offset + length <= input.length) {
            int remainder = BLOCK_SIZE - count;
            // Example: with count 10 and length 40, 6 bytes finish the buffered block, blocks at 6
            // and 22 are hashed directly, and the last 2 bytes are buffered with count 2.
            if (length >= remainder) {
                for (int j = 0; j < remainder; j++) {
                    buffer[count + j] = (int) (input[offset + j] & 0xff);
                }
                processIntBlock(buffer, 0);
                count = 0;
                i += remainder;
                while (i + BLOCK_SIZE - 1 < length) {
                    processBlock(input, offset + i);
                    i += BLOCK_SIZE;
                }
            }

            // When length is below remainder the bytes are only appended, and count stays below
            // 16.
            if (i < length) {
                for (int j = 0; j < length - i; j++) {
                    buffer[count + j] = (int) (input[offset + i + j] & 0xff);
                }
                count += length - i;
            }

        } else
            throw new ArrayIndexOutOfBoundsException();
    }
}
