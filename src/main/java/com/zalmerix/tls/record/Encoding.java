package com.zalmerix.tls.record;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Static class with methods to help encoding/decoding items.
 */
public final class Encoding
{

  /**
   * Read a given amount of bytes from the given input stream.
   *
   * @param buf buffer to fill
   * @param in input stream to read from
   * @exception IOException if an error occurs
   */
  public static void readFully(byte[] buf, InputStream in)
    throws IOException
  {
    readFully(buf,buf.length,in);
  }

  /**
   * Read a given amount of bytes from the given input stream.  This will
   * read at least len bytes and put them at the beginning of the array.
   *
   * @param buf buffer to fill
   * @param len number of bytes to read
   * @param in input stream to read from
   * @exception IOException if an error occurs
   */
  public static void readFully(byte[] buf, int len, InputStream in)
    throws IOException
  {
      // Each read may ask for the whole rest of buf, so more than len bytes can arrive. The loop
      // stops once at least len bytes are in. A -1 before that throws EndOfStreamException, so a
      // partial fill is never returned. When len is 0, the stream is not touched.
      int toRead = len;
      int bytesRead = 0;
    // read while there is info left to read
    while (toRead > 0)
    {
      // read in some amount of bytes
      int read = in.read(buf,bytesRead,buf.length-bytesRead);
      if (read == -1)
        throw new EndOfStreamException();
      bytesRead += read;

      // done reading some
      toRead = len-bytesRead;
    }
  }

  /**
   * Read a 2 byte length-preceded set of bytes from the given input stream.
   *
   * @param in input stream to read from
   * @return set of bytes read
   * @exception IOException if an error occurs
   */
  public static byte[] readBytes16(InputStream in)
    throws IOException
  {
      // The length prefix is read first. A prefix of 0 gives an empty array and reads nothing
      // more.
      byte[] buf = new byte[readUint16(in)];
      readFully(buf, in);
      return buf;
  }

  /**
   * Read a 3 byte length-preceded set of bytes from the given input stream.
   *
   * @param in input stream to read from
   * @return set of bytes read
   * @exception IOException if an error occurs
   */
  public final static byte[] readBytes24(InputStream in)
    throws IOException
  {
      // The three-byte prefix allows up to 16777215 bytes, and the array is allocated at that size
      // before any data is read.
      byte[] buf = new byte[readUint24(in)];
      readFully(buf, in);
      return buf;
  }

  /**
   * Read a 1 byte length-preceded set of bytes from the given input stream.
   *
   * @param in input stream to read from
   * @return set of bytes read
   * @exception IOException if an error occurs
   */
  public static byte[] readBytes8(InputStream in)
    throws IOException
  {
      byte[] buf = new byte[readUint8(in)];
      readFully(buf,in);
      return buf;
  }

  /**
   * Read a two byte unsigned integer from the given input stream,
   * maintaining the most significant bit as bit 15 of the integer.
   *
   * @param in input stream to read from
   * @return unsigned integer read
   * @exception IOException if an error occurs
   */
  public static int readUint16(InputStream in)
    throws IOException
  {
      // Big endian. For example, the bytes 0x01 0x02 give 258.
      int i = readUint8(in);
      i = (i << 8) + readUint8(in);
      return i;
  }

  /**
   * Read a three byte unsigned integer from the given input stream,
   * maintaining the most significant bit as bit 23 of the integer.
   *
   * @param in input stream to read from
   * @return unsigned integer read
   * @exception IOException if an error occurs
   */
  public static int readUint24(InputStream in)
    throws IOException
  {
      int i = readUint16(in);
      i = (i << 8) + readUint8(in);
      return i;
  }

  /**
   * Read a four byte unsigned integer from the given input stream.
   *
   * @param in input stream to read from
   * @return unsigned integer read
   * @exception IOException if an error occurs
   */
  public static int readUint32(InputStream in)
    throws IOException
  {
      // Shifting a 16-bit value left by 16 can set bit 31. Values of 2^31 and above therefore come
      // back negative; for example, four 0xFF bytes give -1.
      int i = readUint16(in);
      i = (i << 16) + readUint16(in);
      return i;
  }

  /**
   * Read a 8 byte unsigned integer from the given input stream.
   *
   * @param in input stream to read from
   * @return unsigned integer read
   * @exception IOException if an error occurs
   */
  public static long readUint64(InputStream in)
    throws IOException
  {
      long hi = readUint32(in);
      // The low word is masked so that a negative int is not sign-extended into the top half. The
      // high word needs no mask, because the shift by 32 pushes its sign-extended bits out.
      hi = (hi << 32) + (readUint32(in) & 0xFFFFFFFFL);
      return hi;
  }

  /**
   * Read a unsigned integer from the given input stream.
   *
   * @param in input stream to read from
   * @return unsigned integer read
   * @exception IOException if an error occurs
   */
  public static int readUint8(InputStream in)
    throws IOException
  {
    // InputStream returns -1 at end of stream. That case becomes EndOfStreamException, so callers
    // never take -1 as a byte value.
    int b = in.read();
    if (b == -1)
      throw new EndOfStreamException();

    return b;
  }

  /**
   * Encode a two byte number.
   *
   * @param num number to encode
   * @return number encoded
   */
  public static byte[] encodeUint16(int num)
  {
    byte[] buf = new byte[2];
    // Only the low 16 bits are kept, and higher bits are dropped. For example, 0x12345 encodes as
    // 0x23 0x45.
    buf[0] = (byte)(num >> 8);
    buf[1] = (byte)num;
    return buf;
  }

  /**
   * Encode a three byte number.
   *
   * @param num number to encode
   * @return number encoded
   */
  public static byte[] encodeUint24(int num)
  {
    byte[] buf = new byte[3];
    // Only the low 24 bits are kept.
    buf[0] = (byte)(num >> 16);
    buf[1] = (byte)(num >> 8);
    buf[2] = (byte)num;
    return buf;
  }

  /**
   * Encode a four byte number.
   *
   * @param num number to encode
   * @return number encoded
   */
  public static byte[] encodeUint32(int num)
  {
    byte[] buf = new byte[4];
    buf[0] = (byte)(num >> 24);
    buf[1] = (byte)(num >> 16);
    buf[2] = (byte)(num >> 8);
    buf[3] = (byte)num;
    return buf;
  }

  /**
   * Decode a four byte big endian number.
   *
   * @param buf bytes to decode
   * @return number decoded
   */
  public static int decodeUint32(byte[] buf)
  {
    int out = 0;
    // Each byte is masked because Java bytes are signed. Without the mask, 0x80 would widen to
    // -128 and set every higher bit. buf must hold at least four bytes.
    out |= ((buf[0] & 0xff) << 24);
    out |= ((buf[1] & 0xff) << 16);
    out |= ((buf[2] & 0xff) << 8);
    out |= (buf[3] & 0xff);
    return out;
  }


  /**
   * Encode an eight byte number.
   *
   * @param num number to encode
   * @return number encoded
   */
  public static byte[] encodeUint64(long num)
  {
      byte[] buf = new byte[8];
      // The most significant byte comes first. RecordState uses this for the sequence bytes that
      // feed the MAC.
      buf[0] = (byte)(num >> 56);
      buf[1] = (byte)(num >> 48);
      buf[2] = (byte)(num >> 40);
      buf[3] = (byte)(num >> 32);

      buf[4] = (byte)(num >> 24);
      buf[5] = (byte)(num >> 16);
      buf[6] = (byte)(num >> 8);
      buf[7] = (byte)num;
      return buf;
  }


  /**
   * Encode a unsigned byte number.
   *
   * @param num number to encode
   * @return number encoded
   */
  public static byte[] encodeUint8(int num)
  {
      byte[] buf = new byte[1];
      buf[0] = (byte)num;
      return buf;
  }


  /**
   * Get the bytes of the given number without a leading zero sign byte.
   *
   * @param i number to encode
   * @return number encoded
   */
  public static byte[] toUnsignedBytes(BigInteger i)
  {
    // toByteArray adds a leading zero byte when the top bit of the magnitude is set, and that byte
    // is dropped here. For example, 255 gives {0x00, 0xFF}, which becomes {0xFF}. Zero gives {0},
    // which becomes an empty array.
    byte[] bytes = i.toByteArray();
    if (bytes[0] == 0)
    {
      byte[] newBytes = new byte[bytes.length-1];
      System.arraycopy(bytes,1,newBytes,0,newBytes.length);
      bytes = newBytes;
    }
    return bytes;
  }

  /**
   * Write a 2 byte length preceded set of bytes to the given stream.
   *
   * @param b set of bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeBytes16(byte[] b, OutputStream out)
    throws IOException
  {
    // A null array is written as a zero length, exactly like an empty array, so a reader gets an
    // empty array back.
    if (b == null)
    {
      writeUint16(0,out);
    }
    else {
      // b.length must fit in 16 bits, because encodeUint16 keeps only the low 16 bits of the
      // prefix.
      writeUint16(b.length,out);
      out.write(b,0,b.length);
    }
  }

  /**
   * Write a 3 byte length preceded set of bytes to the given stream.
   *
   * @param b set of bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeBytes24(byte[] b, OutputStream out)
    throws IOException
  {
    if (b == null)
    {
      writeUint24(0,out);
    }
    else {
      // b.length must fit in 24 bits, for the same reason.
      writeUint24(b.length,out);
      out.write(b,0,b.length);
    }
  }

  /**
   * Write a 1 byte length preceded set of bytes to the given stream.
   *
   * @param b set of bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeBytes8(byte[] b, OutputStream out)
    throws IOException
  {
    if (b == null)
    {
      writeUint8(0,out);
    }
    else {
      // b.length must be at most 255, because only the low byte is written as the prefix.
      writeUint8(b.length,out);
      out.write(b,0,b.length);
    }
  }

  /**
   * Write a set of two bytes to the given stream.
   *
   * @param b bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeUint16(int b,
                                 OutputStream out)
    throws IOException
  {
    out.write(encodeUint16(b));
  }

  /**
   * Write a set of three bytes to the given stream.
   *
   * @param b bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeUint24(int b,
                                 OutputStream out)
    throws IOException
  {
    out.write(encodeUint24(b));
  }

  /**
   * Write a set of four bytes to the given stream.
   *
   * @param b bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeUint32(int b,
                                 OutputStream out)
    throws IOException
  {
    out.write(encodeUint32(b));
  }

  /**
   * Write a set of eight bytes to the given stream.
   *
   * @param b bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeUint64(int b,
                                 OutputStream out)
    throws IOException
  {
    // the int is widened to eight bytes
      out.write(encodeUint64(b));
  }

  /**
   * Write an unsigned byte to the given stream.
   *
   * @param b bytes to write
   * @param out stream to write to
   * @exception IOException if an error occurs
   */
  public static void writeUint8(int b,
                                OutputStream out)
    throws IOException
  {
    out.write(encodeUint8(b));
  }
}
