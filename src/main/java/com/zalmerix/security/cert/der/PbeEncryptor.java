package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.cipher2.CbcMode;
import com.zalmerix.tls.provider.cipher2.DesEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.security.cert.CertificateEncodingException;

// Password based encryption with MD5 and DES-CBC (PBES1)
public final class PbeEncryptor {
    
    /**
     * Reads salt and iteration count from the PBES1 parameters, derives key and IV, and returns
     * the plaintext without padding. Any other algorithm OID or layout throws.
     */
    public byte[] decrypt(byte[] encValue, String password)
        throws CertificateEncodingException  {
            
        // EncryptedPrivateKeyInfo ::= SEQUENCE {
        // encryptionAlgorithm AlgorithmIdentifier {ENCRYPT, {...}},
        // encryptedData EncryptedData }
        
        DerReader reader = new DerReader();
        DerReader subReader = new DerReader();
        DerHeader header = DerReader.readHeader(encValue, 0);
        
        reader.begin(encValue, encValue.length, header.getOffset());

        byte[] salt = null;
        byte[] encData = null;
        int iterCount = 0;
        
        byte[] data = null;
        byte[] temp = null;

        // Get the algorithm OID
        header = DerReader.readHeader(encValue, reader.getOffset());
        
        if (header.getTag() != 6) { // OBJECT IDENTIFIER
            throw new CertificateEncodingException(Resources.getMessage("7"));
        }
        
        // Copies the OID content for the table lookup.
        temp = new byte[header.getLength()];
        System.arraycopy(encValue, header.getOffset(), temp, 0, temp.length);
        
        // Check if the encryption algorithm matches
        switch (OidTable.findOidIndex(temp)) {
            case OidTable.OID_PBE_MD5_DES:
                break;
                
            default:
                throw new CertificateEncodingException(Resources.getMessage("124"));
        }
        
        reader.skipElement();

        // Process the PBE parameters
        header = DerReader.readHeader(encValue, reader.getOffset());
        
        if (header.getTag() != 48) { // SEQUENCE
            throw new CertificateEncodingException(Resources.getMessage("7"));
        }
        
        // subReader walks inside PBEParameter; reader stays at the outer level.
        subReader.begin(encValue, encValue.length, reader.getOffset());

        // PBEParameter ::= SEQUENCE {
        // salt OCTET STRING,
        // iterationCount INTEGER
        // }

        // Get the salt
        header = DerReader.readHeader(encValue, subReader.getOffset());
        
        if (header.getTag() != 4) { // OCTET STRING
            throw new CertificateEncodingException(Resources.getMessage("7"));
        }
            
        salt = new byte[header.getLength()];
        System.arraycopy(encValue, header.getOffset(), salt, 0, salt.length);
        
        subReader.skipElement();
        
        // Get the iteration count
        header = DerReader.readHeader(encValue, subReader.getOffset());
        
        if (header.getTag() != 2) { // INTEGER
            throw new CertificateEncodingException(Resources.getMessage("7"));
        }
            
        // At most a 16-bit value
        if (header.getLength() == 1) {
            // A single byte is read as signed, which covers 0 to 127. That is every positive
            // one-byte DER integer.
            iterCount = encValue[header.getOffset()];
        }
        else if (header.getLength() == 2) {
            // The high byte is signed and the low byte unsigned. Example: 0x08 0x00 gives 2048,
            // the count encrypt writes.
            iterCount = encValue[header.getOffset()] * 256 +
                (encValue[header.getOffset() + 1] & 0xFF);
        }
        else {
            throw new CertificateEncodingException(Resources.getMessage("123"));
        }

        // Moves past the parameter sequence to the encrypted data.
        reader.skipElement();
        
        // Process the encrypted data
        header = DerReader.readHeader(encValue, reader.getOffset());
        // The tag of the encrypted data is not checked; its content is taken as is.
        encData = new byte[header.getLength()];
        
        System.arraycopy(encValue, header.getOffset(), encData, 0, encData.length);
        
        // Generate the key
        byte[] keyParams = deriveKeyMd5(password, salt, iterCount);
        
        // Process the data in 8-byte blocks
        data = cbcDecrypt(encData, keyParams);
        
        return data;
    }

    /**
     * The first 8 derived bytes are the DES key and the next 8 the IV. encData is overwritten in
     * place, one 8-byte block per step.
     */
    private byte[] cbcDecrypt(byte[] encData, byte[] keyParams)
        throws CertificateEncodingException {
        // Create the block cipher
        byte[] key = new byte[8];
        byte[] iv = new byte[8];
            
        System.arraycopy(keyParams, 0, key, 0, key.length);
        System.arraycopy(keyParams, key.length, iv, 0, iv.length);
        
        DesEngine desCipher = new DesEngine(key);
        CbcMode desCbc = new CbcMode(desCipher);

        desCbc.setKey(key);
        desCbc.setIv(iv);
        
        // Process the data in place
        for (int i = 0; i < encData.length; i+=8) {
            desCbc.encryptBlock(encData, i, encData, i);
        }
        
        // Strip the padding; its length is in the last byte
        int padLen = encData.length == 0 ? 0 : encData[encData.length - 1];
        // The pad byte is read signed, so values of 128 and up are negative and rejected. Empty
        // input gives 0 and is rejected too. Example: 24 bytes ending in 0x05 yield 19.
        if (padLen < 1 || padLen > 8) {
            throw new CertificateEncodingException(Resources.getMessage("152"));
        }
        byte[] data = new byte[encData.length - padLen];
        System.arraycopy(encData, 0, data, 0, data.length);
        return data;
    }
    
    /**
     * The first round hashes password then salt. Each later round hashes the previous digest, and
     * the 16-byte MD5 result is split into key and IV. Example: c = 2048 gives 2048 hashes. With c
     * of 0 the loop never runs and null is returned.
     */
    private byte[] deriveKeyMd5(String password, byte[] salt, int c) {
        // The result of the iterative hashing procedure is split into
        // two parts. The first part serves as the DES key, and the second
        // part is used for the initialization vector for DES in CBC mode.
        DigestAdapter digest = null;
        byte[] encKey = null;
        // Uses the platform default charset, so encrypting and decrypting sides must share it.
        byte[] pass = password.getBytes();
        
        // Generate the key using md5
        for (int i = 0; i < c; i++) {
            // A new digest each round makes every hash start from an empty state.
            digest = null;
                
            try {
                digest = DigestAdapter.getInstance("MD5");
            }
            catch (Exception e) {
                // Swallow the exception
            }

            if (i == 0) {
                // The first round hashes the password and the salt
                digest.updateBytes(pass);
                digest.updateBytes(salt);
            }
            else {
                digest.updateBytes(encKey);
            }
                    
            encKey = digest.computeDigest();
        }
        
        return encKey;
    }
    
    /**
     * Same length rules as in EncodedPrivateKey: short form under 128, then 0x81 and 0x82 forms.
     */
    private void writeTagAndLength(ByteArrayOutputStream os, byte tag, int length) {
        
        os.write( tag );
        
        if( length >= 256 )
        {
            os.write( 0x82 ); // long length indicator
            // Write out the length using the long format
            os.write( (byte)(length >> 8) );
            os.write( (byte)length );
        }
        else if ((length & 0x80) != 0)
        {
            os.write( 0x81 ); // long length indicator
            os.write( (byte)length );
        }
        else {
            // Write out the length using the short format
            os.write( (byte)length );
        }
    }
    
    /**
     * Output is EncryptedPrivateKeyInfo with a fresh 8-byte salt from rng and 2048 iterations.
     * decrypt reads exactly this layout back.
     */
    public byte[] encrypt(byte[] data, String password, Random rng)
        throws CertificateEncodingException {
        
        // EncryptedPrivateKeyInfo ::= SEQUENCE {
        // encryptionAlgorithm AlgorithmIdentifier {ENCRYPT, {...}},
        // encryptedData EncryptedData }
        
        ByteArrayOutputStream cipherTextOs = new ByteArrayOutputStream();
        ByteArrayOutputStream encryptedOs = new ByteArrayOutputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] salt = new byte[8];
        byte[] algId = OidTable.getOid(OidTable.OID_PBE_MD5_DES);
        int iterCount = 2048;

        // Generate the salt
        rng.nextBytes(salt);
        
        try {
            // Write the algorithm OID and the encoded parameters
            os.write(48); // SEQUENCE
            // The +18 covers the OID header (2) and the PBEParameter sequence (2 + 14). Example: a
            // 9-byte OID gives 27.
            os.write(algId.length + 18);
            
            os.write(6); // OBJECT IDENTIFIER
            os.write(algId.length);
            os.write(algId);

            // PBEParameter ::= SEQUENCE {
            // salt OCTET STRING,
            // iterationCount INTEGER
            // }

            os.write(48); // PBEParameter sequence
            // 14 = salt (2 + 8) + iteration count (2 + 2).
            os.write(14); // PBEParameter Length
            
            os.write(4); // Salt
            os.write(8); // Length
            os.write(salt);
            
            os.write(2); // INTEGER
            // The count is always written in two bytes. decrypt reads the high byte signed, so
            // counts must stay below 32768.
            os.write(2);
            os.write((byte)(iterCount >> 8));
            os.write((byte)iterCount);
            
            // Derive the key and encrypt the data
            byte[] keyParams = deriveKeyMd5(password, salt, iterCount);
            byte[] encValue = cbcEncrypt(data, keyParams);

            writeTagAndLength(encryptedOs, (byte) 4, encValue.length); // OCTET STRING
            encryptedOs.write(encValue);
            
            // The outer length is only known once the ciphertext size is fixed, hence the separate
            // streams.
            writeTagAndLength(cipherTextOs, (byte) 48, os.size() + encryptedOs.size()); // SEQUENCE
            cipherTextOs.write(os.toByteArray());
            cipherTextOs.write(encryptedOs.toByteArray());
        }
        catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
        
        return cipherTextOs.toByteArray();
    }

    /**
     * Always pads with 1 to 8 bytes, each holding the pad length, and a full block when the length
     * is a multiple of 8. Example: 20 bytes give padlen 4 and 24 bytes; 16 bytes give padlen 8 and
     * 24 bytes.
     */
    private byte[] cbcEncrypt(byte[] data, byte[] keyParams) {

        // Get the padding and length of the data
        byte padlen = (byte)8;
        int dataLen = data.length;
        
        if ((dataLen % 8) == 0) {
            padlen = 8;
        }
        else {
            padlen = (byte)(8 - (dataLen % 8));
        }
        
        // Create the block cipher
        byte[] key = new byte[8];
        byte[] iv = new byte[8];
        byte[] padData = new byte[8];
        byte[] result = new byte[dataLen + padlen];
        
        // Format the padData
        for (int i=0; i < 8; i++) {
            padData[i] = padlen;
        }
        
        System.arraycopy(keyParams, 0, key, 0, key.length);
        System.arraycopy(keyParams, key.length, iv, 0, iv.length);
        
        DesEngine desCipher = new DesEngine(key);
        CbcMode desCbc = new CbcMode(desCipher);

        desCbc.setKey(key);
        desCbc.setIv(iv);

        // Process the data in blocks
        for (int i = 0; i < dataLen; i+=8) {
            // Catch the padding
            if (i + 8 > dataLen) {
                // Partial block
                System.arraycopy(data, i, padData, 0, dataLen - i);
                // Only the first dataLen - i bytes were overwritten, so the rest of padData still
                // holds padlen.
                desCbc.decryptBlock(padData, 0, result, i);
            }
            else if (i + 8 == dataLen) {
                // Last full data block, followed by a full block of padding
                desCbc.decryptBlock(data, i, result, i);
                // padData is untouched on this path, so all 8 bytes hold 8.
                desCbc.decryptBlock(padData, 0, result, i + 8);
            }
            else {
                // Full Data block
                desCbc.decryptBlock(data, i, result, i);
            }
        }
        
        return result;
    }
}
