/*
 * Wraps another transform, looked up by name through CryptoManager, and writes its final result
 * left-padded with zeros. init with mode 5 takes the inner algorithm name as params[0] and
 * optional inner parameters as params[1]. transform passes each non-final chunk to the inner
 * transform and writes output only on the final call. reset also resets the inner transform, and
 * maxIn checks the inner result size against a required size.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.util.Random;

public final class RawRSA 
extends com.zalmerix.ecc.scheme.CryptoTransform
implements OutputSizeSelectable {

    private com.zalmerix.ecc.scheme.CryptoTransform innerTransform;

    public RawRSA() {
        super("RawRSA");
    }

    public void init(int mode, Object[] params, 
            Random random) throws IllegalArgumentException { 
        reset();

        super.init(mode, params, random);

        if (mode != 5 || params == null) { 
            throw new IllegalArgumentException("wrong params"); 
        }

        String innerName = (String)params[0];

        // An existing inner instance is kept when its algorithm name matches, so a repeated init
        // with the same name skips the lookup.
        if (innerTransform == null
            || !innerTransform.getAlgorithm().equals(innerName)) {
            innerTransform = (CryptoTransform)CryptoManager
                .getInstance(com.zalmerix.ecc.scheme.CryptoTransform.TYPE,
                    innerName);
        }
        Object[] innerParams = null;
        // params[1] is passed on only when it is an Object[]; otherwise the inner transform gets
        // null.
        if (params.length >= 2 && params[1] instanceof Object[]) {
            innerParams = (Object[])params[1];
        }

        innerTransform.init(5, innerParams, random);
    }

    /**
     * Returns conditionalSize unchanged when there is no inner transform or its final output fits
     * within it; a larger inner output throws.
     */
    public int maxIn(int conditionalSize) {
        int innerOutputSize;
        if (innerTransform == null 
            || (innerOutputSize = innerTransform.outputSize(0,true))
                <= conditionalSize) { 

            return conditionalSize;
        }

        throw new IllegalArgumentException
            ("hash digests exceeds intended output size.");
    }

    public int outputSize(int inputLen, boolean finalFlag) {
        if (mode != 5) {
            throw new IllegalStateException ("wrong mode.");

        }
        
        // The reported size equals the input length, not the inner result size.
        return inputLen;

    }

    public void reset() {
        super.reset();
        if (innerTransform != null) {
            innerTransform.reset();
        }
    }



    public int transform(
        byte[] inputBuffer, 
        int inputOffset, 
        int inputLength, 
        byte[] outputBuffer, 
        int outputOffset, 
        boolean finalFlag)
        throws IllegalArgumentException, IllegalStateException {

        if (mode != 5) {
            throw new IllegalStateException("wrong mode");
        }

        // save it for last
        if (!finalFlag) {
            // Non-final chunks only feed the inner transform; the result comes out on the final
            // call.
            innerTransform.transform(
                inputBuffer, inputOffset, inputLength, false);
            return 0;
        }
        // transform final chunk
        byte[] rawValue = innerTransform.transform(inputBuffer, inputOffset, 
            inputLength, true);

        // left-pad the value with zeros to fill the output buffer
        int encodeOffset, offset = encodeOffset = rawValue.length;
        // encodeOffset becomes the padding count: the bytes from outputOffset to the end of the
        // buffer, minus the raw length. For a 20-byte buffer, outputOffset 4 and 10 raw bytes,
        // positions 4 to 9 get zeros, the data fills 10 to 19 and 16 is returned.
        if (outputBuffer != null) {
            // check space in outputBuffer
            if ((encodeOffset =
                    outputBuffer.length - outputOffset - offset) >= 0) {

                // pad outputOffset, ..., outputOffset + encodeOffset - 1
                for (offset = 0; offset < encodeOffset; offset++) {
                    outputBuffer[outputOffset + offset] = 0;
                }

                // put saved data after padding
                System.arraycopy(
                    rawValue, 0, outputBuffer, encodeOffset + outputOffset, 
                    rawValue.length);

                return outputBuffer.length - outputOffset;
            } 
            // Thrown when the raw value is longer than the space after outputOffset.
            throw new IllegalArgumentException("buffer too small.");

        }
        // With a null outputBuffer nothing is written and 0 is returned.
        return 0;
    }

}
