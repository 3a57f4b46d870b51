/*
 * Computes SHA-1 digests incrementally. updateByte and updateRange fill a 64-byte buffer and pass
 * each completed block to processBlock, which expands it into an 80-word schedule and folds the
 * result into five chaining values. computeDigest pads the tail with 0x80, zeros and the 64-bit
 * bit count, runs the last block, writes the five values big-endian into 20 bytes and then resets
 * so the instance can be reused. The running byte count both indexes the buffer (count mod 64) and
 * supplies the length for padding.
 */
package com.zalmerix.tls.provider.digest;

import com.zalmerix.tls.provider.DigestAdapter;

/**
 * SHA-1 message digest.
 */
public final class Sha1Digest extends DigestAdapter
                              implements Cloneable
{
    private static final int DIGEST_LENGTH = 20;
    private static final int BLOCK_LENGTH = 64;
    /**
     * When count mod 64 equals this, the byte being written is the one that fills the block.
     */
    private static final int LAST_BLOCK_INDEX = 63;
    private static final int WORKSPACE_SIZE = 80;
    private static final int ROTATE_BITS = 5;
    private static final int INIT_H0 = 0x67452301;
    private static final int INIT_H1 = 0xefcdab89;
    private static final int INIT_H2 = 0x98badcfe;
    private static final int INIT_H3 = 0x10325476;
    private static final int INIT_H4 = 0xc3d2e1f0;
    private static final int ROUND_CONST_0 = 0x5a827999;
    private static final int ROUND_CONST_1 = 0x6ed9eba1;
    private static final int ROUND_CONST_2 = 0x8f1bbcdc;
    private static final int ROUND_CONST_3 = 0xca62c1d6;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Words 0..15 are reloaded for every block and 16..79 are recomputed from them, so nothing in
     * here carries from one block to the next.
     */
    private int[] schedule;
    private byte[] buffer;
    /**
     * Total bytes absorbed so far; its low six bits give the next buffer position.
     */
    private long count;

    public Sha1Digest()
    {
        super();
        schedule = new int[WORKSPACE_SIZE];
        buffer = new byte[BLOCK_LENGTH];
        reset();
    }

    private Sha1Digest(Sha1Digest sha1)
    {
        super();
        // The schedule is not copied from the source because processBlock rebuilds it completely
        // before reading it.
        schedule = new int[WORKSPACE_SIZE];
        buffer = new byte[BLOCK_LENGTH];
        h0 = sha1.h0;
        h1 = sha1.h1;
        h2 = sha1.h2;
        h3 = sha1.h3;
        h4 = sha1.h4;
        count = sha1.count;
        System.arraycopy(sha1.buffer, 0, buffer, 0, sha1.buffer.length);
    }

    private final int readBigEndianInt(byte[] buffer, int offset)
    {
        // The masks undo Java's sign extension of bytes; for example, 0xF0 at offset+3 would widen
        // to 0xFFFFFFF0 without the final 0xFF mask.
        return buffer[offset] << 24 & ~0x00FFFFFF |
               buffer[offset+1] << 16 & 0x00FF0000 |
               buffer[offset+2] << 8 & 0x0000FF00 |
               buffer[offset+3] & 0x000000FF;
    }

    public Object clone()
    {
        Sha1Digest sha1 = new Sha1Digest(this);
        return sha1;
    }

    public final byte[] computeDigest()
    {
        // Length in bits taken before padding.
        long bitCount = count << 3;
        updateByte((byte)0x80);
        // Pads with zeros until count mod 64 is 56, leaving 8 bytes for the length. A 56-byte
        // message gets 0x80 at position 56, then the zeros run through position 63, where that
        // block is processed, and stop at count 120.
        while ((count & BLOCK_LENGTH - 1) != BLOCK_LENGTH - 8)
            updateByte((byte)0x0);
        // Only 14 words come from the buffer, because words 14 and 15 take the bit count directly
        // and it is never written into the buffer.
        for (int i = 0; i < 14; i++)
        {
            schedule[i] = readBigEndianInt(buffer, i * 4);
        }
        schedule[14] = (int)(bitCount >>> 32);
        schedule[15] = (int)bitCount;
        processBlock();
        byte[] digest = new byte[DIGEST_LENGTH];
        writeBigEndianInt(digest, 0, h0);
        writeBigEndianInt(digest, 4, h1);
        writeBigEndianInt(digest, 8, h2);
        writeBigEndianInt(digest, 12, h3);
        writeBigEndianInt(digest, 16, h4);
        // The buffer is not cleared here because each position is overwritten before it is read
        // again.
        reset();
        return digest;
    }

    private final int ch(int x, int y, int z)
    {
        return x & y | ~x & z;
    }

    private final int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private final int maj(int x, int y, int z)
    {
        return x & y | x & z | y & z;
    }

    public final String getAlgorithm()
    {
        return "SHA";
    }

    public final int getDigestLength()
    {
        return DIGEST_LENGTH;
    }

    private final void writeBigEndianInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value >>> 24 & 0xFF);
        buffer[offset + 1] = (byte)(value >>> 16 & 0xFF);
        buffer[offset + 2] = (byte)(value >>> 8 & 0xFF);
        buffer[offset + 3] = (byte)(value & 0xFF);
    }

    private final boolean isBlockComplete()
    {
        // True means the byte at the current count completes the block.
        if ((count & BLOCK_LENGTH - 1) == LAST_BLOCK_INDEX)
            return true;
        else
            return false;
    }

    public final void reset()
    {
        h0 = INIT_H0;
        h1 = INIT_H1;
        h2 = INIT_H2;
        h3 = INIT_H3;
        h4 = INIT_H4;
        count = 0;
    }

    private final int rotateLeft(int x, int bits)
    {
        // Callers pass 1, 5 or 30, so both shift amounts stay within 1..31.
        return x << bits | x >>> Integer.SIZE - bits;
    }

    private void processBlock()
    {
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        // Expands the 16 block words into the remaining 64 schedule words.
        for (int i = 16; i <= 79; i++)
        {
            int tmp = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^
                      schedule[i - 16];
            schedule[i] = rotateLeft(tmp, 1);
        }

        // The four 20-round stages use ch, parity, maj and parity in turn, each with its own
        // constant.
        for (int i = 0; i <= 19; i++)
        {
            int tmp = rotateLeft(a, 5) + ch(b, c, d) + e + schedule[i] +
                      ROUND_CONST_0;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 20; i <= 39; i++)
        {
            int tmp = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i] +
                      ROUND_CONST_1;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 40; i <= 59; i++)
        {
            int tmp = rotateLeft(a, 5) + maj(b, c, d) + e + schedule[i] +
                      ROUND_CONST_2;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 60; i <= 79; i++)
        {
            int tmp = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i] +
                      ROUND_CONST_3;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        // Int addition wraps modulo 2^32.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
    }

    public final void updateByte(byte b)
    {
        // The byte is stored before the check so that the block is processed once its 64th byte is
        // in place. count is incremented afterwards, so the next byte lands at index 0.
        buffer[(int)(count & BLOCK_LENGTH - 1)] = b;
        if (isBlockComplete())
        {
            for (int i = 0; i < 16; i++)
            {
                schedule[i] = readBigEndianInt(buffer, i * 4);
            }
            processBlock();
        }
        count++;
    }

    public final void updateBytes(byte[] in)
    {
        updateRange(in, 0, in.length);
    }

    public final void updateRange(byte[] in, int offset, int length)
    {
        int inOffset = offset;
        // Feeds single bytes until the next byte would complete the current block.
        for (; !isBlockComplete() && length > 0; length--)
            updateByte(in[inOffset++]);

        if (length == 0)
            return;
        // This byte completes and processes the block, leaving count a multiple of 64, so the
        // whole blocks below line up with block boundaries.
        updateByte(in[inOffset++]);
        length--;
        // Whole blocks are read straight from the input.
        while (length > BLOCK_LENGTH)
        {
            // 64 >> 2 gives the 16 words of one block, read straight from the input without using
            // the buffer.
            for (int i = 0; i < 64 >> 2; i++)
            {
                schedule[i] = readBigEndianInt(in, inOffset);
                inOffset += 4;
            }

            // count is advanced by hand because the buffer was bypassed.
            count += BLOCK_LENGTH;
            // The loop needs more than 64 bytes left, so an exactly 64-byte tail goes through
            // updateByte.
            length -= BLOCK_LENGTH;
            processBlock();
        }

        // The remaining bytes, at most 64, go through the buffer one at a time.
        for (int i = 0; i != length; i++)
            updateByte(in[i + inOffset]);

    }
}
