package com.zalmerix.security.cert.encryption;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.key.RawKey;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Decrypts data encrypted with DES-EDE3-CBC and derives key material from a
 * password and salt using MD5.
 */
public final class PemDecryptor {

    private String cipherName = "DES-EDE3-CBC";

    /**
     * Decrypt data using the provided secret key material and strip the
     * padding.
     * 
     * @param keyBytes
     *            secret key bytes (cannot be null).
     * @param iv
     *            initialization vector used to create cipher (cannot be null).
     * @param cipherName
     *            cipher name, must be DES-EDE3-CBC (cannot be null).
     * @param enc
     *            encrypted data to decrypt.
     * @return cipher decrypted input.
     * @throws CryptoException
     *             if the cipher is not available or the padding is invalid.
     * @throws IllegalArgumentException
     *             if a parameter is null or the cipher name is not supported.
     */
    public byte[] decrypt(byte[] keyBytes, byte[] iv, String cipherName, byte[] enc) throws CryptoException, IllegalArgumentException {
        // A null key, IV or name, or any other cipher name, fails before any cipher work; enc is
        // not checked.
        if (keyBytes == null || iv == null || cipherName == null || !cipherName.equals(this.cipherName)) {
            throw new IllegalArgumentException(Resources.getMessage("151"));
        }

        RawKey key = new RawKey(keyBytes, "DESede");

        CipherAdapter cipher;
        try {
            cipher = CipherAdapter.getInstance("DESede");
        } catch (NoSuchAlgorithmException nsae) {
            CryptoException ce = new CryptoException(nsae.getMessage());
            throw ce;
        }
        cipher.initWithIv(Cipher.DECRYPT_MODE, key, iv);

        // Padding is stripped by hand below, so these bytes are expected to still carry it.
        byte[] data = cipher.update(enc);

        // The last byte holds the number of padding bytes.
        int numPad = data[data.length - 1];

        // Counts 1 to 8 pass, at most one 8-byte DES block; the byte is signed, so values from
        // 0x80 up read as negative and fail too.
        if (numPad < 1 || numPad > 8) {
            throw new CryptoException(Resources.getMessage("152"));
        }

        // Example: 24 decrypted bytes ending in 0x05 give a 19-byte result.
        byte[] result = new byte[data.length - numPad];

        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    /**
     * Derive secret key material using the MD5 message digest algorithm. The
     * output array <code>key</code> is filled completely.
     * 
     * @param password
     *            secret data chosen by party, such as password.
     * @param salt
     *            value used during key derivation.
     * @param iterationCount
     *            count of digest iterations used to derive key.
     * @param key
     *            output array receiving the derived bytes.
     * @throws CryptoException
     *             if the message digest algorithm is not available.
     */
    public void deriveKey(byte[] password, byte[] salt, int iterationCount, byte[] key) throws CryptoException {
        // Fills key in MD5 rounds. From round 2 on, the previous digest is hashed first, then
        // password and salt, and the result is rehashed iterationCount - 1 times. A 24-byte key
        // takes 16 bytes from round 1 and 8 from round 2.
        byte[] digest = null;
        int count = 0;
        int i;
        int remaining = key.length;
        DigestAdapter digestAdapter;
        try {
            digestAdapter = DigestAdapter.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            CryptoException ce = new CryptoException(nsae.getMessage());
            throw ce;
        }

        while (remaining > 0) {

            if (count++ > 0) {
                digestAdapter.updateBytes(digest);
            }
            digestAdapter.updateBytes(password);
            digestAdapter.updateBytes(salt);
            digest = digestAdapter.computeDigest();

            // An iterationCount of 0 or 1 leaves a single digest per round.
            for (i = 1; i < iterationCount; i++) {
                digestAdapter.updateBytes(digest);
                digest = digestAdapter.computeDigest();
            }

            // Add digest bytes to the key.
            int numBytes = remaining < digest.length ? remaining : digest.length;
            System.arraycopy(digest, 0, key, key.length - remaining, numBytes);
            remaining -= numBytes;
        }
    }

}
