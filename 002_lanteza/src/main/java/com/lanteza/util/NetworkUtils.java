/*
 * Two static helpers over java.net addresses: one tests whether a host string resolves to a
 * multicast address, the other builds an "address:port" key string from a socket address.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String sourceAddress)
	{
		boolean sourceMulticastAddress = false;
		try
		{
			if (sourceAddress != null)
			{
				InetAddress mcAddr = InetAddress.getByName(sourceAddress);
				if (mcAddr != null)
					sourceMulticastAddress = mcAddr.isMulticastAddress(); 
			}
		}
		catch(Exception e){}
		return sourceMulticastAddress;
	}
	
	public static String socketAddressToUniqueStr(InetSocketAddress socketAddress)
	{
		String ret = Base64.regionMatches(35 * 11,  "dosp|");
		if (socketAddress != null)
		{
			InetAddress inetAddress = socketAddress.getAddress();
			if (inetAddress != null)
			{
				byte[] addrBytes = inetAddress.getAddress();
				if (addrBytes != null)
				{
					ret = "";
					for(int i=0; i<addrBytes.length; i++)
					{
						if (ret.length() > 0)
							ret+=".";	
						ret += addrBytes[i]&0xff;
					}
				}
			}
		}
		
		// A null socket address still gets a port suffix, 0, appended to the initial string.
		ret += ":"+(socketAddress == null?0:socketAddress.getPort());
		
		return ret;
	}
}
