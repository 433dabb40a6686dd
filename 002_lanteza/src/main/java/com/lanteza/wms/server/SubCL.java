/*
 * Checks at start-up and then on a timer whether this server may run, and ends the process on some
 * failures. cs compares a payload against a key built from sinfo, gathers host identity through
 * collectSystemInfo and calls checkLicenseKeys. That method either probes a hardware key through a
 * native class found by reflection, or asks a list of remote hosts through checkHost. checkHost
 * runs sendHandshake, sendKeyExchange, sendValidation and sendLogEntry in order, sharing one
 * SubSes. Reports that cannot be sent are kept RC4-encrypted in a local file and replayed on the
 * next successful contact. After cs succeeds, pg starts MR threads that repeat the check every
 * checkIntervalMs.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, read through gct by sendRequest for every request. It
	 * limits only how long the connection may take to open.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * Defaults for the proxy settings that the constructor reads from server properties. The port
	 * default matters only when a non-empty proxy address is configured.
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";

	/**
	 * Identity values copied into every SubSes made by checkHost and checkLicenseKeys. They stay
	 * null until collectSystemInfo runs, which is why cs calls it before checkLicenseKeys.
	 * serverGuid and sessionGuid are used only in the report text built by buildSystemInfo.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	
	/**
	 * -1 means no start-up check has passed yet. pg refuses to schedule while it holds -1, so
	 * periodic checks begin only after cs sets it on success. It is read and written under
	 * synchronized(this).
	 */
	private long lastCheckTime = -1;
	/**
	 * Stops pg from starting a second MR thread while one is still running. pg sets it under the
	 * object lock, and MR.run clears it under the same lock once checkLicenseKeys returns.
	 */
	private boolean checkInProgress = false;
	/**
	 * Number of reports built so far. buildSystemInfo writes the current value and then increments
	 * it, so the first report carries 0. It increments only when the whole report body is built
	 * without an exception.
	 */
	private int attemptCount = 0;
	/**
	 * Time between periodic checks in milliseconds, 3,600,000 by default. cs may replace it with a
	 * two-digit hour count from configStr, for example "12" gives 43,200,000. The largest
	 * two-digit value, 99, gives 356,400,000 and still fits in an int. A value of 0 disables
	 * periodic checks, because pg requires a value above 0.
	 */
	private int checkIntervalMs = 1 * 60 * 60 * 1000;	// 1 hour default
	
	/**
	 * A null proxy means sendRequest opens direct connections. Username and password are used only
	 * together with a proxy, and only when both are non-empty.
	 */
	private Proxy proxy = null;
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	
	/**
	 * Wall-clock time of the first MR run that reached the evaluation-window branch. It serves as
	 * the third clock, beside JVM uptime and JVM start time, when MR decides whether that window
	 * has run out.
	 */
	private long firstSeenTime = -1;
	/**
	 * Counts checks that returned 0 directly, from cs or from MR. Results that cs only treats as
	 * success are not counted. While it is 0, MR treats a transport failure (4) as a reason to
	 * look at the evaluation window.
	 */
	private int successCount = 0;
	
	/**
	 * Reads the proxy settings from the server properties. If the server instance is missing or
	 * any lookup throws, the defaults stay in place and requests go out directly.
	 */
	public SubCL()
	{
		try
		{
			IServer serverInstance = Server.getInstance();
			if(serverInstance != null)
			{
				// The proxy object is created only for a non-empty address. The port property is
				// read only in that case, so a lone port setting has no effect.
				String proxyAddress = serverInstance.getProperties().getPropertyStr(Base64.regionMatches(54 - 19, ""), DEFAULT_LICENSESERVERPROXYADDRESS);
				if(proxyAddress != null && !proxyAddress.isEmpty())
				{
					int proxyPort = serverInstance.getProperties().getPropertyInt(Base64.regionMatches(120 - 21, ""), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
				}
				
				// Username and password are read whether or not an address was set. sendRequest
				// ignores them while proxy is null.
				proxyUsername = serverInstance.getProperties().getPropertyStr(JSON.substring("", 232 / 55), proxyUsername);
				proxyPassword = serverInstance.getProperties().getPropertyStr(Base64.regionMatches(119 / 32, ""), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public int gct()
	{
		return connectTimeout;
	}

	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins the map into a single string of key-value pairs, with a separator before every pair
	 * except the first. HashMap iteration order decides the order of the pairs, so callers must
	 * not depend on it. An empty map gives an empty string.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<?> it = params.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(it.hasNext())
		{
			String keyName = (String)it.next();
			String keyValue = params.get(keyName);
			if(sb.length() > 0)
				sb.append(JSON.substring("", 58 - 3));
			sb.append(keyName + JSON.substring("", 9 * 35) + keyValue + "");
		}
		
		return sb.toString();
	}
	
	/**
	 * Sends one HTTP request and returns the whole response body. If headerFields is non-null, the
	 * response headers are also copied into it. All exceptions (URL, connect, I/O) reach the
	 * caller, and each send step in this class maps them to result 4. No caller in this class uses
	 * the returned body; they read only the headers.
	 */
	private final byte[] sendRequest(String urlAddr, String reqMethod, byte[] outputBytes, Map<String, String> params,
			Map<String, List<String>> headerFields) throws Exception
	{
		HttpURLConnection connection = null;
		DataInputStream dataInputStream = null;
		byte[] respBytes = null;
		
		URL u = new URL(urlAddr);
		
		if (proxy != null)
		{
			connection = (HttpURLConnection) u.openConnection(proxy);
			
			// The proxy authorization header is added only when both credentials are non-empty. It
			// carries the Base64 encoding of the combined credentials.
			if(proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
				connection.setRequestProperty(JSON.substring("", 203 / 36), JSON.substring("", 91 - 16) + Base64.encodeBytes(new String(proxyUsername + "" + proxyPassword).getBytes()));
		}
		else
			connection = (HttpURLConnection)u.openConnection();
		// Only the connect timeout comes from connectTimeout.
		connection.setConnectTimeout(gct());

		if (reqMethod != null)
			connection.setRequestMethod(reqMethod);
		
		connection.setDoInput(true);
		// Output is enabled even for requests without a body. Form data for the handshake, key
		// exchange and validation steps goes in request headers passed through params, not in the
		// body.
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty(Base64.regionMatches(-33 - -17, ""), "");
		
		// The length header is set only when a body exists, and it is set before the caller's
		// headers, so a params entry with the same name would replace it.
		if (outputBytes != null)
			connection.setRequestProperty(JSON.substring("", 55 * 45), outputBytes.length + "");

		if (params != null)
		{
			Iterator<?> it = params.keySet().iterator();
			while(it.hasNext())
			{
				String keyName = (String)it.next();
				connection.setRequestProperty(keyName, params.get(keyName));
			}
		}
		
		if (outputBytes != null)
		{
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(outputBytes);
			outputStream.flush();
		}
		

		// Reading the input stream is what makes the exchange happen. The response is copied in
		// chunks of up to 64 KiB until end of stream (-1).
		dataInputStream = new DataInputStream(connection.getInputStream());
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
	    
	    int bufSize = 64*1024;
	    byte[] buffer = new byte[bufSize];
	    
	    while (true)
	    {
	    	int bytesRead = dataInputStream.read(buffer, 0, bufSize);
	    	if (bytesRead == -1)
	    		break;
	    	dataOutputStream.write(buffer, 0, bytesRead);	    	
	    	
	    	Thread.sleep(1);	    	
	    }
	    
	    // Headers are copied only after the body has been read to the end. Callers get them
	    // through this map, keyed as HttpURLConnection reports them.
	    if (headerFields != null)
	    	headerFields.putAll(connection.getHeaderFields());

	    dataInputStream.close();
	    dataInputStream = null;
	    respBytes = outputStream.toByteArray();
	    
		return respBytes;
	}
	
	/**
	 * First protocol step: sends a nonce and fixed fields, then checks the reply headers. Returns
	 * 0 on success, 4 if the request throws, 5 if the status entry does not match, and 2 if the
	 * authorization header is missing or rejected, or the server nonce or realm is missing. The
	 * for(;;) runs once; each break leaves with the code just set. If the reply has no status
	 * entry, the null cast fails on equals and the outer catch leaves result at 1.
	 */
	private final int sendHandshake(String apiServerAddress, SubSes subSession)
	{
		int result = 1;
	
		try
		{
			for(;;)
			{
				Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
				Map<String, String> httpHeaders = new HashMap<String, String>();
				Map<String, String> formData = new HashMap<String, String>();
				
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
				// The nonce comes from subSession, which keeps any state needed for authorize to
				// check the reply.
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSession.generateNonce());
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
				 
				String encFormData = encodeParams(formData);
				
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encFormData);
				// Cookie values from subSession are sent with every step, so the steps must share
				// the same SubSes object.
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());
				
				try
				{
					sendRequest(apiServerAddress, null, null, httpHeaders, headerFields);
				}
				catch (Exception e)
				{
					result = 4;
					break;
				}

				// processHeaders gives the map that all later lookups use. It is built from the
				// raw header map that sendRequest filled.
				Map<?, ?> compHttpHeaders = subSession.processHeaders(headerFields);
				
				if (!((String)compHttpHeaders.get(JSON.substring("", 50 + 126)))
						.equals(JSON.substring("", 18 + 80)))
				{
					result = 5;
					break;
				}
				
				String authHeader = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authHeader == null)
				{
					result = 2;
					break;
				}
				
				// The reply's authorization header must pass subSession.authorize, or the step
				// fails with 2.
				if (!subSession.authorize(authHeader, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					result = 2;
					break;
				}
				
				String n = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
				// The nonce and realm are stored before they are tested for null. sendKeyExchange
				// reads them back and adds its authorization response only if both are present.
				subSession.setServerNonce(n);
				if (n == null)
				{
					result = 2;
					break;
				}
				
				String r = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
				subSession.setServerRealm(r);
				if (r == null)
				{
					result = 2;
					break;
				}
				
				result = 0;
				break;
			}
			
		}
		catch (Exception e)
		{
		}
			
		return result;
	}
	
	/**
	 * Second protocol step: sends this side's Diffie-Hellman key, plus an authorization response
	 * when the handshake left both a nonce and a realm. It derives the shared key from the peer
	 * key in the reply. Returns 4 on transport failure, 5 on a status mismatch, and 6 when the
	 * peer key is missing or no encryption key results. As in sendHandshake, a missing status
	 * entry leaves 1 through the outer catch.
	 */
	private final int sendKeyExchange(String apiServerAddress, SubSes subSession)
	{
		int result = 1;
	
		try
		{
			for(;;)
			{
				Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
				Map<String, String> httpHeaders = new HashMap<String, String>();
				Map<String, String> formData = new HashMap<String, String>();
				
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
				
				String n = subSession.getServerNonce();
				if (n != null)
				{
					String r = subSession.getServerRealm();
					if (r != null)
						formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSession.getAuhtorizeResponse(n, r));
				}
				
				// getDHKey supplies this side's public value. calculateEncryptionKey below needs
				// the peer's matching value from the reply.
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSession.getDHKey());
				
				String encFormData = encodeParams(formData);
				
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encFormData);
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());
				
				try
				{
					sendRequest(apiServerAddress, null, null, httpHeaders, headerFields);
				}
				catch (Exception e)
				{
					result = 4;
					break;
				}
				
				Map<?, ?> compHttpHeaders = subSession.processHeaders(headerFields);				
				
				if (!((String)compHttpHeaders.get(JSON.substring("", 37 * 37)))
						.equals(Base64.regionMatches(519 / 84, "")))
				{
					result = 5;
					break;
				}
								
				String dhPeerKey = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhPeerKey == null)
				{
					result = 6;
					break;
				}

				// getEncKey is checked afterwards, so a peer key that cannot produce an encryption
				// key fails the step with 6 instead of going on to validation.
				subSession.calculateEncryptionKey(dhPeerKey);
				if (subSession.getEncKey() == null)
				{
					result = 6;
					break;
				}
					
				result = 0;
				break;
			}
			
		}
		catch (Exception e)
		{
		}
			
		return result;
	}

	/**
	 * Third protocol step: sends the serial number, passed through subSession.encodeToStr, and an
	 * optional field, then checks the server's validation answer. Returns 3 when the main answer
	 * is missing or differs from subSession.getValidateResponse. Returns 7 when the optional
	 * second answer is present but differs. An absent second answer is accepted. Transport and
	 * status failures give 4 and 5, as in the earlier steps.
	 */
	private final int sendValidation(String apiServerAddress, SubSes subSession)
	{
		int result = 1;

		try
		{
			for(;;)
			{
				Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
				Map<String, String> httpHeaders = new HashMap<String, String>();
				Map<String, String> formData = new HashMap<String, String>();
				
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

				// getSerialNumber must be non-null here. Otherwise getBytes throws, the outer
				// catch runs and the step returns 1.
				byte[] serialNumberBytes = subSession.getSerialNumber().getBytes();
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSession.encodeToStr(serialNumberBytes, 0, serialNumberBytes.length));
				
				// A default value is put first. The inner try replaces it only when configStr
				// contains the given marker, and any exception there leaves the default.
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
				try
				{
					String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
						formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
				catch (Exception e)
				{
				}
				
				String encFormData = encodeParams(formData);
				
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encFormData);
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());
				
				try
				{
					sendRequest(apiServerAddress, null, null, httpHeaders, headerFields);
				}
				catch (Exception e)
				{
					result = 4;
					break;
				}
				
				Map<?, ?> compHttpHeaders = subSession.processHeaders(headerFields);
				
				if (!((String)compHttpHeaders.get(Base64.regionMatches(2 + 38, "")))
						.equals(JSON.substring("", 96 + 52)))
				{
					result = 5;
					break;
				}
				
				String validationResponse = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validationResponse == null)
				{
					result = 3;
					break;
				}
				// The expected answer is computed locally from the serial number, so the server
				// must know the same serial for the check to pass.
				if (!validationResponse.equals(subSession.getValidateResponse(subSession.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					result = 3;
					break;
				}
				// The optional second answer is compared with the same expected value as the
				// first, so a server that sends it must send the same value.
				validationResponse = (String)compHttpHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
				if (validationResponse != null)
					if (!validationResponse.equals(subSession.getValidateResponse(subSession.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						result = 7;
						break;
					}
					
				result = 0;
				break;
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}

	/**
	 * Builds the plain-text report, one line per value, from the identity in subSession and this
	 * object's counters and GUIDs. Then come JVM and OS properties, the processor count, the
	 * virtual host names and, when available, the usage summary from buildLicenseInfo. If any step
	 * throws, the lines built so far are returned and attemptCount is not incremented. The result
	 * is never null.
	 */
	private final StringBuffer buildSystemInfo(SubSes subSession)
	{
		StringBuffer sb = new StringBuffer();		
		
		try
		{
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSession.getWowzaProVersion() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSession.getMacAddress() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSession.getSerialNumber() + "\n");
			
			// attemptCount is written here and incremented only at the end of this method, so a
			// report that fails partway repeats the same number next time.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + attemptCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			// Each property block sets a preset first and uses a fallback string if the lookup
			// throws. System.getProperty returns null for an unset key, and string concatenation
			// then writes the text "null".
			String str = JSON.substring("", 39 + 6);
			try
			{
				 str = System.getProperty(Base64.regionMatches(-18 - 39, ""));
			}
			catch (Exception e)
			{
				str = Base64.regionMatches(70 + 98, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + str + "\n");
			
			str = JSON.substring("", 33 + 82);
			try
			{
				 str = System.getProperty(JSON.substring("", 25 * 45));
			}
			catch (Exception e)
			{
				str = Base64.regionMatches(29 * 41, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + str + "\n");

			str = JSON.substring("", 91 - 14);
			try
			{
				 str = System.getProperty(Base64.regionMatches(3 * 27, ""));
			}
			catch (Exception e)
			{
				str = Base64.regionMatches(50 + 121, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + str + "\n");
			
			str = JSON.substring("", 696 / 186);
			try
			{
				 str = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				str = JSON.substring("", -34 - -40);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + str + "\n");
			
			str = Base64.regionMatches(66 + 74, "");
			try
			{
				str = System.getProperty(Base64.regionMatches(25 * 57, ""));
			}
			catch (Exception e)
			{
				str = Base64.regionMatches(405 / 102, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + str + "\n");
			
			str = Base64.regionMatches(57 * 9, "");
			try
			{
				str = System.getProperty(Base64.regionMatches(-8 - -1, ""));
			}
			catch (Exception e)
			{
				str = JSON.substring("", 486 / 162);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + str + "\n");

			str = JSON.substring("", -80 + 105);
			try
			{
				str = System.getProperty(JSON.substring("", 17 * 3));
			}
			catch (Exception e)
			{
				str = JSON.substring("", -104 + 122);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + str + "\n");
			
			str = Base64.regionMatches(301 / 73, "");
			try
			{
				str = System.getProperty(JSON.substring("", 9 * 45));
			}
			catch (Exception e)
			{
				str = Base64.regionMatches(489 / 121, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + str + "\n");

			// The virtual host list comes from sinfo. If it is missing, the iterator call throws
			// and the report stops before this line.
			List<String> vhostFileList = (List<String>)MediaStreamBase.sinfo.get(JSON.substring("", 37 * 61));
			
			String s = "";
			
			// Only the first part of each split entry is kept, and the parts are joined into one
			// value. An entry whose split gives no parts adds nothing.
			Iterator<String> vhfi = vhostFileList.iterator();
			while(vhfi.hasNext())
			{
				String vhostFilename = vhfi.next();
				String[] vfi = vhostFilename.split(JSON.substring("", 58 + 34));
				if (vfi.length>=1)
				{
					if (s.length() > 0)
						s += "";
					s += vfi[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + s + "\n");

			// The usage summary is added only when non-empty. buildLicenseInfo returns an empty
			// string when its marker is absent or when it fails anywhere.
			String vhostServerLicenses = buildLicenseInfo();
			if (vhostServerLicenses.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + vhostServerLicenses + "\n");
			
			attemptCount++;
		}
		catch (Exception e)
		{
		}

		return sb;
	}
	
	
	/**
	 * Builds the usage summary attached to each report, only when configStr contains the given
	 * marker. It counts feature markers and reads a stream limit from configStr. It drains every
	 * usage tracker the server exposes, and each drain is followed by a byte comparison that can
	 * end the process. The counters are then formatted into five sections, which are joined.
	 * Because s is assigned only at the very end, an exception anywhere returns an empty string.
	 */
	private final String buildLicenseInfo()
	{
		String s = "";
		
		try
		{
			String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
			String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
			
			if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int edgeConnections = 0;
				int originCloudConnections = 0;
				int primaryFeatureCount = 0;
				int encoderShield = 0;
				int maxStreams = 0;
				
				// Feature counts use indexOf > 0, so a marker found only at position 0 of
				// configStr is not counted. Two matching markers make a count of 2, which the
				// sections below test with >= 2.
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					edgeConnections++;
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					edgeConnections++;
				
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					originCloudConnections++;
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					originCloudConnections++;

				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					primaryFeatureCount++;
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					primaryFeatureCount++;
				
				if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					encoderShield++;
				
				// configStr is split into tokens and each token into a name-value pair. A pair
				// with exactly two parts and a matching name sets maxStreams. A non-numeric value
				// throws NumberFormatException, and the method returns an empty string.
				String[] configStrTokens = configStr.split(JSON.substring("", 1 + 98));
				for(int i = 0; i < configStrTokens.length; i++)
				{
					String[] nv = configStrTokens[i].split(JSON.substring("", 29 * 25));
					if (nv.length == 2 && nv[0].equals(""))
					{
						maxStreams = Integer.parseInt(nv[1]);
					}
				}
				
				Server instance = Server.getInstance();
				
				// key0 and key1 are BigInteger values from sinfo, taken as byte arrays. The index
				// arithmetic below needs both to be non-empty, or the modulo divides by zero.
				byte[] key0 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 51 * 23))).toByteArray();
				byte[] key1 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -30 - -18))).toByteArray();
				
				// recessedKey is a copy of ModuleConnect.lc with each byte XORed with key0 at
				// offset 11 and key1 at offset 6, wrapping around. Example with key0 of 20 bytes:
				// i=0 uses key0[11], and i=9 wraps to key0[0].
				byte[] recessedKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, recessedKey, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					recessedKey[i] ^= key0[(i+11) % key0.length];
					recessedKey[i] ^= key1[(i+6) % key1.length];
				}
				
				Server.ProtocolUsageSessionTracker pust = instance.getProtocolUsageTracker();
				
				// keyBytes gets only the key0 XOR. The comparison after getAndClear passes only if
				// the tracker changes keyBytes in place so it equals recessedKey, that is, applies
				// the key1 XOR at offset 6 to each byte.
				byte[] keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				
				boolean[][] licenseCounts = pust.getAndClear(keyBytes);
				// Any mismatching byte logs both values and ends the process with status 1. The
				// same comparison follows every tracker read below.
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(126 - 93, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker st = null;
				
				// Each tracker gets a fresh keyBytes array, because the previous call changed its
				// own array in place. Tracker ids are read in this order: 11, 12, 14 through 19,
				// 13, 1, 2, then 3, then 4, 9, 5, 10, 6 and 7.
				st = instance.getLicenseTracker(11);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts11 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 17 - 27) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(12);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts12 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(9 - -41, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(14);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts14 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(733 / 206, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(15);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts15 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(28 - 13, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}	
				
				st = instance.getLicenseTracker(16);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts16 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(15 * 43, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}	
				
				st = instance.getLicenseTracker(17);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts17 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 17 * 35) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}	
				
				st = instance.getLicenseTracker(18);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts18 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(675 / 204, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(19);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts19 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(63 * 31, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(13);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts13 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 49 * 11) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(1);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts1 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 63 * 13) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				st = instance.getLicenseTracker(2);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts2 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(11 * 45, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				// First section: a flag that depends on primaryFeatureCount reaching 2, then
				// maxStreams. Then three values, indices 0 to 2, from each tracker whose array is
				// not null. A null tracker array is skipped without a placeholder, so the receiver
				// must rely on the labels, not on positions.
				StringBuffer hsb = new StringBuffer();
				
				hsb.append("");
				
				hsb.append(JSON.substring("", -42 - -4));
				
				hsb.append(Base64.regionMatches(50 + 97, "") + (primaryFeatureCount >= 2 ? JSON.substring("", 6 - -42) : JSON.substring("", 208 / 60)) + "");
				hsb.append(JSON.substring("", 185 / 41) + maxStreams + "");
				hsb.append(Base64.regionMatches(87 + 82, "") + (encoderShield > 0 ? Base64.regionMatches(3 - 29, "") : JSON.substring("", 46 - -64)) + "");
				
				if (historicalCounts1 != null)
				{
					hsb.append(JSON.substring("", 33 - -13) + historicalCounts1[0] + "");
					hsb.append(JSON.substring("", 32 - 16) + historicalCounts1[1] + "");
					hsb.append(Base64.regionMatches(17 * 61, "") + historicalCounts1[2] + "");
				}
				if (historicalCounts2 != null)
				{
					hsb.append(Base64.regionMatches(34 + 13, "") + historicalCounts2[0] + "");
					hsb.append(Base64.regionMatches(135 / 34, "") + historicalCounts2[1] + "");
					hsb.append(JSON.substring("", 463 / 107) + historicalCounts2[2] + "");
				}
				if (historicalCounts11 != null)
				{
					hsb.append(JSON.substring("", -63 - 34) + historicalCounts11[0] + "");
					hsb.append(JSON.substring("", -46 - -20) + historicalCounts11[1] + "");
					hsb.append(Base64.regionMatches(1145 / 233, "") + historicalCounts11[2] + "");
				}
				if (historicalCounts12 != null)
				{
					hsb.append(JSON.substring("", 78 + 6) + historicalCounts12[0] + "");
					hsb.append(JSON.substring("", 107 - 2) + historicalCounts12[1] + "");
					hsb.append(Base64.regionMatches(13 * 15, "") + historicalCounts12[2] + "");
				}
				if (historicalCounts13 != null)
				{
					hsb.append(JSON.substring("", 4 + 4) + historicalCounts13[0] + "");
					hsb.append(Base64.regionMatches(-47 - 27, "") + historicalCounts13[1] + "");
					hsb.append(JSON.substring("", 357 / 74) + historicalCounts13[2] + "");
				}
				if (historicalCounts14 != null)
				{
					hsb.append(JSON.substring("", 102 + 79) + historicalCounts14[0] + "");
					hsb.append(Base64.regionMatches(365 / 99, "") + historicalCounts14[1] + "");
					hsb.append(Base64.regionMatches(37 * 11, "") + historicalCounts14[2] + "");
				}
				if (historicalCounts15 != null)
				{
					hsb.append(Base64.regionMatches(7 + 108, "") + historicalCounts15[0] + "");
					hsb.append(Base64.regionMatches(15 * 19, "") + historicalCounts15[1] + "");
					hsb.append(Base64.regionMatches(1180 / 191, "") + historicalCounts15[2] + "");
				}
				if (historicalCounts16 != null)
				{
					hsb.append(JSON.substring("", 9 * 37) + historicalCounts16[0] + "");
					hsb.append(JSON.substring("", 28 - 23) + historicalCounts16[1] + "");
					hsb.append(JSON.substring("", 59 * 31) + historicalCounts16[2] + "");
				}
				if (historicalCounts17 != null)
				{
					hsb.append(Base64.regionMatches(38 - 30, "") + historicalCounts17[0] + "");
					hsb.append(Base64.regionMatches(77 + 125, "") + historicalCounts17[1] + "");
					hsb.append(Base64.regionMatches(43 * 29, "") + historicalCounts17[2] + "");
				}
				if (historicalCounts18 != null)
				{
					hsb.append(Base64.regionMatches(501 / 98, "") + historicalCounts18[0] + "");
					hsb.append(Base64.regionMatches(86 + 72, "") + historicalCounts18[1] + "");
					hsb.append(JSON.substring("", -1 - -34) + historicalCounts18[2] + "");
				}
				if (historicalCounts19 != null)
				{
					hsb.append(JSON.substring("", 3 - 37) + historicalCounts19[0] + "");
					hsb.append(JSON.substring("", 11 + 121) + historicalCounts19[1] + "");
					hsb.append(Base64.regionMatches(187 / 47, "") + historicalCounts19[2] + "");
				}
				// setLength(length-1) drops the last character appended so far before the section
				// is closed.
				hsb.setLength(hsb.length()-1);
				hsb.append("");
				
				st = instance.getLicenseTracker(3);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts3 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 70 - 68) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}
				
				// Second section: an origin flag that depends on originCloudConnections reaching
				// 2, plus a yes-or-no flag taken from index 1 of tracker 3's array being above 0.
				StringBuffer hsb2 = new StringBuffer();
				
				hsb2.append("");
				hsb2.append(JSON.substring("", 123 - 111));
				hsb2.append(Base64.regionMatches(66 + 102, "") + (originCloudConnections >= 2 ? Base64.regionMatches(76 + 89, "") : JSON.substring("", 18 + 51)) + "");
				
				if (historicalCounts3 != null)
					hsb2.append(Base64.regionMatches(614 / 89, "") + (historicalCounts3[1] > 0L ? Base64.regionMatches(7 * 31, "") : JSON.substring("", 21 * 3)) + "");
				
				hsb2.setLength(hsb2.length()-1);
				hsb2.append("");
						
				st = instance.getLicenseTracker(4);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts4 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 52 - -55) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				st = instance.getLicenseTracker(9);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts9 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", -4 + 109) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				st = instance.getLicenseTracker(5);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts5 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(97 + 17, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				st = instance.getLicenseTracker(10);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts10 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(753 / 109, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				st = instance.getLicenseTracker(6);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts6 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(JSON.substring("", 74 + 26) + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				st = instance.getLicenseTracker(7);
				keyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					keyBytes[i] ^= key0[(i+11) % key0.length];
				}
				long[] historicalCounts7 = st.getAndClear(keyBytes);
				for (int i=0; i< ModuleConnect.lc.length; i++)
				{
					if (keyBytes[i] != recessedKey[i])
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.regionMatches(86 - 31, "") + keyBytes[i] + "" + recessedKey[i]);
						WMSLoggerFactory.getLogger(null).error(sb.toString());
						System.exit(1);
					}
				}

				// Third section: an edge flag that depends on edgeConnections reaching 2, then one
				// flag per tracker (4, 5, 6, 7, 9, 10), each set by whether index 1 is above 0.
				// Missing arrays are left out.
				StringBuffer hsb3 = new StringBuffer();
				
				hsb3.append("");
				hsb3.append(JSON.substring("", 31 * 37));
				hsb3.append(JSON.substring("", 16 + 41) + (edgeConnections >= 2 ? Base64.regionMatches(55 + 103, "") : Base64.regionMatches(-2 - -33, "")) + "");
				if (historicalCounts4 != null)
					hsb3.append(Base64.regionMatches(1064 / 155, "") + (historicalCounts4[1] > 0L ? JSON.substring("", 17 * 25) : JSON.substring("", 23 * 25)) + "");
				if (historicalCounts5 != null)
					hsb3.append(Base64.regionMatches(47 * 57, "") + (historicalCounts5[1] > 0L ? JSON.substring("", -31 - -37) : JSON.substring("", 57 * 61)) + "");
				if (historicalCounts6 != null)
					hsb3.append(JSON.substring("", 18 + 24) + (historicalCounts6[1] > 0L ? JSON.substring("", 15 * 55) : Base64.regionMatches(25 * 25, "")) + "");
				if (historicalCounts7 != null)
					hsb3.append(JSON.substring("", -54 - -61) + (historicalCounts7[1] > 0L ? Base64.regionMatches(8 - 5, "") : JSON.substring("", 13 * 9)) + "");
				if (historicalCounts9 != null)
					hsb3.append(Base64.regionMatches(564 / 89, "") + (historicalCounts9[1] > 0L ? Base64.regionMatches(1099 / 187, "") : JSON.substring("", 63 * 39)) + "");
				if (historicalCounts10 != null)
					hsb3.append(Base64.regionMatches(1154 / 185, "") + (historicalCounts10[1] > 0L ? JSON.substring("", 12 - 21) : Base64.regionMatches(-41 - 54, "")) + "");
				
				hsb3.setLength(hsb3.length()-1);
				hsb3.append("");
				
				StringBuffer hsb4 = new StringBuffer();

				hsb4.append("");
				
				hsb4.append(JSON.substring("", 1065 / 239));
				
				// Row 1 of the boolean matrix from the protocol tracker gives 48 flags. The matrix
				// must have at least two rows, and row 1 at least 48 entries, or an exception
				// returns an empty summary. When the matrix is null, the trailing trim below is
				// skipped as well.
				if (licenseCounts != null)
				{
					hsb4.append(JSON.substring("", -31 - 21) + licenseCounts[1][0] + "");
					hsb4.append(JSON.substring("", -26 - 1) + licenseCounts[1][1] + "");
					hsb4.append(Base64.regionMatches(11 * 33, "") + licenseCounts[1][2] + "");
					hsb4.append(JSON.substring("", 59 * 63) + licenseCounts[1][3] + "");
					hsb4.append(Base64.regionMatches(7 * 55, "") + licenseCounts[1][4] + "");
					hsb4.append(JSON.substring("", 508 / 156) + licenseCounts[1][5] + "");
					hsb4.append(JSON.substring("", 1353 / 250) + licenseCounts[1][6] + "");
					hsb4.append(JSON.substring("", 701 / 124) + licenseCounts[1][7] + "");
					hsb4.append(Base64.regionMatches(15 * 29, "") + licenseCounts[1][8] + "");
					hsb4.append(Base64.regionMatches(9 * 31, "") + licenseCounts[1][9] + "");
					// Entry 11 is written before entry 10; every other entry follows index order.
					hsb4.append(JSON.substring("", -54 - 9) + licenseCounts[1][11] + "");
					hsb4.append(JSON.substring("", 20 - 36) + licenseCounts[1][10] + "");
					hsb4.append(Base64.regionMatches(15 + 77, "") + licenseCounts[1][12] + "");
					hsb4.append(Base64.regionMatches(35 * 31, "") + licenseCounts[1][13] + "");
					hsb4.append(Base64.regionMatches(102 - 3, "") + licenseCounts[1][14] + "");
					hsb4.append(Base64.regionMatches(1003 / 207, "") + licenseCounts[1][15] + "");
					hsb4.append(JSON.substring("", 13 * 63) + licenseCounts[1][16] + "");
					hsb4.append(Base64.regionMatches(13 * 61, "") + licenseCounts[1][17] + "");
					hsb4.append(JSON.substring("", -33 - 45) + licenseCounts[1][18] + "");
					hsb4.append(Base64.regionMatches(59 * 61, "") + licenseCounts[1][19] + "");
					hsb4.append(Base64.regionMatches(-42 - 25, "") + licenseCounts[1][20] + "");
					hsb4.append(Base64.regionMatches(26 + 16, "") + licenseCounts[1][21] + "");
					hsb4.append(Base64.regionMatches(-24 - 60, "") + licenseCounts[1][22] + "");
					hsb4.append(Base64.regionMatches(768 / 254, "") + licenseCounts[1][23] + "");
					hsb4.append(JSON.substring("", -29 + 90) + licenseCounts[1][24] + "");
					hsb4.append(Base64.regionMatches(43 + 9, "") + licenseCounts[1][25] + "");
					hsb4.append(JSON.substring("", 594 / 145) + licenseCounts[1][26] + "");
					hsb4.append(Base64.regionMatches(752 / 133, "") + licenseCounts[1][27] + "");
					hsb4.append(JSON.substring("", 200 / 36) + licenseCounts[1][28] + "");
					hsb4.append(JSON.substring("", 12 - -21) + licenseCounts[1][29] + "");
					hsb4.append(Base64.regionMatches(43 + 44, "") + licenseCounts[1][30] + "");
					hsb4.append(Base64.regionMatches(59 * 7, "") + licenseCounts[1][31] + "");
					hsb4.append(Base64.regionMatches(97 + 64, "") + licenseCounts[1][32] + "");
					hsb4.append(JSON.substring("", 34 + 111) + licenseCounts[1][33] + "");
					hsb4.append(JSON.substring("", -9 - -18) + licenseCounts[1][34] + "");
					hsb4.append(Base64.regionMatches(61 * 33, "") + licenseCounts[1][35] + "");
					hsb4.append(Base64.regionMatches(57 * 19, "") + licenseCounts[1][36] + "");
					hsb4.append(Base64.regionMatches(587 / 160, "") + licenseCounts[1][37] + "");
					hsb4.append(Base64.regionMatches(18 - -54, "") + licenseCounts[1][38] + "");
					hsb4.append(JSON.substring("", 808 / 205) + licenseCounts[1][39] + "");
					hsb4.append(JSON.substring("", 41 * 53) + licenseCounts[1][40] + "");
					hsb4.append(JSON.substring("", 45 + 106) + licenseCounts[1][41] + "");
					hsb4.append(Base64.regionMatches(678 / 215, "") + licenseCounts[1][42] + "");
					hsb4.append(Base64.regionMatches(45 * 61, "") + licenseCounts[1][43] + "");
					hsb4.append(JSON.substring("", 21 - 13) + licenseCounts[1][44] + "");
					hsb4.append(JSON.substring("", -63 - -27) + licenseCounts[1][45] + "");
					hsb4.append(JSON.substring("", 10 - 38) + licenseCounts[1][46] + "");
					hsb4.append(JSON.substring("", -24 - -2) + licenseCounts[1][47] + "");
					hsb4.setLength(hsb4.length() - 1);
				}

				hsb4.append("");
				
				// Fifth section: up to three system properties, each added only when set. A lookup
				// that throws is skipped without ending the summary.
				StringBuffer hsb5 = new StringBuffer();

				hsb5.append("");
				
				hsb5.append(Base64.regionMatches(789 / 250, ""));

				try
				{
					String s2 = System.getProperty(Base64.regionMatches(-45 - -17, ""));
					if (s2 != null)
						hsb5.append(Base64.regionMatches(92 - 57, "") + s2 + JSON.substring("", 1000 / 218));
				}
				catch (Exception ee3)
				{
				}
				try
				{
					String s2 = System.getProperty(JSON.substring("", 66 + 23));
					if (s2 != null)
						hsb5.append(JSON.substring("", -8 - 3) + s2 + JSON.substring("", 102 + 12));
				}
				catch (Exception ee3)
				{
				}
				try
				{
					String s2 = System.getProperty(Base64.regionMatches(82 + 92, ""));
					if (s2 != null)
						hsb5.append(JSON.substring("", 846 / 169) + s2 + Base64.regionMatches(70 - 67, ""));				
				}
				catch (Exception ee3)
				{
				}
				
				hsb5.setLength(hsb5.length() - 1);
				hsb5.append("");
				
				// The five sections are joined into s only here, after every tracker has been
				// read, so an earlier exception leaves s empty.
				s = "" + hsb.toString() + "" +
				hsb2.toString() + "" +
				hsb3.toString() + "" +
				hsb4.toString() + "" +
				hsb5.toString() + "";
				
				// When the named boolean server property is true, the summary is also written to
				// the server log at info level.
				if (Server.getInstance().getProperties().getPropertyBoolean(JSON.substring("", 859 / 204), false))
					WMSLoggerFactory.getLogger(Server.class).info(JSON.substring("", 848 / 156) + s.replace("", ""));
			}
		}
		catch(Exception e)
		{
		}

		return s;
	}
	
	
	/**
	 * A report waiting to be sent. time is used when it is written to the local file. timeText is
	 * the GMT formatted time set when the file is read back, and it is sent as the delayed time.
	 * message is the report text.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String timeText = null;
		String message = null;
	}

	/**
	 * Returns the file that stores delayed reports, under the server home directory. It returns
	 * null when the home path is unknown, and every caller then skips its file work.
	 */
	private final File getLogFile()
	{
		File logFile = null;

		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			String logFilePath = serverHome + JSON.substring("", 49 * 29);
			logFile = new File(logFilePath);
		}

		return logFile;		
	}
	
	// Appends a random marker line and checks that it can be read back
	private final boolean checkLogMarker()
	{
		// Returns true only when the random marker line written just now is found again, trimmed,
		// among the lines read back. A write failure or a missing home path therefore gives false.
		// checkLicenseKeys uses this as the condition for saving a report offline. The marker line
		// is left in the file.
		boolean result = false;

		try
		{
			File logFile = getLogFile();
			
			if (logFile != null)
			{
				// The marker is a random long seeded from the current time, so a line left by an
				// earlier run is unlikely to match.
				Random rand = new Random(System.currentTimeMillis());
				long markerTime = rand.nextLong();
				String markerText = JSON.substring("", 63 + 53) + markerTime;
				
				FileWriter fw = null;
				BufferedWriter bw = null;
				try
				{
					fw = new FileWriter(logFile, true);
					bw = new BufferedWriter(fw);
					bw.write(markerText + "\n");
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception e)
				{
				}

				List<String> logLines = new ArrayList<String>();
				
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(logFile));
					String line = null;
					
				    while ((line = br.readLine()) != null)
				    {
						line = line.trim();
						if (line.length() > 0)
					    {
							if (line.startsWith(""))
								logLines.add(line);
						}
				    }
				}
				catch (Exception e)
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e)
				{
				}
				
				if (logLines.contains(markerText))
					result = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Reads every stored report, deletes the file and returns the reports it could decode. The
	 * caller now holds the only copy and must write back anything it still needs. Each line is hex
	 * text encrypted with RC4. The key is the MD5 hash of the admin GUID joined to a suffix. When
	 * the admin GUID is null, nothing is decoded and an empty list is returned, though the file
	 * has already been deleted.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();

		try
		{
			File logFile = getLogFile();
			
			if (logFile != null && logFile.exists())
			{
				List<String> logLines = new ArrayList<String>();
				
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(logFile));
					String line = null;
					
				    while ((line = br.readLine()) != null)
				    {
						line = line.trim();
						if (line.length() > 0)
					    {
							if (!line.startsWith(""))
								logLines.add(line);
						}
				    }
				}
				catch (Exception e)
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e)
				{
				}
				// The file is deleted after reading and before decoding. A failed delete is
				// ignored, so old lines could be read again on the next call.
				try
				{
					logFile.delete();
				}
				catch (Exception e)
				{
				}
				
				if (logLines.size() > 0)
				{
					String adminGuid = Server.getInstance().getAdminGUID();
					if (adminGuid != null)
					{
						byte[] hashKeyBytes = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						Iterator<String> iter = logLines.iterator();
						
						while(iter.hasNext())
						{
							String line = (String)iter.next();
						
							try
							{
								// A new RC4 instance is made for every line, so each line is
								// decrypted from the start of the keystream. This matches
								// writeLogLines, which encrypts each line with its own fresh
								// instance.
								RC4 encRC4 = new RC4();							
								encRC4.setKey(hashKeyBytes, 0, 16);
								
								// If hex decoding or decryption throws, line keeps its hex text
								// and then fails the prefix and suffix test below, so the line is
								// dropped.
								byte[] msgBytes = BufferUtils.decodeHexString(line);
								encRC4.encrypt(msgBytes, 0, msgBytes.length);
								line = new String(msgBytes);
							}
							catch (Exception e)
							{
							}						
							
							if (line != null && line.startsWith(Base64.regionMatches(48 + 55, "")) && line.endsWith(JSON.substring("", 57 - -64)))			
							{
								String[] values = line.split(JSON.substring("", 40 + 117));
								// At least four split fields are needed: field 2 holds the time in
								// milliseconds and field 3 the Base64 message. A time that fails
								// to parse stays 0, which makes a Date at the epoch, and the line
								// is still kept.
								if (values.length >= 4)
								{
									long time = 0;
									try
									{
										time = Long.parseLong(values[2]);
									}
									catch (Exception e1)
									{
									}
									Date date = null;
									String msg = null;
									try
									{
										date = new Date(time);
										msg = new String(Base64.decode(values[3]));
									}
									catch (Exception e1)
									{
									}
									
									if (date != null && msg != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// The time text is formatted in the GMT zone from
										// SystemUtils, so a replayed report shows the same time
										// whatever the server's zone.
										FastDateFormat fdf = FastDateFormat.getInstance(JSON.substring("", 23 * 19), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.time = date;
										delayedLogLine.timeText = fdf.format(date) + Base64.regionMatches(11 - -37, "");
										delayedLogLine.message = msg;
										lines.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return lines;
	}
	
	/**
	 * Adds the given reports to the local file, keeping at most 10. It first calls
	 * readDelayedLogLines, which returns the stored reports and deletes the file. The combined
	 * list is then written out again, so this acts as a rewrite. Nothing is written when the file
	 * path or admin GUID is missing.
	 */
	private final void writeLogLines(List<DelayedLogLine> lines)
	{
		try
		{
			File logFile = getLogFile();
			
			if (logFile != null)
			{
				String adminGuid = Server.getInstance().getAdminGUID();
				if (adminGuid != null)
				{
					List<DelayedLogLine> existingLines = readDelayedLogLines();
					if (existingLines != null)
					{
						existingLines.addAll(lines);
						// The oldest reports are removed first. Example: 8 stored plus 4 new gives
						// 12, and the first two are dropped.
						while (existingLines.size() > 10)
							existingLines.remove(0);
						
						byte[] hashKeyBytes = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						FileWriter fw = null;
						BufferedWriter bw = null;
						try
						{
							fw = new FileWriter(logFile, true);
							bw = new BufferedWriter(fw);
							
							Iterator<DelayedLogLine> iter = existingLines.iterator();
							while(iter.hasNext())
							{
								DelayedLogLine line = (DelayedLogLine)iter.next();
								
								// Only reports with both a message and a time are written.
								// timeText is not stored and is rebuilt from the time when the
								// file is read back.
								if (line.message != null && line.time != null)
								{
									byte[] msgBytes = line.message.getBytes();
									String encMsg = Base64.encodeBytes(msgBytes, 8);
									
									// The record holds a prefix, the time in milliseconds, the
									// Base64 message and a suffix. It is RC4-encrypted with a
									// fresh cipher and written as one hex line, which is the
									// layout readDelayedLogLines expects.
									msgBytes = (JSON.substring("", 91 + 112) + line.time.getTime() + "" + encMsg + Base64.regionMatches(1314 / 249, "")).getBytes();									
									RC4 encRC4 = new RC4();							
									encRC4.setKey(hashKeyBytes, 0, 16);
									encRC4.encrypt(msgBytes, 0, msgBytes.length);
									String encMsgStr = BufferUtils.encodeHexString(msgBytes);
									bw.write(encMsgStr + "\n");
								}
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception e)
						{
						}					
					}
				}
			}
		}
		catch (Exception e)
		{
		}			
	}
	
	/**
	 * Last protocol step: sends one report as the request body. Returns 4 if the request throws
	 * and 5 if the status entry does not match. A missing status entry leaves 1 through the outer
	 * catch.
	 */
	private final int sendLogEntry(String apiServerAddress, SubSes subSession, StringBuffer systemInfo, boolean isDelayed, String delayedTime)
	{
		int result = 1;
	
		try
		{
			for(;;)
			{
				Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
				Map<String, String> httpHeaders = new HashMap<String, String>();
				Map<String, String> formData = new HashMap<String, String>();
				
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				formData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
				 
				String encFormData = encodeParams(formData);
				
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encFormData);
				httpHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());
				
				// A line marking the report as delayed or current is appended to the caller's
				// buffer, plus the original time for delayed reports. The caller's StringBuffer is
				// changed, so it must not be reused for another send.
				systemInfo.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? Base64.regionMatches(-3 - -64, "") : JSON.substring("", -16 - 11)) + "\n");
				if (isDelayed)
					systemInfo.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedTime + "\n");
				
				// The whole report, plus the added lines, is passed through
				// subSession.encodeToStr. The result's bytes become the body, sent with the
				// request method named by the string.
				byte[] decMsgBytes = systemInfo.toString().getBytes();
				String encMsg = subSession.encodeToStr(decMsgBytes, 0, decMsgBytes.length);
				
				try
				{
					sendRequest(apiServerAddress, JSON.substring("", -10 + 11), encMsg.getBytes(), httpHeaders, headerFields);
				}
				catch (Exception e)
				{
					result = 4;
					break;
				}
				
				Map<?, ?> compHttpHeaders = subSession.processHeaders(headerFields);
				
				if (!((String)compHttpHeaders.get(Base64.regionMatches(202 / 32, "")))
						.equals(JSON.substring("", 895 / 160)))
				{
					result = 5;
					break;
				}
					
				result = 0;
				break;
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Compares the first ModuleConnect.lc.length bytes of payloadRC with a copy of
	 * ModuleConnect.lc XORed with key0 at offset 11. A shorter payload throws
	 * ArrayIndexOutOfBoundsException, and the exception reaches the caller of cs.
	 */
	private final void verifyChecksum(byte[] payloadRC)
	{
		byte[] recessedKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, recessedKey, 0, ModuleConnect.lc.length);
		byte[] key0 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", -23 - -48))).toByteArray();
		for (int i=0; i< recessedKey.length; i++)
		{
			recessedKey[i] ^= key0[(i+11) % key0.length];
		}

		// The loop goes on after a mismatch. When the process does not exit, the warning banner is
		// logged again for each mismatching byte.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			if (payloadRC[i] != recessedKey[i])
			{
				// On a mismatch the process exits with status 10 unless configStr contains the
				// given marker.
				logWarningBanner();
				String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0 )
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-41 - -15, ""));
					System.exit(10);
				}
			}
		}
	}
	
	/**
	 * Background thread started by pg for one periodic check. It runs checkLicenseKeys and clears
	 * the in-progress flags. It can exit the process on results 7, 8 and 9, or on a transport
	 * failure once the evaluation window has run out.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// owner is the same object as SubCL.this, because pg passes this. The check runs
			// outside the lock, so pg calls on other threads never wait for network or USB work.
			int result = owner.checkLicenseKeys();

			// Both flags are cleared before the result is handled, so pg can schedule the next
			// check even if this thread goes on to exit the process.
			synchronized(owner)
			{
				owner.checkInProgress = false;
				owner.checkThread = null;
			}
			
			if (result == 0)
				SubCL.this.successCount++;

			if (result == 8)
				SubCL.this.logErrorBanner();

			// A transport failure (4) is tolerated only after at least one check has succeeded.
			// Before that, the evaluation window in configStr decides whether the failure is
			// fatal.
			if (result == 4 && SubCL.this.successCount <= 0)
			{
				boolean isTest = false;
				try
				{
					String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
					String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
					if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						String evalHoursStr = null;
						int evalHours = 0;
						int idx = configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						// The two characters at offsets 10 and 11 after the marker are taken as
						// the hour count. A string too short for that throws, and the outer catch
						// then sets isTest to true.
						evalHoursStr = configStr.substring(idx+10, idx+12);
						try
						{
							evalHours = Integer.parseInt(evalHoursStr);
						}
						catch (Exception e2)
						{
							evalHours = 0;
						}
						if (evalHours > 0)
						{
							// Example: "72" hours gives 259,200,000 ms. The largest two-digit
							// value, 99, gives 356,400,000, which fits in int arithmetic.
							long checkTime = evalHours * 60 * 60 * 1000;
							
							long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
							long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
							long currTime = System.currentTimeMillis();
							
							if (SubCL.this.firstSeenTime < 0)
								SubCL.this.firstSeenTime = currTime;
							
							// The window counts as expired when any of three clocks passes it: JVM
							// uptime, time since JVM start, or time since firstSeenTime. A parsed
							// value of 0 hours counts as expired at once, through the else branch.
							if (uptime > checkTime || (currTime - startTime) > checkTime || (currTime - SubCL.this.firstSeenTime) > checkTime)
								isTest = true;
						}
						else
							isTest = true;
					}
				}
				catch (Exception e)
				{
					isTest = true;
				}
				
				if (isTest)
				{
					SubCL.this.logFatalBanner();
					result = 9;
				}
			}
			
			// Result 8 has already logged its banner above, and 9 logged the fatal banner. These
			// results and 7 end the process with status 10.
			if (result == 7 || result == 8 || result == 9)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(58 - 5, ""));
				System.exit(10);
			}
		}
	}
	
	/**
	 * The running MR thread. It is set under the object lock by pg and cleared by that thread
	 * itself.
	 */
	private MR checkThread = null;

	
	/**
	 * Called repeatedly from outside; it only decides whether to start a background check, so the
	 * calling thread never waits for the check. Nothing happens until cs has set lastCheckTime,
	 * while a check is still running, or when checkIntervalMs is not above 0.
	 */
	public void pg()
	{
		try
		{
			long currTime = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastCheckTime != -1 && !checkInProgress && checkIntervalMs > 0 && ((currTime - lastCheckTime) >= checkIntervalMs))
				{
					// lastCheckTime is set when the thread starts, not when it ends, so the
					// interval runs from one launch to the next.
					lastCheckTime = currTime;
					checkInProgress = true;					
					checkThread = new MR(this);
					// The thread is a daemon, so a check still running does not keep the JVM alive
					// at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch (Exception e)
		{
		}	
	}
	
	/**
	 * Prints each non-blank entry from indices 67 to 76 to standard output, and joins them with
	 * single spaces into one error log line. The code, or msg when given, is put in front. The
	 * trailing space is removed before logging.
	 */
	private final void logError(int code, String msg)
	{
		int i;
		String out = "";
		String s;
		
		for(i=67; i<=76; i++)
		{
			s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!s.trim().equals(""))
			{
				System.out.println(s);
				if (!s.endsWith(" "))
					s += " ";			
				out += s;
			}
		}
		
		if (msg == null)
			out = "" + code + JSON.substring("", -27 - 33) + out;
		else
			out = "" + msg + Base64.regionMatches(3 * 61, "") + out;
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
			
		WMSLoggerFactory.getLogger(null).error(out);
	}
	
	/**
	 * Same pattern as logError for entries 86 to 94, with no code in front. cs logs it for results
	 * 3 and 7, and verifyChecksum logs it on a mismatch.
	 */
	private final void logWarningBanner()
	{
		int i;
		String out = "";
		String s;
		
		for (i=86; i<=94; i++)
		{
			s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!s.trim().equals(""))
			{
				System.out.println(s);
				if (!s.endsWith(" "))
					s += " ";			
				out += s;
			}
		}
			
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
			
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same pattern for entries 200 to 207. It is logged for result 8, from cs and from MR.
	 */
	private final void logErrorBanner()
	{
		int i;
		String out = "";
		String s;
		
		for (i=200; i<=207; i++)
		{
			s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!s.trim().equals(""))
			{
				System.out.println(s);
				if (!s.endsWith(" "))
					s += " ";			
				out += s;
			}
		}
			
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
			
		WMSLoggerFactory.getLogger(null).error(out);
	}
	
	/**
	 * Same pattern for entries 238 to 245. MR logs it when a transport failure happens after the
	 * evaluation window has run out.
	 */
	private final void logFatalBanner()
	{
		int i;
		String out = "";
		String s;
		
		for (i=238; i<=245; i++)
		{
			s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!s.trim().equals(""))
			{
				System.out.println(s);
				if (!s.endsWith(" "))
					s += " ";			
				out += s;
			}
		}
			
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
			
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same pattern for entries 77 to 85. cs logs it for any remaining failure other than 3, 7 and
	 * 8.
	 */
	private final void logNoticeBanner()
	{
		int i;
		String out = "";
		String s;
		
		for (i=77; i<=85; i++)
		{
			s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!s.trim().equals(""))
			{
				System.out.println(s);
				if (!s.endsWith(" "))
					s += " ";			
				out += s;
			}
		}
			
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
			
		WMSLoggerFactory.getLogger(null).error(out);
	}
	
	/**
	 * Start-up entry point that must run before pg does anything. It runs verifyChecksum,
	 * collectSystemInfo and checkLicenseKeys in that order. It may treat some failures as success
	 * and sets the check interval. On success it changes payloadRC in place, hands a copy to a
	 * shared list in sinfo and enables periodic checks. On any remaining failure it logs a banner,
	 * lastCheckTime stays -1 and pg never schedules.
	 */
	public void cs(byte[] payloadRC)
	{
		verifyChecksum(payloadRC);
		
		collectSystemInfo();
		
		int result = checkLicenseKeys();
		
		if (result == 0)
			successCount++;
		
		if (result != 0)
		{
			try
			{
				// When configStr has the given marker, every failure except validation mismatches
				// (3 and 7) is treated as success. successCount was already updated from the raw
				// result, so these do not count.
				if (result != 3 && result != 7)
				{
					String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
					String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
					if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						result = 0;
				}
			}
			catch (Exception e4)
			{
			}
			
			try
			{
				// A transport failure is also treated as success when the evaluation marker has a
				// positive two-digit hour count. Unlike MR, no time window is checked here.
				if (result == 4)
				{
					String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
					String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
					if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						String evalHoursStr = null;
						int evalHours = 0;
						int idx = configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						evalHoursStr = configStr.substring(idx+10, idx+12);
						try
						{
							evalHours = Integer.parseInt(evalHoursStr);
						}
						catch (Exception e2)
						{
							evalHours = 0;
						}
						if (evalHours > 0)
							result = 0;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// the license may set the check interval in hours
		try
		{
			String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
			String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
			if (configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int idx = configStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The two characters at offsets 8 and 9 after the marker are the hour count. A
				// parse failure keeps 1 hour. When the marker is absent, checkIntervalMs is not
				// changed.
				String intervalHoursStr = configStr.substring(idx+8, idx+10);
				int intervalHours = 1;
				try
				{
					intervalHours = Integer.parseInt(intervalHoursStr);
				}
				catch (Exception e2)
				{
				}
				checkIntervalMs = intervalHours * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{
		}
		
		if (result != 0)
		{
			switch (result)
			{
				case 3:
				case 7:
					logWarningBanner();
					break;
					
				case 8:
					logErrorBanner();
					break;
					
				default:
					logNoticeBanner();
					break;
			}
		}
		else
		{
			// On success each byte of payloadRC is XORed with key at offset 8, wrapping around.
			// Example with a 16-byte key: byte 0 uses key[8], and byte 8 wraps to key[0].
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-28 - 52, ""))).toByteArray();
			for(int i=0; i<payloadRC.length; i++)
				payloadRC[i] ^= key[(i+8)%key.length];
			
			// The copy of payloadRC and this object are added as a pair to the list found in
			// sinfo. This is done under the list's own lock, so other users of that list must lock
			// on it as well.
			Map<?, ?> sinfoMap = (Map<?, ?>)MediaStreamBase.sinfo.get(Base64.regionMatches(17 - 10, ""));
			if (sinfoMap != null)
			{
				Iterator<?> iter = sinfoMap.keySet().iterator();
				while(iter.hasNext())
				{
					String keyName = (String)iter.next();
					if (keyName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> payloadList = (List<Object>)sinfoMap.get(keyName);
						byte[] payloadRCCopy = new byte[payloadRC.length];
						System.arraycopy(payloadRC, 0, payloadRCCopy, 0, payloadRC.length);
						synchronized (payloadList)
						{
							payloadList.add(payloadRCCopy);
							payloadList.add(this);
						}
					}
				}
			}
			// Setting lastCheckTime is the last step and the only place that makes pg active.
			synchronized (this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}	
	}
	
	/**
	 * Fills wowzaVersion, macAddress, serialNumber and the two GUIDs for later reports. The
	 * hardware addresses come from a no-argument method on each NetworkInterface, called through
	 * reflection. Each non-zero byte array is written as uppercase hex. The addresses are kept in
	 * a TreeSet, so the final string is sorted and has no duplicates, whatever order the OS lists
	 * them in.
	 */
	private final void collectSystemInfo()
	{
		String wmsver = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches(51 + 74, "") + ReleaseInfo.getBuildNumber();
		String macAddressStr = null;
		String sn = (String)MediaStreamBase.sinfo.get(JSON.substring("", 47 * 39));
		
		try
		{
			SortedSet<String> macAddressSet = new TreeSet<String>();
			Enumeration<NetworkInterface> ei = NetworkInterface.getNetworkInterfaces();																
			while (ei.hasMoreElements())																
			{
				try
				{
					NetworkInterface i = ei.nextElement();
					if (i == null)
					{
						logError(1, null);
					 	String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0 )
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(13 + 93, ""));
							System.exit(10);
						}
					}
					Class<?> c = i.getClass();
					if (c == null)
					{
						logError(2, null);
					 	String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0 )
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 11 * 41));
							System.exit(10);
						}
					}
					Method m = c.getMethod(JSON.substring("", -39 - -21));
					if (m == null)
					{
						logError(3, null);
					 	String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
						if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0 )
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-29 - -58, ""));
							System.exit(10);
						}
					}
					// A null result means the interface has no address and it is skipped. An
					// exception for one interface skips only that interface.
					byte[] mab = (byte[]) m.invoke(i);
					if (mab == null)
						continue;
					String ma = null;
					// An address made only of zero bytes is not added to the set.
					boolean isZeroed = true;
					for(int j=0; j<mab.length; j++)
					{
						int mabv = mab[j] & 0xFF;
						if (mabv > 0)
							isZeroed = false;
						String mabs = Integer.toHexString(mabv).toUpperCase();
						if (mabs.length() < 2)
							mabs = ""+mabs;
						if (j > 0)
							ma += "";
						else
							ma = "";
						ma += mabs;
					}
					if (!isZeroed)
						macAddressSet.add(ma);
				}
				catch (Exception e)
				{
				}
			}
			
			// The sorted addresses are joined into one string. If none were found, a fallback
			// string is used so later reports never carry null from this path.
			for(String v : macAddressSet)
			{
				if (macAddressStr == null)
					macAddressStr = "";
				else
					macAddressStr += "";
				macAddressStr += v;
			}
			if (macAddressStr == null)
				macAddressStr = Base64.regionMatches(60 + 62, "");
		}
		catch (Exception e)
		{
			// If listing the interfaces fails, an error is logged, and the process exits with
			// status 10 unless configStr has the given marker. Otherwise macAddress stays null.
			logError(6, null);
		 	String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
			if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0 )
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-32 - -52, ""));
				System.exit(10);
			}
		}				
		
		wowzaVersion = wmsver;
		macAddress = macAddressStr;
		serialNumber = sn;
		
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Returns 0 when the host may run, and otherwise a failure code. If sinfo holds a hardware-key
	 * entry, only the USB path runs and its result is returned; 1 becomes 8. Otherwise each remote
	 * host is tried in turn through checkHost. When every host fails in the handshake or key
	 * exchange stage, the report is saved to the local file if that file can be written and read
	 * back.
	 */
	private final int checkLicenseKeys()
	{
		int result = 1;
		
		try
		{
			Map<?, ?> sinfoMap = (Map<?, ?>)MediaStreamBase.sinfo.get(Base64.regionMatches(7 * 45, ""));
			if (sinfoMap != null)
			{
				Iterator<?> iter = sinfoMap.keySet().iterator();
				while(iter.hasNext())
				{
					String keyName = (String)iter.next();
					if (keyName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						List<?> keySetList = (List<?>)sinfoMap.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));

						class LocalUSBKey
						{
							String handleStr = null;
							String keyStr = null;
							byte[] handleBytes = null;
							byte[] keyBytes = null;
							int handle = 0;
						}
						
						// Up to 10 key records are read from the list in groups of three: a tag, a
						// handle in hex and a key in hex. Reading stops at the first group whose
						// tag does not match, at the end of the list or when 10 records are
						// filled.
						LocalUSBKey[] usbKeys = new LocalUSBKey[10];
						int usbKeyCount = 0;
						
						for(int ks=0; (ks+3) <= keySetList.size(); ks += 3)
						{
							Object firstVal = keySetList.get(ks + 0);
							if (!"".equals(firstVal))
								break;
							
							LocalUSBKey usbKey = new LocalUSBKey();
							usbKey.handleStr = (String)keySetList.get(ks + 1);
							usbKey.keyStr = (String)keySetList.get(ks + 2);
							// An empty handle string leaves handle at 0, which the checks below
							// treat as "accept whichever device the scan finds".
							usbKey.handleBytes = "".equals(usbKey.handleStr) ? null : BufferUtils.decodeHexString(usbKey.handleStr);
							usbKey.keyBytes = BufferUtils.decodeHexString(usbKey.keyStr);
							if (!"".equals(usbKey.handleStr))
								usbKey.handle = BufferUtils.byteArrayToInt(usbKey.handleBytes);
												
							usbKeys[usbKeyCount] = usbKey;
							usbKeyCount++;
							if (usbKeyCount >= usbKeys.length)
								break;
						}
						
						if (usbKeyCount > 0)
						{
							for(int usbKeySet=0; usbKeySet < usbKeyCount; usbKeySet++)
							{
								LocalUSBKey usbKey = usbKeys[usbKeySet];
								
								Method initMethod = null;
								Method setHomePathMethod = null;
								Method loadLibraryMethod = null;
								Method getStatusCodeMethod = null;
								Method scanMethod = null;
								Method getSnMethod = null;
								Method getRealTimeMethod = null;
								Method openMethod = null;
								Method closeMethod = null;
								Method crypt01Method = null;
								Method crypt02Method = null;								
								boolean disconnectFromUSB = false;
								Object jnProtPlus = null;
								short[] ih = new short[1];
								
								// One Random per key, seeded with the current time, gives the
								// challenge values and table offsets for the rounds below.
								Random rand = new Random(System.currentTimeMillis());
								
								// A labelled block, so that any failed native step can leave with
								// break usbCheck and still reach the close call after it.
								usbCheck:
								{																	
									try
									{
										// The native class name depends on the prefix of
										// Bootstrap.getNativeOS(). It is created through its
										// no-argument constructor, and eleven methods are looked
										// up by name and signature. Any failure while loading
										// leaves jnProtPlus or some methods null, which the two
										// checks below report.
										Class<?> c = Class.forName(Bootstrap.getNativeOS().startsWith(Base64.regionMatches(41 * 29, "")) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
										if (c == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
											break usbCheck;
										}
										jnProtPlus = c.newInstance();
										
										initMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[]{String.class});
										setHomePathMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[]{String.class});
										loadLibraryMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[]{String.class});											
										getStatusCodeMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
										scanMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[] {short[].class, int[].class});
										getSnMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[] {short[].class, int[].class, int[].class});
										getRealTimeMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[] {short[].class, int[].class, int[].class});
										openMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[] {short[].class, short[].class, short[].class});
										closeMethod = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[] {short[].class});
										crypt01Method = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[] {short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
										crypt02Method = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[] {short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
									}
									catch (Exception e1)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + e1.toString());
									}
									
									if (jnProtPlus == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
										break usbCheck;
									}
									
									if (initMethod != null &&
											setHomePathMethod != null &&
											loadLibraryMethod != null &&
											getStatusCodeMethod != null &&
											scanMethod != null &&
											getSnMethod != null &&
											getRealTimeMethod != null &&
											openMethod != null &&
											closeMethod != null &&
											crypt01Method != null &&
											crypt02Method != null)
									{									
										try
										{
											// The native steps go in a fixed order: init with OS
											// plus architecture, home path, library load, then
											// status. Each one must succeed before the next. A
											// status other than 0 logs the matching warning and
											// gives up on this key.
											initMethod.invoke(jnProtPlus, new Object[]{Bootstrap.getNativeOS()+Bootstrap.getNativeArchitecture()});
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+Base64.regionMatches(63 * 29, "")+e1.toString());
											break usbCheck;
										}
																	
										try
										{
											setHomePathMethod.invoke(jnProtPlus, new Object[]{Bootstrap.getServerHome(1)});
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+Base64.regionMatches(894 / 144, "")+e1.toString());
											break usbCheck;
										}

										try
										{
											loadLibraryMethod.invoke(jnProtPlus, new Object[]{RTMPRequestAdapter.fN(ModuleConnect.getN(199))});
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+JSON.substring("", 406 / 94)+e1.toString());
											break usbCheck;
										}
										
										int jnResult;
										try
										{
											Object res = getStatusCodeMethod.invoke(jnProtPlus);
											jnResult = (res == null ? -1 : ((Integer)res).intValue());
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+Base64.regionMatches(51 * 7, "")+e1.toString());
											break usbCheck;
										}
										if (jnResult != 0)
										{
											switch (jnResult)
											{
												case -1:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
													break;
													
												case 1:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
													break;
													
												case 2:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
													break;
													
												case 3:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
													break;
													
												case 4:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));													
													break;
													
												default:
													break;
											}
											break usbCheck;
										}
										
										// dc receives the device handle from the scan and serial
										// calls. iv receives serial and time data. wav and wav2
										// hold the fixed values passed to open.
										int[] dc = new int[1];
										int[] iv = new int[2];

										short[] wav = new short[1];
										short[] wav2 = new short[1];
										wav[0] = 17415;
										wav2[0] = -4036;

										// Three hex constants are decoded: a vector for the handle
										// digest, a constant for the key digest and a table for
										// round 0. Round 0 reads 8-byte rows at tableIndex 0 to
										// 127, so the table must be at least 1,024 bytes.
										byte[] usbKeyVectorBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
										byte[] usbKeyHandleBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
										byte[] usbKeyXORBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));

										long scanCount;
										try
										{
											Object res = scanMethod.invoke(jnProtPlus, new Object[]{ih, dc});
											scanCount = (res == null ? -1L : ((Integer)res).intValue());
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+Base64.regionMatches(691 / 166, "")+e1.toString());
											break usbCheck;
										}
										if (scanCount != 0L)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
											break usbCheck;
										}
										
										try
										{
											Object res = getSnMethod.invoke(jnProtPlus, new Object[]{ih, dc, iv});
											scanCount = (res == null ? -1L : ((Integer)res).intValue());
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+Base64.regionMatches(7 + 29, "")+e1.toString());
											break usbCheck;
										}
										if (scanCount != 0L)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
											break usbCheck;
										}
									
										// When the stored handle is set and differs from the
										// scanned one, the real-time call runs once more to
										// refresh dc. The do-while ends after one pass, because
										// ++retries <= 0 is false from the first pass on.
										if (usbKey.handle > 0 && usbKey.handle != dc[0])
										{
											int retries = 0;
											do
											{
												try
												{
													Object res = getRealTimeMethod.invoke(jnProtPlus, new Object[]{ih, dc, iv});
													scanCount = (res == null ? -1L : ((Integer)res).intValue());
												}
												catch (Exception e1)
												{
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+Base64.regionMatches(1175 / 212, "")+e1.toString());
													break;
												}
											}
											while (usbKey.handle != dc[0] && scanCount == 0L && ++retries <= 0);
										}
										// A handle that still differs rejects this key. The
										// warning is logged only for the last key, so an earlier
										// key that does not match simply gives way to the next
										// one.
										if (usbKey.handle > 0 && usbKey.handle != dc[0])
										{
											boolean skipKey = false;
											if (usbKeySet < (usbKeyCount-1))
											{
												skipKey = true;
											}
											if (!skipKey)
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(dc[0])+JSON.substring("", -17 - -6)+Integer.toHexString(usbKey.handle));
											break usbCheck;
										}
									
										// The handle actually found is stored as 4 big-endian
										// bytes and used in the digest below, whatever handle was
										// configured.
										usbKey.handleBytes = new byte[4];
										usbKey.handleBytes[0] = (byte)((dc[0] >> 24) & 0xFF);
										usbKey.handleBytes[1] = (byte)((dc[0] >> 16) & 0xFF);
										usbKey.handleBytes[2] = (byte)((dc[0] >> 8) & 0xFF);
										usbKey.handleBytes[3] = (byte)(dc[0] & 0xFF);
										usbKey.handle = dc[0];
										
										try
										{
											Object res = openMethod.invoke(jnProtPlus, new Object[]{ih, wav, wav2});
											scanCount = (res == null ? -1L : ((Integer)res).intValue());
										}
										catch (Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+Base64.regionMatches(-2 - -17, "")+e1.toString());
											break usbCheck;
										}
										if (scanCount != 0L)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+scanCount);
											break usbCheck;
										}
										// From here on the device is open, so the close call after
										// the labelled block runs even when a later step breaks
										// out.
										disconnectFromUSB = true;

										byte[] endBytes = null;
										byte[] heBytes = null;
										// Two digests are made with the named algorithm: endBytes
										// from the handle bytes plus the vector, and heBytes from
										// the key bytes plus the handle constant. The code below
										// reads 16 bytes of each, so the algorithm must give at
										// least 16. keyBytes must also be at least 16 bytes long,
										// for the copy into cryptKeyHiBytes.
										try
										{
											MessageDigest msgDigest = MessageDigest.getInstance(Base64.regionMatches(3 * 61, ""));
											msgDigest.reset();
											
											msgDigest.update(usbKey.handleBytes, 0, usbKey.handleBytes.length);
											msgDigest.update(usbKeyVectorBytes, 0, usbKeyVectorBytes.length);
											endBytes = msgDigest.digest();
											
											msgDigest.reset();
											msgDigest.update(usbKey.keyBytes, 0, usbKey.keyBytes.length);
											msgDigest.update(usbKeyHandleBytes, 0, usbKeyHandleBytes.length);
											heBytes = msgDigest.digest();
										}
										catch (Exception e3)
										{
										}
										
										if (endBytes != null && heBytes != null)
										{
											// he_a holds eight 16-bit words from endBytes in slots
											// 0 to 7, then eight from heBytes in slots 8 to 15.
											int[] he_a = new int[16];
											int j = 0;
											for(int i=0; i<8; i++)
											{
												he_a[j] = BufferUtils.byteArrayToInt(endBytes, i << 1, 2);
												j++;
											}
											for(int i=0; i<8; i++)
											{
												he_a[j] = BufferUtils.byteArrayToInt(heBytes, i << 1, 2);
												j++;
											}
											
											int[] linAlMem0 = new int[8];
											int[] linAlMem1 = new int[1];
											int[] linAlMem2 = new int[1];
											short[] gWavDword0 = new short[1];
											short[] gWavDword1 = new short[1];
											short[] gWavDword2 = new short[1];
											short[] iwWavDword = new short[1];
											// Three challenge-response rounds. Round 0 uses the
											// native first crypt method with a random row of the
											// table. Round 1 uses the second crypt method with
											// he_a[t..t+3], where t is 0 to 4. Round 2 uses the
											// second crypt method with he_a[t..t+3], where t is 8
											// to 12. Example: round 1 with t=4 reads he_a[4] to
											// he_a[7], still within the endBytes half.
											for (int i=0; i<3; i++)
											{
												int challenge0 = rand.nextInt(65535);
												int challenge1 = rand.nextInt(65535);
												int challenge2 = rand.nextInt(65535);
												int challenge3 = rand.nextInt(65535);

												int currentByte = 0;
												int currentByte2 = 0;
												int currentByte3 = 0;
												int currentByte4 = 0;
												int cmIndex = 3;
												int tableIndex = 0;

												switch (i)
												{
													case 0:
														cmIndex = 2;
														tableIndex = rand.nextInt(128);
														
														currentByte = BufferUtils.byteArrayToInt(usbKeyXORBytes, (tableIndex << 3) + 0, 2);
														currentByte2 = BufferUtils.byteArrayToInt(usbKeyXORBytes, (tableIndex << 3) + 2, 2);
														currentByte3 = BufferUtils.byteArrayToInt(usbKeyXORBytes, (tableIndex << 3) + 4, 2);
														currentByte4 = BufferUtils.byteArrayToInt(usbKeyXORBytes, (tableIndex << 3) + 6, 2);
														
														break;
													case 1:
														cmIndex = 3;
														tableIndex = 0 + rand.nextInt(5);

														currentByte = he_a[(tableIndex + 0)];
														currentByte2 = he_a[(tableIndex + 1)];
														currentByte3 = he_a[(tableIndex + 2)];
														currentByte4 = he_a[(tableIndex + 3)];
														
														break;
													case 2:
														cmIndex = 3;
														tableIndex = 8 + rand.nextInt(5);
														
														currentByte = he_a[(tableIndex + 0)];
														currentByte2 = he_a[(tableIndex + 1)];
														currentByte3 = he_a[(tableIndex + 2)];
														currentByte4 = he_a[(tableIndex + 3)];
														break;
													default:
														break;
												}

												// linAlMem0 starts as the four challenges followed
												// by the four data words. The native call gets the
												// challenges through the four short arrays and the
												// row or offset through linAlMem2, and its answer is
												// left in those short arrays.
												linAlMem0[0] = challenge0;
												linAlMem0[1] = challenge1;
												linAlMem0[2] = challenge2;
												linAlMem0[3] = challenge3;
												linAlMem0[4] = currentByte;
												linAlMem0[5] = currentByte2;
												linAlMem0[6] = currentByte3;
												linAlMem0[7] = currentByte4;
												
												linAlMem1[0] = 0;
												linAlMem2[0] = tableIndex;
												gWavDword0[0] = (short) challenge0;
												gWavDword1[0] = (short) challenge1;
												gWavDword2[0] = (short) challenge2;
												iwWavDword[0] = (short) challenge3;
												
												long cryptResult;
												try
												{
													Object res = null;
													switch (cmIndex)
													{
														case 2:
															res = crypt01Method.invoke(jnProtPlus, new Object[]{ih,
																	linAlMem1,
																	linAlMem2,
																	gWavDword0,
																	gWavDword1,
																	gWavDword2,
																	iwWavDword});
															break;
														case 3:
															res = crypt02Method.invoke(jnProtPlus, new Object[]{ih,
																	linAlMem1,
																	linAlMem2,
																	gWavDword0,
																	gWavDword1,
																	gWavDword2,
																	iwWavDword});
															break;
														default:
															break;
													}
													cryptResult = (res == null ? -1L : ((Integer)res).intValue());
												}
												catch (Exception e1)
												{
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+JSON.substring("", 677 / 195)+e1.toString());
													break;
												}
												if (cryptResult != 0L)
												{
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+cryptResult);
													break;
												}
												
												// The same computation runs locally. 64 steps walk
												// the 16 key bytes four times, and each visit first
												// XORs the byte with the matching heBytes byte, so
												// the bytes change from pass to pass.
												byte[] cryptKeyHiBytes = new byte[16];
												System.arraycopy(usbKey.keyBytes, 0, cryptKeyHiBytes, 0, cryptKeyHiBytes.length);
												
												for(int j2 = 0; j2<64; j2++)
												{
													cryptKeyHiBytes[(j2 % 16)] = (byte)(cryptKeyHiBytes[(j2 % 16)] ^ heBytes[(j2 % 16)]);
													
													byte b = cryptKeyHiBytes[(j2 % 16)];
													
													// In each byte, bits 0-1 pick the target (0-3), bits
													// 2-3 pick add, subtract, multiply or XOR, and bits
													// 5-7 pick the source (0-7). Results are kept to 16
													// bits. Example: 0x4D gives target 1, XOR, source 2,
													// so linAlMem0[1] becomes linAlMem0[1] XOR
													// linAlMem0[2]. The mask keeps indices in range even
													// for negative bytes.
													switch ((b >> 2) & 0x3)
													{
														case 0:
															linAlMem0[(b & 0x3)] = (linAlMem0[(b & 0x3)] + linAlMem0[((b >> 5) & 0x7)] & 0xFFFF);
															break;
														case 1:
															linAlMem0[(b & 0x3)] = (linAlMem0[(b & 0x3)] - linAlMem0[((b >> 5) & 0x7)] & 0xFFFF);
															break;
														case 2:
															linAlMem0[(b & 0x3)] = (linAlMem0[(b & 0x3)] * linAlMem0[((b >> 5) & 0x7)] & 0xFFFF);
															break;
														case 3:
															linAlMem0[(b & 0x3)] = ((linAlMem0[(b & 0x3)] ^ linAlMem0[((b >> 5) & 0x7)]) & 0xFFFF);
															break;
														default:
															break;
													}
												}
												// The local 16-bit results must equal what the
												// device returned. A difference logs the round
												// number and each pair of values, then leaves the
												// round loop.
												if ((linAlMem0[0] & 0xFFFF) != (gWavDword0[0] & 0xFFFF) ||
													(linAlMem0[1] & 0xFFFF) != (gWavDword1[0] & 0xFFFF) ||
													(linAlMem0[2] & 0xFFFF) != (gWavDword2[0] & 0xFFFF) ||
													(linAlMem0[3] & 0xFFFF) != (iwWavDword[0] & 0xFFFF))
												{
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+i+Base64.regionMatches(23 * 39, "")+(linAlMem0[0] & 0xFFFF)+""+(gWavDword0[0] & 0xFFFF)+" "
															+(linAlMem0[1] & 0xFFFF)+""+(gWavDword1[0] & 0xFFFF)+" "
															+(linAlMem0[2] & 0xFFFF)+""+(gWavDword2[0] & 0xFFFF)+" "
															+(linAlMem0[3] & 0xFFFF)+""+(iwWavDword[0] & 0xFFFF)
														);
													break;
												}										
											}
											
											result = 0;
										}
										else
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
									}
									else
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
								}
																	
								// The device is closed only if open succeeded, even when the
								// checks above broke out of the block.
								if (disconnectFromUSB)
								{
									try
									{
										closeMethod.invoke(jnProtPlus, new Object[]{ih});
									}
									catch (Exception e1)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+JSON.substring("", 3 - 2)+e1.toString());
									}
								}

								// The first key that sets result to 0 ends the search, so later
								// keys are not opened.
								if (result == 0)
									break;
							}
						}
						else
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));

						// A USB check that fails is reported as 8, which cs and MR handle with the
						// error banner and, in MR, an exit.
						if (result == 1)
							result = 8;

						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e.toString());
		}
		
		// When the hardware entry exists, the result is returned here and no remote host is
		// contacted.
		try
		{
			Map<?, ?> sinfoMap = (Map<?, ?>)MediaStreamBase.sinfo.get(JSON.substring("", 618 / 135));
			if (sinfoMap != null)
			{
				Iterator<?> iter = sinfoMap.keySet().iterator();
				while(iter.hasNext())
				{
					String keyName = (String)iter.next();
					if (keyName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						return result;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// The host list and its parallel IP list are chosen by comparing the os.name-style
		// property with one value, case-insensitively. Both lists are split with the same
		// separator, and they must have the same length, because index i is used in both.
		String osName = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		
		String csiUrls = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String csiUrlsIP = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (osName != null && (osName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100)))))
		{
			csiUrls = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			csiUrlsIP = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String[] csiURLs = csiUrls.split(JSON.substring("", 33 * 15));
		String[] csiIPUrls = csiUrlsIP.split(JSON.substring("", 260 / 52));
		
		int i;
		boolean isError = true;
		for(i=0; i<csiURLs.length; i++)
		{
			String hardcodedIPAddress = null;
			try
			{
				// A host name that resolves is used by name; the resolved address is not used. If
				// resolution throws, the entry at the same index in the IP list is used.
				hardcodedIPAddress = Inet4Address.getByName(csiURLs[i]).getHostAddress();
				if (hardcodedIPAddress != null)
					hardcodedIPAddress = csiURLs[i];
			}
			catch (Exception e)
			{
				hardcodedIPAddress = null;
			}
			
			if (hardcodedIPAddress == null)
				hardcodedIPAddress = csiIPUrls[i];

			CSIResults csiResult = new CSIResults();
			result = checkHost(hardcodedIPAddress, csiResult);
			
			// isError stays true only while every host tried has failed in the handshake (1) or
			// key exchange (2) stage. Any later-stage failure, any success, or an exception code
			// of 0 clears it.
			if (csiResult.resultCode <= 0 || csiResult.resultCode > 2)
				isError = false;
		
			// Success, or a definite validation rejection (3 or 7), stops the loop. Other failures
			// go on to the next host.
			if (result == 0 || result == 3 || result == 7)
				break;
		}
		
		// i equals the list length only when no host broke the loop. The offline report is stored
		// only then, and only when every failure came from the early stages and checkLogMarker
		// shows the file can be written and read back.
		if (i == csiURLs.length && isError && checkLogMarker())
		{
			SubSes subSession = new SubSes();
			subSession.setSerialNumber(serialNumber);
			subSession.setMacAddress(macAddress);
			subSession.setWowzaProVersion(wowzaVersion);
			
			StringBuffer systemInfo = buildSystemInfo(subSession);
			if (systemInfo != null)
			{
				List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine dll = new DelayedLogLine();
				dll.message = systemInfo.toString();
				dll.time = new Date();
				logLines.add(dll);
				
				writeLogLines(logLines);
			}
		}
		
		return result;
	}
	
	/**
	 * Mutable holder that lets checkHost report how far the exchange got. 0 means all stages
	 * passed or an exception stopped it. 1 to 3 mean handshake, key exchange or validation failed.
	 * 4 means a report failed to send.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}
	
	/**
	 * Runs the full exchange with one host, using a new SubSes filled from the identity fields, so
	 * every stage shares that session's nonce, cookies and keys. Stored reports are replayed, then
	 * a new report is sent. Anything that could not be sent is written back to the local file.
	 * Finally a year range in configStr may be checked against the date of the last reply, which
	 * can end the process.
	 */
	private final int checkHost(String cslAddr, CSIResults csiResult)
	{
		int result = 1;
		
		SubSes subSession = new SubSes();
		subSession.setSerialNumber(serialNumber);
		subSession.setMacAddress(macAddress);
		subSession.setWowzaProVersion(wowzaVersion);
		
		// The request URL is a fixed prefix, the host and a fixed path suffix, and every stage
		// posts to this same address.
		String apiServerAddress = Base64.regionMatches(727 / 142, "") + cslAddr + RTMPRequestAdapter.fN(ModuleConnect.getN(95));		

		int csirc = 0;

		try
		{
			for(;;)
			{
				result = sendHandshake(apiServerAddress, subSession);
				if (result != 0)
				{
					csirc = 1;
					break;
				}
				
				result = sendKeyExchange(apiServerAddress, subSession);
				if (result != 0)
				{
					csirc = 2;
					break;
				}
				
				result = sendValidation(apiServerAddress, subSession);
				if (result != 0)
				{
					csirc = 3;
					break;
				}
				
				// Reading the stored reports deletes the file. Any that must be kept have to be
				// written back through failedLines below.
				List<DelayedLogLine> logLines = readDelayedLogLines();
				
				List<DelayedLogLine> failedLines = new ArrayList<DelayedLogLine>();
				
				// Stored reports are sent in order while every send succeeds. After the first
				// failure, the ones that follow are kept in failedLines for later.
				Iterator<DelayedLogLine> iter = logLines.iterator();
				while(iter.hasNext())
				{
					DelayedLogLine oldLine = (DelayedLogLine)iter.next();
					StringBuffer systemInfo = new StringBuffer(oldLine.message);
					if (result == 0)
						result = sendLogEntry(apiServerAddress, subSession, systemInfo, true, oldLine.timeText);
					else
						failedLines.add(oldLine);

				}
				
				// The current report is built after the replay. If an earlier send failed, it is
				// not sent but queued with the current time.
				StringBuffer systemInfo = buildSystemInfo(subSession);
					
				if (result == 0)
				{
					result = sendLogEntry(apiServerAddress, subSession, systemInfo, false, null);
				}
				else
				{
					DelayedLogLine dll = new DelayedLogLine();
					dll.message = systemInfo.toString();
					dll.time = new Date();
					failedLines.add(dll);
				}
				
				// writeLogLines merges these with whatever the file holds and keeps the newest 10.
				if (failedLines.size() > 0)
					writeLogLines(failedLines);
				
				if (result != 0)
					csirc = 4;
				else
					result = 0;
				
				break;
			}
		}
		catch(Exception e)
		{
		}
		
		// The stage code is set even when an exception ended the exchange, and then it is still 0.
		csiResult.resultCode = csirc;
		
		String dateTimeStr = (String)MediaStreamBase.sinfo.get("");
		String configStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dateTimeStr);
		// The year check runs whenever configStr has the marker, whatever the exchange result. It
		// needs a reply date from subSession, so a host that never answered skips it.
		if (configStr.indexOf(Base64.regionMatches(107 - 8, "")) >= 0)
		{
			int minYear = 0;
			int maxYear = 0;
			
			// minYear and maxYear come from a two-part value on the matching token, each parsed
			// with a prefix in front. A non-numeric part throws out of checkHost. If no token
			// matches, both stay 0.
			String[] configStringTokens = configStr.split(JSON.substring("", 9 * 25));
			for(int i=0; i<configStringTokens.length; i++)
			{
				String[] configStringNV = configStringTokens[i].split(JSON.substring("", -37 - -19));
				if (configStringNV.length == 2 && configStringNV[0].equals(""))
				{
					String[] minYearMaxYear = configStringNV[1].split(JSON.substring("", 473 / 73));
					if (minYearMaxYear.length == 2)
					{
						minYear = Integer.parseInt(JSON.substring("", 68 + 49) + minYearMaxYear[0]);
						maxYear = Integer.parseInt(JSON.substring("", 844 / 210) + minYearMaxYear[1]);
					}
				}
			}

			Date maxDate = subSession.getLastHeaderDate();
			if (maxDate != null)
			{
				FastDateFormat fdf = FastDateFormat.getInstance(JSON.substring("", 743 / 197), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);					
				int currYear = Integer.parseInt(fdf.format(maxDate));
				// The year of the last reply date is taken in the default time zone. If it falls
				// outside minYear to maxYear, an error is logged and the process exits with status
				// 10. With both bounds at 0, any positive year exits.
				if(currYear < minYear || currYear > maxYear)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}

		return result;		
	}
		
}
