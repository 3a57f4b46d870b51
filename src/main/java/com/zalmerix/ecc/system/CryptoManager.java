/*
 * Maps a type and a name to a class name when the class loads, and makes a new instance by
 * reflection on each getInstance call, so no two callers share one transform's state. Keys join
 * the type with the upper-cased name, so "sha-1" and "SHA-1" find the same entry while the type is
 * compared exactly. Every built-in entry uses the CryptoTransform type string.
 */
package com.zalmerix.ecc.system;

import java.util.Hashtable;

/**
 * Registry of the transforms by type and name; names are matched without regard to case.
 */
public final class CryptoManager {
    /**
     * Hashtable's methods are synchronized, so registering and looking up from several threads
     * each see a whole entry.
     */
    private static final Hashtable schemes = new Hashtable();

    static {
        String t = "com.zalmerix.ecc.scheme.CryptoTransform";
        addScheme("SHA-1", t, "com.zalmerix.ecc.scheme.SHA1", null);
        addScheme("MGF1", t, "com.zalmerix.ecc.scheme.MGF1", null);
        addScheme("RSA", t, "com.zalmerix.ecc.rsa.RSA", null);
        addScheme("RawRSA", t, "com.zalmerix.ecc.rsa.RawRSA", null);
        addScheme("EME-PKCS1-v1_5-Encode", t, "com.zalmerix.ecc.rsa.PKCS1_5Enc", null);
        addScheme("EME-PKCS1-v1_5-Decode", t, "com.zalmerix.ecc.rsa.PKCS1_5Dec", null);
        addScheme("EME-OAEP-Encode", t, "com.zalmerix.ecc.rsa.OAEPEnc", null);
        addScheme("EME-OAEP-Decode", t, "com.zalmerix.ecc.rsa.OAEPDec", null);
        addScheme("EMSA-PKCS1-v1_5-Encode", t, "com.zalmerix.ecc.rsa.EMSA", null);
        addScheme("RSAKEYFAC", t, "com.zalmerix.ecc.rsa.RSAKeyFactory", null);
        addScheme("KEYGEN", t, "com.zalmerix.ecc.scheme.ECKeyGen", null);
        addScheme("KEYFAC", t, "com.zalmerix.ecc.scheme.ECKeyFactory", null);
        addScheme("ECDSA", t, "com.zalmerix.ecc.scheme.ECDSA", null);
        addScheme("ECDH", t, "com.zalmerix.ecc.scheme.ECDH", null);
    }

    private CryptoManager() {
    }

    private static String key(String type, String name) {
        // E.g. type "com.zalmerix.ecc.scheme.CryptoTransform" and name "ecdsa" give
        // "com.zalmerix.ecc.scheme.CryptoTransform/ECDSA".
        return type + "/" + name.toUpperCase();
    }

    /**
     * Registers the class that serves a name; extra is not used.
     */
    public static void addScheme(String name, String type, String className, Object extra) {
        // A second registration under the same key replaces the first.
        schemes.put(key(type, name), className);
    }

    /**
     * Returns a new instance of the class registered for the name.
     */
    public static Object getInstance(String type, String name) {
        String className = (String)schemes.get(key(type, name));
        if (className == null) {
            throw new IllegalArgumentException("no such scheme: " + name);
        }
        try {
            // The class needs a no-argument constructor; any reflective failure becomes an
            // IllegalArgumentException naming the scheme.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + name + ": " + e);
        }
    }
}
