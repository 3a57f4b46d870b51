/*
 * Carries a modulus size in bits and a public exponent, defaulting to 2048 and 65537 with the
 * no-argument constructor. The two-argument constructor accepts any values without checks.
 */
package com.zalmerix.tls.provider.key;

public final class RsaKeyParams
{
	public static final int DEFAULT_PUBLIC_EXPONENT = 65537;

	private int modulusBits = 2048;
	private int publicExponent = DEFAULT_PUBLIC_EXPONENT;

	public RsaKeyParams()
	{
	}

	public RsaKeyParams(int modulusBits, int publicExponent)
	{
		this.modulusBits = modulusBits;
		this.publicExponent = publicExponent;
	}

	public int getModulusBits()
	{
		return modulusBits;
	}

	public int getPublicExponent()
	{
		return publicExponent;
	}
}
