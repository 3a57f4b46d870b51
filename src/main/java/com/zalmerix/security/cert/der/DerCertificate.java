package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;

public final class DerCertificate {

    private byte[] encoded;
    private int version;
    private int serialNumber;
    private int notBefore;
    private int extensions;
    private int signatureAlgorithm;
    private int issuer;
    private int publicKeyOffset;
    private int subject;
    /* Structure template handed to DerReader.checkEncoding to locate the certificate fields */
    private static final byte[] ENCODING_TEMPLATE = {
          (byte)0x30, (byte)0xA0,
            (byte)0x31, (byte)0x02,
           (byte)0x33, (byte)0x30, (byte)0x33, (byte)0x30, (byte)0x33, (byte)0x30, (byte)0x33, (byte)0x30,
           (byte)0x33, (byte)0x30, (byte)0x33, (byte)0xA1, (byte)0x30, (byte)0xA2, (byte)0x30, (byte)0xA3,
           (byte)0x31
    };

    /**
     * Construct the object from encoded data
     * @param derBuffer the encoded data
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid
     */

    public DerCertificate(byte[] derBuffer)
        throws CertificateEncodingException {

        // The caller's array is copied, so later changes to it cannot move the recorded field
        // offsets.
        encoded = (byte[])derBuffer.clone();
        // All field offsets below are recorded here; every getter relies on them being set before
        // use.
        parseFields();
    }

    /*
     * Parses a UTCTime or GeneralizedTime value of the validity field.
     * @param startOffset the offset at which the time value starts
     * @return the date with second precision
     */
    private Date parseTime(int startOffset)
        throws CertificateEncodingException {

        // Slots are century, year, month, day, hour, minute, second, each two decimal digits.
        int[] fields = new int[7];
        DerHeader header = DerReader.readHeader(encoded, startOffset);
        if (((header.getTag() != DerValue.UTC_TIME) &&
            (header.getTag() != DerValue.GENERALIZED_TIME)) ||
           ((header.getTag() == DerValue.UTC_TIME) &&
            (header.getLength() != 13)) ||
           ((header.getTag() == DerValue.GENERALIZED_TIME) &&
            (header.getLength() != 15))) {
            throw new CertificateEncodingException(Resources.getMessage("10"));
        }
        int offset = header.getOffset();
        // UTCTime has no century digits, so reading starts at the year slot; its 13 bytes are six
        // pairs plus 'Z', GeneralizedTime's 15 are seven pairs plus 'Z'.
        int firstInt = header.getTag() == DerValue.UTC_TIME ? 1 : 0;
        for (int intIndex=firstInt; intIndex<7; intIndex++) {
            int tmp = encoded[offset++];
            // Bytes are signed in Java; adding 256 maps a negative byte back to 0..255 before the
            // digit range check.
            if ((tmp & 0x80) != 0) tmp = (int)tmp + 256;
            if ((tmp >= 0x30) && (tmp <= 0x39)) {
                fields[intIndex] = (tmp - 0x30)*10;
            } else {
                throw new CertificateEncodingException(Resources.getMessage("10"));
            }
            tmp = encoded[offset++];
            if ((tmp & 0x80) != 0) tmp = (int)tmp + 256;
            if ((tmp >= 0x30) && (tmp <= 0x39)) {
                fields[intIndex] += (tmp - 0x30);
            } else {
                throw new CertificateEncodingException(Resources.getMessage("10"));
            }
        }
        if (header.getTag() == DerValue.UTC_TIME) {
            // Two-digit years 50..99 fall in the 1900s and 00..49 in the 2000s, so "491231235959Z"
            // gives 2049.
            fields[0] = (fields[1] >= 50) ? 19 : 20;
        }
        int tmp = encoded[offset++];
        if ((tmp & 0x80) != 0) tmp = (int)tmp + 256;
        if (tmp != 'Z') {
            throw new CertificateEncodingException(Resources.getMessage("10"));
        }
        // Years before 1970 and after 2105 are rejected, e.g. century 19 with year 69 or century
        // 21 with year 06.
        if (((fields[0] <= 19) && (fields[1] < 70)) ||
             ((fields[0] >= 21) && (fields[1] > 5))) {
            throw new CertificateEncodingException(Resources.getMessage("10"));
        }
        // Fields are taken as GMT since both accepted forms end in 'Z'; setting each field leaves
        // milliseconds from the current time untouched.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, fields[0]*100 + fields[1]);
        calendar.set(Calendar.MONTH, fields[2]-1);
        calendar.set(Calendar.DATE, fields[3]);
        calendar.set(Calendar.HOUR_OF_DAY, fields[4]);
        calendar.set(Calendar.MINUTE, fields[5]);
        calendar.set(Calendar.SECOND, fields[6]);
        return calendar.getTime();
    }


    /**
     * Returns the date of the first time value of the validity field
     * @return the parsed date
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid
     */

    public Date getNotBefore()
        throws CertificateEncodingException {

       DerReader reader = new DerReader();
       // This reads the first time value at the recorded notBefore offset, with no element
       // skipped.
       reader.begin(encoded, encoded.length, notBefore);
       return parseTime(reader.getOffset());
    }

    /**
     * Returns the date of the time value following the first one of the validity field
     * @return the parsed date
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid
     */

    public Date getNotAfter()
        throws CertificateEncodingException {

       DerReader reader = new DerReader();
       // This reads the second time value of the validity sequence, at the recorded notBefore
       // offset plus one skipped element.
       reader.begin(encoded, encoded.length, notBefore);
       reader.skipElement();
       return parseTime(reader.getOffset());
    }

    /** Returns the vector of extensions oids. Only those that are critical are
     * returned. The implemented extensions are a selected few.
     * @return Vector of Strings containing extension oids
     */

    public Vector getExtensionOids() {
        Vector extVector = new Vector();
        try {
            // Zero means parseFields found no extensions field; null then differs from an empty
            // vector, which means extensions exist but none is critical.
            if (extensions == 0) {
                return null;
            }
            DerReader reader = new DerReader();
            reader.begin(encoded, encoded.length, 0);
            reader.skipElement();
            // The end of the first element bounds the scan, so the loop cannot run past the signed
            // part into the signature.
            int endOffset = reader.getOffset();
            reader.begin(encoded, encoded.length, extensions);
            // Scanning starts at the contents of the element found at the extensions offset,
            // skipping its own header.
            int offset = DerReader.readHeader(encoded, reader.getOffset()).getOffset();
            while (offset < endOffset) {
                DerHeader header = DerReader.readHeader(encoded, offset);
                reader.begin(encoded, encoded.length, offset);
                DerHeader oidHeader = DerReader.readHeader(encoded, reader.getOffset());
                if (oidHeader.getTag() != DerValue.OID) {
                    throw new CertificateEncodingException(Resources.getMessage("17"));
                }
                byte[] oidbuf = new byte[oidHeader.getLength()];
                System.arraycopy(encoded, oidHeader.getOffset(), oidbuf, 0, oidHeader.getLength());
                int oidIndex = OidTable.findOidIndex(oidbuf);
                reader.skipElement();
                DerHeader criticalHeader = DerReader.readHeader(encoded, reader.getOffset());
                if (criticalHeader.getTag() == DerValue.BOOLEAN) {
                    // A malformed critical flag stops the scan and returns what was collected so
                    // far rather than failing.
                    if (criticalHeader.getLength() != 1) {
                        return extVector;
                    }
                    // Any nonzero byte counts as true; the index-to-OID mapping below depends on
                    // the OidTable index order.
                    if (encoded[criticalHeader.getOffset()] != (byte)0x00) {
                        /* have critical extension */
                        switch (oidIndex) {
                          case 19:
                            extVector.addElement(new String("2.5.29.19"));
                            break;
                          case 17:
                            extVector.addElement(new String("2.5.29.17"));
                            break;
                          case 18:
                            extVector.addElement(new String("2.5.29.18"));
                            break;
                          case 22:
                            extVector.addElement(new String("2.5.29.32"));
                            break;
                          case 23:
                            extVector.addElement(new String("2.5.29.33"));
                            break;
                          case 24:
                            extVector.addElement(new String("2.5.29.35"));
                            break;
                          case 25:
                            extVector.addElement(new String("2.5.29.36"));
                            break;
                          case 26:
                            extVector.addElement(new String("2.5.29.37"));
                            break;
                          case 15:
                            extVector.addElement(new String("2.5.29.15"));
                            break;
                          case 14:
                            extVector.addElement(new String("2.5.29.14"));
                            break;
                          // Unrecognised critical extensions are still reported, so callers can
                          // refuse a certificate they cannot process.
                          default:
                            // unknown, still critical.
                            extVector.addElement(new String("UNKNOWN"));
                        }
                    }
                }
                // Advances by the header size plus the contents length to the start of the next
                // extension.
                offset = offset + (header.getOffset() - offset) + header.getLength();
            } // while
            return extVector;
        } catch (CertificateEncodingException e) {
            // Any encoding error makes the whole result null, even if some OIDs were already
            // collected.
            return null;
        }
    }

    /**
     * Returns the encoded extension in case the given extension is present in
     * the certificate.
     * @param extensionId index into the internal oid table
     * @return encoded extension in case it is present in the certificate
     */

    public byte[] getExtensionValue(int extensionId) {
        byte[] extensionBytes = null;
        try {
            if (extensions == 0) {
                return null;
            }
            DerReader reader = new DerReader();
            reader.begin(encoded, encoded.length, 0);
            reader.skipElement();
            int endOffset = reader.getOffset();
            reader.begin(encoded, encoded.length, extensions);
            int offset = DerReader.readHeader(encoded, reader.getOffset()).getOffset();
            while (offset < endOffset) {
                DerHeader header = DerReader.readHeader(encoded, offset);
                reader.begin(encoded, encoded.length, offset);
                DerHeader oidHeader = DerReader.readHeader(encoded, reader.getOffset());
                if (oidHeader.getTag() != DerValue.OID) {
                    throw new CertificateEncodingException(Resources.getMessage("17"));
                }
                byte[] oidbuf = new byte[oidHeader.getLength()];
                System.arraycopy(encoded, oidHeader.getOffset(), oidbuf, 0, oidHeader.getLength());
                int oidIndex = OidTable.findOidIndex(oidbuf);
                // Only the first extension with this index is returned; later duplicates are never
                // reached.
                if (oidIndex == extensionId) {
                    // we found the right extension. retrieve it and return
                    reader.skipElement();
                    DerHeader criticalHeader = DerReader.readHeader(encoded, reader.getOffset());
                    // The critical flag is optional, so it is skipped only when a BOOLEAN is
                    // actually present.
                    if (criticalHeader.getTag() == DerValue.BOOLEAN) {
                        reader.skipElement();
                    }
                    DerHeader extHeader = DerReader.readHeader(encoded, reader.getOffset());
                    if (extHeader.getTag() != DerValue.OCTET_STRING) {
                        throw new CertificateEncodingException(Resources.getMessage("18"));
                    }
                    extensionBytes = new byte[extHeader.getLength()];
                    System.arraycopy(encoded, extHeader.getOffset(), extensionBytes, 0, extHeader.getLength());
                    return extensionBytes;
                }
                offset = offset + (header.getOffset() - offset) + header.getLength();
            } // while
            return extensionBytes;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Returns the issuer DN
     * @return issuer DN
     */

    public Principal getIssuer() {
        return readPrincipal(issuer);
    }

    /**
     * Retrieves the public key encoding
     * @return the public key encoding
     */

    public byte[] getPublicKeyBits() {
        try {
            DerReader reader = new DerReader();
            reader.begin(encoded, encoded.length, publicKeyOffset);
            reader.skipElement();
            DerHeader bitStringHeader = DerReader.readHeader(encoded, reader.getOffset());
            // The first BIT STRING content byte is the unused-bits count, so an empty body yields
            // no key.
            if (bitStringHeader.getLength() < 1) {
                return null;
            }
            byte[] keybuf = new byte[bitStringHeader.getLength()-1];
            // The unused-bits byte is dropped and the rest returned as is, without checking that
            // the count is zero.
            System.arraycopy(encoded, bitStringHeader.getOffset()+1, keybuf, 0, keybuf.length);
            return keybuf;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /*
     * Constructs a Principal from derAttrName. The given attribute name
     * must be a valid DER encoding of a DN
     */
    private Principal readPrincipal(int startOffset) {
        try {
            DerHeader header = DerReader.readHeader(encoded, startOffset);
            // The copy covers the header and contents, so the name is handed over in its full DER
            // form.
            byte[] derAttrName = new byte[(header.getOffset()-startOffset) + header.getLength()];
            System.arraycopy(encoded, startOffset, derAttrName, 0, derAttrName.length);
            DistinguishedName distinguishedName = new DistinguishedName(derAttrName);
            return distinguishedName;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Retrieves the decoded public key
     * @return the decoded public key
     */

    public PublicKey getPublicKey() {
        PublicKey key = null;
        try {
            DerHeader spkiHeader = DerReader.readHeader(encoded, publicKeyOffset);
            // The full SubjectPublicKeyInfo, header included, is copied so the RSA and DSA
            // decoders receive the whole structure.
            byte[] spki = new byte[(spkiHeader.getOffset()-publicKeyOffset) + spkiHeader.getLength()];
            System.arraycopy(encoded, publicKeyOffset, spki, 0, spki.length);

            // Offsets in the copy are shifted by publicKeyOffset; this steps into the algorithm
            // sequence to reach its OID.
            int offset = DerReader.readHeader(spki, spkiHeader.getOffset()-publicKeyOffset).getOffset();
            DerHeader oidHeader = DerReader.readHeader(spki, offset);
            if (oidHeader.getTag() != DerValue.OID) {
                return null;
            }
            byte[] oidbuf = new byte[oidHeader.getLength()];
            System.arraycopy(spki, oidHeader.getOffset(), oidbuf, 0, oidHeader.getLength());
            switch (OidTable.findOidIndex(oidbuf)) {
              // The EC decoder is given only the raw key bits, unlike the RSA and DSA cases, which
              // take the whole structure.
              case 27:
                key = KeyFactoryAdapter.getInstance("EC").decodePublicKey(getPublicKeyBits(), null);
                break;
              case 10:
                key = KeyFactoryAdapter.getInstance("RSA").decodePublicKey(spki, null);
                break;
              case 8:
                key = KeyFactoryAdapter.getInstance("DSA").decodePublicKey(spki, null);
                break;
              default:
            }
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Returns certificate's serial number
     * @return the serial number
     */

    public BigInteger getSerialNumber() {
        try {
            DerHeader header = DerReader.readHeader(encoded, serialNumber);
            byte[] serialBytes = new byte[header.getLength()];
            System.arraycopy(encoded, header.getOffset(), serialBytes, 0, serialBytes.length);
            // The sign is forced positive, so a serial whose first byte has the top bit set is not
            // read as negative.
            return new BigInteger(/* positive signum */ +1, serialBytes);
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Retrieves the signature byte array
     * @return the signature
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid
     */

    public byte[] getSignature()
        throws CertificateEncodingException {

        DerReader reader = new DerReader();
        byte[] signature = null;
        reader.begin(encoded, encoded.length, 0);
        // The two skips pass the signed part and the signature algorithm, leaving the signature
        // BIT STRING.
        reader.skipElement();
        reader.skipElement();
        DerHeader header = DerReader.readHeader(encoded, reader.getOffset());
        if ((header.getTag() != DerValue.BIT_STRING) || (header.getLength() < 1)) {
            throw new CertificateEncodingException(Resources.getMessage("23"));
        }
        // One byte is dropped for the unused-bits count.
        signature = new byte[header.getLength()-1];
        System.arraycopy(encoded, header.getOffset()+1, signature, 0, signature.length);
        return signature;
    }

    /**
     * Retrieves the signature algorithm
     * @return signature algorithm index. Possible values are defined in OidTable
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid
     */

    public int getVersion()
        throws CertificateEncodingException {

        DerReader reader = new DerReader();
        reader.begin(encoded, encoded.length, 0);
        reader.skipElement();
        // Positioned past the first element of the contents; the header read here must be an OID,
        // and its table index is returned.
        reader.begin(encoded, encoded.length, reader.getOffset());
        DerHeader header = DerReader.readHeader(encoded, reader.getOffset());
        if (header.getTag() != DerValue.OID) {
            throw new CertificateEncodingException(Resources.getMessage("19"));
        }
        byte[] oidbuf = new byte[header.getLength()];
        System.arraycopy(encoded, header.getOffset(), oidbuf, 0, header.getLength());
        return OidTable.findOidIndex(oidbuf);
    }

    /**
     * Returns the subject DN
     * @return subject DN
     */

    public Principal getSubject() {
        return readPrincipal(subject);
    }

    /**
     * Retrieves the TBS certificate
     * @return the TBS certificate encoding
     * @exception CertificateEncodingException thrown if the data's format
     * is invalid

     */

    public byte[] getTbsCertificate()
        throws CertificateEncodingException {

        DerHeader certHeader = DerReader.readHeader(encoded, 0);
        int offset = certHeader.getOffset();
        // The contents of the outer sequence start with the signed part; its header and body are
        // copied together.
        DerHeader tbsHeader = DerReader.readHeader(encoded, certHeader.getOffset());
        byte[] tbs = new byte[(tbsHeader.getOffset()-offset) + tbsHeader.getLength()];
        System.arraycopy(encoded, offset, tbs, 0, tbs.length);
        return tbs;
    }

    /**
     * Retrieves the version byte of the certificate. Returns 0 if the
     * version field is absent or cannot be read.
     * @return the value of the version byte
     */

    public int getVersionByte() {
        // Zero marks an absent version field, which the callers treat as the default version.
        if (version == 0) {
                return 0;
        }
        try {
            DerHeader tmpheader = DerReader.readHeader(encoded, version);
            // The explicit tag holds an INTEGER; the first byte of its value is read.
            tmpheader = DerReader.readHeader(encoded, tmpheader.getOffset());
            return (int)encoded[tmpheader.getOffset()];
        } catch (CertificateEncodingException e) {
            return 0;
        }
    }

    /*
     * Checks the outer structure against the template and records the
     * offsets of the certificate fields.
     */

    private void parseFields()
        throws CertificateEncodingException {

        DerReader reader = new DerReader();
        DerHeader certHeader = DerReader.readHeader(encoded, 0);
        if ((certHeader.getTag() != DerValue.SEQUENCE) ||
            (certHeader.getLength() + certHeader.getOffset() != encoded.length)) {
            throw new CertificateEncodingException(Resources.getMessage("4"));
        }
        reader.begin(encoded, encoded.length, 0);
        reader.checkEncoding(ENCODING_TEMPLATE, encoded, encoded.length, certHeader.getOffset());
        // The flag order follows the template positions: version, serial, algorithm, issuer,
        // validity, subject, key, extensions.
        version = reader.getFlag(0);
        serialNumber = reader.getFlag(1);
        signatureAlgorithm = reader.getFlag(2);
        issuer = reader.getFlag(3);
        notBefore = reader.getFlag(4);
        subject = reader.getFlag(5);
        publicKeyOffset = reader.getFlag(6);
        extensions = reader.getFlag(7);
    }
}
