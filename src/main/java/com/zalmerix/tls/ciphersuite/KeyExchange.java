/*
 * Turns a negotiated master secret and the two hello randoms into per-direction MAC keys,
 * bulk-cipher keys and IVs, and hands out cipher and MAC adapters initialized with them. The
 * constructor runs deriveKeys. That step expands the secret into a key block with the SSL 3.0 or
 * TLS 1.0 function and slices it. For exportable suites it then derives the keys again, and
 * finally stores the slices according to the side this object serves. The static PRF helpers need
 * no instance. Only the master secret, suite and version are serialized; the derived keys are
 * transient and must be derived again after deserialization.
 */
package com.zalmerix.tls.ciphersuite;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.MacAdapter;
import com.zalmerix.tls.provider.MacSpec;
import com.zalmerix.tls.provider.key.RawKey;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.VersionConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public final class KeyExchange
        implements Serializable, MacSpec, CipherSuiteAlgorithms, VersionConstants
{

    /**
     * Filled only by assignKeys; they stay null until deriveKeys runs.
     */
    private transient byte clientMacKey[];
    private transient byte serverMacKey[];
    private transient byte clientWriteKey[];
    private transient byte serverWriteKey[];
    private transient byte clientIv[];
    private transient byte serverIv[];
    private byte masterSecret[];
    private CipherSuite cipherSuite;
    private ProtocolVersion protocolVersion;

    /**
     * Sets only the NULL suite; the master secret, version and keys stay null.
     */
    public KeyExchange()
    {
        cipherSuite = new CipherSuite();
    }

    /**
     * Keeps the secret array as given, without copying, and derives every key at once, so a
     * NoSuchAlgorithmException from the chosen algorithms surfaces here.
     */
    public KeyExchange(CipherSuite cipherSuite, byte master_secret[], byte client_random[], byte server_random[],ProtocolVersion protocolVersion,boolean isServer)
    throws NoSuchAlgorithmException
    {
        masterSecret=master_secret;
        this.cipherSuite = cipherSuite;
        this.protocolVersion=protocolVersion;
        deriveKeys(client_random,server_random,isServer);
    }

    /**
     * Concatenates 16-byte blocks until there are at least bytesNeeded bytes, then keeps the first
     * bytesNeeded. For 72 bytes it makes five blocks, 80 bytes in all, and drops the last 8. A
     * request for 0 bytes gives an empty array.
     */
    public static byte[] ssl3Prf(byte master_secret[], byte client_seed[], byte server_seed[], int bytesNeeded)
            throws NoSuchAlgorithmException
    {
        int totalKeyingData = 0;
        int counter = 0;
        byte exportKey[] = new byte[bytesNeeded];
        ByteArrayOutputStream os = new ByteArrayOutputStream(bytesNeeded + 16);

        try 
        {
            for(; totalKeyingData < bytesNeeded; totalKeyingData += 16)
            {
                byte block[] = ssl3Block(master_secret,client_seed,server_seed,counter++);
                os.write(block);
            }

            byte result[] = os.toByteArray();
            System.arraycopy(result, 0, exportKey, 0, bytesNeeded);
        } 
        catch (IOException e) 
        {
             // The catch exists only because OutputStream.write(byte[]) declares IOException.
             return exportKey;
        }

        return exportKey;
    }

    // One 16-byte block: MD5(secret + SHA(text + secret + seeds)), text being 'A', 'BB', 'CCC', ...
    private static byte[] ssl3Block(byte master_secret[], byte client_seed[], byte server_seed[], int counter)
            throws NoSuchAlgorithmException
    {
        DigestAdapter md5 = DigestAdapter.getInstance("MD5");
        DigestAdapter sha = DigestAdapter.getInstance("SHA");

        // 65 is the code of 'A'; block n is built from n+1 copies of the letter 65+n, so counter 2
        // gives 'CCC'.
        int base = 65;
        byte counterText[] = new byte[counter + 1];
        for(int i = 0; i <= counter; i++)
            counterText[i] = (byte)(base + counter);

        // SHA covers the letters, the secret and both seeds in that order; the caller decides
        // which random comes first.
        sha.updateBytes(counterText);
        sha.updateBytes(master_secret);
        sha.updateBytes(client_seed);
        sha.updateBytes(server_seed);
        byte result[] = sha.computeDigest();

        // The outer MD5 hashes the secret followed by the SHA result, which gives the 16-byte
        // block.
        md5.updateBytes(master_secret);
        result = md5.digestBytes(result);
        return result;
    }

    /**
     * Splits the secret into two halves and expands label plus seed twice: with HMAC-MD5 keyed by
     * the first half and with HMAC-SHA1 keyed by the second. It XORs the two streams byte by byte
     * and keeps bytesNeeded bytes.
     */
    public static byte[] tls10Prf(byte master_secret[], byte label[], byte seed[], int bytesNeeded)
            throws NoSuchAlgorithmException
    {
        int half = master_secret.length / 2;
        int size;
        // A 48-byte secret gives halves of 24 bytes, bytes 0-23 and 24-47. A 47-byte secret gives
        // size 24, with the second half starting at byte 23. An empty secret gives two empty keys.
        if(master_secret.length % 2 == 0)
            size = half;
        else
            size = half + 1;

        // the two halves share the middle byte when the length is odd
        byte secret0[] = new byte[size];
        byte secret1[] = new byte[size];
        System.arraycopy(master_secret, 0, secret0, 0, size);
        System.arraycopy(master_secret, master_secret.length - size, secret1, 0, size);

        RawKey rawkey0 = new RawKey(secret0);
        RawKey rawkey1 = new RawKey(secret1);

        MacAdapter md5 = MacAdapter.getInstance("HmacMD5");
        MacAdapter sha1 = MacAdapter.getInstance("HmacSHA1");

        try 
        {
            md5.init(rawkey0);
            sha1.init(rawkey1);
        } 
        catch (InvalidKeyException e) 
        {
        }
        byte md5seed[] = new byte[label.length + seed.length];
        System.arraycopy(label, 0, md5seed, 0, label.length);
        System.arraycopy(seed, 0, md5seed, label.length, seed.length);

        byte md5Key[] = hmacExpand(md5, md5seed, bytesNeeded);
        byte sha1Key[] = hmacExpand(sha1, md5seed, bytesNeeded);

        byte keying[] = new byte[bytesNeeded];
        // Both expansions can be longer than bytesNeeded because they round up to whole MAC
        // blocks; only the first bytesNeeded bytes of each are combined.
        for(int i = 0; i < keying.length; i++)
            keying[i] = (byte)(md5Key[i] ^ sha1Key[i]);

        return keying;
    }

    /**
     * Joins client_seed and then server_seed into one seed; computeKeyBlock passes the randoms in
     * reverse so the server random comes first.
     */
    public static byte[] tlsPrf(byte master_secret[], byte label[], byte client_seed[], byte server_seed[], int bytesNeeded)
            throws NoSuchAlgorithmException
    {
        byte tempseed[] = new byte[client_seed.length + server_seed.length];
        System.arraycopy(client_seed, 0, tempseed, 0, client_seed.length);
        System.arraycopy(server_seed, 0, tempseed, client_seed.length, server_seed.length);
        return tls10Prf(master_secret, label, tempseed, bytesNeeded);
    }

    /**
     * allKeys is in computeKeyBlock order: client MAC, server MAC, client key, server key, client
     * IV, server IV. With isServer set, each client field takes the server entry and each server
     * field the client entry. In both cases, then, the client* fields hold this side's material
     * and the server* fields the peer's.
     */
    private final void assignKeys(byte allKeys[][], boolean isServer)
    {
        if(isServer)
        {
            clientMacKey = allKeys[1];
            serverMacKey = allKeys[0];
            clientWriteKey = allKeys[3];
            serverWriteKey = allKeys[2];
            clientIv = allKeys[5];
            serverIv = allKeys[4];
        } else
        {
            clientMacKey = allKeys[0];
            serverMacKey = allKeys[1];
            clientWriteKey = allKeys[2];
            serverWriteKey = allKeys[3];
            clientIv = allKeys[4];
            serverIv = allKeys[5];
        }
    }

    /**
     * Creates the cipher named by the suite and initializes it with mode value 2, the client write
     * key and the client IV; getServerCipher differs only in using mode value 1 and the server
     * fields.
     */
    public CipherAdapter getClientCipher()
    throws NoSuchAlgorithmException
    {
        String cipherName = cipherSuite.getCipherName();
        CipherAdapter cipher = CipherAdapter.getInstance(cipherName);
        cipher.initWithIv(2, new RawKey(clientWriteKey, cipherName), clientIv);
        return cipher;
    }

    /**
     * Hands RawKey a clone of the key, so the stored array is never shared with the adapter; a
     * rejected key yields null rather than an exception.
     */
    public MacAdapter getClientMac()
            throws NoSuchAlgorithmException
    {
        MacAdapter mac=null;
        try 
        {
            mac = createMac();
            mac.init(new RawKey((byte[])clientMacKey.clone()));
        } 
        catch (InvalidKeyException e) 
        {
            return null;
        }
        return mac;
    }

    public CipherAdapter getServerCipher()
           throws NoSuchAlgorithmException
    {
        String cipherName = cipherSuite.getCipherName();
        CipherAdapter cipher = CipherAdapter.getInstance(cipherName);
        cipher.initWithIv(1, new RawKey(serverWriteKey,cipherName), serverIv);
        return cipher;
    }

    public MacAdapter getServerMac()
    throws NoSuchAlgorithmException
    {
        MacAdapter mac =null;
        try 
        {
            mac = createMac();
            mac.init(new RawKey((byte[])serverMacKey.clone()));
        } 
        catch (InvalidKeyException e) 
        {
            return null;
        }
        return mac;
    }

    /**
     * The order matters: export derivation rewrites the raw slices before assignKeys maps them to
     * fields, and non-export suites use the slices as they are.
     */
    public final void deriveKeys(byte client_random[], byte server_random[], boolean isServer)
    throws NoSuchAlgorithmException
    {
        byte[][] keys = computeKeyBlock(client_random,server_random);
        if(cipherSuite.isExportable())
            deriveExportKeys(keys,client_random,server_random);
        assignKeys(keys,isServer);
    }

    public void reset()
    {
    }

    public CipherSuite getCipherSuite()
    {
        return cipherSuite;
    }

    /**
     * Maps the suite's MAC name to the variant the protocol uses. Under TLS 1.0, SHA and MD5
     * become HMACSHA1 and HMACMD5, and other names pass through unchanged. Under SSL 3.0 they
     * become the SSL3MAC names, and anything else gives null, as does any other version.
     */
    private MacAdapter createMac()
    throws NoSuchAlgorithmException
    {
        String macName = cipherSuite.getMacName();
        MacAdapter mac = null;

        if(protocolVersion.equals(VersionConstants.VERSION_TLS1))
        {
            if(macName.equals("SHA"))
                macName = "HMACSHA1";
            else if(macName.equals("MD5"))
                macName = "HMACMD5";
            mac = MacAdapter.getInstance(macName);
        }
        else if(protocolVersion.equals(VersionConstants.VERSION_SSL3))
        {
            if(macName.equals("SHA"))
                mac = MacAdapter.getInstance("SSL3MAC_SHA");
            else if(macName.equals("MD5"))
                mac = MacAdapter.getInstance("SSL3MAC_MD5");
            else
                mac = null;
        }
       return mac;
    }

    public byte[] getMasterSecret()
    {
        return masterSecret;
    }

    public ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Asks the providers for the MAC length and cipher block size, expands the secret to twice the
     * sum of MAC, key and IV sizes, and slices the result in order. With a 20-byte MAC, a 24-byte
     * key and an 8-byte IV it needs 104 bytes: client MAC at 0, server MAC at 20, client key at
     * 40, server key at 64, client IV at 88 and server IV at 96.
     */
    private final byte[][] computeKeyBlock(byte client_random[], byte server_random[])
    throws NoSuchAlgorithmException
    {
        byte keyBlock[];
        int clientMacStart = 0;
        int serverMacStart = 0;
        int clientKeyStart = 0;
        int serverKeyStart = 0;

        MacAdapter tempMac = MacAdapter.getInstance(cipherSuite.getMacName());
        int macLength = tempMac.getMacLength();
        int keyLength = cipherSuite.getKeyLength();
        CipherAdapter tempCipher = CipherAdapter.getInstance(cipherSuite.getCipherName());
        int ivLength = tempCipher.getBlockSize();
        int dataLength = 2 * macLength + 2 * keyLength + 2 * ivLength;
        byte keyingMaterial[] = null;
        // Key expansion passes the server random before the client random; any version other than
        // TLS 1.0 or SSL 3.0 is rejected.
        if(protocolVersion.equals(VersionConstants.VERSION_TLS1))
            keyBlock = tlsPrf(masterSecret, MacSpec.KEY_EXPANSION_LABEL, server_random, client_random,dataLength);
        else if(protocolVersion.equals(VersionConstants.VERSION_SSL3))
            keyBlock = ssl3Prf(masterSecret, server_random,client_random,dataLength);
        else
            throw new NoSuchAlgorithmException();
        byte destClientMac[] = new byte[macLength];
        byte destServerMac[] = new byte[macLength];
        byte destClientKey[] = new byte[keyLength];
        byte destServerKey[] = new byte[keyLength];
        byte destClientIv[] = new byte[ivLength];
        byte destServerIv[] = new byte[ivLength];
        System.arraycopy(keyBlock, clientMacStart, destClientMac, 0, macLength);
        System.arraycopy(keyBlock, clientMacStart + macLength, destServerMac, 0, macLength);
        System.arraycopy(keyBlock, clientMacStart + 2 * macLength, destClientKey, 0, keyLength);
        System.arraycopy(keyBlock, clientMacStart + 2 * macLength + keyLength, destServerKey, 0, keyLength);
        System.arraycopy(keyBlock, clientMacStart + 2 * macLength + 2 * keyLength, destClientIv, 0, ivLength);
        System.arraycopy(keyBlock, clientMacStart + 2 * macLength + 2 * keyLength + ivLength, destServerIv, 0, ivLength);
        return (new byte[][] {destClientMac, destServerMac, destClientKey, destServerKey, destClientIv, destServerIv});
    }

    /**
     * Replaces the write keys, sized by keyLength, with keys of expandedKeyLength bytes, and
     * replaces the IVs with values derived only from the randoms.
     */
    private final void deriveExportKeys(byte allKeys[][], byte client_random[], byte server_random[])
    throws NoSuchAlgorithmException
    {

        CipherAdapter cipher = CipherAdapter.getInstance(cipherSuite.getCipherName());
        int ivLength = cipher.getBlockSize();
        int keyLength = cipherSuite.getExpandedKeyLength();

        if(protocolVersion.equals(VersionConstants.VERSION_TLS1))
        {

            // Under TLS 1.0 each new key comes from the PRF keyed by the short key itself, with
            // the client random first.
            allKeys[2] = tlsPrf(allKeys[2], MacSpec.CLIENT_WRITE_KEY_LABEL,client_random,server_random, keyLength);
            allKeys[3] = tlsPrf(allKeys[3], MacSpec.SERVER_WRITE_KEY_LABEL,client_random,server_random, keyLength);
            // The IVs come from an empty secret, which tls10Prf splits into two zero-length HMAC
            // keys. The first ivLength bytes go to the client IV and the rest to the server IV,
            // copied into the arrays computeKeyBlock already sized.
            byte ivs[] = tlsPrf(new byte[0], MacSpec.IV_BLOCK_LABEL, client_random, server_random, 2 * ivLength);
            System.arraycopy(ivs, 0, allKeys[4], 0, ivLength);
            System.arraycopy(ivs, ivLength, allKeys[5], 0, ivLength);
        }
        else if(protocolVersion.equals(VersionConstants.VERSION_SSL3))
        {
            // SSL 3.0 hashes each short key with the randoms, client random first for the client
            // key and server random first for the server key; Arrays.copyOf truncates the MD5
            // output, or pads it with zeros, to the needed length.
            DigestAdapter md5 = DigestAdapter.getInstance("MD5");
            md5.updateBytes(allKeys[2]);
            md5.updateBytes(client_random);
            md5.updateBytes(server_random);
            allKeys[2] = java.util.Arrays.copyOf(md5.computeDigest(), keyLength);

            md5.updateBytes(allKeys[3]);
            md5.updateBytes(server_random);
            md5.updateBytes(client_random);
            allKeys[3] = java.util.Arrays.copyOf(md5.computeDigest(), keyLength);

            // The IVs hash only the randoms, in the same two orders.
            md5.updateBytes(client_random);
            md5.updateBytes(server_random);
            allKeys[4] = java.util.Arrays.copyOf(md5.computeDigest(), ivLength);

            md5.updateBytes(server_random);
            md5.updateBytes(client_random);
            allKeys[5] = java.util.Arrays.copyOf(md5.computeDigest(), ivLength);
        }
        else
            throw new NoSuchAlgorithmException();
    }

    // P_hash expansion: A(i) = HMAC(A(i-1)), each output block is HMAC(A(i) + seed)
    private static byte[] hmacExpand(MacAdapter hmac, byte seed[], int bytesNeeded)
    {
        // Rounds up to whole MAC blocks: with a 16-byte MAC and 72 bytes needed, 72/16 is 4
        // remainder 8, so there are 5 iterations and 80 bytes are returned.
        int length = hmac.getMacLength();

        int iterations = bytesNeeded / length;
        if(bytesNeeded % length != 0)
            iterations++;
        ByteArrayOutputStream os = new ByteArrayOutputStream(iterations * length);
        byte aValue[] = (byte[])seed.clone();
        for(int i = 0; i < iterations; i++)
        {
            try {
                // A(i) is chained from the previous value, starting from the seed as A(0).
                aValue = hmac.computeMac(aValue);
                hmac.updateBytes(aValue);
                byte outputValue[] = hmac.computeMac(seed);
                os.write(outputValue);
            } catch (IOException e) 
            {
                System.out.println(e);
            }
        }

        byte expansion[] = os.toByteArray();
        return expansion;
    }

    /**
     * Replaces only the suite; keys already derived are not recomputed, so deriveKeys must run
     * again for them to match.
     */
    public void setCipherSuite(CipherSuite cipherSuite)
    {
        this.cipherSuite = cipherSuite;
    }

    /**
     * Renders each key as unsigned hex through BigInteger, which drops leading zero bytes; it
     * needs the key fields that deriveKeys sets.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        BigInteger tempInt = new BigInteger(1,clientMacKey);
        String clientMacString = tempInt.toString(16);

        tempInt = new BigInteger(1,serverMacKey);
        String serverMacString = tempInt.toString(16);

        tempInt = new BigInteger(1,clientWriteKey);
        String clientWriteKeyString = tempInt.toString(16);

        tempInt = new BigInteger(1,serverWriteKey);
        String serverWriteKeyString = tempInt.toString(16);

        tempInt = new BigInteger(1,clientIv);
        String clientIvString = tempInt.toString(16);

        tempInt = new BigInteger(1,serverIv);
        String serverIvString = tempInt.toString(16);

        sb.append(Resources.getMessage("109") + " " + clientMacString + "\n");
        sb.append(Resources.getMessage("142") + serverMacString + "\n");
        sb.append(Resources.getMessage("107") + clientWriteKeyString + "\n");
        sb.append(Resources.getMessage("140") + serverWriteKeyString + "\n");
        sb.append(Resources.getMessage("108") + clientIvString + "\n");
        sb.append(Resources.getMessage("141") + serverIvString + "\n");
        return sb.toString();
    }

}
