/*
 * Holds the settings for one listening endpoint: port, bind address, SSL settings, socket
 * settings, attached HTTP providers, and a type string that isAdmin and isStreaming compare
 * against fixed values. The bind address is kept both as the text given (domain name or IP) and as
 * a resolved InetAddress. setDomainName and setIpAddress resolve the text on each call, and the
 * string accessors read those fields back. Socket tuning lives in a HostPortConfig, which
 * configureSocketAcceptor applies to an acceptor config.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort {
	public final static String TYPE_STREAMING = "";
	public final static String TYPE_ADMIN = "";
	
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * No shown code replaces this object, so getConfiguation returns the same instance every time.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call, so callers of
	 * getHTTPStreamerAdapterIDs must handle null.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = JSON.substring("", (6-(-3)));
	private String name = Base64.regionMatches((727/220),"");
	
	/**
	 * An empty name clears the address; any other name is resolved with InetAddress.getByName,
	 * which may perform a DNS lookup. The text is stored before resolving, so after a failed
	 * lookup the field holds the new name while address keeps its old value, and the error is only
	 * logged. A null name throws inside the try and is logged the same way, leaving domainName
	 * null.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches((9*29),""), e);
		}
	}

	public InetAddress getAddress()
	{
		return this.address;
	}

	/**
	 * When an address exists, the domain name is preferred over the IP text, even if the address
	 * came from setIpAddress. With no address, a fixed text is returned instead.
	 */
	public String getAddressStr()
	{
		String str = "";
		if(this.address == null)
			str = JSON.substring("", (-8-(-34)));
		else if(this.domainName!=null)
			str = this.domainName;
		else if(this.ipAddress!=null)
			str = this.ipAddress;
		return str;
	}
	/**
	 * Uses the same selection as getAddressStr; only the fixed text returned when no address is
	 * set differs.
	 */
	public String getAddressRawStr()
	{
		String str = "";
		if(this.address == null)
			str = JSON.substring("", (35*25));
		else if(this.domainName!=null)
			str = this.domainName;
		else if(this.ipAddress!=null)
			str = this.ipAddress;
		return str;
	}
	/**
	 * Unlike setDomainName, a null value leaves the current address untouched. An empty string
	 * clears the address, and anything else is resolved; a failed resolution is logged and the old
	 * address is kept.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if ("".equals(ipAddress))
				this.address = null;
			else if (ipAddress != null)
				this.address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches((-53-(-45)),""), e);
		}
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return this.sslFactoryClass;
	}
	
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return this.processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * Picks the host text with the same precedence as getAddressStr and appends the port number.
	 * The two branches differ only in the fixed text used when no address is set.
	 */
	public String toString(boolean bRawName)
	{
		String s = "";
		if(bRawName)
		{
			if(this.address == null)
				s = JSON.substring("", (43*3));
			else if(this.domainName!=null)
				s = this.domainName;
			else if(this.ipAddress!=null)
				s = this.ipAddress;
			s+=(""+port);
		}
		else
		{
			if(this.address==null)
				s = JSON.substring("", (37*9));
			else if(this.domainName!=null)
				s = this.domainName;
			else if(this.ipAddress!=null)
				s = this.ipAddress;
			s+=(""+port);
		}
		return s;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		this.configuration.configureSocketAcceptor(config);
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this port's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
	
	/**
	 * Inserts at pos and shifts later providers back. pos must be between 0 and the current size,
	 * or List.add throws IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int pos, IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(pos,httpProvider);
	}
	
	public int size(int pos, IHTTPProvider2 httpProvider)
	{
		return this.httpProviders.size();
	}
	
	public boolean isSuspended()
	{
		return this.suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (this.httpStreamerAdapterIDs == null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();

		this.httpStreamerAdapterIDs.add(adapterID);
	}	
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
	
	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}
	
	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}
	
	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}
	
	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}
	
	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Both checks call equals on the constant rather than on typeStr, so a null typeStr gives
	 * false instead of an exception.
	 */
	public boolean isAdmin()
	{
		return (JSON.substring("", (-53-(-39))).equals(this.typeStr));
	}
	
	public boolean isStreaming()
	{
		return (JSON.substring("", (120)).equals(this.typeStr));
	}
}
