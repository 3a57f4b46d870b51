/*
 * Immutable description of one suite: its name, wire id, bulk cipher, MAC, key exchange, key
 * lengths and export flag, with identity defined by the name alone.
 */
package com.zalmerix.tls.ciphersuite;

import java.io.Serializable;

public final class CipherSuite
        implements Serializable, Cloneable, CipherSuiteAlgorithms
{

    private String name;
    private int id;
    private boolean exportable;
    private String cipherName;
    private String macName;
    private int kind;
    private String keyExchange;
    private int keyLength;
    private int expandedKeyLength;

    /**
     * Builds the NULL suite: id 0, null cipher and MAC, exportable, with no key exchange and both
     * key lengths 0.
     */
    public CipherSuite()
    {
        name = "TLS_NULL_WITH_NULL_NULL";
        kind = 0;
        cipherName = "NullCipher";
        macName = "NullMac";
        id = 0x00000000;
        exportable = true;
    }

    /**
     * Package-private, so only code in this package can define suites; keyLength sizes each side's
     * key slice in the key block, and expandedKeyLength is the size an exportable key is derived
     * to.
     */
    CipherSuite(String name, int kind, String cipherName, String macName, String keyExchange, int id, int keyLength, int expandedKeyLength,boolean exportable)
    {
        this.name = name;
        this.kind = kind;
        this.cipherName = cipherName;
        this.macName = macName;
        this.keyExchange = keyExchange;
        this.id = id;
        this.keyLength = keyLength;
        this.expandedKeyLength = expandedKeyLength;
        this.exportable = exportable;
    }

    /**
     * A CipherSuite argument is compared by calling equals again with its name, so a suite equals
     * another suite, or a String, carrying the same name; any other type gives false.
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof CipherSuite)
        {
            return equals(((CipherSuite)obj).name);
        }
        if(obj instanceof String)
            return name.equals(obj);
        else
            return false;
    }

    public String getKeyExchange()
    {
        return keyExchange;
    }

    public String getCipherName()
    {
        return cipherName;
    }

    public int getExpandedKeyLength()
    {
        return expandedKeyLength;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public String getName()
    {
        return name;
    }

    public int getKind()
    {
        return kind;
    }

    public String getMacName()
    {
        return macName;
    }

    public int getId()
    {
        return id;
    }

    public boolean isExportable()
    {
        return exportable;
    }

    public String toString()
    {
        return name;
    }
}
