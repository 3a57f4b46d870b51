package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;

import java.security.KeyManagementException;

import javax.security.cert.CertificateEncodingException;

// Holds the two certificates found at a fixed offset in an encoding
public final class SignatureComponents {

    private X509CertificateImpl[] firstParts = null;
    private X509CertificateImpl[] secondParts = null;
    private byte[] encoded;
    
    public static final int INDEX_FIRST  = 0;
    public static final int INDEX_SECOND = 1;
    // Offset of the first certificate in the encoding
    public static final int DATA_OFFSET  = 37;
    
    /**
     * The constructor parses eagerly. A certificate that fails to parse surfaces as
     * KeyManagementException.
     */
    public SignatureComponents(byte[] encoding)
        throws KeyManagementException {
            
        // Copy the array to prevent manipulation
        this.encoded = encoding.clone();
        
        // Parse the two certificates
        parseComponents();
    }
    
    /**
     * offset points at the first length octet. 0x81 reads as -127 and 0x82 as -126 as signed
     * bytes. Example: 0x82 0x03 0x10 gives 784 + 4 = 788. Other long forms give 0.
     */
    private int readLength(byte[] encoded, int offset)
    {
        // The offset points at the length octets; the result is the
        // total element size, including the tag and length octets
        int length = 0;
        if( encoded[offset] >= 0 )
        {
            length = encoded[offset] + 2;
        }
        else if( encoded[offset] == -127 )
        {
            length = (encoded[offset+1] & 0xFF) + 3;
        }
        else if( encoded[offset] == -126 )
        {
            length = (encoded[offset+1] & 0xFF) * 256 + (encoded[offset+2] & 0xFF) + 4;
        }
        
        return length;
    }
    
    /**
     * Only indexes 0 and 1 are valid; anything else throws.
     */
    public X509CertificateImpl getComponent(int componentIndex)
        throws CertificateEncodingException {
        
        // Return the component as per the components index
        switch (componentIndex) {
            case INDEX_FIRST:
                return firstParts[0];
                
            case INDEX_SECOND:
                return secondParts[0];
            
            default:
                throw new CertificateEncodingException(Resources.getMessage("145"));
        }
    }
    
    private void parseComponents()
        throws KeyManagementException {
            
        // DATA_OFFSET is the tag byte of the first certificate, so its length octets start at pos
        // + 1.
        int pos = DATA_OFFSET;
        
        // Size of the first certificate
        int length = readLength(this.encoded, pos+1);

        // The second certificate follows the first
        int secondPos = pos + length;
        int secondLength = readLength(this.encoded, secondPos+1);
        
        // Read in the data
        byte[] cert1 = new byte[length];
        byte[] cert2 = new byte[secondLength];
        
        // Each copy includes tag and length, giving complete DER certificates.
        System.arraycopy(encoded, pos, cert1, 0, length);
        System.arraycopy(encoded, secondPos, cert2, 0, secondLength);
        
        this.firstParts = new X509CertificateImpl[1];
        this.secondParts = new X509CertificateImpl[1];
        
        // Parse out the first part
        try {
            this.firstParts[0] = new X509CertificateImpl(cert1);
        }
        catch (CertificateEncodingException e) {
            // Only the message is kept when converting the exception.
            throw new KeyManagementException(e.getMessage());
        }
        
        // Parse out the second part
        try {
            this.secondParts[0] = new X509CertificateImpl(cert2);
        }
        catch (CertificateEncodingException e) {
            throw new KeyManagementException(e.getMessage());
        }
    }
}
