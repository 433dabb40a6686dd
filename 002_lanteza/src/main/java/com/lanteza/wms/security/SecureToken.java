/*
 * The id and the definition are fixed at construction. The usage count and the first client change
 * later, and their accessors are synchronized so that concurrent presentations of the same token
 * are counted correctly.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/*
 * One secure token handed out by HTTPSecureTokens: its id, its definition, how often it has been
 * presented and the client that used it first.
 */
public class SecureToken
{
	private String id = null;
	private SecureTokenDef secureTokenDef = null;
	private int usageCount = 0;
	private IClient client = null;

	public SecureToken(String id, SecureTokenDef secureTokenDef)
	{
		this.id = id;
		this.secureTokenDef = secureTokenDef;
	}

	public String getId()
	{
		return id;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public synchronized int incUsageCount()
	{
		// Returns the count after the increment: the first presentation sees 1, and any higher
		// value means the token was presented more than once.
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}
}
