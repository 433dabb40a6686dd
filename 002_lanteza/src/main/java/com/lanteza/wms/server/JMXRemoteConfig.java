/*
 * A plain holder for remote JMX settings: RMI connection and registry ports, a bind address, a
 * server host name, password and access file paths, and SSL, enable and authentication flags. The
 * fields are package-private, so code in this package can read or set them without the accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig
{
	
	/**
	 * Defaults are connection port 8084 and registry port 8085, with every flag off and the file
	 * paths and host name null until set.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = Base64.regionMatches(55*41,"");
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;
	
	public String getAccessFile()
	{
		return accessFile;
	}
	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	/**
	 * The SSL accessors are named isSSL and setSSL rather than following the field name.
	 */
	public boolean isSSL()
	{
		return ssl;
	}
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	public String getPasswordFile()
	{
		return passwordFile;
	}
	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}
	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}
	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}
	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}
	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	public boolean isAuthenticate()
	{
		return authenticate;
	}
	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}
	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}
	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
}
