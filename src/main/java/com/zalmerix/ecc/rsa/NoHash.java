/*
 * Passes a fixed-length block through unchanged in place of a digest. init takes an algorithm name
 * to report and the exact data length, and transform copies each input of that length into a held
 * buffer. The buffer is emitted when isDone is set and out is given. A later input overwrites the
 * buffer rather than adding to it.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.util.Random;

public class NoHash extends CryptoTransform  {

    /**
     * Required input length; zero after reset until the next init sets it.
     */
    int dataLength = 0;
  byte[] buffer=null;
    public NoHash() {
        super("NoHash");
    }

  public void init(int mode, Object[] params, Random tRnd)
  throws IllegalArgumentException {
        reset();
        super.init(mode, params, tRnd);
        if ((mode != 5) || (params == null) || (params.length < 2)) {
            throw new IllegalArgumentException("wrong params.");
        }
        alg = new String((String)params[0]);
        dataLength = ((Integer)params[1]).intValue();
        // The buffer is reused when the length is unchanged; reset zeroes it instead of dropping
        // it.
        if ((buffer == null) || (buffer.length != dataLength))
            buffer = new byte[dataLength];
    }
    public int outputSize(int inputLen, boolean isDone)
    throws IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("not initialized.");
        }
        return inputLen;
    }
    public void reset() {
        super.reset();
        // Undoes the name set by init, so getAlgorithm reports the default until init runs again.
        alg = "NoHash";
        dataLength = 0;
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        }
    }
    public int transform(byte in[], int inOff, int inLen, byte[] out, int outOff, boolean isDone)
    throws IllegalArgumentException, IllegalStateException {
        if (mode != 5) {
            throw new IllegalStateException("wrong mode.");
        }
        // A null input skips the copy, so a final call with null emits whatever the last non-null
        // call stored.
        if (in != null) {
            if (inLen != dataLength) {
                throw new IllegalArgumentException("wrong params.");
            }
            System.arraycopy(in, inOff, buffer, 0, dataLength);
        }
        if (!isDone || out == null) {
            return 0;
        }
        System.arraycopy(buffer, 0, out, outOff, dataLength);
        return dataLength;
    }

}
