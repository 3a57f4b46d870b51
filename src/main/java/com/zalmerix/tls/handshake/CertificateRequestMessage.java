package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.der.DistinguishedName;
import com.zalmerix.tls.record.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * A certificate request message initiates client authentication
 * in TLS.
 */
final class CertificateRequestMessage extends HandshakeMessage {
    private byte[] certificateTypes;
    private DistinguishedName[] authorities;

    /**
     * Creates a request for the given authorities and certificate types.
     */
    CertificateRequestMessage(DistinguishedName[] authorities,
            byte[] certificateTypes) {
        this.authorities = authorities;
        this.certificateTypes = certificateTypes;
    }

    /**
     * Reads a certificate request message from the stream.
     */
    CertificateRequestMessage(InputStream is)
    throws java.io.IOException {
        // The body starts with a one-byte count of certificate types, each one byte long, so at
        // most 255 types are read.
        int typesCount = Encoding.readUint8(is);
        certificateTypes = new byte[typesCount];
        for (int i = 0; i < typesCount; i++) {
            certificateTypes[i] = (byte) Encoding.readUint8(is);
        }
        int bytesRead = 0;
        //We read from the stream but don't construct the distinguished name
        //objects until we have counted the number of them, then we know
        //how much space to allocate for the array.  So initially, we just
        //save them in a vector.
        Vector savedDistinguishedNames = new Vector();
        // This two-byte total covers every name plus each name's own two-byte length prefix. For
        // example, names of 10 and 20 bytes give a total of 34.
        int totalDistNameLength = Encoding.readUint16(is);
        int numberOfDistNames = 0;
        // The loop stops once the counted bytes reach the total. A total of 0 leaves authorities
        // as an empty array, not null.
        while(bytesRead < totalDistNameLength) {
            int length = Encoding.readUint16(is);
            byte[] distName = new byte[length];
            is.read(distName);
            savedDistinguishedNames.addElement(new DistinguishedName(distName));
            bytesRead += length+2;  //add the two byte length token
            numberOfDistNames++;
        }

        this.authorities = new DistinguishedName[savedDistinguishedNames.size()];
        for(int i=0;i<savedDistinguishedNames.size();i++) {
            this.authorities[i] = (DistinguishedName)savedDistinguishedNames.elementAt(i);
        }
    }

    /**
     * Picks the first stored chain that holds a certificate issued by one of the accepted
     * authorities, trying certificate types in the order the server listed them. Any earlier
     * selection is cleared first, so the peer certificates stay null when no request was received
     * or nothing matches.
     */
    public static void selectClientCertificate(HandshakeContext context) {
        byte[] certificateTypes = context.getCertificateTypes();
        Principal[] authorities = context.getAcceptedIssuers();
        context.setPeerCertificates(null);
        if(authorities == null || certificateTypes == null)  {
            return;  //a certificate request wasn't received from the server
        }

        //see if one of the client's certificates is acceptable to the server
        for(int i=0;i<certificateTypes.length;i++) {
            String algorithm = "";
            // Only types 1, 2 and 5 map to a key algorithm; any other type is passed over.
            switch(certificateTypes[i]) {
                case 1:
                    algorithm = "RSA";
                    break;
                case 2:
                    algorithm = "DSA";
                    break;
                case 5:
                    algorithm = "EC";
                    break;
            }
            if(algorithm == "") {
                continue;  //this certificate type is not supported
            }
            int certNumber=0;
            while(true) {
                //see if there is a certificate in the client's keystore to handle this request
                X509Certificate[] chosenCertificate = context.getCertificateStore().getChain(algorithm, certNumber);
                // Chains are fetched by increasing index until null is returned, so every stored
                // chain for the algorithm is tried.
                if(chosenCertificate == null) {
                    break;
                }

                // Every certificate in the chain is checked, not only the first, and a match on
                // any of them selects the whole chain.
                for(int j=0;j<chosenCertificate.length;j++) {
                    for(int k=0;k<authorities.length;k++) {
                        if(authorities[k].equals(chosenCertificate[j].getIssuerDN())) {
                            context.setPeerCertificates(chosenCertificate);
                            return;
                        }
                    }
                }
                certNumber++;
            }

        }
    }

    /**
     * Returns an array of X.509 Distinguished Names identifying CAs trusted
     * by the server.
     */
    Principal[] getAuthorities() {
        return authorities;
    }

    /** Returns the message type */
    int getType() {
        // 13 is the certificate_request handshake type.
        return 13;
    }

    /** Returns the types of certificates which are acceptable */
    byte[] getCertificateTypes() {
        return certificateTypes;
    }

    /** Writes the message body. */
    void writeBody() {
        // The starting size assumes about 128 bytes per name.
        initHandshakeBody(128*authorities.length);
        try {
            Encoding.writeBytes8(certificateTypes, body);
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            for (int i = 0; i < authorities.length; i++) {
                //write each distinguished name with its length to the temp stream
                Encoding.writeBytes16(authorities[i].getEncoded(), temp);
            }
            // The names are buffered first because their two-byte total length has to come before
            // them.
            Encoding.writeBytes16(temp.toByteArray(), body);
        } catch (IOException ex) {}
    }
}
