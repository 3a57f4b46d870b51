package com.zalmerix.tls.record;

import java.io.IOException;

/**
 * Utility class that fragments outgoing messages into appropriate sized
 * records.
 *
 */
final class RecordFragmenter
{

  /** Constant for the maximum fragment length for a record message. */
  private static final int MAX_FRAGMENT_LENGTH = 16384;

  /** The record output stream that writes the records. */
  private RecordOutputStream writer;

  /**
   * Constructor for a record fragmenter, which will take in any data or messages
   * and fragment them into appropriate sized messages and hand them to the
   * writer.
   *
   * @param writer record output stream to hand written records to
   */
  RecordFragmenter(RecordOutputStream writer)
  {
    // This is the owning RecordOutputStream, and every record goes back through its
    // writeEncrypted. writeMessage does not split anything: it sends the whole payload as one
    // record.
    this.writer = writer;
  }

  /**
   * Flush anything in the fragmenter, place it back on the writer.
   */
  void flush()
  {
      // nothing is buffered here
  }

  /**
   * Fragment a record message into records.
   *
   * @param msg message to fragment
   * @exception IOException if an error occurs
   */
  void writeMessage(RecordMessage msg)
    throws IOException
  {
    // send the msg onto the writer, as a record
    writer.writeRecord(msg.getContentType(), msg.getPayload());
  }

  /**
   * Fragment the given fragment into auto defaulted sized records.
   *
   * @param fragment data to fragment
   * @param offset offset to start at in fragment
   * @param length length of the data to write
   * @exception IOException if an error occurs
   */
  void writeFragments(byte[] fragment, int offset, int length)
    throws IOException
  {
    // writeOffset is relative to offset. For example, 40000 bytes go out as records of 16384,
    // 16384 and 7232 bytes. Exactly 16384 bytes take the single-record branch.
    int writeOffset = 0;
    // if length is greater than the max fragment length, break it up
    if (length > MAX_FRAGMENT_LENGTH)
    {
      // while there is stuff to write
      while(length > 0)
      {
        // if the length exceeds the max fragment length, use max
        if (length > MAX_FRAGMENT_LENGTH)
        {
          // write out a MAX_FRAGMENT sized message
          writer.writeEncrypted(RecordMessage.APPLICATION_DATA,
                                 fragment,offset+writeOffset,MAX_FRAGMENT_LENGTH);

          // decrement the writing length, don't have to worry about odd
          // sized records being split
          length -= MAX_FRAGMENT_LENGTH;
          // increase the offset for the next write
          writeOffset += MAX_FRAGMENT_LENGTH;
        }
        else {
          // write out the rest of the data
          writer.writeEncrypted(RecordMessage.APPLICATION_DATA,
                                 fragment,offset+writeOffset,length);

          // done writing
          length = 0;
        }
      }
    }
    else {
      // only one record to send
      writer.writeEncrypted(RecordMessage.APPLICATION_DATA,
                             fragment,offset,length);
    }
  }


}
