/*
 * Static helpers for the client side of HTTP: a fixed table of reason phrases, date parsing over
 * several patterns, converting query strings and '|' separated header lists to and from ordered
 * maps, splitting comma separated header parameters, and one blocking request that returns the
 * response body as bytes. The only state is the status table, which is filled once when the class
 * loads and only read afterwards. The map helpers return LinkedHashMaps, so splitQueryStr and
 * assembleQueryStr round-trip a query in its original order.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers: query strings, header lists, status texts and a simple request.
 */
public class HTTPUtils
{
	/**
	 * Filled only by the static block below and never written afterwards.
	 */
	private static final Map<Integer, String> statusTexts = new HashMap<Integer, String>();

	static
	{
		statusTexts.put(100, "Continue");
		statusTexts.put(101, "Switching Protocols");
		statusTexts.put(200, "OK");
		statusTexts.put(201, "Created");
		statusTexts.put(202, "Accepted");
		statusTexts.put(203, "Non-Authoritative Information");
		statusTexts.put(204, "No Content");
		statusTexts.put(205, "Reset Content");
		statusTexts.put(206, "Partial Content");
		statusTexts.put(300, "Multiple Choices");
		statusTexts.put(301, "Moved Permanently");
		statusTexts.put(302, "Found");
		statusTexts.put(303, "See Other");
		statusTexts.put(304, "Not Modified");
		statusTexts.put(305, "Use Proxy");
		statusTexts.put(307, "Temporary Redirect");
		statusTexts.put(400, "Bad Request");
		statusTexts.put(401, "Unauthorized");
		statusTexts.put(402, "Payment Required");
		statusTexts.put(403, "Forbidden");
		statusTexts.put(404, "Not Found");
		statusTexts.put(405, "Method Not Allowed");
		statusTexts.put(406, "Not Acceptable");
		statusTexts.put(407, "Proxy Authentication Required");
		statusTexts.put(408, "Request Timeout");
		statusTexts.put(409, "Conflict");
		statusTexts.put(410, "Gone");
		statusTexts.put(411, "Length Required");
		statusTexts.put(412, "Precondition Failed");
		statusTexts.put(413, "Request Entity Too Large");
		statusTexts.put(414, "Request-URI Too Long");
		statusTexts.put(415, "Unsupported Media Type");
		statusTexts.put(416, "Requested Range Not Satisfiable");
		statusTexts.put(417, "Expectation Failed");
		statusTexts.put(500, "Internal Server Error");
		statusTexts.put(501, "Not Implemented");
		statusTexts.put(502, "Bad Gateway");
		statusTexts.put(503, "Service Unavailable");
		statusTexts.put(504, "Gateway Timeout");
		statusTexts.put(505, "HTTP Version Not Supported");
	}

	/**
	 * The reason phrase of an HTTP status code.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		String text = statusTexts.get(statusCode);
		// An unlisted code such as 418 gives "Unknown" rather than null, so callers can
		// concatenate the result directly.
		return text != null ? text : "Unknown";
	}

	/**
	 * Parses an HTTP date by the first of the formats that fits, as commons-lang's DateUtils.parseDate
	 * does, but with English day and month names whatever the default locale.
	 */
	public static Date parseDate(String value, String[] parseDateFormats) throws ParseException
	{
		// Formats are tried in array order and the first that parses wins, so order the array from
		// most to least specific. SimpleDateFormat holds mutable state, so each attempt builds its
		// own instance instead of sharing a static one.
		for (String parseDateFormat : parseDateFormats)
		{
			try
			{
				return new SimpleDateFormat(parseDateFormat, Locale.US).parse(value);
			}
			catch (ParseException e)
			{
			}
		}
		// Reached when every format failed or the array was empty; the message is the input and
		// the error offset is 0.
		throw new ParseException(value, 0);
	}

	/**
	 * Splits a query string (name=value pairs joined by '&amp;', without '?') into a map in the order of
	 * the string; a name without '=' gets an empty value. Values are not decoded.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;

		// String.split drops trailing empty pieces and the length check skips the rest, so
		// "a=1&&b&" gives {a=1, b=}. A repeated name keeps its first position in the map but takes
		// the later value.
		for (String pair : queryStr.split("&"))
		{
			if (pair.length() == 0)
				continue;
			// Only the first '=' splits, so "c=2=3" gives name c and value "2=3".
			int pos = pair.indexOf('=');
			if (pos < 0)
				ret.put(pair, "");
			else
				ret.put(pair.substring(0, pos), pair.substring(pos + 1));
		}
		return ret;
	}

	/**
	 * Joins name=value pairs with '&amp;'; a null or empty value gives the name alone.
	 */
	public static String assembleQueryStr(Map<String, String> queryMap)
	{
		StringBuilder ret = new StringBuilder();
		if (queryMap == null)
			return ret.toString();

		Iterator<Map.Entry<String, String>> iter = queryMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			// The separator goes before every pair except the first, so no leading or trailing '&'
			// is written.
			if (ret.length() > 0)
				ret.append('&');
			ret.append(entry.getKey());
			// {a=1, b=""} becomes "a=1&b", which splitQueryStr reads back as the same map.
			if (entry.getValue() != null && entry.getValue().length() > 0)
				ret.append('=').append(entry.getValue());
		}
		return ret.toString();
	}

	/**
	 * Splits a header value such as Digest authentication parameters into its comma separated parts,
	 * keeping commas inside double quotes; each part is trimmed.
	 */
	public static String[] splitPragmas(String value)
	{
		List<String> parts = new ArrayList<String>();
		if (value == null)
			return new String[0];

		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// The quote itself still falls through to the append below, so quoted values keep
			// their quotes: realm="a,b", qop=auth splits into realm="a,b" and qop=auth.
			if (c == '"')
				quoted = !quoted;
			// An empty part between two commas is kept as an empty string; only a blank last part
			// is dropped by the check after the loop.
			if (c == ',' && !quoted)
			{
				parts.add(part.toString().trim());
				part.setLength(0);
			}
			else
				part.append(c);
		}
		if (part.toString().trim().length() > 0)
			parts.add(part.toString().trim());
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Parses a list of HTTP headers written "Name: value" and separated by '|' into a map in the
	 * order of the list.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String headerListStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (headerListStr == null)
			return ret;

		for (String header : headerListStr.split("\\|"))
		{
			// pos <= 0 skips entries with no colon or with nothing before it. Splitting at the
			// first colon keeps later colons in the value, so "Host: h:80" gives Host -> "h:80". A
			// repeated name keeps the later value.
			int pos = header.indexOf(':');
			if (pos <= 0)
				continue;
			String name = header.substring(0, pos).trim();
			String value = header.substring(pos + 1).trim();
			if (name.length() > 0)
				ret.put(name, value);
		}
		return ret;
	}

	/**
	 * Sends an HTTP request (method, GET if none given) with the given headers and body to urlStr and
	 * returns the body of a 2xx response, at most maxSize bytes; null on failure, on another status
	 * or on a larger body.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, Map<String, String> headers, byte[] body, String contentType, long maxSize)
	{
		// Declared outside the try so the finally block can disconnect on every exit after the
		// connection was opened, the early returns included.
		HttpURLConnection connection = null;
		try
		{
			URLConnection urlConnection = new URL(urlStr).openConnection();
			// A URL of another scheme, such as file:, opens a different URLConnection type and
			// gives null without sending anything.
			if (!(urlConnection instanceof HttpURLConnection))
				return null;
			connection = (HttpURLConnection)urlConnection;
			if (method != null && method.length() > 0)
				connection.setRequestMethod(method);
			// Method and headers must be set before getOutputStream or getResponseCode, because
			// the request can't be changed once it has been sent.
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null)
			{
				// Set after the caller's headers, so contentType replaces any Content-Type from
				// the map.
				if (contentType != null)
					connection.setRequestProperty("Content-Type", contentType);
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			// Sends the request if no body was written above, and blocks until the status line
			// arrives.
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
			{
				WMSLoggerFactory.getLogger(HTTPUtils.class).warn("HTTPRequestToByteArray: " + urlStr + ": status " + status);
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buf)) > 0)
			{
				total += count;
				// A maxSize of 0 or less means no limit. The total is checked before a block is
				// kept: with maxSize 10000, the second 8192-byte block brings the total to 16384,
				// and the call returns null rather than a truncated body.
				if (maxSize > 0 && total > maxSize)
				{
					in.close();
					WMSLoggerFactory.getLogger(HTTPUtils.class).warn("HTTPRequestToByteArray: " + urlStr + ": response larger than " + maxSize + " bytes");
					return null;
				}
				out.write(buf, 0, count);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure (malformed URL, connection or read error) is logged and falls through to
			// the null return below.
			WMSLoggerFactory.getLogger(HTTPUtils.class).error("HTTPRequestToByteArray: " + urlStr + ": " + e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}
