/*
 * Holds a fixed name and secret plus two flags that default to false. SecureTokenManager sets the
 * flags from the vhost properties when it builds the definition.
 */
package com.lanteza.wms.security;

/*
 * A named kind of secure token: the secret its token ids are encrypted with for the client, and what
 * happens to the first client when a token is used again (disconnect it, tell it, or both).
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;
	private boolean doKill = false;
	private boolean doNotify = false;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public void setDoKill(boolean doKill)
	{
		this.doKill = doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}

	public void setDoNotify(boolean doNotify)
	{
		this.doNotify = doNotify;
	}
}
