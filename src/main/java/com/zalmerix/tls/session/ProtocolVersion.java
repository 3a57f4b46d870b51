package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Protocol version.
 * 
 */
public final class ProtocolVersion implements Serializable,VersionConstants{

	private int major;
	private int minor;
	private String name=null;

	private boolean twoByteHello=false;
	private boolean fallbackAllowed=true;
	private boolean tlsCapable=true;
	
	
	/**
	 * Creates a new version object
	 */
	public ProtocolVersion() {
		// Defaults to TLS 1.0, that is 3.1.
		this("TLS1");
	  }
	
	/**
	 * Creates a new protocol version object
	 * @param major Major version number
	 * @param minor Minor version number
	 */
	public ProtocolVersion(int major,int minor) {
		this.major=major;
		this.minor=minor;
		name=versionName(major,minor);
	}
	
	/**
	 * Create a new version object from a stream
	 * @param is input stream to create version from
	 * @throws IOException if any error occurs reading from <code>is</code>
	 */
	public ProtocolVersion(InputStream is) throws IOException {
		// At end of stream read() returns -1, which versionName rejects with
		// IllegalArgumentException, not IOException.
		major=is.read(); minor=is.read();
		name=versionName(major,minor);
	}
	
	/**
	 * Creates a new version object
	 * @param version version name 
	 */
	public ProtocolVersion(String version) {
		// The name is stored as given, so "tls1" keeps its lower case while matching
		// case-insensitively.
		this.name=version;
		if(version.equalsIgnoreCase("TLS1")) {
			major=3; minor=1;
		} else if(version.equalsIgnoreCase("SSL3")) {
			major=3; minor=0;
			this.tlsCapable=false;
		} else if(version.equalsIgnoreCase("SSL2")) {
			major=2; minor=0;
		} else if(
			version.equalsIgnoreCase("ANY") ||
			version.equalsIgnoreCase("TLS1/2HI")  	  
		) {
			// Both names give 3.1 and differ from TLS1 only in the hello format flag.
			major=3; minor=1;
			twoByteHello=true;
		} else if(version.equalsIgnoreCase("SSL3/2HI")) {
			major=3; minor=0;
			twoByteHello=true;
			tlsCapable=false;
		} else if(version.equalsIgnoreCase("TLS1-ONLY")) {
			// The ONLY variants forbid fallback and are also flagged as not TLS-capable.
			major=3; minor=1;
			fallbackAllowed=false;
			tlsCapable=false;
		} else if(version.equalsIgnoreCase("SSL3-ONLY")) {
			major=3; minor=0;
			fallbackAllowed=false;
			tlsCapable=false;
		} else {
			throw new IllegalArgumentException(Resources.getMessage("133"));
		}
	}
	
	/**
	 * Determines if an object is logically the same as this one.
	 * The <code>other</code> object must be an instance of <code>ProtocolVersion</code>
	 * or a string.  Specifying a string is equivalent to converting the string
	 * to a <code>ProtocolVersion</code> object and comparing the two.
	 * @param other object to compare with
	 * @return true if major and minor version numbers are equal
	 */
	public boolean equals (Object other) {
		if(other instanceof ProtocolVersion) {
			ProtocolVersion nv=(ProtocolVersion)other;
			// Only the numbers are compared, so "ANY" equals "TLS1". An unknown string argument
			// throws IllegalArgumentException instead of returning false.
			return (nv.major==major && nv.minor==minor);
		}
		if(other instanceof String) {
			return equals((new ProtocolVersion((String)other)));
		}
		return false;
	}
	
	/**
	 * Gets the version name
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the major version number
	 * @return the major version number
	 */
	public int getMajor() {
		return major;
	}
	
	/**
	 * Gets the minor version number
	 * @return the minor version number
	 */
	public int getMinor() {
		return minor;
	}
	
	
	/**
	 * Determines if this is version allows version fallback during
	 * the handshake protocol.
	 * @return true if fallback allowed, false otherwise
	 */
	public boolean isFallbackAllowed() {
		return fallbackAllowed;
	}
	
	/**
	 * Determines if this version is flagged as TLS-capable.
	 * @return false for the SSL3, SSL3/2HI, TLS1-ONLY and SSL3-ONLY names,
	 * true otherwise
	 */
	public boolean isTlsCapable() {
		return tlsCapable;
	}
	
	/**
	 * Determines if version allows two-byte hello format
	 * @return true if two-byte hello format allowed
	 */
	public boolean isTwoByteHello() {
		return twoByteHello;
	}
	
	private String versionName(int ma,int mi) {
		// Only these three number pairs are accepted; anything else throws.
		if(ma==2 && mi==0) return "SSL2";
		if(ma==3 && mi==0) return "SSL3";
		if(ma==3 && mi==1) return "TLS1";
		throw new IllegalArgumentException(Resources.getMessage("133"));
	}
	
	/**
	 * Gets this version in byte array format.
	 * Array is 2 bytes long
	 * @return the bytes that represent this version
	 */
	public byte[] toBytes() {
		byte[] buf=new byte[2];
		// Each number is cast to a byte, keeping its low 8 bits.
		buf[0]=(byte)major;
		buf[1]=(byte)minor;
		return buf;
	}
	
	/**
	 * Converts this object a string.
	 * @return the name of this version
	 */
	public String toString() {
		return getName();
	}
}
