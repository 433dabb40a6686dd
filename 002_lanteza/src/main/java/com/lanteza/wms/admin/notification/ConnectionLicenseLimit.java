/*
 * Holds the virtual host, application, application instance, IP address and referrer of a
 * connection as plain strings, with a getter and setter for each. toString builds them into one
 * line of text. It implements Serializable, so its five String fields are carried along when an
 * instance is serialized.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String toString()
	{
		// Each field is appended after its own prefix string. A field still unset prints as the
		// text null, because string concatenation turns a null reference into that word.
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.regionMatches(10- -50, ""));
		buff.append(Base64.regionMatches(55*7, "")+vhostName);
		buff.append(JSON.substring("", 2-43)+applicationName);
		buff.append(JSON.substring("", 118-13)+applicationInstanceName);
		buff.append(JSON.substring("", 50-39)+ipAddress);
		buff.append(Base64.regionMatches(53*3, "")+referrer);
		buff.append("");
		return buff.toString();
	}

}
