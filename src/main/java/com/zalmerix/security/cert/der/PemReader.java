/*
 * Scans PEM text line by line and Base64-decodes each BEGIN/END block. CERTIFICATE blocks become
 * certificates, and the first other block that yields a key becomes the private key.
 * readCertificatesAndKey always passes a password, so it must find both a key and a certificate
 * and puts the key last; readCertificates passes none, so key blocks are skipped and only
 * certificates come back. Every parse or decryption failure surfaces as a KeyManagementException
 * carrying the cause's message.
 */
package com.zalmerix.security.cert.der;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.encryption.CryptoException;
import com.zalmerix.security.cert.encryption.PemDecryptor;
import com.zalmerix.tls.provider.KeyFactoryAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * Reads PEM certificates and private keys: PKCS#8 ("PRIVATE KEY"), encrypted PKCS#8
 * ("ENCRYPTED PRIVATE KEY", pbeWithMD5AndDES-CBC), and OpenSSL's "RSA PRIVATE KEY" and
 * "DSA PRIVATE KEY", plain or encrypted with DES-EDE3-CBC.
 */
public final class PemReader {
    private PemReader() {
    }

    /**
     * Returns the certificates in the order read, followed by the private key.
     */
    public static Vector readCertificatesAndKey(InputStream in, char[] password)
        throws KeyManagementException {
        // A null password becomes an empty array so that read still demands a key.
        return read(in, password == null ? new char[0] : password);
    }

    private static Vector read(InputStream in, char[] password) throws KeyManagementException {
        Vector result = new Vector();
        PrivateKey key = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("-----BEGIN ")) {
                    continue;
                }
                // The type lies between "-----BEGIN " (11 characters) and the trailing "-----"
                // (5), for example "RSA PRIVATE KEY".
                String type = line.substring(11, line.length() - 5);
                StringBuffer body = new StringBuffer();
                String dekInfo = null;
                // Header lines contain a colon and are dropped, except DEK-Info, which is kept for
                // decryption; a block ends at its END line or at end of input.
                while ((line = reader.readLine()) != null && !line.startsWith("-----END ")) {
                    if (line.startsWith("DEK-Info:")) {
                        dekInfo = line.substring(9).trim();
                    } else if (line.indexOf(':') < 0) {
                        body.append(line.trim());
                    }
                }
                byte[] der = Base64.decode(body.toString());
                if (type.equals("CERTIFICATE")) {
                    result.addElement(new X509CertificateImpl(der));
                } else if (key == null) {
                    key = readKey(type, der, dekInfo, password);
                }
            }
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (CryptoException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e.getMessage());
        }
        // With a password, both a key and at least one certificate must have been found.
        if (password != null) {
            if (key == null || result.isEmpty()) {
                throw new KeyManagementException(Resources.getMessage("61"));
            }
            result.addElement(key);
        }
        return result;
    }

    public static X509Certificate[] readCertificates(InputStream in) throws KeyManagementException {
        Vector certs = read(in, null);
        X509Certificate[] result = new X509Certificate[certs.size()];
        certs.copyInto(result);
        return result;
    }

    private static PrivateKey readKey(String type, byte[] der, String dekInfo, char[] password)
        throws CertificateEncodingException, CryptoException, NoSuchAlgorithmException {
        // Without a password no key is decoded, which is how readCertificates skips key blocks.
        if (password == null) {
            return null;
        }
        if (type.equals("ENCRYPTED PRIVATE KEY")) {
            der = new PbeEncryptor().decrypt(der, new String(password));
            type = "PRIVATE KEY";
        } else if (dekInfo != null) {
            // DEK-Info reads "cipher,hexIV". The cipher name before the comma goes to the
            // decryptor, and the first 8 IV bytes serve as the salt for a 24-byte key derived from
            // the password with an iteration count of 1.
            int comma = dekInfo.indexOf(',');
            byte[] iv = hex(dekInfo.substring(comma + 1));
            byte[] salt = new byte[8];
            System.arraycopy(iv, 0, salt, 0, 8);
            byte[] secret = new byte[24];
            PemDecryptor decryptor = new PemDecryptor();
            decryptor.deriveKey(new String(password).getBytes(), salt, 1, secret);
            der = decryptor.decrypt(secret, iv, dekInfo.substring(0, comma), der);
        }
        if (type.equals("PRIVATE KEY")) {
            return new EncodedPrivateKey(der).toPrivateKey();
        } else if (type.equals("RSA PRIVATE KEY")) {
            return KeyFactoryAdapter.getInstance("RSA").decodePrivateKey(der, KeyFactoryAdapter.RSA_PKCS1);
        } else if (type.equals("DSA PRIVATE KEY")) {
            return KeyFactoryAdapter.getInstance("DSA").decodePrivateKey(der, KeyFactoryAdapter.DSA_OPENSSL_ASN1);
        }
        return null;
    }

    /**
     * Turns each pair of hex digits into one byte, so "0A1B" gives {0x0A, 0x1B}; an odd last digit
     * is dropped.
     */
    private static byte[] hex(String text) {
        byte[] result = new byte[text.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
