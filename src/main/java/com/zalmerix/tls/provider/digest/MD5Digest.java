package com.zalmerix.tls.provider.digest;

import com.zalmerix.tls.provider.DigestAdapter;

/**
 * Implementation of the MD5 message digest.
 */

public final class MD5Digest extends DigestAdapter implements Cloneable
{
  ////////////////////////////////
  // Data
  ////////////////////////////////

  /**
   * Number of words in a block.
   */
  private static final int        WORD_COUNT = 16;

  /**
   * Length of a block in bytes.
   */
  private static final int        BLOCK_LENGTH = 64;

  /**
   * Block length mask (block length - 1).
   */
  private static final int        BLOCK_MASK = (BLOCK_LENGTH - 1);

  //
  // Initialization constants. As defined in RFC 1321.
  //

  private static final int        INIT_A      = 0x67452301;
  private static final int        INIT_B      = 0xefcdab89;
  private static final int        INIT_C      = 0x98badcfe;
  private static final int        INIT_D      = 0x10325476;

  //
  // Amount to rotate for each round of each transform.
  //

  // Rotaions used for first transform.
  private static final int        S11         = 7;
  private static final int        S12         = 12;
  private static final int        S13         = 17;
  private static final int        S14         = 22;

  // Rotations used for second transform.
  private static final int        S21         = 5;
  private static final int        S22         = 9;
  private static final int        S23         = 14;
  private static final int        S24         = 20;

  // Rotations used for third transform.
  private static final int        S31         = 4;
  private static final int        S32         = 11;
  private static final int        S33         = 16;
  private static final int        S34         = 23;

  // Rotations used for fourth transform.
  private static final int        S41         = 6;
  private static final int        S42         = 10;
  private static final int        S43         = 15;
  private static final int        S44         = 21;


  //
  // Current hash state.
  //

  private int                     stateA;
  private int                     stateB;
  private int                     stateC;
  private int                     stateD;

  //
  // Running count of bytes in input.
  //

  private long                    byteCount;

  //
  // Working buffer. Holds bytes until a full block is ready.
  //

  private       byte[]            buffer;

  //
  // Scratch data. Block of bytes to be processed at one time.
  //

  private int                     words[] = new int[WORD_COUNT];


  ////////////////////////////////
  // Constructors
  ////////////////////////////////

  /**
   * Creates a new instance of this MD5Digest.
   */
  public MD5Digest()
  {
    super();

    buffer = new byte[BLOCK_LENGTH];

    reset();
  }


  /**
   * Creates a new instance of this MD5Digest
   * using the specified initial state.
   *
   * @param   digest      Instance to use as the initial state.
   */
  private MD5Digest(MD5Digest digest)
  {
    this();

    // copy the internal states.
    stateA = digest.stateA;
    stateB = digest.stateB;
    stateC = digest.stateC;
    stateD = digest.stateD;
    byteCount = digest.byteCount;

    // copy the buffer
    System.arraycopy(digest.buffer, 0, buffer, 0, digest.buffer.length);
    
  }



  ////////////////////////////////
  // Public Implementation
  ////////////////////////////////

  /**
   * Creates and returns a copy (clone) of this instance.
   * <p>
   * The copy has its own state, so bytes transformed by either
   * instance after this method is called do not affect the other.
   * </p>
   * <p>
   * This function can be used to calculate multiple hash
   * values with a common beginning.
   * </p>
   *
   * @return  new instance based on this instance.
   */
  public Object clone()
  {
    return new MD5Digest(this);
  }

  /**
   * Pads and finishes the current message, writes the 16-byte result, then resets, so the instance
   * can start a new message at once.
   */
  public final byte[] computeDigest()
  {
    byte[]  result;
    long    bitLength;

    // Takes the length before padding is added, because padding bytes also raise byteCount. For
    // example, 3 bytes of input give 24 bits.
    bitLength = (long)byteCount << 3;

    // Add padding bits.
    updateByte((byte)0x80);
    // Pads with zeros until 56 bytes of the block are used, leaving 8 bytes for the length. For
    // example, 55 input bytes plus 0x80 reach 56 and need no zeros, while 56 input bytes plus 0x80
    // reach 57 and spill into a second block.
    while ( (byteCount & BLOCK_MASK) != 56)
    {
      updateByte((byte)0x00);
    }

    // Add length of message at the end.
    int i = 0;
    // Reads words 0 to 13 straight from the buffer, because updateByte only transforms a block
    // once all 64 bytes are in, so the first 56 bytes are still waiting there.
    for (i = 0; i < 14; i++)
      words[i] = readWordLE(buffer, i * 4);
    // Puts the bit length in little-endian order, low word first.
    words[14] = (int) bitLength;
    words[15] = (int) (bitLength >> 32);
    transformBlock();

    // Output result.
    result = new byte[16];
    writeWordLE(result, 0, stateA);
    writeWordLE(result, 4, stateB);
    writeWordLE(result, 8, stateC);
    writeWordLE(result, 12, stateD);

    // The buffer is not cleared here, but every later block overwrites it from index 0 before it
    // is read.
    reset();

    return result;
  }

  public final String getAlgorithm()
  {
    return "MD5";
  }

  public final int getDigestLength()
  {
    return 16;
  }

  ////////////////////////////////
  // Private Implementation
  ////////////////////////////////


  private final int funcF(int x, int y, int z)
  {
    // Selects y where x has a bit set and z where it does not.
    return (x & y) | ((x ^ 0xffffffff) & z);
  }
  private final int roundFF(int a, int b, int c, int d, int x, int s,
                                  int ac)
  {
    return rotateLeft(a + funcF(b, c, d) + x + ac, s) + b;
  }

  private final int funcG(int x, int y, int z)
  {
    return (x & z) | (y & (z ^ 0xffffffff));
  }
  private final int roundGG(int a, int b, int c, int d, int x, int s,
                                  int ac)
  {
    return rotateLeft(a + funcG(b, c, d) + x + ac, s) + b;
  }

  private final int funcH(int x, int y, int z)
  {
    return x ^ y ^ z;
  }
  private final int roundHH(int a, int b, int c, int d, int x, int s,
                                  int ac)
  {
    return rotateLeft(a + funcH(b, c, d) + x + ac, s) + b;
  }

  private final int funcI(int x, int y, int z)
  {
    // Because ^ binds tighter than |, this is y ^ (x | ~z).
    return y ^ (x | z ^ 0xffffffff);
  }
  private final int roundII(int a, int b, int c, int d, int x, int s,
                                  int ac)
  {
    return rotateLeft(a + funcI(b, c, d) + x + ac, s) + b;
  }


  private final int readWordLE(byte[] src, int pos)
  {
    // Each byte is masked, because Java bytes are signed and would otherwise sign-extend into the
    // upper bits.
    return  ( src[pos] & 0xFF)            |
            ((src[pos+1] << 8) & 0xFF00)  |
            ((src[pos+2] << 16) & 0xFF0000) |
            ((src[pos+3] << 24) & 0xFF000000);
  }

  private final void writeWordLE(byte dest[], int pos, int word)
  {
    dest[pos] = (byte)(word & 0xFF);
    dest[pos+1] = (byte)((word >>> 8) & 0xFF);
    dest[pos+2] = (byte)((word >>> 16) & 0xFF);
    dest[pos+3] = (byte)((word >>> 24) & 0xFF);
  }


  /**
   * Indicates if the byte at the current position
   * fills the input block.
   */
  private final boolean isBlockFull()
  {
    // Checked before byteCount is incremented, so a value of 63 modulo 64 means the byte just
    // stored went into the last slot of the block.
    if ( (byteCount & BLOCK_MASK) == (BLOCK_MASK) )
      return true;
    else
      return false;
  }

  /**
   * Resets this to the initial state.
   */
  public final void reset()
  {
    stateA = INIT_A;
    stateB = INIT_B;
    stateC = INIT_C;
    stateD = INIT_D;
    byteCount = 0;
  }
  
  /**
   * Rotates a 32 bit number left within that word
   * (equivalent to multiplying by powers of two while
   * preserving bits).
   *
   * @param   x       32 bit word to rotate.
   * @param   n       number of bits to rotate (1-31)
   *
   * @return  rotated word.
   */
  private final int rotateLeft(int x, int n)
  {
    // The >>> is needed so that the bits shifted back in are not sign-filled.
    return (x << n) | (x >>> (32 - n));
  }


  private final void transformBlock()
  {
    // Works on copies of the state, and the result is added back to the state only after all 64
    // steps.
    int a = stateA;
    int b = stateB;
    int c = stateC;
    int d = stateD;

    // The argument order rotates through a, d, c, b on each step, so each result feeds the next
    // step. Reordering these lines changes the digest.
    a = roundFF(a, b, c, d, words[0], S11, 0xd76aa478);
    d = roundFF(d, a, b, c, words[1], S12, 0xe8c7b756);
    c = roundFF(c, d, a, b, words[2], S13, 0x242070db);
    b = roundFF(b, c, d, a, words[3], S14, 0xc1bdceee);
    a = roundFF(a, b, c, d, words[4], S11, 0xf57c0faf);
    d = roundFF(d, a, b, c, words[5], S12, 0x4787c62a);
    c = roundFF(c, d, a, b, words[6], S13, 0xa8304613);
    b = roundFF(b, c, d, a, words[7], S14, 0xfd469501);
    a = roundFF(a, b, c, d, words[8], S11, 0x698098d8);
    d = roundFF(d, a, b, c, words[9], S12, 0x8b44f7af);
    c = roundFF(c, d, a, b, words[10], S13, 0xffff5bb1);
    b = roundFF(b, c, d, a, words[11], S14, 0x895cd7be);
    a = roundFF(a, b, c, d, words[12], S11, 0x6b901122);
    d = roundFF(d, a, b, c, words[13], S12, 0xfd987193);
    c = roundFF(c, d, a, b, words[14], S13, 0xa679438e);
    b = roundFF(b, c, d, a, words[15], S14, 0x49b40821);


    a = roundGG(a, b, c, d, words[1], S21, 0xf61e2562);
    d = roundGG(d, a, b, c, words[6], S22, 0xc040b340);
    c = roundGG(c, d, a, b, words[11], S23, 0x265e5a51);
    b = roundGG(b, c, d, a, words[0], S24, 0xe9b6c7aa);
    a = roundGG(a, b, c, d, words[5], S21, 0xd62f105d);
    d = roundGG(d, a, b, c, words[10], S22, 0x02441453);
    c = roundGG(c, d, a, b, words[15], S23, 0xd8a1e681);
    b = roundGG(b, c, d, a, words[4], S24, 0xe7d3fbc8);
    a = roundGG(a, b, c, d, words[9], S21, 0x21e1cde6);
    d = roundGG(d, a, b, c, words[14], S22, 0xc33707d6);
    c = roundGG(c, d, a, b, words[3], S23, 0xf4d50d87);
    b = roundGG(b, c, d, a, words[8], S24, 0x455a14ed);
    a = roundGG(a, b, c, d, words[13], S21, 0xa9e3e905);
    d = roundGG(d, a, b, c, words[2], S22, 0xfcefa3f8);
    c = roundGG(c, d, a, b, words[7], S23, 0x676f02d9);
    b = roundGG(b, c, d, a, words[12], S24, 0x8d2a4c8a);


    a = roundHH(a, b, c, d, words[5], S31, 0xfffa3942);
    d = roundHH(d, a, b, c, words[8], S32, 0x8771f681);
    c = roundHH(c, d, a, b, words[11], S33, 0x6d9d6122);
    b = roundHH(b, c, d, a, words[14], S34, 0xfde5380c);
    a = roundHH(a, b, c, d, words[1], S31, 0xa4beea44);
    d = roundHH(d, a, b, c, words[4], S32, 0x4bdecfa9);
    c = roundHH(c, d, a, b, words[7], S33, 0xf6bb4b60);
    b = roundHH(b, c, d, a, words[10], S34, 0xbebfbc70);
    a = roundHH(a, b, c, d, words[13], S31, 0x289b7ec6);
    d = roundHH(d, a, b, c, words[0], S32, 0xeaa127fa);
    c = roundHH(c, d, a, b, words[3], S33, 0xd4ef3085);
    b = roundHH(b, c, d, a, words[6], S34, 0x04881d05);
    a = roundHH(a, b, c, d, words[9], S31, 0xd9d4d039);
    d = roundHH(d, a, b, c, words[12], S32, 0xe6db99e5);
    c = roundHH(c, d, a, b, words[15], S33, 0x1fa27cf8);
    b = roundHH(b, c, d, a, words[2], S34, 0xc4ac5665);

    a = roundII(a, b, c, d, words[0], S41, 0xf4292244);
    d = roundII(d, a, b, c, words[7], S42, 0x432aff97);
    c = roundII(c, d, a, b, words[14], S43, 0xab9423a7);
    b = roundII(b, c, d, a, words[5], S44, 0xfc93a039);
    a = roundII(a, b, c, d, words[12], S41, 0x655b59c3);
    d = roundII(d, a, b, c, words[3], S42, 0x8f0ccc92);
    c = roundII(c, d, a, b, words[10], S43, 0xffeff47d);
    b = roundII(b, c, d, a, words[1], S44, 0x85845dd1);
    a = roundII(a, b, c, d, words[8], S41, 0x6fa87e4f);
    d = roundII(d, a, b, c, words[15], S42, 0xfe2ce6e0);
    c = roundII(c, d, a, b, words[6], S43, 0xa3014314);
    b = roundII(b, c, d, a, words[13], S44, 0x4e0811a1);
    a = roundII(a, b, c, d, words[4], S41, 0xf7537e82);
    d = roundII(d, a, b, c, words[11], S42, 0xbd3af235);
    c = roundII(c, d, a, b, words[2], S43, 0x2ad7d2bb);
    b = roundII(b, c, d, a, words[9], S44, 0xeb86d391);

    // Wraps modulo 2^32, as int arithmetic in Java always does.
    stateA += a;
    stateB += b;
    stateC += c;
    stateD += d;

    // clear intermediate data.
    for (int i = 0; i < words.length; i++)
    {
      words[i] = 0;
    }
  }

  ////////////////////////////////
  // Public Protected Implementation
  ////////////////////////////////

  /**
   * Update digest with a single byte.
   * <p>
   * This method will transform the block when the block has been filled.
   * </p>
   *
   * @param   input   The input byte to process.
   */
  public final void updateByte(byte input)
  {
    // append byte to internal block buffer.
    buffer[(int)(byteCount & BLOCK_MASK)] = input;

    // if block buffer is full, then transform.
    if (isBlockFull() == true)
    {
      // read bytes from block buffer little endian order.
      for (int i = 0; i < WORD_COUNT; i++)
      {
        // Only a completed block is transformed. A partial block stays in the buffer until more
        // input or computeDigest fills it.
        words[i] = readWordLE(buffer, i*4);
      }

      transformBlock();
    }

    // Incremented after the check, so isBlockFull sees the index of the byte that was just stored.
    byteCount++;
  }

  public final void updateBytes(byte[] bytes)
  {
    // A null array fails here with a NullPointerException.
    updateRange(bytes, 0, bytes.length);
  }

  public final void updateRange(byte[] bytes, int start, int len)
  {
    int pos = start;       // current position in input stream.

    // Add bytes until we fill the block buffer or we run out of input.
    while (isBlockFull() == false && len > 0)
    {
      // First fills any partly used buffered block byte by byte, so later whole blocks can be read
      // straight from the input.
      updateByte(bytes[pos++]);
      len--;
    }

    // Stop if we ran out of input.
    if (len == 0)
    {
      // When all the input fits into the buffered block, nothing more is done.
      return;
    }

    // Add the byte that completes the buffered block.
    updateByte(bytes[pos++]);
    len--;

    // Process blocks while more than a block is left.
    while (len > 64)
    {
      // Copy next block of bytes.
      for (int i = 0; i < WORD_COUNT; i++)
      {
        // Reads straight from the caller's array, which skips copying through the buffer.
        words[i] = readWordLE(bytes, pos);
        pos += 4;
      }

      // Keep counter up to date.
      byteCount += 64;
      len -= 64;

      // Process block.
      transformBlock();
    }

    // Append remaining bytes to block buffer.
    for (int i = 0; i != len; i++)
    {
      // Whatever is left over, at most 64 bytes, goes through updateByte, which buffers it and
      // transforms it if the block is completed.
      updateByte(bytes[i + pos]);
    }
  }
}
