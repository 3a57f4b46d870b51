package com.zalmerix.tls.record;

/**
 * Interface for objects that are wrapped up into a Record
 *
 */

public interface RecordMessage {
  /**
   * These are the content type values found in the first byte of a record header. 0 marks a record
   * with a two-byte header.
   */
  public final static int
      CONTENT_INVALID = 0x00,
      CHANGE_CIPHER_SPEC = 0x14,
      ALERT = 0x15,
      HANDSHAKE = 0x16,
      APPLICATION_DATA = 0x17;

  public int getLength();

  public int getContentType();

  public byte[] getPayload();

}
