/*
 * Probes the installed providers once at class load, and again on each reset. It checks for the
 * digests, MACs, signatures, key agreements and ciphers the suites need, and records each result
 * in a static flag. It then builds a fixed-order array holding only the suites whose algorithms
 * were all found. The lookup methods search that array by numeric id, by wire bytes or by name,
 * and all of them are synchronized on the class so a reset cannot replace the array in the middle
 * of a search. If the digest or HMAC probe fails, every flag stays false, the array is empty and
 * every lookup fails.
 */
package com.zalmerix.tls.ciphersuite;

import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.KeyAgreementAdapter;
import com.zalmerix.tls.provider.MacAdapter;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public final class AlgorithmLookup
    implements CipherSuiteAlgorithms, CipherSuiteConstants
{

    private static final Boolean TRUE = new Boolean(true);
    /**
     * Each flag is set only by initProviders, when the matching algorithm can be instantiated;
     * reset clears them all first, so a later probe can also withdraw support.
     */
    private static boolean ecdsaAvailable;
    private static boolean dsaAvailable;
    private static boolean rsaSignatureAvailable;
    private static boolean dhAvailable;
    private static boolean ecdhAvailable;
    private static boolean desedeAvailable;
    private static boolean rsaCipherAvailable;
    private static boolean desAvailable;
    private static boolean rc4Available;
    private static boolean hmacAvailable;
    private static boolean md5Available;
    /**
     * Suites usable with the current providers, in the order buildSupportedList added them; the
     * whole array is replaced on each reset.
     */
    private static CipherSuite cipherSuites[];

    /**
     * Runs the probe and the list build once when the class loads, so the lookups never see a null
     * array.
     */
    static
    {
        reset();
    }

    /**
     * Each getInstance call is only an existence test: its result is discarded, and a
     * NoSuchAlgorithmException just leaves that flag false.
     */
    private static synchronized void initProviders()
    {
        // without the digests and HMACs no suite is usable
        try 
        {
            DigestAdapter.getInstance("SHA");
            DigestAdapter.getInstance("MD5");
            MacAdapter.getInstance("HmacSHA1");
            MacAdapter.getInstance("HmacMD5");
        } 
        catch (NoSuchAlgorithmException e) 
        {
            // Returning here skips every later probe, so all flags keep the false value reset gave
            // them.
            return;
        }
        try 
        {
            SignatureAdapter.getInstance("ECDSA");
            ecdsaAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            SignatureAdapter.getInstance("DSA");
            dsaAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        // RSA signing counts as available only if all three digest pairings exist; if one is
        // missing, the flag stays false.
        try 
        {
            SignatureAdapter.getInstance("MD2withRSA");
            SignatureAdapter.getInstance("MD5withRSA");
            SignatureAdapter.getInstance("SHA1withRSA");
            rsaSignatureAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            KeyAgreementAdapter.getInstance("DiffieHellman");
            dhAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            KeyAgreementAdapter.getInstance("ECDH");
            ecdhAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            CipherAdapter.getInstance("DESede");
            desedeAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            CipherAdapter.getInstance("DES");
            desAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            CipherAdapter.getInstance("RC4");
            rc4Available = true;
        }
        catch (NoSuchAlgorithmException e) { }
        try 
        {
            // Both padding modes must exist for RSA encryption to be counted.
            CipherAdapter.getInstance("RSA/ECB/PKCS1Padding");
            CipherAdapter.getInstance("RSA/ECB/NoPadding");
            rsaCipherAvailable = true;
        }
        catch (NoSuchAlgorithmException e) { }
    }

    /**
     * Linear scan that returns the first suite in array order with a matching id; it throws
     * NoSuchAlgorithmException when none matches, including when the array is empty.
     */
    public static synchronized CipherSuite findById(int id)
        throws NoSuchAlgorithmException
    {
        for(int i = 0; i < cipherSuites.length; i++)
        {
            CipherSuite ciphersuite = cipherSuites[i];
            if(id == cipherSuites[i].getId())
                return cipherSuites[i];
        }

        throw new NoSuchAlgorithmException();
    }

    /**
     * Reads the suite code big-endian from the stream and resolves it with findById.
     */
    public static synchronized CipherSuite readById(InputStream inputstream, ProtocolVersion protocolVersion)
            throws IOException, NoSuchAlgorithmException
    {
        int id;
        int first;
        int second;

        // SSL 2 uses three-byte cipher specs, later versions two-byte suites
        if(protocolVersion.equals(VersionConstants.VERSION_SSL2))
        {
            first = inputstream.read();
            second = inputstream.read();
            id = inputstream.read();
            // For SSL 2, the bytes 0x01, 0x00, 0x80 combine to 0x010080.
            id = ((first << 16) | (second << 8) | id);
        }
        else
        {
            first = inputstream.read();
            second = inputstream.read();
            // For later versions, the bytes 0x00, 0x0A give 0x000A.
            id = ((first << 8) | second);
        }

        return findById(id);
    }

    /**
     * Exact, case-sensitive match through String.equals; a null name matches nothing and ends in
     * NoSuchAlgorithmException.
     */
    public static synchronized CipherSuite findByName(String name)
        throws NoSuchAlgorithmException
    {
        for(int i = 0; i < cipherSuites.length; i++)
        {
            if(cipherSuites[i].getName().equals(name))
                return cipherSuites[i];
        }

        throw new NoSuchAlgorithmException();
    }

    /**
     * Returns a fresh array of the names, in the same order as getAll.
     */
    public static synchronized String[] getNames()
    {
        String names[] = new String[cipherSuites.length];
        for(int i = 0; i < names.length; i++)
            names[i] = cipherSuites[i].getName();

        return names;
    }

    /**
     * Returns the internal array itself, not a copy, so an element a caller writes is seen by
     * every later lookup until the next reset.
     */
    public static synchronized CipherSuite[] getAll()
    {
        return cipherSuites;
    }

    /**
     * True exactly when findByName finds the name; the exception serves only as the negative
     * answer.
     */
    public static synchronized boolean isSupported(String s)
    {
        try
        {
            findByName(s);
            return true;
        }
        catch(NoSuchAlgorithmException e)
        {
            return false;
        }
    }

    /**
     * Adds suites in a fixed sequence, each one only when every flag it depends on is set.
     * Non-export RC4, 3DES and DES come first, then the EXPORT1024 suites, then the 40- and 56-bit
     * export suites, then the NULL-cipher RSA suites, then anonymous DH. Non-export RSA suites
     * need only the RSA cipher, while the RSA export suites also need RSA signatures. DHE_DSS
     * suites need DH and DSA, and ECDH_ECDSA suites need ECDH and ECDSA.
     */
    private static synchronized void buildSupportedList()
    {
        Vector vector = new Vector();

        if(rc4Available)
        {
            if(rsaCipherAvailable)
            {
                vector.addElement(CipherSuiteConstants.RSA_WITH_RC4_128_MD5);
                vector.addElement(CipherSuiteConstants.RSA_WITH_RC4_128_SHA);
            }
            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_WITH_RC4_128_SHA);
            if(ecdhAvailable && ecdsaAvailable)

                vector.addElement(CipherSuiteConstants.ECDH_ECDSA_WITH_RC4_128_SHA);
        }
        if(desedeAvailable)
        {
            if(rsaCipherAvailable)
                vector.addElement(CipherSuiteConstants.RSA_WITH_3DES_EDE_CBC_SHA);
            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_WITH_3DES_EDE_CBC_SHA);
            if(ecdhAvailable && ecdsaAvailable)

                vector.addElement(CipherSuiteConstants.ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA);
        }
        if(desAvailable)
        {
            if(rsaCipherAvailable)
                vector.addElement(CipherSuiteConstants.RSA_WITH_DES_CBC_SHA);
            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_WITH_DES_CBC_SHA);
            if(ecdhAvailable && ecdsaAvailable)

                vector.addElement(CipherSuiteConstants.ECDH_ECDSA_WITH_DES_CBC_SHA);
        }
        if(rc4Available)
        {
            if(rsaCipherAvailable && rsaSignatureAvailable)

                vector.addElement(CipherSuiteConstants.RSA_EXPORT1024_WITH_RC4_56_SHA);
            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_EXPORT1024_WITH_RC4_56_SHA);
        }
        if(desAvailable)
        {
            if(rsaCipherAvailable && rsaSignatureAvailable)

                vector.addElement(CipherSuiteConstants.RSA_EXPORT1024_WITH_DES_CBC_SHA);
            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA);
        }
        if(rc4Available)
        {
            if(rsaCipherAvailable && rsaSignatureAvailable)

                vector.addElement(CipherSuiteConstants.RSA_EXPORT_WITH_RC4_40_MD5);
            if(ecdhAvailable && ecdsaAvailable)
            {

                vector.addElement(CipherSuiteConstants.ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA);

                vector.addElement(CipherSuiteConstants.ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA);
            }
        }
        if(desAvailable)
        {

            if(dhAvailable && dsaAvailable)

                vector.addElement(CipherSuiteConstants.DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);

            if(rsaCipherAvailable && rsaSignatureAvailable)

                vector.addElement(CipherSuiteConstants.RSA_EXPORT_WITH_DES40_CBC_SHA);
        }
        // The NULL-cipher suites depend only on RSA encryption.
        if(rsaCipherAvailable)
        {

            vector.addElement(CipherSuiteConstants.RSA_WITH_NULL_MD5);
            vector.addElement(CipherSuiteConstants.RSA_WITH_NULL_SHA);
        }
        // Anonymous DH suites need no signature flag, only DH plus the bulk cipher.
        if(dhAvailable)
        {
            if(desedeAvailable)

                vector.addElement(CipherSuiteConstants.DH_ANON_WITH_3DES_EDE_CBC_SHA);
            if(rc4Available)

                vector.addElement(CipherSuiteConstants.DH_ANON_WITH_RC4_128_MD5);
            if(desAvailable)

                vector.addElement(CipherSuiteConstants.DH_ANON_WITH_DES_CBC_SHA);
        }
        if(dhAvailable)
        {
            if(rc4Available)

                vector.addElement(CipherSuiteConstants.DH_ANON_EXPORT_WITH_RC4_40_MD5);
            if(desAvailable)
                vector.addElement(CipherSuiteConstants.DH_ANON_EXPORT_WITH_DES40_CBC_SHA);
        }
        // The new array is filled completely before it replaces the old one.
        cipherSuites = new CipherSuite[vector.size()];
        vector.copyInto(cipherSuites);
    }

    /**
     * Clears every flag, probes again and rebuilds, so providers added or removed after class load
     * are picked up; a caller still holding an array from getAll keeps the old one.
     */
    public static synchronized void reset()
    {
        ecdsaAvailable = false;
        rsaSignatureAvailable = false;
        dsaAvailable = false;
        dhAvailable = false;
        ecdhAvailable = false;
        rsaCipherAvailable=false;
        desAvailable=false;
        desedeAvailable=false;
        rc4Available=false;
        hmacAvailable=false;
        md5Available=false;
        initProviders();
        buildSupportedList();
    }

}
