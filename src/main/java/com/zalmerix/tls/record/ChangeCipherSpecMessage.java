package com.zalmerix.tls.record;

/**
 * Wrap a change cipher spec message in a RecordMessage object.
 */
public final class ChangeCipherSpecMessage implements RecordMessage
{

  public int getLength()
  {
    // static length of 1
    return 1;

  }

  /**
   * Get the content type for this msg.
   *
   * @return msg content type
   */
  public int getContentType()
  {
    return RecordMessage.CHANGE_CIPHER_SPEC;
  }

  /**
   * Get the bytes of this message.
   *
   * @return message bytes
   */
  public byte[] getPayload()
  {
    // The single payload byte is 1, which matches getLength. A new array is returned on every
    // call.
    return new byte[]{(byte)0x01};
  }


}
