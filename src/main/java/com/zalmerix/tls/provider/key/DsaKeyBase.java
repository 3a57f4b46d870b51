/*
 * Exposes a DSAParams through DSAKey; params stays null until a subclass assigns it.
 */
package com.zalmerix.tls.provider.key;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

public class DsaKeyBase implements DSAKey 
{
	protected DSAParams params;
	
	public DSAParams getParams()
	{
		return params;
	}
}
