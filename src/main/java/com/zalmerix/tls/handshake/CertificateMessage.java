/*
 * Carries a certificate chain as a Certificate handshake message (type 11). Reading parses a
 * 24-bit total length, then length-prefixed DER entries into X509CertificateImpl objects. Writing
 * encodes each certificate with its own 24-bit prefix and wraps the whole list in another 24-bit
 * prefix.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.der.X509CertificateImpl;
import com.zalmerix.tls.record.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

final class CertificateMessage extends HandshakeMessage {
    private X509Certificate[] certificates;

    CertificateMessage(final InputStream in) throws IOException {
        Vector certificates = new Vector();

        // each entry costs its own length plus a 3-byte length prefix
        for(int totalLength = Encoding.readUint24(in); totalLength > 0; totalLength -= 3) {
            byte[] bytes = Encoding.readBytes24(in);
            // Example: a total of 1003 with one 1000-byte entry leaves 1003 - 1000 - 3 = 0, and
            // the loop ends.
            totalLength -= bytes.length;

            try {
                certificates.addElement(new X509CertificateImpl(bytes));
            } catch (CertificateException e) {
                // A certificate that fails to parse aborts the whole message as an IOException
                // carrying the parser's message.
                throw new IOException(e.getMessage());
            }
        }

        this.certificates = new X509Certificate[certificates.size()];
        certificates.copyInto(this.certificates);
    }

    CertificateMessage(final X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates() {
        return this.certificates;
    }

    @Override
	int getType() {
        return 11;
    }

    @Override
	void writeBody() {
        int size;
        ByteArrayOutputStream certListStream;
        int ex;
        if (this.certificates == null) {
            size = 0;
            // Three zero bytes form a 24-bit list length of zero, so a null chain goes out as an
            // empty list.
            this.initHandshakeBody(3);
            this.body.write(size);
            this.body.write(size);
            this.body.write(size);
        } else {
            // 1024 bytes per certificate is only a size hint and the list buffer's initial
            // capacity; ByteArrayOutputStream grows past it.
            size = this.certificates.length * 1024;
            this.initHandshakeBody(size);

            try {
                certListStream = new ByteArrayOutputStream(size);

                for(ex = 0; ex < this.certificates.length; ++ex) {
                    byte[] cn = this.certificates[ex].getEncoded();
                    Encoding.writeBytes24(cn, certListStream);
                }

                byte[] certList = certListStream.toByteArray();
                Encoding.writeBytes24(certList, this.body);
            } catch (IOException e) {
                ;
            } catch (CertificateException e) {
                ;
            }
        }

    }
}
