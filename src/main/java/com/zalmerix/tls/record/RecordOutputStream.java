package com.zalmerix.tls.record;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.Connection;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.MacAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for the SSL protocol.  Takes data written to it and fragments
 * it into encrypted records.
 *
 */
public final class RecordOutputStream extends OutputStream implements VersionConstants
{

  /** The connection that owns this output stream. */
  private Connection connection;

  /** The output stream to write fragmented and encrypted data on. */
  private OutputStream output;

  /** A record fragmenter for handling write calls. */
  private RecordFragmenter fragmenter;

  /** Record state for encrypting data. */
  private RecordState state;

  /** If this output stream is closed. */
  private boolean closed = false;

  /**
   * Constructor for a record output stream.  This record output stream will
   * write fragments of data to the given output stream, using the given
   * connection for its version and state.
   *
   * @param connection connection owning this stream
   * @param output stream to write fragments on
   */
  public RecordOutputStream(Connection connection, OutputStream output)
  {
    this.connection = connection;
    this.output = output;

    // set the fragmenter to auto wrap up RecordMessages
    fragmenter = new RecordFragmenter(this);
    // The default state uses the null cipher and MAC until setState installs another.
    state = new RecordState();
  }

  /**
   * Only close this output stream, don't close the underlying output streams.
   */
  public void close()
  {
    // The underlying output stays open. Later writes throw.
    closed = true;
  }

  /**
   * Perform any outstanding writes, do not actually flush the underlying
   * output stream.
   */
  public void flush()
  {
      // fragmenter.flush does nothing, and the underlying output is not flushed.
      fragmenter.flush();
  }

  /**
   * Set the current record's state.
   *
   * @param state record state to set
   */
  public void setState(RecordState state)
  {
    this.state = state;
  }

  /**
   * Write a byte of data to the underlying stream.
   *
   * @param b byte to write
   * @exception IOException if an error occurs
   */
public void write(int b) throws IOException
{
    byte[] bytes = new byte[1];
    // Only the low 8 bits of b are written.
    bytes[0] = (byte) b;
    write(bytes);
}

  /**
   * Write out a message to the underlying stream, as a record.
   *
   * @param msg message to write
   * @exception IOException if an error occurs
   */
  public void writeMessage(RecordMessage msg)
    throws IOException
  {
    // write it out with the fragmenter's writeRecord
    fragmenter.writeMessage(msg);
  }

  /**
   * Write out a data to the underlying stream, this data is application data.
   *
   * @param buf data to write
   * @exception IOException if an error occurs
   */
  public void write(byte[] buf)
    throws IOException
  {
    write(buf, 0, buf.length);
  }

  /**
   * Write out a fraction of the given data to the underlying stream, this
   * data is application data.
   *
   * @param buf data to write from
   * @param offset offset to start from
   * @param len length of data to write
   * @exception IOException if an error occurs
   */
public void write(byte[] buf, int offset, int len) throws IOException
{
    // if we are closed, can't write anymore
    if (closed) {
        throw new IOException(Resources.getMessage("148"));
    }
    if (!connection.isHandshakeComplete()) {
        // The handshake is driven before the zero-length check, so even an empty write can trigger
        // it.
        connection.completeHandshake();
    }

    // don't do anything if nothing was requested
    if (len == 0) {
        return;
    }

    // fragment and encrypt the data to the output stream (via writeEncrypted)
    fragmenter.writeFragments(buf, offset, len);
}

  /**
   * Write out a whole array of data as one record to the underlying stream.
   *
   * @param type type of the content
   * @param bytes data to write
   * @exception IOException if an error occurs
   */
  void writeRecord(int type, byte[] bytes)
    throws IOException
  {
    // The whole array becomes a single record, with no fragmentation.
    writeEncrypted(type,bytes,0,bytes.length);
  }

  /**
   * Write out an encrypted record of data to the underlying stream.
   * This is the actual record formatting method.
   * <b>This method does not fragment the given data!</b>
   *
   * @param type type of the content
   * @param bytes data to write from
   * @param offset offset to start from
   * @param fragLength length of data to output, must be less than fragment_size
   * @exception IOException if an error occurs
   */
void writeEncrypted(int type, byte[] bytes, int offset, int fragLength) throws IOException
{
    // content type 0 is written as an SSL2 style record with a two byte
    // header, without mac, encryption or sequence update
    if (type == RecordMessage.CONTENT_INVALID) {
        // The length comes from bytes.length, and offset and fragLength are ignored. The length
        // must stay below 32768 so it does not reach the marker bit. For example, 300 bytes give
        // the header 0x81 0x2C.
        int header = 0x8000 | bytes.length;
        byte[] bytesToWrite = new byte[bytes.length+2];
        bytesToWrite[0] = (byte)((header >> 8) & 0xFF);
        bytesToWrite[1] = (byte)(header & 0xFF);
        System.arraycopy(bytes, 0, bytesToWrite, 2, bytes.length);
        output.write(bytesToWrite);
        return;
    }
    ProtocolVersion version = connection.getVersion();

    // grab a mac and cipher from the state
    MacAdapter mac = state.getMac();
    CipherAdapter cipher = state.getCipher();

    // reset the mac
    mac.reset();

    // add all the components needed into the mac:
    // bytes of the sequence, the content type, protocol version if necessary,
    // and the fragment length

    // sequence
    mac.updateBytes(state.getSequenceBytes());

    // content type
    mac.updateBytes(Encoding.encodeUint8(type));

    // protocol version if tls
    if (version.equals(VERSION_TLS1))
    {
      // The MAC covers, in order: sequence, type, version (TLS only), length, then fragment.
      // readRecord checks incoming MACs in the same order.
      mac.updateBytes(Encoding.encodeUint8(version.getMajor()));
      mac.updateBytes(Encoding.encodeUint8(version.getMinor()));
    }

    // fragment length
    mac.updateBytes(Encoding.encodeUint16(fragLength));

    // then the fragment
    mac.updateRange(bytes, offset, fragLength);

    // doFinal the mac to get the hash to encrypt
    byte[] hash = mac.doFinal();

    // use a growable buffer to hold encrypted output
    ByteArrayOutputStream buf;

    // pre allocate the buffer to largest possible size, which is the sum of
    // the fragLength, the mac length and the block size
    buf = new ByteArrayOutputStream(fragLength+mac.getMacLength()+
                                    cipher.getBlockSize());

    // feed in the fragment to pre process and encrypt it, adding it to buf
    buf.write(cipher.updateRange(bytes,offset,fragLength));

    // feed in the mac hash to encrypt it, adding it to the buf
    buf.write(cipher.update(hash));

    // if we're using a block cipher, add padding
    if (cipher.getBlockSize() > 1)
    {
      // compute pad length
      int pad = (cipher.getBlockSize()-
                 ((fragLength+mac.getMacLength())%
                 cipher.getBlockSize())-1);

      // allocate array for pad bytes, it's the pad length + 1 for number of
      // pad bytes, body filled with pad length
      byte[] padBytes = new byte[pad+1];
      // For example, with block size 16, fragLength 100 and a 20-byte MAC: 120 % 16 = 8, so pad =
      // 7, 8 bytes are added, and the total is 128. When the total is already aligned, pad is 15
      // and a full block is added. Every byte, including the last, equals pad, and readRecord
      // reads the pad length from that last byte.
      for (int i = 0; i <= pad; i++)
      {
        padBytes[i] = (byte)pad;
      }

      // encrypt them and add to the buffer
      buf.write(cipher.update(padBytes));
    }

    // write out the record on the output stream, the content type,
    // protocol version, the length, then the data
    Encoding.writeUint8(type,output);
    // The header carries the connection's version.
    Encoding.writeUint8(version.getMajor(),output);
    Encoding.writeUint8(version.getMinor(),output);
    // The length is the encrypted size, not fragLength (128 in the example above). It must fit in
    // 16 bits.
    Encoding.writeUint16(buf.size(),output);
    buf.writeTo(output);

    // advance the sequence number for the next record
    state.advanceSequence();
  }

  /**
   * Send the given alert message on this stream.
   *
   * @param alert alert to send
   * @exception IOException if an error occurs
   */
  void sendAlert(Alert alert)
    throws IOException
  {
    // The AlertEvent returned by connection.sendAlert is not used here.
    connection.sendAlert(alert);
  }

}
