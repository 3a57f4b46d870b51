package com.zalmerix.tls.record;

import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.MacAdapter;

/**
 * Class that stores state about a record for cipher suites.
 *
 */
public final class RecordState implements CipherSuiteAlgorithms
{

          private CipherAdapter cipher;
    private MacAdapter mac;


    /** The sequence number of the record. */
  private long sequenceNumber = 0;

  /** The epoch of the record. */
  private boolean epoch = false;


  /**
   * Default constructor, sets the cipher and mac to a default nonencrypting
   * cipher.
   */
  public RecordState()
  {
      // use null adapters by default
      try {
          // If a lookup throws, the exception is swallowed and that field stays null.
          cipher = CipherAdapter.getInstance("NullCipher");
          mac = MacAdapter.getInstance("NullMac");
      } catch (Exception ex) {
      }
  }

  /**
   * Constructor for a record state, containing state info for a record.
   *
   * @param cipher cipher in use
   * @param mac mac in use
   */
  public RecordState(CipherAdapter cipher, MacAdapter mac)
  {
    this.cipher = cipher;
    this.mac = mac;
  }

  /**
   * Get the cipher for this state.
   *
   * @return cipher for this state
   */
  CipherAdapter getCipher()
  {
      return cipher;
  }

  /**
   * Get the mac for this state.
   *
   * @return mac for this state
   */
  MacAdapter getMac()
  {
      return mac;
  }

  /**
   * Get the sequence number and epoch of this state as bytes.
   *
   * @return seq number and epoch as bytes
   */
  byte[] getSequenceBytes()
  {
      // set the epoch in the top bit of the stored sequence number
      if (epoch) {
          // The epoch goes into bit 63, which is the top bit of the first of the eight big-endian
          // bytes.
          sequenceNumber = sequenceNumber | 0x8000000000000000L;
      }
    // return the sqn # and epoch as bytes
    return Encoding.encodeUint64(sequenceNumber);
  }

  /**
   * Advance the sequence number.  This will reset the sequence number and flip
   * the epoch bit if it is going to wrap around.
   */
  public void advanceSequence()
  {
    // advance the number, must wrap around when it reaches the max.
      if (sequenceNumber == Long.MAX_VALUE) {
          // The counter wraps at Long.MAX_VALUE back to 0, and the epoch flips each time it wraps.
          epoch = !epoch; // flip the epoch bit
          sequenceNumber = 0; // reset sqn #
      }
      else {
          sequenceNumber++;
      }
  }

}
