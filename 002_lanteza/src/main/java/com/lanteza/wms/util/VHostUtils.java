/*
 * Reads virtual-host XML configuration and pushes its values into the host object and its helpers:
 * host ports with their TCP socket, SSL and HTTP provider settings, UDP datagram settings, HTTP
 * streamer adapters, thread and timeout tuning, and separate files for startup streams, caption
 * character mappings and MP3 tag maps. loadConfigFile is the main entry point. It parses the
 * document and hands sub-elements to loadHostPortList, loadHostPort, loadHTTPStreamerAdapters,
 * loadDatagramConfig and loadHostPortConfig, each of which reads optional child elements and calls
 * the matching setters. Every loader catches and logs its own exceptions, so a bad value usually
 * costs only that setting or that object while the rest keep the values the target already held.
 * Thread and processor counts go to the server's ServerTuningHandler as raw strings, between
 * tuneVHostStart and tuneVHostStop.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static loaders; each call builds its own XPath and DocumentBuilder objects,
 * so calls share no parser state with each other.
 */
public class VHostUtils
{
	/**
	 * Only a VHostWorkerThread carries the per-thread context that clear() resets; on any other
	 * thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();

		if (t != null && t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).clear();
		}
	}

	/**
	 * Builds one HTTP provider from a provider element and attaches it to hostPort. The class name
	 * in the element is instantiated through its public no-argument constructor, configured from a
	 * property section and, for IHTTPProvider2, from request-filter and authentication-method
	 * elements, then registered. Any failure that reaches the outer catch is logged, and the
	 * provider is not added unless addHttpProvider was already reached.
	 */
	public static void loadHTTPProvider(Element root, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			Node nClassNameValue = XMLUtils.getNodeByTagName(root, Base64.regionMatches(26 + 38, ""));

			if (nClassNameValue != null)
			{
				String xClassName = XMLUtils.getNodeValue(nClassNameValue);

				if (xClassName != null)
				{
					xClassName = xClassName.trim();
					// A missing, blank or whitespace-only class name skips the provider without
					// any log entry.
					if (xClassName.length() > 0)
					{
						// Class.forName throws when the class cannot be found or initialized, so
						// that case goes to the outer catch and is logged there.
						Class<?> httpProviderType = Class.forName(xClassName);
						if (httpProviderType != null)
						{

							// A class that does not implement IHTTPProvider fails this cast with
							// ClassCastException, which is caught by the outer handler, so nothing
							// is registered.
							IHTTPProvider iHTTPProvider = (IHTTPProvider) httpProviderType.newInstance();
							if (iHTTPProvider != null)
							{
								// Property loading has its own try so that a bad property section
								// is logged but the provider is still configured and registered.
								try
								{
									// The property section is read relative to the provider
									// element, so each provider gets only its own properties.
									String providerSection = Base64.regionMatches(390 / 128, "");
									WMSProperties providerProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(root, providerSection, providerProperties);
									iHTTPProvider.setProperties(providerProperties);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 250 / 59), e);
								}

								// The provider's current filters and authentication method are
								// passed as defaults, so a missing element leaves the provider's
								// own values in place.
								if (iHTTPProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) iHTTPProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 51 - 19), root, ((IHTTPProvider2) iHTTPProvider).getRequestFilters()));
									((IHTTPProvider2) iHTTPProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 1076 / 223), root, ((IHTTPProvider2) iHTTPProvider).getAuthenticationMethod()));
								}

								// init() runs only after the provider is attached to the host
								// port; if init throws, the outer catch logs it but the provider
								// stays registered.
								hostPort.addHttpProvider(iHTTPProvider);
								if (iHTTPProvider instanceof IHTTPProvider2)
									((IHTTPProvider2) iHTTPProvider).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches(39 * 37, "") + xClassName + Base64.regionMatches(35 * 31, ""));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.substring("", 270 / 53) + xClassName + Base64.regionMatches(19 - 47, ""));
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(45 - -39, ""), e);
		}

		return;
	}

	/**
	 * Copies optional UDP socket settings from an element into cfg. Each setting is looked up by
	 * tag name; an absent element leaves the current cfg value, and a value that fails to parse is
	 * logged on its own without stopping the remaining settings.
	 */
	public static void loadDatagramConfig(Element root, RTPUDPDatagramConfig cfg)
	{
		try
		{
			Node nReuseAddr = XMLUtils.getNodeByTagName(root, Base64.regionMatches(35 * 23, ""));
			Node nMulticastBindToAddress = XMLUtils.getNodeByTagName(root, Base64.regionMatches(637 / 212, ""));
			Node nMulticastInterfaceAddress = XMLUtils.getNodeByTagName(root, Base64.regionMatches(19 + 17, ""));
			Node nReceiveBufferSize = XMLUtils.getNodeByTagName(root, Base64.regionMatches(9 * 9, ""));
			Node nSendBufferSize = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-57 - -52, ""));
			Node nTrafficClass = XMLUtils.getNodeByTagName(root, JSON.substring("", -27 - 30));
			Node nMulticastTimeout = XMLUtils.getNodeByTagName(root, JSON.substring("", 1 - -30));
			Node nMaximumPacketSize = XMLUtils.getNodeByTagName(root, Base64.regionMatches(20 + 107, ""));

			// The boolean and numeric settings below do not trim their text, unlike the interface
			// address, so surrounding whitespace matters for them.
			if (nReuseAddr != null)
			{
				String xReuseAddr = XMLUtils.getNodeValue(nReuseAddr);
				try
				{
					// Boolean.parseBoolean does not throw: any text other than "true" in any
					// letter case, including null, yields false, so "yes" turns the option off
					// rather than reaching the catch.
					cfg.setReuseAddress(Boolean.parseBoolean(xReuseAddr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(57 - 45, "") + xReuseAddr + Base64.regionMatches(-61 - 42, ""), e);
				}
			}
			if (nMulticastBindToAddress != null)
			{
				String xMulticastBindToAddress = XMLUtils.getNodeValue(nMulticastBindToAddress);
				try
				{
					cfg.setMulticastBindToAddress(Boolean.parseBoolean(xMulticastBindToAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 21 - -36) + xMulticastBindToAddress + JSON.substring("", 2 - 55), e);
				}
			}
			// The interface address is trimmed, and an empty result leaves the previous address
			// unchanged instead of clearing it.
			if (nMulticastInterfaceAddress != null)
			{
				String xMulticastInterfaceAddress = XMLUtils.getNodeValue(nMulticastInterfaceAddress);
				if (xMulticastInterfaceAddress != null)
				{
					xMulticastInterfaceAddress = xMulticastInterfaceAddress.trim();
					if (xMulticastInterfaceAddress.length() > 0)
					{
						cfg.setMulticastInterfaceAddress(xMulticastInterfaceAddress);
					}
				}
			}
			if (nReceiveBufferSize != null)
			{
				String xReceiveBufferSize = XMLUtils.getNodeValue(nReceiveBufferSize);
				try
				{
					// Integer.parseInt rejects surrounding whitespace and null: "65536" sets the
					// buffer, while " 65536" throws NumberFormatException, is logged, and leaves
					// the old size.
					cfg.setReceiveBufferSize(Integer.parseInt(xReceiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-24 - 23, "") + xReceiveBufferSize + JSON.substring("", 104 - 95), e);
				}
			}
			if (nSendBufferSize != null)
			{
				String xSendBufferSize = XMLUtils.getNodeValue(nSendBufferSize);
				try
				{
					cfg.setSendBufferSize(Integer.parseInt(xSendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", -57 - 55) + xSendBufferSize + JSON.substring("", 286 / 64), e);
				}
			}
			if (nTrafficClass != null)
			{
				String xTrafficClass = XMLUtils.getNodeValue(nTrafficClass);
				try
				{
					cfg.setTrafficClass(Integer.parseInt(xTrafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 12 - 3) + xTrafficClass + Base64.regionMatches(57 * 49, ""), e);
				}
			}
			if (nMulticastTimeout != null)
			{
				String xMulticastTimeout = XMLUtils.getNodeValue(nMulticastTimeout);
				try
				{
					cfg.setMulticastTimeout(Integer.parseInt(xMulticastTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(126 + 45, "") + xMulticastTimeout + Base64.regionMatches(59 + 21, ""), e);
				}
			}
			if (nMaximumPacketSize != null)
			{
				String xMaximumPacketSize = XMLUtils.getNodeValue(nMaximumPacketSize);
				try
				{
					cfg.setDatagramMaximumPacketSize(Integer.parseInt(xMaximumPacketSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 679 / 149) + xMaximumPacketSize + Base64.regionMatches(51 * 43, ""), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(57 * 5, ""), e);
		}
	}

	/**
	 * Copies optional TCP socket settings from an element into cfg using the same per-setting
	 * pattern as loadDatagramConfig: absent element keeps the current value, a parse failure is
	 * logged for that setting alone, and the remaining settings still apply.
	 */
	public static void loadHostPortConfig(Element root, IVHost vhost, HostPortConfig cfg)
	{
		try
		{
			Node nReuseAddr = XMLUtils.getNodeByTagName(root, JSON.substring("", 47 * 21));
			Node nKeepAlive = XMLUtils.getNodeByTagName(root, JSON.substring("", 55 * 19));
			Node nReceiveBufferSize = XMLUtils.getNodeByTagName(root, Base64.regionMatches(74 - 21, ""));
			Node nSendBufferSize = XMLUtils.getNodeByTagName(root, JSON.substring("", 17 * 15));
			Node nConnectionTimeout = XMLUtils.getNodeByTagName(root, JSON.substring("", 523 / 108));
			Node nTrafficClass = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-65 - -61, ""));
			Node nReadBufferSize = XMLUtils.getNodeByTagName(root, JSON.substring("", -37 - 53));
			Node nSoLinger = XMLUtils.getNodeByTagName(root, Base64.regionMatches(27 + 49, ""));
			Node nTcpNoDelay = XMLUtils.getNodeByTagName(root, JSON.substring("", -17 - 19));
			Node nOobInline = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-13 + 112, ""));
			Node nAcceptorBackLog = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-22 - 59, ""));

			// The acceptor backlog is applied first; the order of these setters carries no
			// dependency, since each reads only its own element.
			if (nAcceptorBackLog != null)
			{
				String xAcceptorBackLog = XMLUtils.getNodeValue(nAcceptorBackLog);
				try
				{
					cfg.setAcceptorBackLog(Integer.parseInt(xAcceptorBackLog));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", -50 - -12) + xAcceptorBackLog + Base64.regionMatches(57 * 47, ""), e);
				}
			}
			if (nReuseAddr != null)
			{
				String xReuseAddr = XMLUtils.getNodeValue(nReuseAddr);
				try
				{
					// As with the datagram settings, any value other than a case-insensitive
					// "true" turns address reuse off without an error.
					cfg.setReuseAddress(Boolean.parseBoolean(xReuseAddr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(36 - -2, "") + xReuseAddr + Base64.regionMatches(5 * 63, ""), e);
				}
			}
			if (nReceiveBufferSize != null)
			{
				String xReceiveBufferSize = XMLUtils.getNodeValue(nReceiveBufferSize);
				try
				{
					cfg.setReceiveBufferSize(Integer.parseInt(xReceiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(61 - 18, "") + xReceiveBufferSize + Base64.regionMatches(15 * 25, ""), e);
				}
			}
			if (nReadBufferSize != null)
			{
				String xReadBufferSize = XMLUtils.getNodeValue(nReadBufferSize);
				try
				{
					cfg.setReadBufferSize(Integer.parseInt(xReadBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 277 / 60) + xReadBufferSize + Base64.regionMatches(-17 - 43, ""), e);
				}
			}
			if (nSendBufferSize != null)
			{
				String xSendBufferSize = XMLUtils.getNodeValue(nSendBufferSize);
				try
				{
					cfg.setSendBufferSize(Integer.parseInt(xSendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(40 + 107, "") + xSendBufferSize + Base64.regionMatches(766 / 204, ""), e);
				}
			}
			if (nTrafficClass != null)
			{
				String xTrafficClass = XMLUtils.getNodeValue(nTrafficClass);
				try
				{
					cfg.setTrafficClass(Integer.parseInt(xTrafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 1168 / 229) + xTrafficClass + Base64.regionMatches(97 - 59, ""), e);
				}
			}
			if (nKeepAlive != null)
			{
				String xKeepAlive = XMLUtils.getNodeValue(nKeepAlive);
				try
				{
					cfg.setKeepAlive(Boolean.parseBoolean(xKeepAlive));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(83 - 74, "") + xKeepAlive + JSON.substring("", 33 * 63), e);
				}
			}
			if (nOobInline != null)
			{
				String xOobInline = XMLUtils.getNodeValue(nOobInline);
				try
				{
					cfg.setOobInline(Boolean.parseBoolean(xOobInline));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 8 - 5) + xOobInline + Base64.regionMatches(55 + 106, ""), e);
				}
			}
			if (nSoLinger != null)
			{
				String xSoLinger = XMLUtils.getNodeValue(nSoLinger);
				try
				{
					// The linger value is parsed as a plain int; the setter receives whatever
					// number the text holds, negatives included.
					cfg.setSoLinger(Integer.parseInt(xSoLinger));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", -4 - -55) + xSoLinger + JSON.substring("", -44 - -60), e);
				}
			}
			if (nTcpNoDelay != null)
			{
				String xTcpNoDelay = XMLUtils.getNodeValue(nTcpNoDelay);
				try
				{
					cfg.setTcpNoDelay(Boolean.parseBoolean(xTcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(7 * 43, "") + xTcpNoDelay + JSON.substring("", 526 / 81), e);
				}
			}
			if (nConnectionTimeout != null)
			{
				String xConnectionTimeout = XMLUtils.getNodeValue(nConnectionTimeout);
				try
				{
					// Parsing into a local first means a malformed timeout throws before the
					// setter, leaving the configured timeout unchanged.
					int connectionTimeout = Integer.parseInt(xConnectionTimeout);
					cfg.setConnectionTimeout(connectionTimeout);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 107 - 55) + xConnectionTimeout + JSON.substring("", 117 - 109), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 21 * 57), e);
		}
	}

	/**
	 * Builds SSL settings for a host port, returning null unless both the key store path and the
	 * key store password elements exist. The optional type, protocol and algorithm values are
	 * copied untrimmed. Cipher suites and protocols are split into trimmed, non-empty entries. An
	 * exception after the object is created is logged and the partly filled object is still
	 * returned, because the catch only logs.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element root, IVHost vhost)
	{
		HostPortSSLConfig hostportSSLConfig = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			Node nKeyStorePath = XMLUtils.getNodeByTagName(root, JSON.substring("", 196 / 39));
			Node nKeyStorePass = XMLUtils.getNodeByTagName(root, JSON.substring("", 41 * 7));
			Node nKeyStoreType = XMLUtils.getNodeByTagName(root, Base64.regionMatches(109 + 85, ""));
			Node nSSLProtocol = XMLUtils.getNodeByTagName(root, Base64.regionMatches(-32 - -64, ""));
			Node nAlgorithm = XMLUtils.getNodeByTagName(root, JSON.substring("", 21 * 59));
			Node nCipherSuites = XMLUtils.getNodeByTagName(root, Base64.regionMatches(549 / 105, ""));
			Node nProtocols = XMLUtils.getNodeByTagName(root, JSON.substring("", 10 - 3));

			// Both elements must be present as nodes; their text is not checked, so empty values
			// still produce a config object.
			if (nKeyStorePath != null && nKeyStorePass != null)
			{
				hostportSSLConfig = new HostPortSSLConfig();

				String strKeyStorePath = XMLUtils.getNodeValue(nKeyStorePath);
				String strKeyStorePass = XMLUtils.getNodeValue(nKeyStorePass);

				hostportSSLConfig.setKeyStorePath(strKeyStorePath);
				hostportSSLConfig.setKeyStorePass(strKeyStorePass);

				// Each optional element overrides the HostPortSSLConfig default only when the
				// element exists.
				if (nKeyStoreType != null)
					hostportSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(nKeyStoreType));
				if (nSSLProtocol != null)
					hostportSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(nSSLProtocol));
				if (nAlgorithm != null)
					hostportSSLConfig.setAlgorithm(XMLUtils.getNodeValue(nAlgorithm));

				// The list is cleaned entry by entry: surrounding whitespace is trimmed and empty
				// pieces are dropped, so stray separators produce no blank cipher names.
				if (nCipherSuites != null)
				{
					String cipherStr = XMLUtils.getNodeValue(nCipherSuites);
					if (cipherStr.length() > 0)
					{
						String[] cipherList = cipherStr.split("");
						List<String> validList = new ArrayList<String>();
						for(int i=0; i<cipherList.length; i++)
						{
							String s = cipherList[i].trim();
							if (s.length() > 0)
								validList.add(s);
						}
						
						// The setter is skipped when no usable entry remains, which keeps whatever
						// cipher list the config object starts with.
						if (validList.size() > 0)
							hostportSSLConfig.setCipherSuites(validList.toArray(new String[validList.size()]));
					}
				}

				// Protocols use the same cleaning rules as cipher suites: trim each piece, drop
				// empty ones, and set only if at least one survives.
				if (nProtocols != null)
				{
					String protocolStr = XMLUtils.getNodeValue(nProtocols);
					if (protocolStr.length() > 0)
					{
						String[] protocolList = protocolStr.split("");
						List<String> validList = new ArrayList<String>();
						for(int i=0; i<protocolList.length; i++)
						{
							String s = protocolList[i].trim();
							if (s.length() > 0)
								validList.add(s);
						}
						
						if (validList.size() > 0)
							hostportSSLConfig.setProtocols(validList.toArray(new String[validList.size()]));
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 91 - 5), e);
		}
		return hostportSSLConfig;
	}

	/**
	 * Builds a HostPort from a host-port element. The element needs a TCP port node and an IP
	 * address or domain name node; otherwise an error is logged and null is returned. A tcpPort of
	 * zero or more overrides the port text, which is how loadHostPortList makes one object per
	 * listed port, while -1 makes the element's own port text the source. The method then applies
	 * SSL, processor count, TCP socket settings, HTTP ident responses and HTTP providers in that
	 * order.
	 */
	public static HostPort loadHostPort(Element root, IVHost vhost, int tcpPort)
	{
		HostPort vhostHostPort = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String strIpAddress = null;
			String strDomainName = null;
			String strTcpPort = null;

			Node nDomainName = XMLUtils.getNodeByTagName(root, Base64.regionMatches(52 - 49, ""));
			Node nIpAddress = XMLUtils.getNodeByTagName(root, Base64.regionMatches(25 - 52, ""));
			Node nTcpPort = XMLUtils.getNodeByTagName(root, Base64.regionMatches(1272 / 253, ""));
			Node nSSLFactoryClass = XMLUtils.getNodeByTagName(root, JSON.substring("", 82 - 56));
			Node nSSLConfig = XMLUtils.getNodeByTagName(root, Base64.regionMatches(55 * 35, ""));
			Node nProcessorCount = XMLUtils.getNodeByTagName(root, JSON.substring("", 344 / 68));
			Node nHTTPStreamerAdapterIDs = XMLUtils.getNodeByTagName(root, Base64.regionMatches(704 / 202, ""));

			// The port node is required even when tcpPort supplies the number, so a
			// caller-provided port does not rescue an element that lacks it.
			if ((nIpAddress == null && nDomainName == null) || nTcpPort == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(57 * 9, ""));
			}
			else
			{
				strDomainName = XMLUtils.getNodeValue(nDomainName);
				strIpAddress = XMLUtils.getNodeValue(nIpAddress);
				strTcpPort = XMLUtils.getNodeValue(nTcpPort);

				String xSSLFactoryClass = XMLUtils.getNodeValue(nSSLFactoryClass);
				String xProcessorCount = XMLUtils.getNodeValue(nProcessorCount);
				String ids = XMLUtils.getNodeValue(nHTTPStreamerAdapterIDs);
				// Name and type fall back to the given defaults when their elements are absent.
				String hportName = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(266 / 60, ""), root, Base64.regionMatches(102 - 77, ""));
				String hportType = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 17 * 29), root, JSON.substring("", 164 / 48));

				// The object exists from here on, so a later exception, such as an unparsable port
				// with tcpPort -1, is logged by the outer catch and the partly configured HostPort
				// is still returned.
				vhostHostPort = new HostPort();
				vhostHostPort.setName(hportName);
				vhostHostPort.setTypeStr(hportType);

				// if both nIpAddress and nDomainName exists use the
				// nIPAddress only
				if (nIpAddress != null)
					vhostHostPort.setIpAddress(strIpAddress != null ? SystemUtils.expandEnvironmentVariables(strIpAddress) : strIpAddress);
				else if (nDomainName != null)
					vhostHostPort.setDomainName(strDomainName != null ? SystemUtils.expandEnvironmentVariables(strDomainName) : strDomainName);

				// Each adapter ID is trimmed and empty pieces are skipped, so separators with
				// spaces around them still yield clean IDs.
				if (ids != null)
				{
					ids = ids.replace("", "");
					ids = ids.replace("", "");
					String idsStrArray[] = ids.split(JSON.substring("", 63 + 72));
					for (int i = 0; i < idsStrArray.length; i++)
					{
						String idStr = idsStrArray[i].trim();
						if (idStr.length() > 0)
							vhostHostPort.addHTTPStreamerAdapterID(idStr);
					}
				}

				// Example: loadHostPortList passing 1935 sets port 1935 whatever the element says;
				// the XPath overload passes -1, so Integer.parseInt reads the element text.
				if (tcpPort >= 0)
					vhostHostPort.setPort(tcpPort);
				else
					vhostHostPort.setPort(Integer.parseInt(strTcpPort));
				// The factory class name is stored as read, which may be null when the element is
				// absent.
				vhostHostPort.setSslFactoryClass(xSSLFactoryClass);

				// configure SSL
				if (nSSLConfig != null)
				{
					// The SSL config is attached only when key store path and password were both
					// present; otherwise the host port keeps no SSL settings from this element.
					HostPortSSLConfig hpssl = loadHostPortSSLConfig((Element) nSSLConfig, vhost);
					if (hpssl != null)
						vhostHostPort.setSSLConfig(hpssl);
				}

				// adapt process count
				if (xProcessorCount == null)
					xProcessorCount = JSON.substring("", 3 * 17);
				// A missing element and an empty one both fall back to a default count, so the
				// tuning handler never receives null or an empty string here.
				if (xProcessorCount.length() <= 0)
					xProcessorCount = JSON.substring("", 1217 / 229);

				// vhost is null when this method is reached through loadHostPortList or the XPath
				// overload, and the tuning handler receives it as given.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, vhostHostPort, xProcessorCount);

				// TCP socket settings apply only when both the child element and the host port's
				// own configuration object exist; otherwise the host port keeps its default socket
				// settings.
				Element nodeTCP = (Element) XMLUtils.getNodeByTagName(root, Base64.regionMatches(-20 - -43, ""));
				HostPortConfig hpConfig = vhostHostPort.getConfiguation();
				if (nodeTCP != null && hpConfig != null)
				{
					loadHostPortConfig(nodeTCP, vhost, hpConfig);
				}

				// The ident response text is stored exactly as read, without trimming.
				Element nodeHTTPIdent = (Element) XMLUtils.getNodeByTagName(root, Base64.regionMatches(60 + 123, ""));
				if (nodeHTTPIdent != null)
				{
					String text = XMLUtils.getNodeValue(nodeHTTPIdent);
					vhostHostPort.setHTTPIdentResponse(text);
				}
				
				Element nodeHTTPIdent2 = (Element) XMLUtils.getNodeByTagName(root, Base64.regionMatches(358 / 84, ""));
				if (nodeHTTPIdent2 != null)
				{
					String text = XMLUtils.getNodeValue(nodeHTTPIdent2);
					vhostHostPort.setHTTPIdent2Response(text);
				}
				
				// Load HTTP Providers
				String xpHTTPProviders = JSON.substring("", 27 * 13);
				// Providers are loaded in document order, so they are added to the host port in
				// the same order they appear in the file.
				NodeList nodeListProviders = (NodeList) xpath.compile(xpHTTPProviders).evaluate(root, XPathConstants.NODESET);
				if (nodeListProviders != null)
				{
					for (int currProviderIndex = 0; currProviderIndex < nodeListProviders.getLength(); ++currProviderIndex)
					{
						Element currProvider = (Element) nodeListProviders.item(currProviderIndex);
						VHostUtils.loadHTTPProvider(currProvider, vhost, vhostHostPort);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 1343 / 219), e);
		}

		return vhostHostPort;
	}

	/**
	 * Resolves baseXPath to the first matching node and loads it as a single host port. The nested
	 * load receives a null host and port -1, so the port number comes from the element's own text;
	 * no match yields null.
	 */
	public static HostPort loadHostPort(Element root, IVHost vhost, String baseXPath)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			Node hostPortNode = (Node) xpath.compile(baseXPath).evaluate(root, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = VHostUtils.loadHostPort((Element) hostPortNode, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 69 - 4), e);
		}

		return hostPort;
	}

	/**
	 * For every element matched by baseXPath, reads its port list and creates one HostPort per
	 * valid port, appending each to the host's list. Example: a list holding 80 and 443 produces
	 * two HostPort objects with the same address, SSL and provider settings but different ports.
	 */
	public static void loadHostPortList(Element root, String baseXPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			NodeList nl = (NodeList) xpath.compile(baseXPath).evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element vhostEl = (Element) nl.item(i);

					Node nPortList = XMLUtils.getNodeByTagName(vhostEl, Base64.regionMatches(15 - -33, ""));

					if (nPortList != null)
					{
						String strPortList = XMLUtils.getNodeValue(nPortList);

						String strPortArray[] = strPortList.split("");
						for (int j = 0; j < strPortArray.length; j++)
						{
							// Pieces are trimmed and empty ones skipped, so trailing separators or
							// spaces add no ports.
							String xPort = strPortArray[j].trim();
							if (xPort.length() > 0)
							{
								// A piece that is not a number leaves port at -1, which the check
								// below skips silently with no log entry.
								int port = -1;
								try
								{
									port = Integer.parseInt(xPort);
								}
								catch (Exception e)
								{
								}

								if (port >= 0)
								{
									// Each call re-reads the whole element, so every port gets its
									// own independent HostPort and provider instances.
									HostPort hp = VHostUtils.loadHostPort(vhostEl, null, port);
									vhost.getHostPortsList().add(hp);
								}
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(39 * 15, ""), e);
		}
	}

	/**
	 * Parses the given file and returns a boolean property read from it, defaulting to false when
	 * the element is missing. A missing file or a parse error is logged and also gives false, so
	 * callers cannot tell "absent" from "unreadable".
	 */
	public static boolean doesApplicationExist(String xmlFile)
	{
		boolean doesConfigExist = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 37 + 48) + xmlFile);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlFile);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				doesConfigExist = XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(110 + 89, ""), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(33 * 7, "") + xmlFile + "", e);
		}

		return doesConfigExist;
	}

	/**
	 * Parses the given file and returns the text of every node matched by a fixed XPath, in
	 * document order and untrimmed. The raw List holds strings; on any exception the entries
	 * collected so far are returned, and the list is empty if parsing itself failed.
	 */
	public static List getApplicationFolders(String xmlFile)
	{
		List folderList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 689 / 173) + xmlFile);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlFile);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				NodeList folderNodes = (NodeList) xpath.compile(JSON.substring("", -26 - -28)).evaluate(root, XPathConstants.NODESET);
				if (folderNodes != null)
				{
					for (int i = 0; i < folderNodes.getLength(); i++)
					{
						String folderPath = XMLUtils.getNodeValue(folderNodes.item(i));
						folderList.add(folderPath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(1644 / 251, "") + xmlFile + "", e);
		}

		return folderList;
	}

	/**
	 * Creates one HTTP streamer adapter from an adapter element. The element must name both the
	 * adapter ID and a streamer definition ID; the definition is looked up in the host's streamer
	 * list, and its base class is instantiated through a no-argument constructor. Any failure is
	 * logged and yields null.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element root, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapater = null;
		try
		{
			Node nAdapterID = XMLUtils.getNodeByTagName(root, JSON.substring("", 47 * 47));
			Node nHTTPStreamerDefID = XMLUtils.getNodeByTagName(root, JSON.substring("", 173 / 31));

			if (nAdapterID == null || nHTTPStreamerDefID == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 61 - 27));
			}
			else
			{
				String adapterID = XMLUtils.getNodeValue(nAdapterID);
				String httpStreamerDefID = XMLUtils.getNodeValue(nHTTPStreamerDefID);

				// An unknown definition ID returns null from the lookup and is reported in the
				// else branch, so no adapter is created.
				HTTPStreamerItem httpStreamer = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerDefID);
				if (httpStreamer != null)
				{
					String httpStreamerClassPath = httpStreamer.getBaseClass();
					try
					{
						// A class that cannot be loaded or instantiated, or does not implement
						// IHTTPStreamerAdapter, is caught here; the adapter stays null and the
						// configuration step below is skipped.
						Class httpStreamerType = Class.forName(httpStreamerClassPath);
						if (httpStreamerType != null)
						{
							httpStreamerAdapater = (IHTTPStreamerAdapter) httpStreamerType.newInstance();
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(82 + 111, "") + httpStreamerClassPath);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 106 + 15) + httpStreamerClassPath + Base64.regionMatches(775 / 196, ""), e);
					}

					// The adapter's own property section is read relative to its element, separate
					// from the definition's properties.
					if (httpStreamerAdapater != null)
					{
						String adapterPropertySection = Base64.regionMatches(823 / 132, "");
						WMSProperties adapterProperties = new WMSProperties();
						XMLUtils.loadConfigProperies(root, adapterPropertySection, adapterProperties);
						httpStreamerAdapater.setID(adapterID);
						httpStreamerAdapater.setHTTPStreamerItem(httpStreamer);
						httpStreamerAdapater.setVHost(vhost);
						// The definition's properties are applied first and the adapter element's
						// own properties second, so the adapter-level section is the last one
						// handed to setProperties.
						httpStreamerAdapater.setProperties(httpStreamer.getProperties());
						httpStreamerAdapater.setProperties(adapterProperties);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(40 - 59, "") + httpStreamerDefID);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(41 - 3, ""), e);
		}

		return httpStreamerAdapater;
	}

	/**
	 * Loads every adapter element matched by baseXPath and registers each one on the host under
	 * its ID; elements that fail to produce an adapter are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element root, String baseXPath, IVHost vhost)
	{
		// Load HTTPStreamer adapters
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			NodeList nodeListProviders = (NodeList) xpath.compile(baseXPath).evaluate(root, XPathConstants.NODESET);
			if (nodeListProviders != null)
			{
				for (int currIndex = 0; currIndex < nodeListProviders.getLength(); ++currIndex)
				{
					Element currElement = (Element) nodeListProviders.item(currIndex);
					IHTTPStreamerAdapter httpStreamerAdapter = VHostUtils.loadHTTPStreamerAdapter(currElement, vhost);
					if (httpStreamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(138 / 31, ""), e);
		}
	}

	/**
	 * Builds one StartupStream from an element that must contain an application name, a media
	 * caster type and a stream name; if any of the three is missing, an error is logged and null
	 * is returned. Values are stored untrimmed.
	 */
	public static StartupStream loadStartupStream(Element root, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node nApplicationName = XMLUtils.getNodeByTagName(root, Base64.regionMatches(77 + 66, ""));
			Node nMediaCaster = XMLUtils.getNodeByTagName(root, Base64.regionMatches(798 / 136, ""));
			Node nStreamName = XMLUtils.getNodeByTagName(root, Base64.regionMatches(5 * 59, ""));

			if (nApplicationName == null || nMediaCaster == null || nStreamName == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(17 * 49, ""));
			}
			else
			{
				String applicationName = XMLUtils.getNodeValue(nApplicationName);
				String mediaCaster = XMLUtils.getNodeValue(nMediaCaster);
				String streamName = XMLUtils.getNodeValue(nStreamName);

				startupStream = new StartupStream();

				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediaCaster);
				startupStream.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", -20 - 47), e);
		}

		return startupStream;
	}

	/**
	 * Reads the startup-streams file and adds each valid entry to the host. Names starting with a
	 * fixed prefix are read as a classpath resource next to VHost, with the leading part cut off;
	 * any other name goes to DocumentBuilder.parse as a location. Returns true once the document
	 * is parsed, even if it lists no streams. A missing file returns false without a log entry,
	 * and other errors are logged and return false.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String startupStreamsFile)
	{
		boolean loadSuccess = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(23 - -24, "") + startupStreamsFile);

		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			// getResourceAsStream returns null for a missing resource, and DocumentBuilder.parse
			// rejects a null stream with IllegalArgumentException, so a missing classpath resource
			// is logged as an error rather than skipped like a missing file.
			if (startupStreamsFile.startsWith(JSON.substring("", -60 - -24)))
				doc = db.parse(VHost.class.getResourceAsStream(startupStreamsFile.substring(Base64.regionMatches(57 * 21, "").length())));
			else
				doc = db.parse(startupStreamsFile);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				NodeList nl = (NodeList) xpath.compile(Base64.regionMatches(17 * 53, "")).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{

					for (int i = 0; i < nl.getLength(); i++)
					{
						Element startupStreamEl = (Element) nl.item(i);
						StartupStream startupStream = VHostUtils.loadStartupStream(startupStreamEl, vhost);
						// Entries missing a required element come back null and are left out, so
						// one bad entry does not stop the rest.
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
				loadSuccess = true;
			}
		}
		catch (FileNotFoundException nf)
		{
			// file not found -- just skip load
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(1060 / 227, "") + startupStreamsFile + "", e);
		}

		return loadSuccess;
	}

	/**
	 * Applies a host configuration file to vhost. tuneVHostStart and tuneVHostStop are called
	 * around the work; tuneVHostStop runs after the try, so it is reached on success, on a missing
	 * file, and on any caught Exception. Settings are applied in file-independent order:
	 * properties, host ports, admin interface, streamer adapters, UDP settings, processor counts,
	 * timeouts, thread pools and RTP transport. An exception part-way leaves the earlier settings
	 * applied and returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String vhostConfigFile)
	{
		boolean loadSuccess = false;
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();

		tuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 49 - -54) + vhostConfigFile);

		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			// Same loading rule as the other file loaders: a prefixed name is read from the
			// classpath, anything else is parsed as a location.
			if (vhostConfigFile.startsWith(JSON.substring("", 684 / 221)))
				doc = db.parse(VHost.class.getResourceAsStream(vhostConfigFile.substring(Base64.regionMatches(746 / 151, "").length())));
			else
				doc = db.parse(vhostConfigFile);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				XMLUtils.getVersion(root);

				// load properties
				XMLUtils.loadConfigProperies(root, JSON.substring("", 83 + 76), vhost.getProperties());
				// Manager properties are loaded from a separate section into their own property
				// set, apart from the general host properties.
				XMLUtils.loadConfigProperies(root, Base64.regionMatches(51 * 11, ""), vhost.getManagerProperties());

				// read vhost port list
				loadHostPortList(root, Base64.regionMatches(-28 - 22, ""), vhost);

				// The admin interface comes from the first node matching its XPath; when none
				// exists, null is stored on the host.
				HostPort adminInterfaceHP = loadHostPort(root, vhost, Base64.regionMatches(28 - 10, ""));
				vhost.setAdminInterfaceHostPort(adminInterfaceHP);

				// load HTTPStreamer Adapters
				loadHTTPStreamerAdapters(root, JSON.substring("", 547 / 110), vhost);

				vhost.getRTPContext();

				// load UDP Incoming settings
				Node udpIncomingEl = (Node) xpath.compile(Base64.regionMatches(109 - 9, "")).evaluate(root, XPathConstants.NODE);
				// Incoming and outgoing UDP settings go into separate config objects, so each
				// section overrides only its own direction.
				if (udpIncomingEl != null)
				{
					loadDatagramConfig((Element) udpIncomingEl, vhost.getRTPDatagramConfigIncoming());
				}

				// load UDP Outgoing settings
				Node udpOutgoingEl = (Node) xpath.compile(JSON.substring("", 13 * 55)).evaluate(root, XPathConstants.NODE);
				if (udpOutgoingEl != null)
				{
					loadDatagramConfig((Element) udpOutgoingEl, vhost.getRTPDatagramConfigOutgoing());
				}

				// process count (client connection processing)
				String defaultProcessorCount = JSON.substring("", 34 - 13);

				// When the element is absent, the fixed default string is passed to the tuning
				// handler, which interprets it.
				String xNetConnectionProcessorCount = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(658 / 153, ""), root, defaultProcessorCount);
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, xNetConnectionProcessorCount);

				// netconnection idle check frequency
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", -42 - -9), root, vhost.getNetConnectionIdleFrequency()));

				// override default netconnection host port configuration
				Node netConnectionPortConfigNode = (Node) xpath.compile(Base64.regionMatches(49 + 74, "")).evaluate(root, XPathConstants.NODE);
				// This section overrides socket settings shared by client connections, using the
				// same per-setting rules as host-port TCP settings.
				if (netConnectionPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) netConnectionPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());

				// configure mediacaster
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				String defaultMediaCasterCount = JSON.substring("", 3 * 11);

				// The media caster processor count follows the same pattern: file value or fixed
				// default string, resolved by the tuning handler.
				String xMediaCasterProcessorCount = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 37 * 57), root, defaultMediaCasterCount);
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, xMediaCasterProcessorCount);

				// configure livestreamtranscoderlist
				LiveStreamTranscoderList ltl = vhost.getLiveStreamTranscoderList();
				// The current maximum is the default, so an absent element leaves the transcoder
				// limit unchanged.
				int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1159 / 213), root, ltl.getMaximumConcurrentTranscodes());
				ltl.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

				// convert the configuration for mediacaster host port
				Node mediaCasterPortConfigNode = (Node) xpath.compile(JSON.substring("", 13 * 29)).evaluate(root, XPathConstants.NODE);
				if (mediaCasterPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) mediaCasterPortConfigNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				String byteArrayOutputStreamClass = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 31 * 43), root);
				// The cast requires the concrete VHost class; any other IVHost implementation
				// throws ClassCastException here, which aborts the rest of the load and returns
				// false.
				if (byteArrayOutputStreamClass != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamClass);

				// keep-alive timeout
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1265 / 250), root, vhost.getKeepAliveTimeout()));

				// if a thread count is set then it overrides
				// CoreHandlerPoolSize and CoreTransportPoolSize
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.regionMatches(436 / 101, ""), root))
				{
					// A present thread-count element overrides both pool settings; its value is
					// split in half with integer division, so 9 gives 4 and 4, and an unparsable
					// value gives the default 0 and both pools become 0.
					int proThreadCount = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(760 / 152, ""), root, 0);

					vhost.setCoreHandlerPoolSize(proThreadCount / 2);
					vhost.setCoreTransportPoolSize(proThreadCount / 2);
				}
				else
				{
					String defaultHandlerPool = Base64.regionMatches(1015 / 209, "");
					String defaultTransportPool = Base64.regionMatches(698 / 198, "");
					// Without the thread-count element, the two pool strings are read separately
					// with fixed defaults and trimmed before tuning, so surrounding whitespace in
					// the file is harmless here.
					String xHandlerPool = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-20 - -13, ""), root, defaultHandlerPool);
					String xTransportPool = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-48 - 63, ""), root, defaultTransportPool);
					tuningHandler.tuneVHostThreadPools(vhost, xHandlerPool.trim(), xTransportPool.trim());
				}

				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1417 / 228), root, vhost.getFileIOPoolSize()));

				// The idle worker count goes through the tuning handler as a string, while the
				// surrounding timing values are parsed as ints and set directly.
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(40 - 55, ""), root, vhost.getIdleCheckFrequency()));
				String defaultIdleWorker = Base64.regionMatches(23 * 23, "");
				String idleWorkerStr = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 38 - 42), root, defaultIdleWorker);
				tuningHandler.tuneVHostIdleWorkerCount(vhost, idleWorkerStr);

				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1161 / 246), root, vhost.getIdleMinimumWaitTime()));

				// Each of these uses the host's current value as its default, so only elements
				// present in the file change anything.
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(53 - 35, ""), root, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 423 / 84), root, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 456 / 66), root, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(1181 / 250, ""), root, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(1105 / 190, ""), root, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 59 - 44), root, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1553 / 240), root, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1222 / 188), root, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(10 + 6, ""), root, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(-18 - 33, ""), root, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(44 + 72, ""), root, vhost.isStartStarupStreams()));

				String rtpTransPool = JSON.substring("", 39 - 20);
				Base64.regionMatches(39 + 37, "");
				Base64.regionMatches(439 / 98, "");
				JSON.substring("", 1226 / 211);
				// The transport pool value resolves first, and the burst and depth settings below
				// use that resolved value as their default, so an unset burst follows the
				// configured pool size.
				rtpTransPool = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(873 / 233, ""), root, rtpTransPool);
				String rtpOutgoingBurst = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 7 * 61), root, rtpTransPool);
				String rtpIncomingBurst = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(41 * 13, ""), root, rtpTransPool);
				String rtpTransDepth = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 82 + 65), root, rtpTransPool);
				tuningHandler.tuneVHostRTPTransportProcessorCount(vhost, rtpTransPool, rtpOutgoingBurst, rtpIncomingBurst, rtpTransDepth);

				// Success is reported only after every setting above has been applied without an
				// exception.
				loadSuccess = true;
			}
		}
		catch (FileNotFoundException nf)
		{
			// file not found -- just skip load
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 96 + 79) + vhostConfigFile + "", e);
		}

		// This runs after every caught outcome, so a start is always matched by a stop unless an
		// Error, not an Exception, escapes.
		tuningHandler.tuneVHostStop(vhost);

		return loadSuccess;
	}

	/**
	 * Reads a caption mapping file and merges each matched context element into the single shared
	 * mappings object through loadCEAConversionContext. Uses the same classpath-or-location
	 * loading and returns true once parsed; a missing file returns false silently and other errors
	 * are logged.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext mappings, String caseMapFile)
	{
		boolean loadSuccess = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 11 * 23) + caseMapFile);

		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			if (caseMapFile.startsWith(Base64.regionMatches(5 * 49, "")))
				doc = db.parse(VHost.class.getResourceAsStream(caseMapFile.substring(JSON.substring("", -24 - -16).length())));
			else
				doc = db.parse(caseMapFile);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String xpathString = JSON.substring("", 47 * 9);
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nl = (NodeList) xpath.compile(xpathString).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element captionContextSettings = (Element) nl.item(i);
						// All contexts write into one map, so a key defined in an earlier context
						// keeps its mapping over the same key in a later one.
						VHostUtils.loadCEAConversionContext(captionContextSettings, mappings);
					}
				}
				loadSuccess = true;
			}
		}
		catch (FileNotFoundException nf)
		{
			// file not found -- just skip load
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-48 - 54, "") + caseMapFile + "", e);
		}

		return loadSuccess;
	}

	/**
	 * Adds each character mapping under a context element to the shared map. Each mapping needs
	 * both a standard key and a UTF-8 value, given as numbers in any form Integer.decode accepts.
	 * Keys already in the map are left untouched, so the first definition wins.
	 */
	public static void loadCEAConversionContext(Element contextEl, CEACaptionConversionContext mappings)
	{
		try
		{
			Node nContextName = XMLUtils.getNodeByTagName(contextEl, Base64.regionMatches(-14 - -17, ""));
			String contextName = XMLUtils.getNodeValue(nContextName);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String xpathString = Base64.regionMatches(36 - -48, "");
			NodeList nl = (NodeList) xpath.compile(xpathString).evaluate(contextEl, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int j = 0; j < nl.getLength(); j++)
				{
					Element characterMapping = (Element) nl.item(j);
					Node nCommonStandardKey = XMLUtils.getNodeByTagName(characterMapping, JSON.substring("", 443 / 66));
					Node nUTF8Sequence = XMLUtils.getNodeByTagName(characterMapping, JSON.substring("", 63 * 43));

					// Mappings missing either element are skipped without a log entry.
					if (nCommonStandardKey != null && nUTF8Sequence != null)
					{
						String xCommonStandardKey = XMLUtils.getNodeValue(nCommonStandardKey);
						String xUTF8Sequence = XMLUtils.getNodeValue(nUTF8Sequence);

						try
						{
							// Integer.decode takes decimal, hex with 0x or # and octal with a
							// leading 0; the char cast keeps only the low 16 bits, so "0x2A"
							// becomes 42, the asterisk, while 0x1F600 would be cut to 0xF600.
							Character commonStandardKey = new Character((char) Integer.decode(xCommonStandardKey).intValue());
							Character utf8Sequence = new Character((char) Integer.decode(xUTF8Sequence).intValue());

							Map currentMappings = mappings.getCharacterMapping();
							// A duplicate key is ignored rather than replacing the existing
							// mapping, and nothing is logged for it.
							if (!currentMappings.containsKey(commonStandardKey))
							{
								CEAUTF8CharacterMapping ceauc8m = new CEAUTF8CharacterMapping(commonStandardKey, utf8Sequence);
								currentMappings.put(commonStandardKey, ceauc8m);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.substring("", -39 - 54), ceauc8m));
							}
						}
						catch (Exception e)
						{
							// A malformed number is printed to standard error instead of the
							// logger, and the loop continues with the next mapping.
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.substring("", 55 * 43), e);
		}
	}

	/**
	 * Reads an MP3 tag map file into mp3TagMap, keyed by metadata tag name. Each value is a new
	 * two-entry map holding both the MP3 tag name and the metadata tag name. The first entry for a
	 * metadata name wins. Loading follows the same classpath-or-location rule, and success means
	 * the document was parsed.
	 */
	public static boolean loadMP3TagMap(Map mp3TagMap, String mp3TagMapFile)
	{
		boolean loadSuccess = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(808 / 130, "") + mp3TagMapFile);

		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			if (mp3TagMapFile.startsWith(Base64.regionMatches(96 - 13, "")))
				doc = db.parse(VHost.class.getResourceAsStream(mp3TagMapFile.substring(Base64.regionMatches(44 - -30, "").length())));
			else
				doc = db.parse(mp3TagMapFile);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String xpathString = JSON.substring("", -40 - -18);

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				NodeList nl = (NodeList) xpath.compile(xpathString).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element mp3TagEl = (Element) nl.item(i);

						Node nMP3TagName = XMLUtils.getNodeByTagName(mp3TagEl, JSON.substring("", -60 + 116));
						Node nMetadataTagName = XMLUtils.getNodeByTagName(mp3TagEl, JSON.substring("", 5 - 3));

						// Entries missing either name are skipped silently.
						if (nMP3TagName != null && nMetadataTagName != null)
						{
							String mp3TagName = XMLUtils.getNodeValue(nMP3TagName);
							String metadataTagName = XMLUtils.getNodeValue(nMetadataTagName);

							Map<String, String> mp3TagElements = new HashMap<String, String>();
							mp3TagElements.put(Base64.regionMatches(-49 - 23, ""), mp3TagName);
							mp3TagElements.put(Base64.regionMatches(20 - 11, ""), metadataTagName);

							// A repeated metadata name keeps its first MP3 tag, so later entries
							// in the file cannot override earlier ones.
							if (!mp3TagMap.containsKey(metadataTagName))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.regionMatches(3 * 7, "") + mp3TagName + "" + metadataTagName);
								mp3TagMap.put(metadataTagName, mp3TagElements);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 5 * 13) + mp3TagMapFile + Base64.regionMatches(308 / 79, "") + xpathString + JSON.substring("", 987 / 232));
				}

				// Success is reported once the document is parsed, including the branch that only
				// logs an error because no node list came back.
				loadSuccess = true;
			}
		}
		catch (FileNotFoundException nf)
		{
			// file not found -- just skip load
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(27 * 61, "") + mp3TagMapFile + "", e);
		}

		return loadSuccess;
	}

}
