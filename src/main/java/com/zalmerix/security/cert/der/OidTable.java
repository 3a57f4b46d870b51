/*
 * Maps small integer constants to the raw content octets of OBJECT IDENTIFIER values and back.
 * Encoders call getOid with a constant and write the returned bytes after their own tag 6 and
 * length octets. Parsers copy an OID's content octets out of an encoding and call findOidIndex,
 * then switch on the returned constant. The only shared state is the static, never-reassigned
 * oidTable, whose row order must stay aligned with the constants.
 */
package com.zalmerix.security.cert.der;

/**
 * Only static members are shown, so callers use the class without creating an instance.
 */
public final class OidTable {

    // Table indices, offset by one
    public static final int OID_NONE                         = 0x00;
    /**
     * Each constant equals its row in oidTable plus one, so 0 (OID_NONE) is free to mean no match;
     * for example, OID_RSA (0x0A) reads oidTable[9]. A new entry needs the next constant and a row
     * appended at the same position.
     */
    public static final int OID_COMMON_NAME                  = 0x01;
    public static final int OID_COUNTRY                      = 0x02;
    public static final int OID_LOCALITY                     = 0x03;
    public static final int OID_STATE                        = 0x04;
    public static final int OID_ORGANIZATION                 = 0x05;
    public static final int OID_ORG_UNIT                     = 0x06;
    public static final int OID_EMAIL                        = 0x07;
    public static final int OID_DSA                          = 0x08;
    public static final int OID_DSA_SHA1                     = 0x09;
    public static final int OID_RSA                          = 0x0A;
    public static final int OID_MD2_RSA                      = 0x0B;
    public static final int OID_MD5_RSA                      = 0x0C;
    public static final int OID_SHA1_RSA                     = 0x0D;
    public static final int OID_SUBJECT_KEY_ID               = 0x0E;
    public static final int OID_KEY_USAGE                    = 0x0F;
    public static final int OID_PRIVATE_KEY_USAGE_PERIOD     = 0x10;
    public static final int OID_SUBJECT_ALT_NAME             = 0x11;
    public static final int OID_ISSUER_ALT_NAME              = 0x12;
    public static final int OID_BASIC_CONSTRAINTS            = 0x13;
    public static final int OID_NAME_CONSTRAINTS             = 0x14;
    public static final int OID_CRL_DISTRIBUTION_POINTS      = 0x15;
    public static final int OID_CERTIFICATE_POLICIES         = 0x16;
    public static final int OID_POLICY_MAPPINGS              = 0x17;
    public static final int OID_AUTHORITY_KEY_ID             = 0x18;
    public static final int OID_POLICY_CONSTRAINTS           = 0x19;
    public static final int OID_EXT_KEY_USAGE                = 0x1A;
    public static final int OID_EC_PUBLIC_KEY                = 0x1B;
    public static final int OID_ECDSA_SHA1                   = 0x1C;
    /**
     * PbeEncryptor writes this OID into the algorithm identifier it produces, and its decrypt
     * method rejects any other value here.
     */
    public static final int OID_PBE_MD5_DES                  = 0x1D; // PBES1
    /**
     * EncodedPrivateKey writes this OID first in the EC algorithm identifier and, when parsing,
     * maps only this index to the EC key type, so writing the pair in the other order would leave
     * the parsed key type unset.
     */
    public static final int OID_EC_PARAMS_2                  = 0x1E; // EC parameters
    public static final int OID_EC_PARAMS_1                  = 0x1F; // EC parameters
    public static final int OID_MS_CERT_TYPE                 = 0x20;
    public static final int OID_NETSCAPE_SGC                 = 0x21; // Netscape SGC OID
    public static final int OID_SIGNED_DATA                  = 0x22; // CMS signed data
    public static final int OID_DATA                         = 0x23; // CMS data
    
    /**
     * Each array holds only the content octets, with no tag or length; callers add those around
     * it.
     */
    private static final byte[] commonNameOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x03
    };
    
    private static final byte[] countryOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x06
    };
    
    private static final byte[] localityOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x07
    };
    
    private static final byte[] stateOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x08
    };
    
    private static final byte[] organizationOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x0A
    };
    
    private static final byte[] orgUnitOid = new byte[] {
        (byte)0x55, (byte)0x04, (byte)0x0B
    };
    
    private static final byte[] emailOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D,
        (byte)0x01, (byte)0x09, (byte)0x01
    };
    
    private static final byte[] dsaOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x38, (byte)0x04,
        (byte)0x01
    };
    
    private static final byte[] dsaSha1Oid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x38, (byte)0x04,
        (byte)0x03
    };
    
    private static final byte[] rsaOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D,
        (byte)0x01, (byte)0x01, (byte)0x01
    };
    
    private static final byte[] md2RsaOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D,
        (byte)0x01, (byte)0x01, (byte)0x02
    };
    
    private static final byte[] md5RsaOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, 
        (byte)0x01, (byte)0x01, (byte)0x04
    };
    
    private static final byte[] sha1RsaOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, 
        (byte)0x01, (byte)0x01, (byte)0x05
    };
    
    private static final byte[] subjectKeyIdOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x0E
    };
    
    private static final byte[] keyUsageOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x0F
    };
    
    private static final byte[] privateKeyUsagePeriodOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x10
    };
    
    private static final byte[] subjectAltNameOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x11
    };
    
    private static final byte[] issuerAltNameOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x12
    };
    
    private static final byte[] basicConstraintsOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x13
    };
    
    private static final byte[] nameConstraintsOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x1E
    };
    
    private static final byte[] crlDistPointsOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x1F
    };
    
    private static final byte[] certPoliciesOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x20
    };
    
    private static final byte[] policyMappingsOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x21
    };
    
    private static final byte[] authorityKeyIdOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x23
    };
    
    private static final byte[] policyConstraintsOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x24
    };
    
    private static final byte[] extKeyUsageOid = new byte[] {
        (byte)0x55, (byte)0x1D, (byte)0x25
    };
    
    private static final byte[] ecPublicKeyOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x3D, (byte)0x02, 
        (byte)0x01
    };
    
    private static final byte[] ecdsaSha1Oid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x3D, (byte)0x04,
        (byte)0x01
    };
    
    private static final byte[] pbeMd5DesOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, 
        (byte)0x01, (byte)0x05, (byte)0x03
    };
    
    private static final byte[] ecParams2Oid = new byte[] {
        (byte)0x2B, (byte)0x81, (byte)0x04, (byte)0x02, (byte)0x00
    };
    
    private static final byte[] ecParams1Oid = new byte[] {
        (byte)0x2B, (byte)0x81, (byte)0x04, (byte)0x00, (byte)0x01
    };
    
    private static final byte[] msCertTypeOid = new byte[] {
        (byte)0x2B, (byte)0x06, (byte)0x01, (byte)0x04, (byte)0x01, (byte)0x82,
        (byte)0x37, (byte)0x0A, (byte)0x03, (byte)0x02
    };
    
    private static final byte[] netscapeSgcOid = new byte[] {
        (byte)0x60, (byte)0x86, (byte)0x48, (byte)0x01, (byte)0x86, (byte)0xF8,
        (byte)0x42, (byte)0x04, (byte)0x01
    };
    
    private static final byte[] signedDataOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D,
        (byte)0x01, (byte)0x07, (byte)0x02
    };
    
    private static final byte[] dataOid = new byte[] {
        (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D,
        (byte)0x01, (byte)0x07, (byte)0x01
    };
    
    /**
     * Row order is the contract with the constants above: row i answers constant i + 1, so
     * inserting or reordering rows silently shifts every lookup after that point.
     */
    private static final byte[][] oidTable = new byte[][] {
        commonNameOid, countryOid, localityOid, stateOid, organizationOid,
        orgUnitOid, emailOid, dsaOid, dsaSha1Oid, rsaOid, md2RsaOid, md5RsaOid,
        sha1RsaOid, subjectKeyIdOid, keyUsageOid, privateKeyUsagePeriodOid, subjectAltNameOid,
        issuerAltNameOid, basicConstraintsOid, nameConstraintsOid, crlDistPointsOid,
        certPoliciesOid, policyMappingsOid, authorityKeyIdOid, policyConstraintsOid,
        extKeyUsageOid, ecPublicKeyOid, ecdsaSha1Oid, pbeMd5DesOid, ecParams2Oid,
        ecParams1Oid, msCertTypeOid, netscapeSgcOid, signedDataOid, dataOid
    };
    
    /**
     * Valid indices run from 1 to 35 (OID_COMMON_NAME to OID_DATA); OID_NONE or any other
     * out-of-range value makes the array access throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] getOid(int oidIndex) {
        // The clone lets callers write into the returned array without altering the shared table.
        return oidTable[oidIndex - 1].clone();
    }
    
    /**
     * Linear scan that compares length first, then the bytes in order; the first row that matches
     * every byte wins. The argument must be non-null, since its length is read at once.
     */
    public static int findOidIndex(byte[] oid) {
        // Example: a 7-byte argument equal to dsaOid skips every row of another length, matches
        // row 7 on all seven bytes, and returns 8, which is OID_DSA.
        for (int i = 0; i < oidTable.length; i++) {
            // Check if the OID is the one we have
            if (oid.length == oidTable[i].length) {
                // An empty argument can never reach this loop, because every row has at least
                // three bytes, so it falls through to OID_NONE.
                for (int j = 0; j < oid.length; j++) {
                    // A mismatch ends only this row's comparison, and the outer loop moves on to
                    // the next row. A match is reported only once the last byte also compares
                    // equal, so a shared prefix is not enough.
                    if (oid[j] != oidTable[i][j]) {
                        // Not one of the values we have
                        break;
                    }
                    else if (j == oid.length - 1) {
                        // OID enumerations are offset by 1
                        return i+1;
                    }
                }
            }
        }
        
        // Reached when no row has the same length and bytes. The switch statements in the key and
        // PBE parsers then take their default path, or match no case at all.
        return OID_NONE;
    }
}
