/*
 * Turns encoded bytes or numbers into JCA PublicKey and PrivateKey objects. getInstance wraps the
 * platform KeyFactory for the algorithm, except that names starting with EC in any case never
 * reach the platform; EC, ECDSA and ECDH are then served by EcKeyFactory, and RSA and DSA fall
 * back to built-in factories. decodePrivateKey dispatches on a format string: PKCS#8 bytes go
 * straight to the wrapped factory, while DSA and PKCS#1 RSA encodings are first parsed here with
 * DerReader into their integer parts and rebuilt as key specs. The parsers step through the DER
 * tree with begin, skipElement and readInteger and report malformed input as EncodingException.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.cert.der.DerHeader;
import com.zalmerix.security.cert.der.DerReader;
import com.zalmerix.security.cert.der.EncodingException;
import com.zalmerix.tls.provider.keyfactory.CertRsaKeyFactory;
import com.zalmerix.tls.provider.keyfactory.DsaKeyFactory;
import com.zalmerix.tls.provider.keyfactory.EcKeyFactory;
import com.zalmerix.tls.provider.keyfactory.RsaKeyFactory;
import com.zalmerix.tls.provider.key.DSAPrivateKeyImpl;
import com.zalmerix.tls.provider.key.RsaPrivateComponents;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.security.cert.CertificateEncodingException;

/**
 * Wraps a JCA key factory and decodes private keys in several encodings,
 * falling back to built-in key factories when no provider supplies the
 * algorithm.
 */
public class KeyFactoryAdapter
{

    /** The Key decoding format for a PKCS#8 key. */
    public static final String PKCS8 = "pkcs8";
    /** The Key decoding format for a PKCS#8 DSA key. */
    public static final String DSA_PKCS8 = "dsa_pkcs8";
    /** The Key decoding format for a PKCS#1 RSA key. */
    public static final String RSA_PKCS1 = "rsa_pkcs1";
    /** The Key decoding format for a OpenSSL DSA key in ASN.1 format. */
    public static final String DSA_OPENSSL_ASN1 = "dsa_openssl_asn1";

    /**
     * This is the version element the RSA parsers expect: the header's tag, its length and the
     * first content byte are compared with elements 0, 1 and 2 in that order.
     */
    private final byte[] versionHeader = new byte[] { 0x02, 0x01, 0x00 };
    /**
     * DER tag bytes the parsers compare with DerHeader.getTag; for the NULL tag only the tag is
     * checked, not any content.
     */
    private static final byte TAG_INTEGER = 0x02;
    private static final byte TAG_OCTET_STRING = 0x04;
    private static final byte TAG_NULL = 0x05;
    private static final byte TAG_OID = 0x06;
    private static final byte TAG_SEQUENCE = 0x30;
    /**
     * Content bytes compared by matchesRsaOid; its length is also compared with the length field
     * of the OID header.
     */
    private static final byte[] RSA_OID = new byte[] { 0x2a, (byte) 0x86,
            (byte) 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01 };
    /**
     * Null for instances made by the protected constructor; every decode and generate method here
     * calls it.
     */
    private KeyFactory keyFactory;

    /**
     * Constructs an adapter without a backing key factory.
     */
    protected KeyFactoryAdapter()
    {
        super();
    }
    
    private KeyFactoryAdapter(KeyFactory factory)
    {
        super();
        
        keyFactory = factory;
    }

    /**
     * A null format counts as PKCS8, and a format matching none of the four constants returns
     * null. InvalidKeySpecException from the factory and EncodingException from the parsers also
     * give null, so callers cannot tell a rejected key from an unknown format; other runtime
     * exceptions are not caught. The wrapped factory has to accept the spec type chosen, such as
     * DSAPrivateKeySpec for the DSA formats.
     */
    public PrivateKey decodePrivateKey(byte[] rawKey, String format)
    {
        PrivateKey rv = null;

        try
        {
            if((null == format) || format.equals(PKCS8))
            {
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(rawKey);
                rv = this.keyFactory.generatePrivate(spec);
            }
            else if(format.equals(DSA_PKCS8))
            {
                // parseDsaPrivateKey itself chooses between the PKCS#8 layout and the
                // nested-sequence layout by inspecting the bytes.
                DSAPrivateKeyImpl key = parseDsaPrivateKey(rawKey);
                DSAParams params = key.getParams();
                DSAPrivateKeySpec spec = new DSAPrivateKeySpec(
                        key.getX(),
                        params.getP(), 
                        params.getQ(), 
                        params.getG());
                rv = this.keyFactory.generatePrivate(spec);
            }
            else if(format.equals(RSA_PKCS1))
            {
                // The PKCS#1 structure starts at byte 0, and all eight parts are handed over so
                // the factory can build a key carrying its Chinese Remainder Theorem values.
                RsaPrivateComponents key = parseRsaPrivateKey(rawKey, 0);
                RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(
                        key.getModulus(),
                        key.getPublicExponent(),
                        key.getPrivateExponent(),
                        key.getPrime1(),
                        key.getPrime2(),
                        key.getExponent1(),
                        key.getExponent2(),
                        key.getCoefficient());
                rv = this.keyFactory.generatePrivate(spec);
            }
            else if(format.equals(DSA_OPENSSL_ASN1))
            {
                DSAPrivateKeyImpl key = parseDsaOpensslKey(rawKey);
                DSAParams params = key.getParams();
                DSAPrivateKeySpec spec = new DSAPrivateKeySpec(
                        key.getX(),
                        params.getP(),
                        params.getQ(),
                        params.getG());
                rv = this.keyFactory.generatePrivate(spec);
            }

        } catch (InvalidKeySpecException e)
        {
        } catch (EncodingException e)
        {
            //malformed encodings yield null
        }

        return rv;
    }

    /**
     * Builds a public key from the two numbers; if the wrapped factory rejects an
     * RSAPublicKeySpec, for example because it serves another algorithm, the result is null.
     */
    public PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger exponent)
    {
        PublicKey rv = null;

        try
        {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            rv = this.keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e)
        {
        }
        return rv;
    }

    /**
     * The format argument is ignored: rawKey is always read as an X.509 SubjectPublicKeyInfo
     * encoding, and null comes back if the factory rejects it.
     */
    public PublicKey decodePublicKey(byte[] rawKey, String format)
    {
        PublicKey rv = null;

        //public keys while being generated need not encode format
        try
        {
            X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(rawKey);
            rv = this.keyFactory.generatePublic(x509Spec);
        } catch (InvalidKeySpecException e)
        {
        }
        return rv;
    }

    /**
     * Reads the element header at index, requires the INTEGER tag and copies getLength content
     * bytes from the header's content offset into a BigInteger. BigInteger reads them as a signed
     * big-endian two's-complement number: content 0x00 0xFF gives 255, while 0xFF alone gives -1.
     * No reader is moved, so callers advance with skipElement themselves. Empty content makes the
     * BigInteger constructor throw NumberFormatException, which is not turned into
     * EncodingException.
     */
    protected BigInteger readInteger(byte[] rawKey, int index)
         throws EncodingException
     {
         BigInteger value;
         try
         {
             DerHeader intHeader = DerReader.readHeader(rawKey, index);
             if (intHeader.getTag() != TAG_INTEGER)
             {
                 throw new EncodingException(
                     Resources.getMessage("164")+" "+
                     Resources.getMessage("166"));
             }
             byte[] octets = new byte[intHeader.getLength()];
             System.arraycopy(
                 rawKey, intHeader.getOffset(), octets, 0, octets.length);
             value = new BigInteger(octets);
         } catch (CertificateEncodingException e)
         {
             throw new EncodingException(e.getMessage());
         }
         return value;
     }
    /**
     * Expects a sequence of six integers: version, p, q, g, the public value and the private value
     * x. The version must be an INTEGER one byte long with content 0; otherwise a localized
     * EncodingException is thrown before any number is read.
     */
    protected DSAPrivateKeyImpl parseDsaOpensslKey(byte[] rawKey)
        throws EncodingException
    {
        DerReader derReader = new DerReader();
        BigInteger p, q, g, x;
        try
        {
            DerHeader versionHeaderParsed;
            derReader.begin(rawKey, rawKey.length, 0);
            versionHeaderParsed = DerReader.readHeader(
                rawKey, derReader.getOffset());
            if (versionHeaderParsed.getTag() != TAG_INTEGER
                || versionHeaderParsed.getLength() != 1
                || rawKey[versionHeaderParsed.getOffset()] != 0)
            {
                throw new EncodingException(Resources.getMessage("164")
                                                    + Resources.getMessage(
                    "163"));
            }
            // Each skipElement moves past the element just read so getOffset names the next one;
            // reading before skipping would read the same element twice.
            derReader.skipElement();
            p = readInteger(rawKey, derReader.getOffset());
            derReader.skipElement();
            q = readInteger(rawKey, derReader.getOffset());
            derReader.skipElement();
            g = readInteger(rawKey, derReader.getOffset());
            derReader.skipElement();
            // the public value is read but not needed
            readInteger(rawKey, derReader.getOffset());
            derReader.skipElement();
            x = readInteger(rawKey, derReader.getOffset());
        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }

        return new DSAPrivateKeyImpl(p, q, g, x);

    }
    /**
     * Reads a PKCS#1 private key. After begin at offset, its first element must match
     * versionHeader, followed by eight integers in order: modulus, public exponent, private
     * exponent, prime1, prime2, exponent1, exponent2 and coefficient. The offset lets the same
     * code start inside a wrapper, as parsePkcs8RsaKey does with an octet string's content.
     * Elements after the coefficient are never read.
     */
    protected RsaPrivateComponents parseRsaPrivateKey(byte[] rawKey,
                                                      int offset)
        throws EncodingException
    {
        DerReader tmpReader = new DerReader();

        BigInteger modulus, publicExp, privateExp, prime1, prime2, exp1, exp2, coefficient;
        try
        {
            DerHeader tmpHeader;
            tmpReader.begin(rawKey, rawKey.length, offset);
            tmpHeader = DerReader.readHeader(rawKey, tmpReader.getOffset());
            if (tmpHeader.getTag() != versionHeader[0]
                || tmpHeader.getLength() != versionHeader[1]
                || rawKey[tmpHeader.getOffset()] != versionHeader[2])
            {
                throw new EncodingException(Resources.getMessage("162")
                                                    + Resources.getMessage(
                    "163"));
            }
            tmpReader.skipElement();
            modulus = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            publicExp = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            privateExp = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            prime1 = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            prime2 = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            exp1 = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            exp2 = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            coefficient = readInteger(rawKey, tmpReader.getOffset());
        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }
        RsaPrivateComponents key = new RsaPrivateComponents(
            modulus,
            publicExp,
            privateExp,
            prime1,
            prime2,
            exp1,
            exp2,
            coefficient);
        return key;
    }

    /**
     * Checks a PKCS#8 wrapper layer by layer: an outer SEQUENCE, a version matching versionHeader,
     * an algorithm identifier SEQUENCE holding an OID and a NULL, then an OCTET STRING whose
     * content is parsed as PKCS#1. Each mismatch raises EncodingException with its own localized
     * message. tmpReader keeps its place among the top-level elements while tmpReader2 walks
     * inside the algorithm identifier.
     */
    protected RsaPrivateComponents parsePkcs8RsaKey(byte[] rawKey)
        throws EncodingException
    {
        try
        {
            DerReader tmpReader = new DerReader();
            DerHeader tmpHeader;
            tmpReader.begin(rawKey, rawKey.length, 0);

            tmpHeader = DerReader.readHeader(rawKey, 0);
            if (tmpHeader.getTag() != TAG_SEQUENCE)
            {
                throw new EncodingException(Resources.getMessage(
                    "61")
                                                    + " " + Resources.getMessage(
                    "118"));
            }
            tmpHeader = DerReader.readHeader(rawKey, tmpReader.getOffset());
            if (tmpHeader.getTag() != versionHeader[0]
                || tmpHeader.getLength() != versionHeader[1]
                || rawKey[tmpHeader.getOffset()] != versionHeader[2])
            {
                throw new EncodingException(Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "163"));
            }
            tmpReader.skipElement();
            tmpHeader = DerReader.readHeader(rawKey, tmpReader.getOffset());
            DerReader tmpReader2 = new DerReader();
            tmpReader2.begin(rawKey, rawKey.length, tmpReader.getOffset());

            if (tmpHeader.getTag() != TAG_SEQUENCE)
            {
                throw new EncodingException(
                    Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "118"));
            }

            tmpHeader = DerReader.readHeader(rawKey, tmpHeader.getOffset());
            if (tmpHeader.getTag() != TAG_OID)
            {
                throw new EncodingException(
                    Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "185"));
            }
            if (tmpHeader.getLength() != RSA_OID.length
                || matchesRsaOid(rawKey,
                                 tmpReader.getOffset() + tmpHeader.getOffset()))
            {
                throw new EncodingException(
                    Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "186"));
            }

            // tmpReader2 moves past the OID, so the next header read must be the NULL parameters
            // element.
            tmpReader2.skipElement();
            tmpHeader = DerReader.readHeader(rawKey, tmpReader2.getOffset());
            if (tmpHeader.getTag() != TAG_NULL)
            {
                throw new EncodingException(
                    Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "187"));
            }
            // Back at top level, skipping the algorithm identifier reaches the OCTET STRING
            // holding the PKCS#1 key.
            tmpReader.skipElement();
            tmpHeader = DerReader.readHeader(rawKey, tmpReader.getOffset());
            if (tmpHeader.getTag() != TAG_OCTET_STRING)
            {
                throw new EncodingException(
                    Resources.getMessage("61")
                                                    + " " + Resources.getMessage(
                    "188"));
            }
            return parseRsaPrivateKey(rawKey, tmpHeader.getOffset());

        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }
    }

    /**
     * Works out which DSA layout rawKey uses. It enters the outer element, skips its first child,
     * enters the second child and skips that child's first element, then looks at the tag that
     * follows. Both branches parse again from byte 0, so this reader serves only for the choice.
     */
    protected DSAPrivateKeyImpl parseDsaPrivateKey(byte[] rawKey)
        throws EncodingException
    {
        DerReader derReader = new DerReader();
        try
        {
            derReader.begin(rawKey, rawKey.length, 0);
            derReader.skipElement();
            derReader.begin(rawKey, rawKey.length, derReader.getOffset());
            derReader.skipElement();
            //a NULL element at this position selects the PKCS#8 layout
            if(DerReader.readHeader(rawKey, derReader.getOffset()).getTag() == TAG_NULL)
            {
                return parseDsaPkcs8Key(rawKey);
            }
            else
            {
                return parseDsaRawKey(rawKey);
            }
        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }
    }
    /**
     * Returns a non-null adapter or throws. Any Throwable from the platform lookup, including the
     * one forced for EC names, leads to the built-in factories; for RSA, CertRsaKeyFactory is
     * tried before RsaKeyFactory. If every attempt fails or the name has no fallback, factory
     * stays null and NoSuchAlgorithmException is thrown with a space between the name and a
     * localized message.
     */
    public static final KeyFactoryAdapter getInstance(String algorithm)
           throws NoSuchAlgorithmException
    {
        KeyFactoryAdapter factory = null;
        try 
        {
            // the platform's EC factory cannot read raw points and scalars
            if (algorithm.toUpperCase().startsWith("EC"))
                throw new NoSuchAlgorithmException(algorithm);
            final KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            factory = new KeyFactoryAdapter(keyFactory);
        }
        catch (Throwable t)
        {
        	try 
        	{
	        	if(algorithm.equalsIgnoreCase("EC")
                        || algorithm.equalsIgnoreCase("ECDSA")
                        || algorithm.equalsIgnoreCase("ECDH"))
	            {
	                factory = new EcKeyFactory();
	            }
	        	else if(algorithm.equalsIgnoreCase("RSA"))
	            {
	        	    try
	        	    {
	        	        factory = new CertRsaKeyFactory();
	        	    }
	        	    catch (Throwable ttt)
	        	    {
	        	        try
	        	        {
	        	            factory = new RsaKeyFactory();
	        	        }
	        	        catch (Throwable tttt)
	        	        {
	        	            //final failure
	        	        }
	        	    }
	            }
	        	else if(algorithm.equalsIgnoreCase("DSA"))
	            {
	                factory = new DsaKeyFactory();
	            }
        	} catch (Throwable tt){}

	    	if (null == factory)
	    	{
	            throw new NoSuchAlgorithmException(algorithm +
	                " " + Resources.getMessage("84"));
	    	}
        }
        return factory;
    }

    /**
     * Parse the elements of a DSA private key whose parameters are held in
     * a nested sequence.
     * @param rawKey raw private key contents.
     * @return the DSAPrivateKeyImpl containing the parameters.
     * @throws EncodingException if the encoded key is invalid.
     */
    protected DSAPrivateKeyImpl parseDsaRawKey(byte[] rawKey)
        throws EncodingException
    {
        DSAPrivateKeyImpl privKey = null;
        DerReader derReader = new DerReader();
        DerReader tmpReader = new DerReader();
        try
        {

            BigInteger p, q, g, x;

            // derReader stays on the top-level elements while tmpReader descends into the second
            // one to reach the domain parameters.
            derReader.begin(rawKey, rawKey.length, 0);
            // advance over private key info
            derReader.skipElement();
            //Get the private key
            tmpReader.begin(rawKey, rawKey.length, derReader.getOffset());
            tmpReader.skipElement();
            // Restarting at the reported position enters the element after the one skipped, so p,
            // q and g are read as its consecutive children.
            tmpReader.begin(rawKey, rawKey.length, tmpReader.getOffset());
            //Extract the p parameter
            p = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            //Extract the q parameter
            q = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            //Extract the g parameter
            g = readInteger(rawKey, tmpReader.getOffset());
            //Skip over the sequence element
            derReader.skipElement();
            //Extract the x parameter
            int offset = DerReader.readHeader(rawKey, derReader.getOffset()).
                getOffset();

            // offset is the content start of the third top-level element, so x comes from the
            // INTEGER nested directly inside it rather than from that element's own header.
            x = readInteger(rawKey, offset);
            privKey = new DSAPrivateKeyImpl(p, q, g, x);
            return privKey;
        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }
    }

    /**
     * Create a DSA private key object for a PKCS#8 encoded key.
     * @param rawKey the raw encoded key to create a private key object for.
     * @throws EncodingException if the key is invalid.
     * @return the format-specific private key object.
     */
    protected DSAPrivateKeyImpl parseDsaPkcs8Key(byte[] rawKey)
        throws EncodingException
    {
        BigInteger p, q, g, x;
        DerReader tmpReader = new DerReader();

        DSAPrivateKeyImpl dsaKey;
        try
        {
            // start reading the key
            tmpReader.begin(rawKey, rawKey.length, 0);

            // Skips the first two top-level elements; offset then becomes the content start of the
            // third, which holds both the parameters and x.
            tmpReader.skipElement();
            tmpReader.skipElement();
            int offset = DerReader.readHeader(rawKey, tmpReader.getOffset()).
                getOffset();
            tmpReader.begin(rawKey, rawKey.length, offset);
            tmpReader.begin(rawKey, rawKey.length, tmpReader.getOffset());
            // p, q and g are read as consecutive INTEGERs after restarting the reader twice from
            // that content start.
            p = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            q = readInteger(rawKey, tmpReader.getOffset());
            tmpReader.skipElement();
            g = readInteger(rawKey, tmpReader.getOffset());

            // Restarting at offset and skipping one element reaches x, which follows the element
            // holding the parameters.
            tmpReader.begin(rawKey, rawKey.length, offset);
            tmpReader.skipElement();

            x = readInteger(rawKey, tmpReader.getOffset());

            dsaKey = new DSAPrivateKeyImpl(p, q, g, x);
        }
        catch (CertificateEncodingException e)
        {
            throw new EncodingException(e.getMessage());
        }
        return dsaKey;
    }

    /**
     * Returns false without reading when too few bytes remain after offset: with a 20-byte array
     * and offset 11, 11 plus 9 reaches 20 and no byte is compared. Otherwise every byte must equal
     * the matching byte of RSA_OID.
     */
    private boolean matchesRsaOid(byte[] rawKey, int offset)
    {
        if ((offset + RSA_OID.length) >= rawKey.length)
        {
            return false;
        }
        for (int i = 0; i < RSA_OID.length; i++)
        {
            if (rawKey[i + offset] != RSA_OID[i])
            {
                return false;
            }
        }
        return true;
    }
}
