/*
 * Shared base of the OAEP encode and decode transforms. init reads a label hash name from
 * params[0], a mask hash name from params[1] and an optional label from params[2], and stores the
 * digest of the label. Subclasses use labelHash.length as the seed size. They call xorMask to mask
 * data with output drawn from the mask hash, which is re-initialized with the seed on each call.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

public abstract class OAEP extends CryptoTransform {
    protected CryptoTransform hashFunction;
    protected byte[] labelHash;

    protected OAEP(String id) {
        super(id);
    }
    /**
     * Both subclasses need the whole message in a single isDone call.
     */
    public boolean isIncremental() {
        return false;
    }
    public void init(int mode, Object[] params, java.util.Random rnd)
    throws IllegalArgumentException {
        reset();

        super.init(mode, params, rnd);
        if (mode != 5 || rnd == null || params == null || params.length < 2) {
            reset();
            throw new IllegalArgumentException("wrong params");
        }

        // The mask hash instance is reused when the name matches, while the label hasher is
        // fetched anew on every init.
        String hashAlg = (String)params[1];
        if ((hashFunction == null) || (!hashFunction.getAlgorithm().equals(hashAlg))) {
            hashFunction = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, hashAlg);
        }
        CryptoTransform labelHasher = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, (String)params[0]);
        labelHasher.init(5, null, null);
        byte[] labelBytes = null;
        if (params.length >= 3) {
            labelBytes = (byte[])params[2];
        }
        // A missing label is hashed as an input of length zero.
        labelHash = labelHasher.transform(labelBytes, 0, ((labelBytes == null) ? 0 : labelBytes.length), true);
    }
    /**
     * The seed goes in as the mask hash's init parameter, not as data; source must hold at least
     * as many bytes as the returned mask or the loop throws.
     */
    protected byte[] xorMask(byte[] source, byte[] seed, int maskLen) {
        // generates maskLen bytes from the seed and XORs them with the source
        hashFunction.init(5, new Object[] { seed }, null);
        byte[] dbMask = hashFunction.transform(null, 0, maskLen, true);
        for (int i = 0; i < dbMask.length; i++) {
            dbMask[i] ^= source[i];
        }
        return dbMask;
    }
    public void reset() {
        super.reset();
        if (hashFunction != null) {
            hashFunction.reset();
        }
        labelHash = null;
    }
}
