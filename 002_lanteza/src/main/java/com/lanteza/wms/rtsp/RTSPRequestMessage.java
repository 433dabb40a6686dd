/*
 * Wraps one incoming RTSP request held in a byte buffer, together with the RtmpRequestMessage that
 * carried it. The constructor scans the buffer once, up to the first blank line, into a header map
 * plus the request-line parts and a few values copied into fields. Later getters read that map or
 * slice the body straight out of the same buffer after the header bytes. Session, vhost, address
 * and host-port lookups are forwarded to the wrapped RtmpRequestMessage. Two static helpers parse
 * headers without building an object: one finds only the header and content lengths, the other
 * returns a full map.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPRequestMessage
{
	/**
	 * Method codes returned by getMethod; METHOD_UNKNOWN (0) is the default and also the result
	 * when the name matches nothing.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Filled only by parseHeaders: request-line parts under fixed keys and every other header
	 * under its lower-cased name; a repeated header keeps the last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";

	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including the terminating CR LF CR LF, measured from
	 * bufferOffset; stays 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int cseq = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array is kept by reference, so changing that array later changes what
	 * getBodyAsString returns.
	 */
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Flags stored for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage requestMessage, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = requestMessage;
		this.buffer = buffer;
		this.bufferOffset = offset;
		this.bufferLength = length;
		parseRequest(buffer, offset, length);
	}

	/**
	 * Calling this again does not clear headers, so entries from an earlier parse survive unless
	 * overwritten, and the stored buffer, offset and length are not updated.
	 */
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String name)
	{
		// Names other than the request-line keys are stored lower-cased, so callers must pass a
		// lower-case name.
		return headers.get(name);
	}

	public int methodNameToType(String method)
	{
		// Compares the string case-sensitively against one looked-up name per constant in turn;
		// the first match wins and anything else stays METHOD_UNKNOWN. parseHeaders upper-cases
		// the name before calling, and a null argument throws NullPointerException.
		int aint = METHOD_UNKNOWN;

		if (method.equals(JSON.substring("", 658 / 127)))
			aint = METHOD_DESCRIBE;
		else if (method.equals(JSON.substring("", 67 + 78)))
			aint = METHOD_ANNOUNCE;
		else if (method.equals(Base64.regionMatches(11 * 59, "")))
			aint = METHOD_GET_PARAMETER;
		else if (method.equals(JSON.substring("", 31 * 23)))
			aint = METHOD_OPTIONS;
		else if (method.equals(JSON.substring("", 1459 / 210)))
			aint = METHOD_PAUSE;
		else if (method.equals(Base64.regionMatches(12 - 14, "")))
			aint = METHOD_PLAY;
		else if (method.equals(JSON.substring("", 53 * 57)))
			aint = METHOD_RECORD;
		else if (method.equals(Base64.regionMatches(315 / 80, "")))
			aint = METHOD_REDIRECT;
		else if (method.equals(JSON.substring("", 1479 / 248)))
			aint = METHOD_SETUP;
		else if (method.equals(JSON.substring("", 19 * 21)))
			aint = METHOD_SET_PARAMETER;
		else if (method.equals(JSON.substring("", 39 * 47)))
			aint = METHOD_TEARDOWN;
		else if (method.equals(JSON.substring("", 37 * 41)))
			aint = METHOD_GET;

		return aint;
	}

	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		// Builds a fresh map on each call and touches no instance state; unlike parseHeaders it
		// decodes the whole given range, not only up to the blank line, so body lines that split
		// into two parts also land in the map.
		Map<String, String> header = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);

		if (!logger.isDebugEnabled())
			logger = null;

		String methodName = null;
		String[] lines = null;
		try
		{
			// Replaces a looked-up sequence and then every remaining CR with LF before splitting
			// on LF; empty pieces are skipped below. If decoding throws, lines stays null and an
			// empty map is returned.
			lines = new String(buffer, offset, length,
				Base64.regionMatches(244 / 56, "")).replace(Base64.regionMatches(160 / 40, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(-17 - -36, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// Only index 0 is treated as the request line, so if the range starts with a line
				// break that piece is empty and skipped, and no request-line keys are set.
				if (i == 0)
				{
					try
					{
						String[] s = lines[i].split(" ");
						header.put(JSON.substring("", 467 / 99), lines[i]);
						header.put(Base64.regionMatches(45 * 31, ""), s[0].toUpperCase());

						// Drops the first character of the second token; missing tokens give empty
						// strings. An empty second token, from two spaces in a row, makes
						// substring throw, which is caught and logged while entries already put
						// remain.
						header.put(JSON.substring("", -20 - 59), s.length > 1 ? s[1].substring(1) : "");
						header.put(Base64.regionMatches(49 - -37, ""), s.length > 2 ? s[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(2 - -2, "") + lines[i] + Base64.regionMatches(1067 / 193, ""), e);
					}

				}
				else
				{
					try
					{
						String[] s = lines[i].split(JSON.substring("", 3 * 31));
						// When the first split does not give exactly two parts a second split is
						// tried; lines that still don't give two parts are dropped without
						// logging.
						if (s.length != 2)
							s = lines[i].split("");
						if (s.length == 2)
							header.put(s[0].toLowerCase(), s[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(23 * 63, "") + lines[i] + Base64.regionMatches(496 / 90, ""), e);
					}
				}
			}
		}

		return header;
	}

	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int[] rtn = null;

		int headerLen = 0;
		int contentLen = 0;

		// Stops at length - 4 so that reading i + 3 stays inside the range; a blank line whose CR
		// starts at byte 40 gives headerLen 44. A range shorter than four bytes never matches.
		for (int i = 0; i < (length - 3); i++)
		{
			if (buffer[offset + i] == (byte) 0x0d)
			{
				if (buffer[offset + i] == (byte) 0x0d && buffer[offset + i + 1] == (byte) 0x0a && buffer[offset + i + 2] == (byte) 0x0d && buffer[offset + i + 3] == (byte) 0x0a)
				{
					headerLen = i + 4;
					break;
				}
			}
		}

		// Null means no complete header block was found in the range; otherwise the result is
		// {headerLen, contentLen}.
		if (headerLen > 0)
		{
			String methodName = null;
			String[] lines = null;
			byte[] b = new byte[headerLen];
			System.arraycopy(buffer, offset, b, 0, headerLen);

			try
			{
				lines = new String(b,
					Base64.regionMatches(6 + 17, "")).replace(Base64.regionMatches(-13 - -18, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(-1 - -29, ""), e);
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;

					// Skips the request line and stops at the first header whose name matches the
					// looked-up name case-insensitively; contentLen stays 0 when none matches. A
					// non-numeric value throws, is logged, and the scan continues with later
					// lines.
					if (i > 0)
					{
						try
						{
							String[] s = lines[i].split(Base64.regionMatches(55 * 31, ""));
							if (s.length != 2)
								s = lines[i].split("");
							if (s.length == 2 && s[0].equalsIgnoreCase(JSON.substring("", -33 - -25)))
							{
								contentLen = Integer.parseInt(s[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(45 * 53, "") + lines[i] + JSON.substring("", 9 * 29), e);
						}
					}
				}
			}

			rtn = new int[2];
			rtn[0] = headerLen;
			rtn[1] = contentLen;
		}

		return rtn;
	}

	private final void parseHeaders(byte[] buffer, int offset, int length)
	{
		// The logger is kept only when debug is enabled, so the debug calls below are skipped
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		cseq = 0;

		// Same terminator scan as quickParseHeader; headerLength counts the four terminator bytes,
		// so the body starts at bufferOffset + headerLength.
		for (int i = 0; i < (length - 3); i++)
		{
			if (buffer[offset + i] == (byte) 0x0d)
			{
				if (buffer[offset + i] == (byte) 0x0d && buffer[offset + i + 1] == (byte) 0x0a && buffer[offset + i + 2] == (byte) 0x0d && buffer[offset + i + 3] == (byte) 0x0a)
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// With no terminator the map, methodType and uri keep their defaults.
		if (headerLength <= 0)
			return;

		String methodName = null;
		String[] lines = null;

		byte[] b = new byte[headerLength];
		System.arraycopy(buffer, offset, b, 0, headerLength);

		try
		{
			// Decodes only the header bytes, so the body is never split into lines; it splits on
			// one looked-up separator, without the CR/LF normalising the static helpers do.
			lines = new String(b, JSON.substring("", 93 + 9)).split(JSON.substring("", 526 / 110));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(632 / 157, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] s = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, leaving methodType and uri at their defaults; tokens past
						// the third are ignored.
						if (s.length >= 3)
						{
							methodName = s[0].toUpperCase();

							headers.put(JSON.substring("", 35 * 45), lines[i]);
							headers.put(Base64.regionMatches(779 / 118, ""), methodName);

							headers.put(JSON.substring("", 21 * 39), s[1]);
							headers.put(JSON.substring("", 76 + 94), s[2]);

							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(Base64.regionMatches(599 / 112, "") + lines[i]);
								logger.debug(JSON.substring("", -45 - -8) + methodName);
								logger.debug(JSON.substring("", 558 / 139) + s[1]);
								logger.debug(Base64.regionMatches(792 / 143, "") + s[2]);
							}

							uri = s[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.substring("", 110 + 34)
									+ lines[i]);
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.substring("", 29 * 39)
								+ lines[i] + Base64.regionMatches(20 - -53, ""), e);
					}

				}
				else
				{
					try
					{
						String[] s = lines[i].split(Base64.regionMatches(-45 + 120, ""));
						if (s.length != 2)
							s = lines[i].split("");

						if (s.length == 2)
						{
							// The entry is stored before its value is parsed below, so a
							// non-numeric value for the first matched name still appears in the
							// map while parseInt throws and cseq keeps its earlier value.
							headers.put(s[0].toLowerCase(), s[1]);

							if (logger != null)
								logger.debug(JSON.substring("", 125 + 8) + s[0].toLowerCase() + Base64.regionMatches(84 + 26, "") + s[1]);

							// Names match case-insensitively; a repeated header overwrites the
							// field set by an earlier one.
							if (s[0].equalsIgnoreCase(Base64.regionMatches(31 * 29, "")))
								cseq = Integer.parseInt(s[1]);
							else if (s[0].equalsIgnoreCase(Base64.regionMatches(61 * 45, "")))
								sessionHeader = s[1];
							else if (s[0].equalsIgnoreCase(Base64.regionMatches(708 / 195, "")))
								transportHeader = s[1];
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.substring("", 103 - 11)
								+ lines[i] + Base64.regionMatches(86 + 90, ""), e);
					}
				}
			}
		}
	}

	public int getContentLength()
	{
		int contentLength = 0;
		// A missing or non-numeric value gives 0; a negative number is returned as is, which
		// getBodyAsString then treats as no body.
		String s = headers.get(JSON.substring("", -28 - -59));
		if (s != null)
		{
			try
			{
				contentLength = Integer.parseInt(s);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		// Falls back to a looked-up default when no request line was parsed.
		String s = headers.get(Base64.regionMatches(692 / 123, ""));
		if (s == null)
			s = JSON.substring("", 83 - 33);
		return s;
	}

	public int getCSeq()
	{
		int ret = 0;
		// Parses the stored string on every call; unlike getContentLength it does not catch
		// NumberFormatException, so a non-numeric value throws to the caller, while a missing
		// header gives 0.
		String s = headers.get(JSON.substring("", 29 * 57));
		if (s != null)
			ret = Integer.parseInt(s);
		return ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	public String getTrackId()
	{
		String trackId = null;
		// Returns null when the looked-up header is absent, otherwise the last element the split
		// produces.
		String url = headers.get(Base64.regionMatches(41 - 21, ""));
		if (url != null)
		{
			String[] s = url.split("");
			if (s.length > 0)
				trackId = s[s.length - 1];
		}
		return trackId;
	}

	public String getBodyAsString()
	{
		int cl = getContentLength();
		String body = "";
		// The body is read only when the declared length fits after the header: with bufferLength
		// 120 and headerLength 100, a length of 20 is read but 30 returns an empty string. Bytes
		// past the declared length are ignored.
		if (cl > 0 && buffer != null && cl <= (bufferLength - headerLength))
		{
			try
			{
				byte[] bodyBuffer = new byte[cl];
				System.arraycopy(buffer, bufferOffset + headerLength, bodyBuffer, 0, cl);
				// Decoding uses a looked-up charset name; a failure is logged and the empty string
				// returned.
				String utf8str = new String(bodyBuffer, Base64.regionMatches(55 * 37, ""));
				body = utf8str;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(27 * 43, ""), e);
			}
		}

		return body;
	}

	public String getSessionId()
	{
		String sessionId = null;
		// Null when the carrying request has no session info or the id was never set.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		// Does nothing when there is no session info.
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		// Unlike getSessionId this does not check for missing session info and throws
		// NullPointerException in that case.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// Four looked-up keys are left out of the header loop; the line printed first comes from
		// another looked-up key.
		String[] excludeHeaders = new String[] { JSON.substring("", 3 * 19), JSON.substring("", 53 * 19), Base64.regionMatches(-43 - -40, ""),
				Base64.regionMatches(228 / 46, "") };
		List<String> excludeHeadersList = new ArrayList<String>();
		for (int i = 0; i < excludeHeaders.length; i++)
			excludeHeadersList.add(excludeHeaders[i]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.substring("", 25 * 43)) + "\n");
		// HashMap iteration, so header order in the output is unspecified.
		for (String key : headers.keySet())
		{
			if (excludeHeadersList.contains(key))
				continue;
			sb.append(key + Base64.regionMatches(20 + 3, "") + headers.get(key) + "\n");
		}

		// Re-reads the content length and copies the body again, following the same fits-in-buffer
		// rule as getBodyAsString.
		if (getContentLength() > 0)
			sb.append(JSON.substring("", -54 - -23) + getBodyAsString() + Base64.regionMatches(633 / 137, ""));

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
