package com.zalmerix.tls.record;

import com.zalmerix.tls.event.AlertEvent;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.handshake.HandshakeContext;
import com.zalmerix.tls.session.Connection;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.MacAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream for the SSL protocol.  Takes encrypted records
 * and decrypts them back into the original data.
 *
 */
public final class RecordInputStream extends InputStream
  implements VersionConstants
{

  /** The connection that owns this input stream. */
  private Connection connection;

  /** The handle to the underlying input stream for getting records. */
  private InputStream input;

  /** Record state for decrypting records. */
  private RecordState state;

  /** If this input stream is closed. */
  private boolean closed = false;

  /** A buffer for leftover data from a record. */
  private byte[] buffer = new byte[0];

  /** The amount of bytes buffered at the beginning of buffer. */
  private int bufferedBytes = 0;

  /**
   * Constructor for an record input stream.  This record input stream will
   * get records from the given input stream and decrypt them.  Its handles
   * to handle records will be in the given connection.
   *
   * @param connection connection to hold handles to handle data
   * @param input underlying input stream
   */
  public RecordInputStream(Connection connection, InputStream input)
  {
    // store the fields set
    this.connection = connection;
    // close() never closes this stream; it only marks this wrapper as closed.
    this.input = input;

    // create a null record state
    state = new RecordState();
  }

  /**
   * Only close this input stream, do not close the underlying input stream.
   */
  public void close()
  {
    closed = true;
  }

  /**
   * Set the state to use for decryption.
   *
   * @param state record state to set
   */
  public void setState(RecordState state)
  {
    this.state = state;
  }


  /**
   * Both outcomes return normally. Callers continue after this call unless they return on their
   * own.
   */
  private void checkAlert(Alert alert)
        throws IOException
  {
    AlertEvent event = connection.sendAlert(alert);
      if(!event.isHandled())
      {
          connection.closeGracefully();
      }
  }

  /**
   * Handle the given record appropriately.
   *
   * This is the big decision maker dispatcher.
   *
   * @param bytes data in record
   * @param length length of record data
   * @param contentType type of content
   * @exception IOException if an error occurs
   */
  private void handleRecord(byte[] bytes, int length, int contentType)
    throws IOException
  {
    // get the handshake to handle handshake records
    HandshakeContext handshake = connection.getHandshake();

    // switch type
    switch(contentType)
    {

      // handle application data
      case RecordMessage.APPLICATION_DATA:
      {
        // fatal alert (description 47) if the handshake is not complete yet
          if (!connection.isHandshakeComplete())
          {
            // 47 matches AlertEvent.ILLEGAL_PARAMETER.
            checkAlert(new Alert(2, 47));
          }

          // update the buffer to include the current data
          byte[] newBuf = new byte[length+bufferedBytes];
          // Older buffered bytes go first so that reads keep arrival order. Only the first length
          // bytes of bytes are taken, which leaves out the MAC and padding. For example, 3
          // buffered bytes plus a 5-byte record give 8.
          System.arraycopy(buffer,0,newBuf,0,bufferedBytes);
          System.arraycopy(bytes,0,newBuf,bufferedBytes,length);
          buffer = newBuf;
          bufferedBytes += length;
        break;
      }

      // handle records with content type 0 (from SSL2 style headers)
      case RecordMessage.CONTENT_INVALID:
      {
          // readRecord leaves contentType at CONTENT_INVALID only for records with a two-byte
          // header.
          if (!connection.isHandshakeComplete()) {
            // receiveRecord gets the whole array, not just the first length bytes.
            handshake.receiveRecord(bytes);
          }
          else {
              // buffer as application data
              byte[] newBuf = new byte[length+bufferedBytes];
              System.arraycopy(buffer,0,newBuf,0,bufferedBytes);
              System.arraycopy(bytes,0,newBuf,bufferedBytes,length);
              buffer = newBuf;
              bufferedBytes += length;
          }
        break;
      }

      // handle handshake messages
      case RecordMessage.HANDSHAKE:

        // pass it into the handshake
        handshake.receiveData(bytes,length);
        break;

      // handle change cipher spec msgs
      case RecordMessage.CHANGE_CIPHER_SPEC:
          handshake.sendClientKeyExchange();
          break;

      // handle alerts
      case RecordMessage.ALERT:

        // send to the connection's alert reader
          ByteArrayInputStream bOut = new ByteArrayInputStream(bytes, 0, length);
        connection.getAlertReader().parse(bOut);

        break;

      // handle any bad values, fatal alert (description 50)
      default:
          // 50 matches AlertEvent.DECODE_ERROR.
          checkAlert(new Alert(2, 50));
        break;
    }
  }

  /**
   * Read in a byte of data.
   *
   * @return byte read in
   * @exception IOException if an error occurs
   */
  public int read()
    throws IOException
  {
      // read one byte only, return a ubyte
      byte[] buf = new byte[1];
      // With a one-byte buffer, read never returns 0. The mask keeps a 0xFF byte from being
      // mistaken for -1.
      if(read(buf) != -1)
        return buf[0]&0xff;

      return -1;
  }

  /**
   * Read in a set of bytes of data.
   *
   * @param buf buffer to fill with data
   * @return length of data read
   * @exception IOException if an error occurs
   */
  public int read(byte[] buf)
    throws IOException
  {
    // read with buffer length and zero offset
    return read(buf,0,buf.length);
  }

  /**
   * Read in a set of bytes of data.
   *
   * @param buf buffer to fill with data
   * @param offset offset to start filling from
   * @param len max number of bytes to read
   * @return length of data read
   * @exception IOException if an error occurs
   */
  public int read(byte[] buf, int offset, int len)
    throws IOException
  {
    // if the buf is null, throw an exception
    if (buf == null)
      throw new NullPointerException();

    // if offset or len is negative or if offset+len is greater than the
    // buf's length, then the offset param is bad
    if ((offset < 0) || (len < 0) || ((offset+len) > buf.length))
      throw new IndexOutOfBoundsException();

    // if no bytes were requested, none were given
    if (len == 0)
      return 0;

    // EOS if closed
    if (closed)
      return -1;

    // An EndOfStreamException from below is turned into a -1 return. Any other IOException
    // propagates.
    try
    {
      // while there are no bufferedBytes, get a record
      while(bufferedBytes <= 0)
      {
        // The loop runs again for records that add no application data, such as handshake or alert
        // records. Handshake completion is driven before each of those reads.
        if (!connection.isHandshakeComplete())
        {
            // flush pending output first
            connection.completeHandshake();
        }
        // read in a record
        readRecord();

        // do eos loop check
        if (closed)
          return -1;
      }

      // check if we have more bufferedBytes than the bytes wanted
      if(len > bufferedBytes)
      {
        // if not, just fill the buf with those bufferedBytes
          int rtn = bufferedBytes;
        // Fewer bytes than asked for are returned. For example, with len 100 and 30 buffered, 30
        // come back and the buffer is emptied.
        System.arraycopy(buffer,0,buf,offset,bufferedBytes);
        bufferedBytes = 0;
        return rtn;
      }
     // else fill the buf with the bytes wanted
     else {
        // System.arraycopy handles the overlapping move within buffer correctly. For example, with
        // 30 buffered and len 10, the remaining 20 bytes move to the front. The array itself keeps
        // its size, and only bufferedBytes marks the valid prefix.
        System.arraycopy(buffer,0,buf,offset,len);

        // shrink the buffer to hold the bytes not yet used
        System.arraycopy(buffer,len,buffer,0,(bufferedBytes-len));
        bufferedBytes = bufferedBytes-len;

        // return the bytes wanted
        return len;
      }

    }
    // check for errors being thrown
    catch(IOException e)
    {
      // ignore an EndOfStreamException, just return -1
      if (e instanceof EndOfStreamException)
        return -1;
      else
        throw e;
    }
  }

  /**
   * Read in a record and decrypt it.
   *
   * @exception IOException if an error occurs
   */
  private void readRecord()
    throws IOException
  {
    // store data for the record
    int contentType = RecordMessage.CONTENT_INVALID;

    ProtocolVersion version = null;
    byte[] data;

    // get the cipher and mac of the current state
    CipherAdapter cipher = state.getCipher();
    MacAdapter mac = state.getMac();

    int major = 0;
    int minor = 0;

    // get the first byte, should be the type value
    int firstByte = Encoding.readUint8(input);

    // a set high bit marks an SSL2 style record with a two byte header

    if ((firstByte & 0x80) == 0x80)
    {
      // get the second byte
      int secondByte = Encoding.readUint8(input);
      // record length from first two bytes
      int recordLength = ((firstByte & 0x7f) << 8) | secondByte;

      // A two-byte header keeps the length in its low 15 bits. For example, 0x80 0x10 gives 16.
      // For these records the version is fixed at 2.0 and contentType stays CONTENT_INVALID.
      major = 2;
      minor = 0;

      // skip the mac bytes, then read in the actual record's data
      byte macbuf[] = new byte[mac.getMacLength()];
      // These bytes are read only to consume them from the stream. macbuf itself is never used.
      Encoding.readFully(macbuf, input);

      data = new byte[recordLength];
      Encoding.readFully(data,input);
    }

    // grab regular record info, content type, version and length
    else {
      // A first byte of 0 here also ends up in the CONTENT_INVALID branch of handleRecord.
      contentType = firstByte;

      major = Encoding.readUint8(input);

      minor = Encoding.readUint8(input);

      // read in the data
      data = Encoding.readBytes16(input);
    }

    // decrypt the data
    data = cipher.update(data);

    // calculate the amount of padding
    int pad = 0;

    // check the mac hash and remove it from the data
    int macSize = mac.getMacLength();

    // get the length minus the hash
    int length = data.length-macSize;

    // if we're using a block cipher, remove padding
    if (cipher.getBlockSize() > 1 && data.length > 0)
    {
      // The last byte gives the pad length, and pad+1 bytes are removed (the pad bytes and the
      // length byte itself). For example, 48 bytes with a 20-byte MAC and a last byte of 3 leave
      // 24.
      pad = data[data.length-1] & 0xff;
      length = length-(pad+1);
    }

    // a record too short for its mac and padding cannot be valid; the mac
    // is still computed so that it is rejected the same way as a bad mac
    boolean badRecord = false;
    // length is clamped so that the MAC update below stays inside data. For example, 16 bytes with
    // a 20-byte MAC give 0.
    if (length < 0)
    {
      badRecord = true;
      length = Math.max(data.length-macSize, 0);
    }

    // The version comes from the connection, but for TLS the MAC uses the major and minor bytes
    // from the record header.
    version = connection.getVersion();

    // update the mac with the state's sequence number
    mac.updateBytes(state.getSequenceBytes());

    // update the mac with the type
    mac.updateBytes(Encoding.encodeUint8(contentType));

    // if protocol is TLS, add the version
    if (version.equals(VERSION_TLS1))
    {
      mac.updateBytes(Encoding.encodeUint8(major));
      mac.updateBytes(Encoding.encodeUint8(minor));
    }

    // update the mac with the length of the fragment
    mac.updateBytes(Encoding.encodeUint16(length));
    // update the mac with the fragment
    mac.updateRange(data, 0, length);

    // finish computing the mac, convert to bytes
    byte[] macBytes = mac.doFinal();

    // check the received mac, fatal alert (description 20) on mismatch
    int diff = badRecord ? 1 : 0;
    // Every MAC byte is compared, with no early exit. The MAC sits at data[length ..
    // length+macSize), between the fragment and the padding.
    if (!badRecord)
    {
      for (int i = 0; i < macSize; i++)
      {
        diff |= (data[i+length] ^ macBytes[i]);
      }
    }

    // advance the state's sequence # for the next record
    state.advanceSequence();

    // a record that fails the mac check is never handled
    if (diff != 0)
    {
      // The sequence number has already advanced, so a rejected record still uses one up.
      checkAlert(new Alert(2, 20));
      return;
    }

    // handle the record
    handleRecord(data, length, contentType);
  }

  /**
   * Read in and handle any pending records that may still be waiting during
   * a close.
   *
   * @exception IOException if an error occurs
   */
  public void readPendingRecords()
    throws IOException
  {
    // read records until the handshake is complete
      while (!connection.isHandshakeComplete()) {
        // EndOfStreamException is not caught here and reaches the caller.
        readRecord();
      }
  }

}
