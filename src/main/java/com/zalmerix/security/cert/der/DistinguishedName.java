/*
 * Holds a name as a private copy of its DER bytes and rebuilds the readable form on each getName
 * call. Equality and hashing compare those encodings, so the same name encoded two different ways
 * counts as two different names.
 */
package com.zalmerix.security.cert.der;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;

import javax.security.cert.CertificateEncodingException;

/**
 * An X.500 distinguished name kept in its DER form. getName() lists the attributes in the order
 * they are encoded, for example "C=US, O=Example, CN=host".
 */
public final class DistinguishedName implements Principal {
    /**
     * Indexed by an attribute type's OidTable index; the entry at 0 is null, which getName
     * excludes by requiring a positive index.
     */
    private static final String[] LABELS = { null, "CN", "C", "L", "ST", "O", "OU", "EMAILADDRESS" };

    private final byte[] encoded;

    public DistinguishedName(byte[] der) {
        encoded = (byte[])der.clone();
    }

    public byte[] getEncoded() {
        return (byte[])encoded.clone();
    }

    /**
     * Three nested readers walk the Name SEQUENCE, each RDN SET and each attribute SEQUENCE.
     * Skipping the RDN in the outer reader before walking it leaves rdns.getOffset() at that RDN's
     * end, which bounds the inner loop. Values are decoded as UTF-8 whatever their string tag.
     */
    public String getName() {
        StringBuffer name = new StringBuffer();
        try {
            DerReader rdns = new DerReader();
            rdns.begin(encoded, encoded.length, 0);
            int end = encoded.length;
            while (rdns.getOffset() < end) {
                DerReader rdn = new DerReader();
                rdn.begin(encoded, encoded.length, rdns.getOffset());
                rdns.skipElement();
                while (rdn.getOffset() < rdns.getOffset()) {
                    DerReader atv = new DerReader();
                    atv.begin(encoded, encoded.length, rdn.getOffset());
                    rdn.skipElement();
                    DerHeader oid = DerReader.readHeader(encoded, atv.getOffset());
                    atv.skipElement();
                    DerHeader value = DerReader.readHeader(encoded, atv.getOffset());
                    byte[] oidBytes = Arrays.copyOfRange(encoded, oid.getOffset(), oid.getOffset() + oid.getLength());
                    int index = OidTable.findOidIndex(oidBytes);
                    if (name.length() > 0) {
                        name.append(", ");
                    }
                    // A type with no label, such as an OID missing from the table, prints in
                    // dotted form instead.
                    name.append(index > 0 && index < LABELS.length ? LABELS[index] : dotted(oidBytes));
                    name.append('=');
                    name.append(new String(encoded, value.getOffset(), value.getLength(), StandardCharsets.UTF_8));
                }
            }
        } catch (CertificateEncodingException e) {
            // a damaged name prints as far as it could be read
        }
        return name.toString();
    }

    private static String dotted(byte[] oid) {
        // The first byte packs the first two arcs as 40*a+b, and later arcs use 7 bits per byte
        // with the high bit meaning more follows: 2A 86 48 gives "OID.1.2.840", since 42 is 1*40+2
        // and (6<<7)|0x48 is 840.
        StringBuffer sb = new StringBuffer("OID." + (oid[0] & 0xFF) / 40 + "." + (oid[0] & 0xFF) % 40);
        long value = 0;
        for (int i = 1; i < oid.length; i++) {
            value = (value << 7) | (oid[i] & 0x7F);
            if ((oid[i] & 0x80) == 0) {
                sb.append('.').append(value);
                value = 0;
            }
        }
        return sb.toString();
    }

    public boolean equals(Object other) {
        return (other instanceof DistinguishedName)
            && Arrays.equals(encoded, ((DistinguishedName)other).encoded);
    }

    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    public String toString() {
        return getName();
    }
}
