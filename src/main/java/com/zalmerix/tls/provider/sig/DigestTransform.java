package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.tls.provider.DigestAdapter;

import java.util.Random;

/**
 * CryptoTransform that digests its input and outputs the first 16 bytes of the digest.
 */
public class DigestTransform extends CryptoTransform
{
   /**
    * Stays null when the named digest cannot be found, because the constructor ignores that
    * failure.
    */
   DigestAdapter digest;

   public DigestTransform (String digestName)
   {
      super (digestName);

      try {
         digest = DigestAdapter.getInstance (digestName);
      } catch (Exception ex) {}
   }

   public void init (int mode, Object[] args, Random rand) throws IllegalArgumentException
   {
      // pass everything to super
      super.init (mode, args, rand);

      // make sure the digest is reset
      digest.reset();
   }

   /**
    * The size is the same whether or not last is set, even though only a call with last set writes
    * anything.
    */
   public int outputSize (int inSize, boolean last) throws IllegalStateException
   {
      // the output is always 16 bytes
      return 16;
   }

   public void reset()
   {
      super.reset();

      // reset our digest as well
      digest.reset();
   }

   /**
    * Input builds up in the digest across calls. Only the call with last set writes output:
    * exactly the first 16 digest bytes, so outBuf needs 16 free bytes from outOff.
    */
   public int transform (byte[] inBuf, int inOff, int inLen, byte[] outBuf, int outOff, boolean last)
                  throws IllegalArgumentException, IllegalStateException
   {
      // update if necessary
      if (inLen > 0) {
         digest.updateRange (inBuf, inOff, inLen);
      }

      // check if we are done
      if (last) {
         // we always output 16 bytes with a complete digest
         System.arraycopy (digest.computeDigest(), 0, outBuf, outOff, 16);
         return 16;
      }

      // nothing was output
      return 0;
   }
}
