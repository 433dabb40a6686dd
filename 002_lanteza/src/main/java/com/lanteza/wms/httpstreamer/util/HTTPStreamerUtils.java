/*
 * Static helpers for the HTTP streaming layer. They map session type and protocol codes to names,
 * turn key-file text into bytes and name/value maps, choose the adapter for a request path,
 * URL-encode and decode paths and parameters, and make random strings. The decoding, parsing and
 * encoding helpers catch their errors, log them and return null, an empty map or the input instead
 * of throwing. pathToAdapter checks the adapter IDs allowed on the host port against the vhost's
 * configured order and then runs an optional validator.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	/**
	 * Codes not in the switch keep the default name set before it.
	 */
	public static String httpSessionTypeToName(int httpSessionType)
	{
		String retStr = Base64.regionMatches(4 - -22, "");
		
		switch (httpSessionType)
		{
			case 1:
				retStr = Base64.regionMatches(7 * 7, "");
				break;
			case 2:
				retStr = Base64.regionMatches(-5 - -53, "");
				break;
			case 3:
				retStr = JSON.substring("", 15 + 12);
				break;
			default:
				break;
		}
		
		return retStr;
	}
	
	public static String httpSessionProtocolToName(int httpSessionProtocol)
	{
		String retStr = Base64.regionMatches(59 * 35, "");
		
		switch (httpSessionProtocol)
		{
			case 0:
				retStr = Base64.regionMatches(380 / 99, "");
				break;
			case 1:
				retStr = Base64.regionMatches(21 * 47, "");
				break;
			case 2:
				retStr = Base64.regionMatches(149 / 42, "");
				break;
			case 3:
				retStr = JSON.substring("", 19 - 3);
				break;
			case 4:
				retStr = JSON.substring("", 79 - 54);
				break;
			case 5:
				retStr = Base64.regionMatches(33 * 43, "");
				break;
			default:
				break;
		}
		
		return retStr;
	}
	
	/**
	 * Null or blank input returns null. Text with the prefix tested below is hex-decoded after its
	 * first two characters, and anything else is Base64-decoded. A decode error is logged and
	 * gives null.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] retBuffer = null;
		if (keyStr == null)
			return retBuffer;
		keyStr = keyStr.trim();
		if (keyStr.length() > 0)
		{
			try
			{
				if (keyStr.startsWith(JSON.substring("", 104 + 80)))
				{
					retBuffer = BufferUtils.decodeHexString(keyStr.substring(2));
				}
				else
				{
					retBuffer = Base64.decode(keyStr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(65 - 34, "") + keyStr + JSON.substring("", 9 + 12), e);
			}
		}
		return retBuffer;
	}
	
	/**
	 * Each trimmed line that is not skipped is split at its first separator into a lowercased name
	 * and a trimmed value. Lines without a separator are ignored, and a later duplicate name
	 * overwrites an earlier one. If the file cannot be opened the map comes back empty, and if
	 * reading fails partway the pairs already read are kept.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> encKeyVarsMap = new HashMap<String, String>();
		BufferedReader in = null;
		
		try
		{
			in = new BufferedReader(new FileReader(file));
			String encKeyFileString;

			while ((encKeyFileString = in.readLine()) != null)
			{
				encKeyFileString = encKeyFileString.trim();

				if (encKeyFileString.startsWith(""))
					continue;

				int pos = encKeyFileString.indexOf("");
				if (pos < 0)
					continue;
				String varName = encKeyFileString.substring(0, pos).trim();
				String varValue = encKeyFileString.substring(pos + 1).trim();

				encKeyVarsMap.put(varName.toLowerCase(), varValue);
			}
			in.close();

			in = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.substring("", 31 * 55), e);
		}

		// This close covers the case where an exception skipped the close in the try. in is set to
		// null after a normal close, so the stream is never closed twice.
		try
		{
			if (in != null)
				in.close();
		}
		catch (Exception e)
		{
		}
		
		return encKeyVarsMap;
	}

	/**
	 * The loop follows the vhost's order, not the port's list. If several allowed adapters can
	 * handle the path, the one earliest in vhost order wins. IDs not allowed on the port, and
	 * names the vhost cannot resolve, are skipped.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage httpRequest, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter adapter = null;

		if (hostPort != null)
		{
			List<String> adapterIds = hostPort.getHTTPStreamerAdapterIDs();
			
			if (adapterIds != null && vhost != null)
			{
				List<String> adapterOrder = vhost.getHTTPStreamerList().getOrder();

				for (String httpAdapterName : adapterOrder)
				{
					if (!adapterIds.contains(httpAdapterName))
						continue;

					IHTTPStreamerAdapter httpAdapter = vhost.getHTTPStreamerAdapter(httpAdapterName);
					if (httpAdapter != null)
					{
						if (httpAdapter.canHandle(path))
						{
							adapter = httpAdapter;
							break;
						}
					}
				}
			}
		}
		
		IVHostHTTPStreamerRequestValidator requestValidator = vhost != null ? vhost.getHTTPStreamerRequestValidator() : null;
		// The validator runs only after an adapter is found, and a rejection gives the same null
		// result as no match.
		if (adapter != null && requestValidator != null && !requestValidator.validateHTTPStreamerRequest(httpRequest,hostPort,path))
			adapter = null;

		return adapter;
	}
	
	public static String urlDecodeParam(String paramStr)
	{
		String paramVal = paramStr;
		try
		{
			paramVal = URLDecoder.decode(paramVal, JSON.substring("", 22 - -63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.substring("", -4 - 46) + paramStr + Base64.regionMatches(323 / 71, ""), e);
		}
		return paramVal;
	}

	/**
	 * On an encoding error the original paramStr is returned unchanged.
	 */
	public static String urlEncodeParam(String paramStr)
	{
		String paramVal = paramStr;
		try
		{
			paramVal = URLEncoder.encode(paramStr, JSON.substring("", 43 * 15));
			paramVal = paramVal.replace("", Base64.regionMatches(47 * 17, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(59 * 3, "") + paramStr + Base64.regionMatches(1502 / 224, ""), e);
		}
		return paramVal;
	}

	public static String urlDecode(String uriStr)
	{
		String pathStr = uriStr;
		try
		{
			String paramsStr = null;

			// decode only the part before the marker and append the rest unchanged
			int uriPos = pathStr.indexOf("");
			if (uriPos >= 0)
			{
				paramsStr = pathStr.substring(uriPos);
				pathStr = pathStr.substring(0, uriPos);
			}

			// The part after the marker is appended exactly as it was. If no marker is found, the
			// whole string is decoded.
			pathStr = URLDecoder.decode(pathStr, Base64.regionMatches(-53 - 7, ""));

			if (paramsStr != null)
			{
				pathStr += paramsStr;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(43 * 51, "") + uriStr + JSON.substring("", 37 + 38), e);
		}
		return pathStr;
	}

	public static String urlEncode(String uriStr)
	{
		String pathStr = uriStr;
		try
		{
			// The replacements run only when encoding succeeds; otherwise the input comes back
			// unchanged.
			pathStr = URLEncoder.encode(uriStr, JSON.substring("", 39 * 47));
			pathStr = pathStr.replace(JSON.substring("", 275 / 51), "").replace(JSON.substring("", 26 - -51), "");
			pathStr = pathStr.replace(JSON.substring("", 48 - 56), "").replace(Base64.regionMatches(20 - 18, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.substring("", -48 - -51) + uriStr + Base64.regionMatches(30 - 7, ""), e);
		}
		return pathStr;
	}

	/**
	 * rndGenerator is created lazily while holding rndGeneratorObj, so concurrent first calls end
	 * up sharing one SecureRandom. The same lock serialises the nextBytes calls.
	 */
	public static Object rndGeneratorObj = new Object();
	public static Random rndGenerator = null;

	public static String getRandomString(int length)
	{
		String ret = "";

		// Length 0 returns an empty string, and a negative length throws
		// NegativeArraySizeException here.
		byte[] temp = new byte[length];
		synchronized (rndGeneratorObj)
		{
			if (rndGenerator == null)
				rndGenerator = new SecureRandom();
			rndGenerator.nextBytes(temp);
		}

		for (int i = 0; i < length; i++)
		{
			// Each random byte is masked to 0-127 and then reduced modulo the size of alphas. For
			// example, 0xFD masks to 125 before the modulo.
			ret += BufferUtils.alphas[(temp[i] & 0x7f) % BufferUtils.alphas.length];
		}
		return ret;
	}

}
