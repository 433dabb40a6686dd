/*
 * Sends a key request and a reachability check over HTTP and returns what the server answered.
 * keyRequest builds a text body from helper-supplied pieces, the shared key and shared id, and an
 * operation and namespace that also make up a request header. httpRequest sends it, and a 2xx
 * reply with a body is parsed as XML, with four values copied into an EZDRMKeyResponse. pingServer
 * sends a request with no body and returns only the status. Each public method catches exceptions
 * at its outer level and logs them, returning a result whose fields keep their defaults.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD				= "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME			= "";

	public static final String CR = "\n";

	/**
	 * When true, keyRequest and pingServer also log the target URL and response status at info
	 * level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Carries httpRequest's result; status 0, a null body and an empty header map remain when the
	 * request fails before those are read.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never returns null; on failure the result keeps code 0 or the server status, and null key
	 * fields. timeout is used as both connect and read timeout.
	 */
	public static EZDRMKeyResponse keyRequest(String endpointURL, String sharedKey, String sharedId, int timeout)
	{
		EZDRMKeyResponse ret = new EZDRMKeyResponse();

		// operation name and namespace, used in the request body and in the action header
		String soapOperation = JSON.substring("", 26 + 44);
		String soapNamespace = JSON.substring("", 39 * 27);

		try
		{
			// sharedKey and sharedId are appended as they are between fixed pieces, and some lines
			// end with CR.
			StringBuffer requestStr = new StringBuffer();

			requestStr.append(JSON.substring("", 1471 / 239));
			requestStr.append(JSON.substring("", -48 - -31));
			requestStr.append(Base64.regionMatches(-20 - -7, ""));
			requestStr.append(Base64.regionMatches(63 * 31, ""));
			requestStr.append(JSON.substring("", 57 - -61));
			requestStr.append(JSON.substring("", 25 - 28));
			requestStr.append("" + soapOperation + Base64.regionMatches(47 - 34, "") + soapNamespace + Base64.regionMatches(24 + 46, "") + CR);
			requestStr.append(JSON.substring("", 433 / 81) + sharedKey + JSON.substring("", 7 * 17) + CR);
			requestStr.append(Base64.regionMatches(25 * 43, "") + sharedId + JSON.substring("", 44 + 21) + CR);
			requestStr.append(Base64.regionMatches(45 * 5, "") + soapOperation + "" + CR);
			requestStr.append(Base64.regionMatches(978 / 204, ""));
			requestStr.append(JSON.substring("", 55 - 5));

			String methodName = JSON.substring("", 53 - 30);

			Map<String, String> optRequestHeaders = new HashMap<String, String>();
			optRequestHeaders.put(Base64.regionMatches(53 * 45, ""), "");
			// The second header joins namespace and operation with no separator; for example,
			// namespace "ns/" and operation "Op" give "ns/Op".
			optRequestHeaders.put(Base64.regionMatches(35 * 5, ""), soapNamespace + soapOperation);
			
			// The limit of 1024*1024 = 1,048,576 bytes caps how much of the reply is kept; a cut
			// reply would fail XML parsing and be logged by the outer catch.
			HTTPInternalResponse httpResponse = httpRequest(endpointURL, methodName, timeout, requestStr.toString(), optRequestHeaders, 1024*1024L);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.substring("", 11 - 38) + endpointURL + Base64.regionMatches(38 - 8, "") + httpResponse.responseCode);
			
			// The status is stored before parsing, so callers still see it if parsing fails.
			ret.code = httpResponse.responseCode;
			// Only a 2xx status with a non-empty body is parsed; for example, 404 returns code 404
			// with null key fields.
			if (ret.code >= 200 && ret.code < 300 && httpResponse.body != null && httpResponse.body.length > 0)
			{
				String httpResponseBody = null;

				try
				{
					// The decoded string only acts as a gate: if the charset name is rejected it
					// stays null and parsing is skipped, while parsing itself reads the raw bytes.
					httpResponseBody = new String(httpResponse.body, JSON.substring("", 45 * 11));
				}
				catch(Exception e)
				{
				}

				if (httpResponseBody != null)
				{
					XPath xPath = XMLUtils.newXPathFactory().newXPath();
					
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					// With this feature, a reply that declares a DOCTYPE throws at parse time and
					// ends in the outer catch with the key fields left null.
					builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
					Document httpResponseDoc = documentBuilder.parse(new ByteArrayInputStream(httpResponse.body));
					if (httpResponseDoc != null)
					{
						Element httpResponseElement = httpResponseDoc.getDocumentElement();
						
						// Each field is filled by evaluating a helper-supplied XPath expression
						// against the root element.
						ret.keyId = XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 952 / 203), httpResponseElement);
						ret.keyChecksum = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(1218 / 212, ""), httpResponseElement);
						ret.contentKey = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(15 + 4, ""), httpResponseElement);
						ret.licenseURL = XMLUtils.getXMLPropertyStr(xPath, JSON.substring("", 66 + 38), httpResponseElement);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(57 * 39, ""), e);
		}

		return ret;
	}

	/**
	 * Returns the HTTP status of a request with no body, or 0 if the URL is not HTTP or an
	 * exception occurs; the reply body is still read, up to the limit, and then discarded.
	 */
	public static int pingServer(String apiURL, int timeout)
	{
		int httpResponseCode = 0;
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(apiURL, JSON.substring("", 45 * 29), timeout, null, null, 1024*1024L);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.regionMatches(53 - 38, "") + apiURL + Base64.regionMatches(-17 - 33, "") + httpResponse.responseCode);
		
			httpResponseCode = httpResponse.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.substring("", 1285 / 229), e);
		}

		return httpResponseCode;
	}

	/**
	 * Opens the URL and applies the method, the same timeout for connect and read, the optional
	 * headers and the optional body, then reads the reply into memory. A
	 * maxRequestResponseBodySize of zero or less means no limit.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String requestBodyStr, Map<String, String> optRequestHeaders, long maxRequestResponseBodySize)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();
		try
		{
			OutputStream out = null;
			InputStream in = null;
			DataInputStream din = null;
			ByteArrayOutputStream baout = null;
			DataOutputStream dout = null;
			HttpURLConnection conn = null;

			URL url;
			url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			if (urlConnection == null)
				return ret;
			
			// For example, a file: URL gives a connection that is not HTTP, so code 0 is returned
			// without sending anything.
			if (!(urlConnection instanceof HttpURLConnection))
			{
				return ret;
			}

			conn = (HttpURLConnection) urlConnection;
			conn.setRequestMethod(method);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			// Headers must be set before any stream is opened, because the connection is made at
			// that point.
			if(optRequestHeaders != null)
			{
				Iterator<String> headerKeys = optRequestHeaders.keySet().iterator();
				while(headerKeys.hasNext())
				{
					String headerKey = headerKeys.next();
					urlConnection.setRequestProperty(headerKey, optRequestHeaders.get(headerKey));
				}
			}
			
			// Becomes false only when writing the body fails; the reply is then not read, but the
			// status is still requested below, which can throw and leave code 0.
			boolean sendResponse = true;
			byte[] requestBody = null;
			if (requestBodyStr != null)
			{
				// Send the request body
				try
				{
					// Closing the stream right after writing completes the request body before the
					// reply is read.
					requestBody = requestBodyStr.getBytes(JSON.substring("", 33 + 44));

					out = urlConnection.getOutputStream();
					dout = new DataOutputStream(out);
					dout.write(requestBody);
					dout.flush();
					dout.close();
					dout = null;
					out = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.substring("", 43 * 61), e);
					sendResponse = false;
				}
			}
			
			if (sendResponse)
			{
				// Read the response body, falling back to the error stream
				try
				{
					in = conn.getInputStream();
				}
				catch (Exception e)
				{
				}

				// The error stream is tried when getInputStream threw, as HttpURLConnection does
				// for 4xx and 5xx statuses, so error bodies are still captured.
				try
				{
					if (in == null)
						in = conn.getErrorStream();
				}
				catch (Exception e)
				{
				}

				if (in != null)
				{
					din = new DataInputStream(in);
					if (din != null)
					{
						baout = new ByteArrayOutputStream();
						dout = new DataOutputStream(baout);
						
						try
						{
							// Reads 64 KiB chunks until end of stream or until the total reaches
							// the limit; with a 1,048,576-byte limit and a longer reply, between
							// 1,048,576 and 1,114,111 bytes are kept.
							byte[] buf = new byte[65536];

							long totalReadBytes = 0L;
							int readBufferSize = 0;
							while (true)
							{
								readBufferSize = din.read(buf, 0, buf.length);
								if (readBufferSize == -1)
									break;
								totalReadBytes += readBufferSize;
								dout.write(buf, 0, readBufferSize);
								// Sleeps 1 ms after each chunk, so a 1 MiB body read in full 64
								// KiB chunks adds at least 16 ms.
								Thread.sleep(1);
								if (maxRequestResponseBodySize > 0L && totalReadBytes >= maxRequestResponseBodySize)
									break;
							}
						}
						catch (Exception e)
						{
							// Bytes read before the failure stay in baout and still become the
							// body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(602 / 145, ""), e);
						}
					}
				}
			}
				
			if (din != null)
			{
				try
				{
					din.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(161 / 47, ""), e);
				}
			}
			din = null;
			in = null;
			// Status, headers and body are filled only if nothing threw before this point; the
			// body stays null when no stream was available.
			ret.responseCode = conn.getResponseCode();

			// HttpURLConnection lists the status line under a null key, so that entry is copied
			// too.
			Map<String, List<String>> httpResponseHeaders = conn.getHeaderFields();
			if (httpResponseHeaders != null)
				ret.headers.putAll(httpResponseHeaders);
			if (baout != null)
				ret.body = baout.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(24 - -26, ""), e);
		}
		return ret;
	}	
}
