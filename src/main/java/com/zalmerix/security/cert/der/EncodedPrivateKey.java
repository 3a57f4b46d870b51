package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyFactoryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.security.cert.CertificateEncodingException;

/**
 * Holds a private key as a PKCS#8 OneAsymKey encoding. It can be built from a PrivateKey or parsed
 * from bytes. It keeps the whole encoding plus the private key octets it wraps.
 */
public final class EncodedPrivateKey {
    
    // Supported Key Types
    public static final int KEY_TYPE_RSA = 1;
    public static final int KEY_TYPE_DSA = 2;
    public static final int KEY_TYPE_EC  = 3;
    
    private byte[] encoded;
    private byte[] keyBytes;
    private int keyType;

    public EncodedPrivateKey(PrivateKey key)
            throws CertificateEncodingException {
        
        // Encode the private key
        ByteArrayOutputStream keyDataOs = new ByteArrayOutputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        // Set the key type
        if (key.getAlgorithm().indexOf("EC") >= 0) {
            // EC is tested before DSA, so a name such as "ECDSA", which contains both, is classed
            // as EC.
            keyType = KEY_TYPE_EC;
        }
        else if (key.getAlgorithm().indexOf("DSA") >= 0) {
            keyType = KEY_TYPE_DSA;
        }
        else if (key.getAlgorithm().indexOf("RSA") >= 0) {
            keyType = KEY_TYPE_RSA;
        }
        
        // A name matching none of the three leaves keyType at 0, which reaches the default branch
        // and throws.
        try {
            // Encode according to the key type
            switch (keyType) {
                // For RSA, keyBytes and the stored encoding hold the same bytes.
                case KEY_TYPE_RSA:
                    
                    // The key's own encoding is used as is
                    keyBytes = encodeRsaKey(key);
                    os.write(keyBytes);
                    
                    break;
                    
                case KEY_TYPE_DSA:
                    
                    // OneAsymKey ::= SEQUENCE {
                    // version INTEGER { v1(0) },
                    // privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
                    // privateKey         PrivateKey,
                    // attributes         [0] Attributes OPTIONAL }
                    //
                    // PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
                    // PrivateKey ::= OCTET STRING
                    
                    byte[] algIdSeq = encodeAlgorithmId(OidTable.OID_DSA);
                    
                    keyBytes = encodeDsaKey(key);
                    
                    // A key whose own encoding is PKCS#8 already is used as is, as for RSA
                    if ("PKCS#8".equals(key.getFormat())) {
                        os.write(keyBytes);
                        break;
                    }
                    
                    // keyDataOs holds only the OCTET STRING wrapper and its content. Its size
                    // feeds the outer length below.
                    writeTagAndLength(keyDataOs, (byte) 4, keyBytes.length); // OCTET STRING
                    keyDataOs.write(keyBytes);
                    
                    // The +3 covers the version INTEGER written next (tag, length, value).
                    // Example: a 13-byte algorithm id plus a 22-byte octet string gives 13 + 22 +
                    // 3 = 38.
                    writeTagAndLength(os, (byte) 48, algIdSeq.length + keyDataOs.size() + 3); // SEQUENCE
                    os.write(2); // INTEGER
                    os.write(1); // length
                    os.write(0); // value (zero)
                    
                    os.write(algIdSeq);
                    os.write(keyDataOs.toByteArray());
                    
                    break;
                    
                case KEY_TYPE_EC:
                    
                    // Same structure as for DSA, with the EC algorithm
                    // identifier
                    
                    algIdSeq = encodeEcAlgorithmId(OidTable.OID_EC_PARAMS_2, OidTable.OID_EC_PARAMS_1);
                    
                    // The key's own encoding is always wrapped here, whatever its format.
                    // OID_EC_PARAMS_2 is written first because the parsing constructor recognises
                    // EC only by that first OID.
                    keyBytes = encodeEcKey(key);
                    writeTagAndLength(keyDataOs, (byte) 4, keyBytes.length); // OCTET STRING
                    keyDataOs.write(keyBytes);
                    
                    writeTagAndLength(os, (byte) 48, algIdSeq.length + keyDataOs.size() + 3); // SEQUENCE
                    os.write(2); // INTEGER
                    os.write(1); // length
                    os.write(0); // value (zero)
                    
                    os.write(algIdSeq);
                    os.write(keyDataOs.toByteArray());
                    
                    break;
                    
                default:
                    throw new CertificateEncodingException(Resources.getMessage("126"));
            }
            
            // Get the encoded data
            encoded = os.toByteArray();
        }
        catch (IOException e) {
            // Only the declared IOException of ByteArrayOutputStream.write(byte[]) can land here.
            throw new CertificateEncodingException(Resources.getMessage("47"));
        }
    }

    /**
     * Throws on a wrong tag or on a version other than a single zero byte. An algorithm OID not
     * listed below does not throw; it leaves keyType at 0, so toPrivateKey returns null. Trailing
     * attributes are never read.
     */
    public EncodedPrivateKey(byte[] encoding)
        throws CertificateEncodingException {
        
        // Parse the PKCS#8 encoding, taking the key type from the algorithm
        // OID and keeping the private key octets
        DerHeader header = DerReader.readHeader(encoding, 0);
        DerReader reader = new DerReader();
        DerReader subReader = new DerReader();
        
        // Copy the data
        this.encoded = encoding.clone();
        
        // Begin reading the encoding
        reader.begin(encoding, encoding.length, 0);
        // This checks the header read at offset 0, so the outermost element must be a SEQUENCE.
        if (header.getTag() != 48) { // SEQUENCE
            throw new CertificateEncodingException(Resources.getMessage("61"));
        }
        
        // OneAsymKey ::= SEQUENCE {
        // version INTEGER { v1(0) },
        // privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
        // privateKey         PrivateKey,
        // attributes         [0] Attributes OPTIONAL }
        
        // Read the version header
        header = DerReader.readHeader(encoding, reader.getOffset());

        if (header.getTag() != 2) { // INTEGER
            throw new CertificateEncodingException(Resources.getMessage("61"));
        }
        
        // The version must be exactly one content byte with value 0. A longer encoding of zero is
        // also rejected.
        if (header.getLength() != 1 || encoding[header.getOffset()] != 0) {
            throw new CertificateEncodingException(Resources.getMessage("53"));
        }
        
        reader.skipElement();
        
        // The algorithm identifier must be a sequence
        header = DerReader.readHeader(encoding, reader.getOffset());

        if (header.getTag() != 48) { // SEQUENCE
            throw new CertificateEncodingException(Resources.getMessage("61"));
        }
        else {
            // Extract the algorithm OID
            subReader.begin(encoding, encoding.length, reader.getOffset());
            header = DerReader.readHeader(encoding, subReader.getOffset());
            
            if (header.getTag() != 6) { // OBJECT IDENTIFIER
                throw new CertificateEncodingException(Resources.getMessage("61"));
            }
            
            byte[] oid = new byte[header.getLength()];
            System.arraycopy(encoding, header.getOffset(), oid, 0, oid.length);
            
            // Get the key type from the OID
            switch (OidTable.findOidIndex(oid)) {
                case OidTable.OID_RSA:
                    this.keyType = KEY_TYPE_RSA;
                    break;
           
                case OidTable.OID_DSA:
                    this.keyType = KEY_TYPE_DSA;
                    break;
                    
                case OidTable.OID_EC_PARAMS_2:
                    this.keyType = KEY_TYPE_EC;
                    break;
            }
        }
        
        // Skips the whole algorithm identifier, parameters included.
        reader.skipElement();
        
        // The private key must be an octet string
        header = DerReader.readHeader(encoding, reader.getOffset());

        if (header.getTag() != 4) { // OCTET STRING
            throw new CertificateEncodingException(Resources.getMessage("61"));
        }
        
        // keyBytes gets only the OCTET STRING content. For EC keys this is what toPrivateKey
        // decodes.
        keyBytes = new byte[header.getLength()];
        System.arraycopy(encoding, header.getOffset(), keyBytes, 0, keyBytes.length);
    }
    
    /**
     * Builds SEQUENCE { OID, NULL }. The +4 counts the OID tag and length plus the two NULL bytes.
     * Example: a 9-byte OID gives length 13 and 15 bytes in all. Lengths are single bytes, so
     * oid.length must stay under 124.
     */
    private byte[] encodeAlgorithmId(int algorithmId)
        throws IOException {
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] oid = OidTable.getOid(algorithmId);
        
        os.write(48); // SEQUENCE
        os.write(oid.length + 4);
        os.write(6); // OBJECT IDENTIFIER
        os.write(oid.length);
        os.write(oid);
        os.write(5); // NULL
        os.write(0); // length
        
        return os.toByteArray();
    }
    
    /**
     * Builds SEQUENCE { OID, OID } with no NULL. The +4 counts the two OID headers. Example: two
     * 5-byte OIDs give length 14 and 16 bytes in all.
     */
    private byte[] encodeEcAlgorithmId(int algorithmId1, int algorithmId2)
        throws IOException {
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] oid1 = OidTable.getOid(algorithmId1);
        byte[] oid2 = OidTable.getOid(algorithmId2);
        
        os.write(48); // SEQUENCE
        os.write(oid1.length + oid2.length + 4);
        os.write(6); // OBJECT IDENTIFIER
        os.write(oid1.length);
        os.write(oid1);
        
        os.write(6); // OBJECT IDENTIFIER
        os.write(oid2.length);
        os.write(oid2);
        
        return os.toByteArray();
    }
    
    private byte[] encodeDsaKey(PrivateKey dsaKey) {
        return dsaKey.getEncoded();
    }
    
    private byte[] encodeEcKey(PrivateKey ecKey) {
        return ecKey.getEncoded();
    }
    
    private byte[] encodeRsaKey(PrivateKey rsaKey) {
        return rsaKey.getEncoded();
    }
    
    /**
     * Writes a DER definite length. Under 128 it is one byte. From 128 to 255 it is 0x81 plus one
     * byte. From 256 it is 0x82 plus two bytes, e.g. 300 gives 0x82 0x01 0x2C. Only lengths up to
     * 65535 fit.
     */
    private void writeTagAndLength(ByteArrayOutputStream os, byte tag, int length) {
        
        os.write(tag);
        
        if (length >= 256) {
            
            os.write(0x82); // long length indicator
            // Write out the length using the long format
            os.write((byte)(length >> 8));
            os.write((byte)length);
        }
        else if ((length & 0x80) != 0) {
            
            os.write(0x81); // long length indicator
            os.write( (byte)length );
        }
        else {
            // Write out the length using the short format
            os.write((byte)length);
        }
    }
    
    /**
     * Returns the held array itself, so callers must not modify it.
     */
    public byte[] getEncoded() {
        return this.encoded;
    }
    
    public int getKeyType() {
        return this.keyType;
    }
    
    /**
     * RSA and DSA are decoded from the whole encoding, EC from the inner key octets with a null
     * format. An unknown key type or a missing algorithm gives null rather than an exception.
     */
    public PrivateKey toPrivateKey() {
        try {
            switch (keyType) {
                case KEY_TYPE_RSA:
                    return KeyFactoryAdapter.getInstance("RSA").decodePrivateKey(encoded, "pkcs8");
                
                case KEY_TYPE_DSA:
                    return KeyFactoryAdapter.getInstance("DSA").decodePrivateKey(encoded, "dsa_pkcs8");
                    
                case KEY_TYPE_EC:
                    return KeyFactoryAdapter.getInstance("EC").decodePrivateKey(keyBytes, null);
                    
                // unknown key type
                default:
                    return null;
            }
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
