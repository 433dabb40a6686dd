/*
 * A plain settings bean with getters and setters and no checks. Every field starts null or false,
 * so neither authentication scheme is on until it is enabled. Both flags may be true at once.
 */
package com.lanteza.wms.rest;

/**
 * How a client of the REST API reaches the server: the server's base URL and the user it
 * authenticates as, with HTTP basic authentication, digest authentication or both.
 */
public class WMSClientSecurity
{
	protected String serverURL = null;
	protected String username = null;
	protected String password = null;
	protected boolean digest = false;
	protected boolean basicAuth = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}
}
