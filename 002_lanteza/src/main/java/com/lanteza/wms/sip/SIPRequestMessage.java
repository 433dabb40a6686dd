/*
 * Parses one SIP request held in a byte range into a map of header values, a request URI and a
 * numeric method code, and exposes the body and session data around it. The constructor keeps the
 * caller's buffer and offsets and parses at once, so getBodyAsString later reads the body straight
 * from that same array, starting after the header length found during parsing. Two static helpers
 * parse a header block without building an object: quickParseHeader only finds where the body
 * starts and how long it is, while fullParseHeader returns every header in a new map. Session
 * lookups all go through the RTMP request given to the constructor.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public final static int METHOD_UNKNOWN = 0;
	public final static int METHOD_INVITE = 1;
	public final static int METHOD_ACK = 2;
	public final static int METHOD_CANCEL = 3;
	public final static int METHOD_OPTIONS = 4;
	public final static int METHOD_BYE = 5;
	public final static int METHOD_REFER = 6;
	public final static int METHOD_NOTIFY = 7;
	public final static int METHOD_MESSAGE = 8;
	public final static int METHOD_SUBSCRIBE = 9;
	public final static int METHOD_INFO = 10;
	public final static int METHOD_REGISTER = 11;

	/**
	 * Keys from header lines are lower-cased, and a name that repeats keeps its last value; the
	 * request-line parts are stored here too, under fixed constant keys.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;

	/**
	 * Byte count of the header block including the blank line that ends it; it stays 0 when no
	 * terminator is found, and the body begins this far past dataOffset.
	 */
	private int headerLength = 0;
	/**
	 * Set from one header during parsing, but getContentLength re-reads the header map instead of
	 * this field.
	 */
	private int contentLength = 0;

	private String contactHeader = "";
	private String sessionHeader = "";

	/**
	 * The caller's array is kept by reference, so changing it after construction changes what
	 * getBodyAsString returns.
	 */
	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Both flags are only stored and read through their accessors; nothing in this class acts on
	 * them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int dataOffset, int dataLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
		parseRequest(data, dataOffset, dataLength);
	}
	
	public void parseRequest(byte[] data, int dataOffset, int dataLength)
	{
		parseMessage(data,dataOffset,dataLength);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	/**
	 * Compares the exact, case-sensitive string with one constant per method in turn and returns
	 * the code of the first match, or METHOD_UNKNOWN; parseMessage passes it an upper-cased name,
	 * and a null argument throws NullPointerException at the first equals.
	 */
	public int methodNameToType(String method)
	{
		int methodCode = METHOD_UNKNOWN;
		if (method.equals(JSON.substring("", -66 - -3)))
			methodCode = METHOD_INVITE;
		else if (method.equals(JSON.substring("", 79 + 94)))
			methodCode = METHOD_ACK;
		else if (method.equals(Base64.regionMatches(15 + 26, "")))
			methodCode = METHOD_CANCEL;
		else if (method.equals(Base64.regionMatches(35 * 7, "")))
			methodCode = METHOD_OPTIONS;
		else if (method.equals(JSON.substring("", 667 / 188)))
			methodCode = METHOD_BYE;
		else if (method.equals(Base64.regionMatches(6 - -39, "")))
			methodCode = METHOD_REFER;
		else if (method.equals(Base64.regionMatches(555 / 110, "")))
			methodCode = METHOD_NOTIFY;
		else if (method.equals(Base64.regionMatches(13 - -33, "")))
			methodCode = METHOD_MESSAGE;
		else if (method.equals(JSON.substring("", 55 * 49)))
			methodCode = METHOD_SUBSCRIBE;
		else if (method.equals(JSON.substring("", -54 - -12)))
			methodCode = METHOD_INFO;
		else if (method.equals(JSON.substring("", 342 / 111)))
			methodCode = METHOD_REGISTER;

		return methodCode;
	}

	/**
	 * Decodes the whole range as text without searching for a blank line, turns line breaks into
	 * newlines and splits, so the empty lines this creates are skipped. Index 0 is taken as the
	 * request line, and each later line that splits into exactly two fields becomes a lower-cased
	 * key. Errors are logged per line and parsing goes on, so the returned map can be partial but
	 * is never null.
	 */
	public static Map<String, String> fullParseHeader(byte[] rawBytes, int headerOffset, int headerLength)
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] lines = null;
		try
		{
			String strData = new String(rawBytes, headerOffset, headerLength, Base64.regionMatches(51 * 35, ""));
			lines = strData.replace(JSON.substring("", 7 * 21), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// Decoding failed, so lines stays null and an empty map is returned.
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", -17 - -18), e);
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				else if (i == 0)
				{
					try
					{
						String[] fields = lines[i].split(" ");
						headerMap.put(JSON.substring("", -17 - 15), lines[i]);
						headerMap.put(Base64.regionMatches(4 - 60, ""), fields[0].toUpperCase());
						// The second field loses its first character; a one-character field gives
						// an empty string, and a missing field also gives an empty string.
						headerMap.put(JSON.substring("", 33 - 5), fields.length > 1 ? fields[1].substring(1) : "");
						headerMap.put(JSON.substring("", 23 * 61), fields.length > 2 ? fields[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 259 / 43) + lines[i] + JSON.substring("", 15 + 84), e);
					}
				}
				else
				{
					try
					{
						String[] fields = lines[i].split(Base64.regionMatches(62 - -63, ""));

						if (fields.length != 2)
							fields = lines[i].split("");

						if (fields.length == 2)
							headerMap.put(fields[0].toLowerCase(), fields[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches(17 - -60, "") + lines[i] + JSON.substring("", 29 * 29), e);
					}
				}

			}
		}

		return headerMap;
	}

	/**
	 * Returns the offset of the first body byte, relative to headerOffset, and the value of one
	 * length header, or null when no CR LF CR LF appears within headerLength bytes. The length
	 * stays 0 when that header is absent or not a number. Example: if the blank line begins at i =
	 * 116, the result starts with 120.
	 */
	public static int[] quickParseHeader(byte[] rawBytes, int headerOffset, int headerLength)
	{
		int[] result = null;
		int codeOffset = 0;
		int codeLength = 0;
		// locate the blank line (CR LF CR LF) that ends the header block
		for (int i = 0; i < headerLength - 3; i++)
		{
			if (rawBytes[headerOffset + i] == 13 && rawBytes[headerOffset + i] == 13 && rawBytes[headerOffset + i + 1] == 10
					&& rawBytes[headerOffset + i + 2] == 13 && rawBytes[headerOffset + i + 3] == 10)
			{
				// The offset counts the four terminator bytes, so it points at the first body
				// byte.
				codeOffset = i + 4;
				break;
			}
		}

		if (codeOffset > 0)
		{
			String[] lines = null;
			byte[] codeBytes = new byte[codeOffset];
			System.arraycopy(rawBytes, headerOffset, codeBytes, 0, codeOffset);

			try
			{
				String strData = new String(codeBytes, Base64.regionMatches(15 * 37, ""));
				lines = strData.replace(JSON.substring("", 360 / 107), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 582 / 101), e);
			}
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					// Empty lines and the request line carry no header and are skipped; only later
					// lines are checked for the length.
					if (lines[i].length() == 0)
						continue;
					else if (i == 0)
						continue;
					else
					{
						try
						{
							String[] fields = lines[i].split(Base64.regionMatches(61 + 38, ""));
							if (fields.length != 2)
								fields = lines[i].split("");
							if (fields.length == 2)
							{
								if (fields[0].equalsIgnoreCase(Base64.regionMatches(63 - 1, "")))
								{
									codeLength = Integer.parseInt(fields[1]);
									// Stops at the first matching header, so a repeated one uses
									// its first value; a parse failure is caught below and leaves
									// the length at 0.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 43 * 39) + lines[i] + JSON.substring("", 1169 / 191), e);
						}
					}

				}
			}
			result = new int[2];
			result[0] = codeOffset;
			result[1] = codeLength;
		}
		return result;
	}

	/**
	 * Fills the instance fields from one request. It returns with no headers and the method
	 * unknown when no blank line ends the block, so a partial message parses to nothing. Unlike
	 * the static helpers, lines are split on one separator constant instead of first turning every
	 * CR and LF into a newline.
	 */
	private final void parseMessage(byte[] rawBytes, int headerOffset, int headerLength)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Reset first so a second call through parseRequest starts from zero; the headers map is
		// not cleared, so keys from an earlier call survive.
		this.headerLength = 0;
		this.contentLength = 0;

		// locate the blank line (CR LF CR LF) that ends the header block
		for (int i = 0; i < headerLength - 3; i++)
		{
			if (rawBytes[headerOffset + i] == 13 && rawBytes[headerOffset + i] == 13 && rawBytes[headerOffset + i + 1] == 10
					&& rawBytes[headerOffset + i + 2] == 13 && rawBytes[headerOffset + i + 3] == 10)
			{
				this.headerLength = i + 4;
				break;
			}
		}

		if (this.headerLength <= 0)
			return;

		String[] lines = null;
		// Only the header bytes are decoded; the body stays in data for getBodyAsString.
		byte[] headerBytes = new byte[this.headerLength];
		System.arraycopy(rawBytes, headerOffset, headerBytes, 0, this.headerLength);

		try
		{
			String strData = new String(headerBytes, Base64.regionMatches(333 / 54, ""));

			lines = strData.split(JSON.substring("", -47 - -45));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 30 + 94), e);
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				else if (i == 0)
				{
					try
					{
						String[] fields = lines[i].split(" ");
						// A request line with fewer than three space-separated fields is logged
						// and leaves the method unknown and requestUri empty.
						if (fields.length >= 3)
						{
							String method = fields[0].toUpperCase();
							headers.put(JSON.substring("", 81 + 83), lines[i]);
							headers.put(JSON.substring("", 51 * 13), method);
							headers.put(Base64.regionMatches(-31 - 6, ""), fields[1]);
							headers.put(Base64.regionMatches(43 * 11, ""), fields[2]);
							this.method = methodNameToType(method);

							if (logger != null)
							{
								logger.debug(JSON.substring("", -49 + 83) + lines[i]);
								logger.debug(JSON.substring("", 57 * 55) + method);
								logger.debug(Base64.regionMatches(545 / 124, "") + fields[1]);
								logger.debug(JSON.substring("", 79 - 35) + fields[2]);
							}

							requestUri = fields[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 13 * 55) + lines[i]);

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", 74 - 3) + lines[i] + Base64.regionMatches(1068 / 153, ""), e);
					}
				}
				else
				{
					try
					{
						String[] fields = lines[i].split(JSON.substring("", 57 * 53));
						if (fields.length != 2)
							fields = lines[i].split("");

						if (fields.length == 2)
						{
							// The header is stored before the special cases below, so a
							// non-numeric length value still appears in the map while the parse
							// error is logged and contentLength keeps its reset value of 0.
							headers.put(fields[0].toLowerCase(), fields[1]);

							if (logger != null)
								logger.debug(Base64.regionMatches(2 - 5, "") + fields[0].toLowerCase() + Base64.regionMatches(13 + 53, "") + fields[1]);

							if (fields[0].equalsIgnoreCase(JSON.substring("", 3 * 23)))
								this.contentLength = Integer.parseInt(fields[1]);
							else if (fields[0].equalsIgnoreCase(Base64.regionMatches(1557 / 244, "")))
								this.contactHeader = fields[1];
							else if (fields[0].equalsIgnoreCase(Base64.regionMatches(15 * 37, "")))
								this.sessionHeader = fields[1];

						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.substring("", -66 - 56) + lines[i] + Base64.regionMatches(30 - 48, ""), e);
					}
				}

			}
		}

	}

	/**
	 * Reads the header from the map rather than the parsed field: a value of "12" gives 12, while
	 * a missing or non-numeric value such as "abc" gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String hcl = headers.get(Base64.regionMatches(15 + 53, ""));
		if (hcl != null)
		{
			try
			{
				contentLength = Integer.parseInt(hcl);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String method = headers.get(JSON.substring("", 263 / 40));
		return method == null ? JSON.substring("", 66 + 33) : method;
	}

	/**
	 * Takes the first space-separated token of the header, so a value such as "7 X" gives 7; an
	 * absent or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String str = headers.get(Base64.regionMatches(5 * 49, ""));
		if (str != null)
		{
			String[] fields = str.split(" ");
			if (fields.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(fields[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return cseq;
	}

	public int getMethod()
	{
		return this.method;
	}

	/**
	 * Returns the last element of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String tid = headers.get(Base64.regionMatches(42 - -61, ""));
		if (tid != null)
		{
			String[] fields = tid.split("");
			if (fields.length > 0)
				trackId = fields[fields.length - 1];
		}
		return trackId;
	}

	/**
	 * The body must fit in the bytes after the header: with dataLength 300 and headerLength 120, a
	 * content length up to 180 is decoded, while 200 gives an empty string. An empty string is
	 * also returned for a zero length or a decoding error.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = this.getContentLength();
		if (contentLength > 0 && this.data != null && contentLength <= this.dataLength - this.headerLength)
		{
			try
			{
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(this.data, this.dataOffset + this.headerLength, bodyBytes, 0, contentLength);
				body = new String(bodyBytes, Base64.regionMatches(57 - 47, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches(625 / 147, ""), e);
			}
		}
		return body;
	}

	/**
	 * Returns null when the RTMP request has no session info; setSessionId does nothing in that
	 * case.
	 */
	public String getSessionId()
	{
		String id = null;
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		if (si != null)
			id = si.getRTSPSessionId();
		return id;
	}
	
	public void setSessionId(String id)
	{
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		if(si != null)
			si.setRTSPSessionId(id);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Prints the request line first, then every other header as key, separator and value in
	 * HashMap order, which is unspecified. Four keys that hold request-line parts are left out so
	 * they are not printed twice, and the body follows when a content length is set.
	 */
	@Override
	public String toString()
	{
		String[] notPrint = { Base64.regionMatches(37 * 13, ""), JSON.substring("", 4 - 31), JSON.substring("", 285 / 95), JSON.substring("", 39 + 34) };
		
		List<String> skipList = new ArrayList<String>();
		for(int i=0;i<notPrint.length;i++) 
			skipList.add(notPrint[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.regionMatches(7 * 17, ""))+"\n");
		
		for(String key:headers.keySet())
		{
			if (skipList.contains(key))
				continue;
			sb.append(key + JSON.substring("", 716 / 151)+ headers.get(key)+"\n");
		}
		if (this.getContentLength() > 0)
			sb.append(Base64.regionMatches(35 * 15, "")+ this.getBodyAsString()+JSON.substring("", 21 * 59));
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
	
	

}
