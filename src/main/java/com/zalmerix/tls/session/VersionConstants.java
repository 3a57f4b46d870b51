package com.zalmerix.tls.session;

/**
 * Constant protocol version objects
 * 
 */
public interface VersionConstants {

	/**
	 * TLS version 1
	 */
	public static final ProtocolVersion VERSION_TLS1=new ProtocolVersion("TLS1");

	/**
	 * Any version.  Two-byte hello format compatibility mode.
	 */
	public static final ProtocolVersion VERSION_ANY=new ProtocolVersion("ANY");
	
	/**
	 * SSL version 3
	 */
	public static final ProtocolVersion VERSION_SSL3=new ProtocolVersion("SSL3");
	
	/**
	 * SSL version 2
	 */
	public static final ProtocolVersion VERSION_SSL2=new ProtocolVersion("SSL2");
	
	/**
	 * TLS version 1. Two-byte hello format compatibility mode.
	 */
	public static final ProtocolVersion VERSION_TLS1_2HI=new ProtocolVersion("TLS1/2HI");
	
	/**
	 * SSL version 3. Two-byte hello format compatibility mode.
	 */
	public static final ProtocolVersion VERSION_SSL3_2HI=new ProtocolVersion("SSL3/2HI");
	
	/**
	 * TLS version 1 only. No fallback, must use TLS explicitly.
	 */
	public static final ProtocolVersion VERSION_TLS1_ONLY=new ProtocolVersion("TLS1-ONLY");
	
	/**
	 * SSL version 3 only.  No fallback, must use SSL explicitly.
	 */
	public static final ProtocolVersion VERSION_SSL3_ONLY=new ProtocolVersion("SSL3-ONLY");

	
	
}
