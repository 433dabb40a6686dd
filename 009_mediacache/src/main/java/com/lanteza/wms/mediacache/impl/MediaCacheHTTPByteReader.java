/*
 * Reads resource metadata or byte ranges over one reusable socket by writing hand-built request
 * text and parsing the raw response bytes itself. Callers fill properties with addProperties, set
 * the addresses, then call init; after that, head and read (through readDirect) build a request
 * into msgBuf, send it with sendRequest, and copy the parsed SendResult into a
 * MediaCacheHTTPByteReaderResult. When both an access key id and a secret key are configured, the
 * request builders switch to variants that add a MAC-based authorization line prepared by
 * initAuth. Each call retries up to maxRetries times and reconnects whenever the socket has been
 * closed. The socket, msgBuf, reqPath and the use counter are instance state, so one instance
 * serves one call at a time.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	public static final String S3DOMAINNAME = "";

	/**
	 * Headroom in bytes added to the expected body length when sendRequest sizes its read buffer;
	 * a request sent through the two-argument sendRequest starts with exactly this much.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step in bytes by which sendRequest grows its read buffer each time the buffer fills before
	 * the response is complete.
	 */
	public static final int BUFFERINCSIZE = 1024;

	/**
	 * Default for both readTimeout and connectionTimeout, in milliseconds as Socket expects.
	 */
	public static final int TIMEOUT = 6000;

	/**
	 * Defaults passed to the socket buffer-size setters in connect.
	 */
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Per-request parse state filled by parseHeader and sendRequest; buffer holds the raw header
	 * followed by the body, starting at index 0.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Stays 500 unless parseHeader reads a numeric status code, so an unparsable status line
		 * counts as a failed request.
		 */
		public int status = 500;
		/**
		 * Set once the end of the header has been found; sendRequest stops reparsing from then on.
		 */
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		/**
		 * When false, sendRequest closes the socket after the response.
		 */
		public boolean keepAlive = true;
		
		/**
		 * contentRangeFound is set only when both range numbers parse; readDirect then compares
		 * them with the requested range.
		 */
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public String headerStr = "";
		
		/**
		 * Bytes the whole response occupies in buffer: a 120-byte header with contentLength 500
		 * gives 620, and sendRequest reads until it has at least this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	/**
	 * host and port are written into request text; the socket itself connects to proxyHost and
	 * proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;

	/**
	 * null means closed, which isOpen reports and head and readDirect answer with reconnect.
	 */
	protected Socket socket = null;
	/**
	 * Rebuilt from empty by the command builders for each request, then encoded and sent by head
	 * or readDirect.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	/**
	 * Attempts per head or readDirect call; with 0 or less the loop never runs and the call
	 * returns null.
	 */
	protected int maxRetries = 3;

	/**
	 * uses counts head and readDirect calls, successful or not; on reaching maxUsesBeforeReconnect
	 * the socket is closed and uses reset, so the next call opens a fresh connection.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;

	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line prefixed by debugPrefix, for dumpDebug
	 * to print.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;

	/**
	 * When true, getRequestPath puts host and port into the request target instead of the bare
	 * path.
	 */
	protected boolean requestFullURL = false;

	protected String[] parseDateFormats = null;

	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * init clears both keys unless both are non-empty; a non-null awsAccessKeyId selects the
	 * signed builders, which add authorization only when mac is set.
	 */
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	protected String bucketName = null;
	
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	/**
	 * When true, sendRequest drops a 2xx non-head response whose declared length exceeds the
	 * requested length, returning null and closing the socket.
	 */
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversize-response warning in sendRequest to one per connection; connect sets it
	 * back to true.
	 */
	protected boolean logSocketWarning = true;

	/**
	 * Raw header string from properties; init expands it into userHeaders, which appendUserHeaders
	 * writes into every request and getAmzHeaders filters for signing.
	 */
	protected String userHeadersStr = null;
	protected Map<String, String> userHeaders = new HashMap<String, String>();

	/**
	 * Sets up dateFormat and the single pattern that parseHeader uses to fill lastModified.
	 */
	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(Base64.regionMatches(78 - 14, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.regionMatches(-53 - 41, "");
	}

	/**
	 * Must run after addProperties, and after setDestinationAddress when credentials are
	 * configured, because it then reads this.host. Each flag keeps its current value as the
	 * default when its property is absent.
	 */
	@Override
	public void init()
	{		
		WMSProperties props = properties;
		
		debugHTTPRequests = props.getPropertyBoolean(Base64.regionMatches(307 / 74, ""), debugHTTPRequests);
		
		sendHTTPKeepAlive = props.getPropertyBoolean(Base64.regionMatches(31 - 61, ""), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(JSON.substring("", -49 - -42), sendHTTPProxyKeepAlive);		
		
		closeConnectOnBadStatus = props.getPropertyBoolean(JSON.substring("", 125 + 45), closeConnectOnBadStatus);
		closeConnectOnBadContentLength =  props.getPropertyBoolean(Base64.regionMatches(13 - -25, ""), closeConnectOnBadContentLength);	

		userHeadersStr = props.getPropertyStr(JSON.substring("", 198 / 46), userHeadersStr);
		// Cleared first so a repeated init does not keep headers from an earlier configuration.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String, String> userHeadersArr = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (userHeadersArr != null)
				userHeaders.putAll(userHeadersArr);
		}				

		awsSecretAccessKey = props.getPropertyStr(JSON.substring("", -22 - -40), null);
		// An empty string counts as not configured.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(JSON.substring("", 427 / 80), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// both credentials are required for signed requests
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// Both credentials are present here; host must be non-null or toLowerCase throws.
		if (awsAccessKeyId != null)
		{
			String host = this.host;
			int endPos = host.toLowerCase().indexOf(Base64.regionMatches(-61 - 40, ""));
			// When the host contains the marker, the part before it becomes bucketName, which is
			// added to every string to sign; otherwise bucketName keeps its previous value.
			if (endPos >= 0)
			{
				bucketName = host.substring(0, endPos);
				bucketNameInDomain = true;
			}

			try
			{
				// Failures are logged and swallowed so init still completes; if mac was never
				// assigned, the signed builders add no authorization line.
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.regionMatches(37 - 12, "") + e.toString());
			}
		}
	}

	/**
	 * Writes each user header as one line in HashMap iteration order, so header order in the
	 * request is not fixed.
	 */
	private final void appendUserHeaders(StringBuffer sb)
	{
		if (userHeaders.size() > 0)
		{
			for (String key : userHeaders.keySet())
			{
				sb.append(key + JSON.substring("", -18 - 39) + userHeaders.get(key) + Base64.regionMatches(50 - 49, ""));
			}
		}
	}

	// builds the sorted, lower-cased header block that is part of the string to sign
	private final String getAmzHeaders()
	{
		String amzHeaders = "";
		if (userHeaders.size() > 0)
		{
			String key;
			Map<String, String> hct = new TreeMap<String, String>();			
			// Keeps only keys that, lower-cased with the English locale, start with the required
			// prefix; values are trimmed and a null value contributes just the key. The TreeMap
			// sorts by key so the signed text does not depend on HashMap order.
			for (String key2 : userHeaders.keySet())
			{
				String value = userHeaders.get(key2);
				key = key2.toLowerCase(Locale.ENGLISH);
				if (!key.startsWith(JSON.substring("", 58 + 73)))
					continue;
				if (value != null) value = value.trim();
				hct.put(key,value);
			}
			if (hct.size() > 0)
			{
				for (String key2 : hct.keySet())
				{
					String s2 = hct.get(key2);
					amzHeaders += key2 + (s2 == null ? "" : "" + s2) + "\n";
				}
			}
		}
		return amzHeaders;
	}

	/**
	 * The string to sign joins the method, the date, the filtered headers, bucketName if known and
	 * reqPath, in that order; the one httpDate value is both signed and sent, so the two always
	 * agree.
	 */
	protected void getHeadCommandS3(String reqPath)
	{
		String path = JSON.substring("", 7 * 49);
		String date = httpDate();
		String ct = "";
		String auth = null;

		if (mac != null)
		{
			String stringToSign = path + JSON.substring("", 56 + 109)
					+ date + "\n"
					+ getAmzHeaders()
					+ (bucketName == null ? "" : "" + bucketName)
					+ reqPath;

			String signature = signRequest(awsSecretAccessKey, stringToSign);
			auth = JSON.substring("", -40 - -49) + awsAccessKeyId + "" + signature;
		}

		String uri = reqPath;

		// Order: request line, date, host, the empty ct value, optional keep-alive lines, user
		// headers, the authorization line if any, then the final fixed string.
		msgBuf.setLength(0);
		msgBuf.append(path + " " + uri + Base64.regionMatches(53 * 11, "") + Base64.regionMatches(115 + 2, ""));
		msgBuf.append(Base64.regionMatches(763 / 148, "") + date + Base64.regionMatches(33 * 43, ""));
		msgBuf.append(JSON.substring("", -35 - 13) + host + Base64.regionMatches(517 / 128, ""));
		msgBuf.append(Base64.regionMatches(35 * 19, "") + ct + JSON.substring("", 53 * 55));
		if (sendHTTPKeepAlive)
		{
			msgBuf.append(JSON.substring("", 59 * 35));
		}
		if (sendHTTPProxyKeepAlive)
		{
			msgBuf.append(Base64.regionMatches(35 - -33, ""));
		}
		appendUserHeaders(msgBuf);
		if (auth != null)
		{
			msgBuf.append(auth + JSON.substring("", 374 / 63));
		}
		msgBuf.append(Base64.regionMatches(41 * 63, ""));
	}

	/**
	 * Same scheme as getHeadCommandS3 with an added range line whose bounds rs and re are both
	 * inclusive.
	 */
	protected void getGetCommandS3(String reqPath, long roffset, int len)
	{
		String path = Base64.regionMatches(51 - 42, "");
		String date = httpDate();
		String ct = "";
		String auth = null;

		if (mac != null)
		{
			String stringToSign = path + JSON.substring("", 55 * 5)
					+ date + "\n"
					+ getAmzHeaders()
					+ (bucketName == null ? "" : "" + bucketName)
					+ reqPath;

			String signature = signRequest(awsSecretAccessKey, stringToSign);
			auth = JSON.substring("", -63 - 12) + awsAccessKeyId + "" + signature;
		}

		String uri = reqPath;
		long rs = roffset;
		// roffset 1000 with len 500 gives re 1499.
		long re = roffset + (long) len-1;

		msgBuf.setLength(0);
		msgBuf.append(path + " " + uri + Base64.regionMatches(61 * 43, "") + JSON.substring("", 63 * 27));
		msgBuf.append(Base64.regionMatches(-8 - -26, "") + date + Base64.regionMatches(48 + 106, ""));
		msgBuf.append(JSON.substring("", 29 - -61) + host + Base64.regionMatches(1097 / 161, ""));
		msgBuf.append(JSON.substring("", 55 - -47) + ct + Base64.regionMatches(5 * 11, ""));
		msgBuf.append(Base64.regionMatches(-12 - -3, "") + rs + "" + re + Base64.regionMatches(781 / 247, ""));
		if (sendHTTPKeepAlive)
		{
			msgBuf.append(JSON.substring("", 807 / 194));
		}
		if (sendHTTPProxyKeepAlive)
		{
			msgBuf.append(Base64.regionMatches(84 + 33, ""));
		}
		appendUserHeaders(msgBuf);
		if (auth != null)
		{
			msgBuf.append(auth + JSON.substring("", 43 - 52));
		}

		msgBuf.append(Base64.regionMatches(664 / 130, ""));
	}

	/**
	 * Requires awsSecretAccessKey non-null; builds signingKey from its platform-default bytes and
	 * initializes mac. A missing algorithm or a rejected key becomes a RuntimeException, which
	 * init catches.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.substring("", 629 / 194));
		try
		{
			mac = Mac.getInstance(Base64.regionMatches(46 + 125, ""));
		}
		catch (NoSuchAlgorithmException e1)
		{
			throw new RuntimeException(JSON.substring("", 33 * 9), e1);
		}

		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.regionMatches(-98 + 119, ""), e);
		}
	}

	/**
	 * Merged values take effect only at the next init.
	 */
	public void addProperties(WMSProperties props)
	{
		properties.putAll(props);
	}

	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * The address connect actually opens a socket to.
	 */
	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close errors are ignored and socket is nulled regardless, so isOpen reports false
	 * afterwards.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * Replaces any open socket with a new one to proxyHost and proxyPort, applying buffer sizes
	 * and readTimeout before connecting. On failure the socket is left null, which callers detect
	 * only through isOpen.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);

			// A blocking read in sendRequest then fails after readTimeout ms, and sendRequest
			// turns that into a null result.
			socket.setSoTimeout(readTimeout);

			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);

			logSocketWarning = true;
		}
		catch (Exception e)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans the data read so far for the first CR LF CR LF; without one it changes nothing, so
	 * sendRequest calls again after more data arrives. On a match, a terminator starting at index
	 * 116 gives headerLength 120, and status, contentLength, lastModified and the range fields are
	 * filled from individual lines.
	 */
	protected void parseHeader(SendResult r, byte buffer[], int offset, int len, boolean isHead)
	{
		/*
		 * Status-Line
		 * HTTP-Version SP
		 * Status-Code SP
		 * Reason-Phrase CRLF
		 * *(( general-header | response-header | entity-header ) CRLF)
		 * CRLF
		 * [ message-body ]
		 */
		try
		{
			for (int i = 0; i < len; i++)
			{

				if (buffer[i + offset] == '\r')
				{
					// All four terminator bytes must lie within the data read; a terminator split
					// across reads is found later because the whole buffer is rescanned.
					if (i + 3 < len)
					{
						if (buffer[i + offset] == '\r')
							if (buffer[i + offset + 1] == '\n')
								if (buffer[i + offset + 2] == '\r')
									if (buffer[i + offset + 3] == '\n')
									{
										r.gotHeader = true;
										r.headerLength = i + 4;

										String headerText = new String(buffer, offset, (int) r.headerLength);
										// Drops leading CR and LF characters; headerLength is at
										// least 4, so the text is not empty on entry.
										while (true)
										{
											String c = headerText.substring(0, 1);
											if (c.equals("\n") || c.equals("\r"))
											{
												headerText = headerText.substring(1);
												if (headerText.length() == 0)
													break;
											}
											else
												break;
										}

										headerText = headerText.replace(JSON.substring("", 505 / 84), "\n");
										// With all breaks turned into LF, split yields one entry
										// per line; empty entries come from doubled breaks and are
										// skipped below.
										headerText = headerText.replace("\r", "\n");
										String[] lines = headerText.split("\n");

										r.headerStr = headerText;
										int p;

										for (int l = 0; l < lines.length; l++)
										{
											if (lines[l].length() == 0)
												continue;

											if (debugInfo != null)
											{
												String str = debugPrefix + lines[l];
												debugInfo.add(str);
											}

											// The second space-separated token of the status line
											// becomes status; a non-numeric token leaves the
											// default 500.
											if (l == 0)
											{
												String lineParts[] = lines[l].split(" ");
												if (lineParts.length > 1)
												{
													try
													{
														r.status = Integer.parseInt(lineParts[1]);
													}
													catch (Exception ex)
													{
													}
												}
											}
											else
											{
												p = lines[l].indexOf("");

												if (p >= 0)
												{
													String hname = lines[l].substring(0, p).trim();
													String hval = lines[l].substring(p + 1).trim();

													if (hname.equalsIgnoreCase(Base64.regionMatches(55 * 27, "")))
													{
														try
														{
															// A parse failure leaves contentLength at 0.
															r.contentLength = Long.parseLong(hval);
														}
														catch (Exception ex)
														{
														}
													}
													else if (hname.equalsIgnoreCase(Base64.regionMatches(32 + 108, "")))
													{
														try
														{
															r.lastModified = HTTPUtils.parseDate(hval, parseDateFormats);
														}
														catch (Exception ex)
														{
														}
													}
													else if (hname.equalsIgnoreCase(JSON.substring("", 6 + 72)))
													{
														// Removes an optional leading token, keeps the text
														// before the first separator, and splits the rest
														// into start and stop.
														hval = hval.trim();
														if (hval.startsWith(Base64.regionMatches(-14 - 20, "")))
															hval = hval.substring(JSON.substring("", 86 + 78).length());
														hval = hval.split(Base64.regionMatches(395 / 65, ""))[0];
														String etParts[] = hval.split(Base64.regionMatches(-39 - 35, ""));
														try
														{
															r.contentRangeStart = Long.parseLong(etParts[0]);
															r.contentRangeStop = Long.parseLong(etParts[1]);
															r.contentRangeFound = true;
														}
														catch (Exception ex)
														{
														}
													}
												}
											}
										}
										// Stops after the first terminator so body bytes are never
										// parsed as header.
										break;
									}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Unexpected errors are logged with the request context, leaving the result as far as
			// it got.
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 9 * 17) + getConextPath() + Base64.regionMatches(220 / 41, ""), e);
		}
	}

	/**
	 * Records reqPath for log context and delegates to readDirect.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long roffset, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, roffset, len);
	}

	/**
	 * Without requestFullURL the path is returned unchanged; with it, the target is built from a
	 * fixed prefix, the host, the port only when it is not 80, and the path.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
		{
			reqPath = Base64.regionMatches(47 * 43, "") + host + (port == 80 ? "" : "" + port) + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}
		return reqPath;
	}

	/**
	 * Host, port and the last requested path, used in log messages.
	 */
	protected String getConextPath()
	{
		String reqPath2 = "";
		if (this.reqPath != null)
		{
			reqPath2 = this.reqPath;
		}

		return JSON.substring("", 36 - 6) + host + "" + port + (reqPath2.startsWith("") ? reqPath2 : "" + reqPath2);
	}

	protected String getHeaderHost()
	{
		return host + (port == 80 ? "" : "" + port);
	}

	/**
	 * Formats the current time in GMT with the US locale, so request dates do not depend on the
	 * default time zone.
	 */
	protected String httpDate()
	{
		FastDateFormat format2 = FastDateFormat.getInstance(JSON.substring("", 33 * 51), TimeZone.getTimeZone("GMT"), Locale.US);
		return format2.format(new Date()) + Base64.regionMatches(1290 / 185, "");
	}

	/**
	 * Base64 text of the MAC over the platform-default bytes of stringToSign, computed with the
	 * mac that initAuth prepared; doFinal resets mac for the next request.
	 */
	public String signRequest(String AWSSecretKey, String stringToSign)
	{
		return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
	}

	/**
	 * Uses the signed builder when awsAccessKeyId is set; otherwise writes the request line from
	 * getRequestPath, the host from getHeaderHost, the user agent if set, the keep-alive lines and
	 * the user headers.
	 */
	protected void getHeadCommand(String reqPath)
	{
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(reqPath);
		}
		else
		{

			msgBuf.setLength(0);
			msgBuf.append(JSON.substring("", -9 - -5) + getRequestPath(reqPath, host, port) + JSON.substring("", 115 - 10) + Base64.regionMatches(658 / 183, ""));
			msgBuf.append(JSON.substring("", -62 - 61) + getHeaderHost() + Base64.regionMatches(49 * 11, ""));
			if (userAgent != null)
			{
				msgBuf.append(Base64.regionMatches(45 * 9, "") + userAgent + JSON.substring("", 194 / 40));
			}
			if (sendHTTPKeepAlive)
			{
				msgBuf.append(Base64.regionMatches(41 * 7, ""));
			}
			if (sendHTTPProxyKeepAlive)
			{
				msgBuf.append(JSON.substring("", 47 * 41));
			}
			appendUserHeaders(msgBuf);
			msgBuf.append(Base64.regionMatches(78 + 124, ""));
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.substring("", -12 - 9) + getConextPath() + JSON.substring("", 59 * 25) + reqPath + "\n" + msgBuf.toString());
	}

	/**
	 * Builds the request once and accepts the first non-null SendResult, whatever its status.
	 * tries is the zero-based attempt index, and elapseTime is in milliseconds. Returns null when
	 * no attempt got a parsed response.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		long nt = System.nanoTime();

		getHeadCommand(reqPath);
		byte buf[] = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
			{
				reconnect();
			}
			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, true);
				if (sendResult != null)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.status = sendResult.status;
					result.contentLength = sendResult.contentLength;
					// 0 stands for no parsable date.
					result.lastModified = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					result.tries = i;
					result.elapseTime = (System.nanoTime() - nt) / 1000000;
					break;
				}
			}
		}

		// Counted even when every attempt failed.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * Like getHeadCommand, with an added inclusive range line from roffset to roffset+len-1.
	 */
	protected void getGetCommand(String reqPath, long roffset, int len)
	{
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(reqPath, roffset, len);
		}
		else
		{

			long rs = roffset;
			long re = roffset + (long) len-1;

			msgBuf.setLength(0);
			msgBuf.append(JSON.substring("", 3 * 55) + getRequestPath(reqPath, host, port) + JSON.substring("", 57 * 37) + JSON.substring("", 10 - 4));
			msgBuf.append(Base64.regionMatches(8 + 115, "") + getHeaderHost() + JSON.substring("", 15 * 41));
			if (userAgent != null)
			{
				msgBuf.append(Base64.regionMatches(24 + 77, "") + userAgent + JSON.substring("", 1330 / 232));
			}

			msgBuf.append(Base64.regionMatches(47 - 6, "") + rs + "" + re + Base64.regionMatches(49 * 51, ""));

			if (sendHTTPKeepAlive)
			{
				msgBuf.append(Base64.regionMatches(17 - 8, ""));
			}

			if (sendHTTPProxyKeepAlive)
			{
				msgBuf.append(JSON.substring("", -54 - 15));
			}

			appendUserHeaders(msgBuf);
			msgBuf.append(Base64.regionMatches(579 / 177, ""));
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.substring("", 100 + 10) + getConextPath() + Base64.regionMatches(-41 - 20, "") + reqPath + "\n" + msgBuf.toString());
	}

	/**
	 * A response is accepted only when its status is 2xx, contentLength equals len exactly, and
	 * any reported range equals rs to re. A rejected response leaves the socket open for the next
	 * attempt, because its body was read in full. On success, roffset and rlen are the reported
	 * range, or 0 and 0 when none was reported.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long roffset, int len)
	{
		MediaCacheHTTPByteReaderResult result = null;
		long nt = System.nanoTime();
		this.reqPath = reqPath;

		long rs = roffset;
		long re = roffset + (long) len - 1;

		getGetCommand(reqPath, roffset, len);
		byte buf[] = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			// Tags the debug header lines with the attempt number.
			debugPrefix = JSON.substring("", 581 / 91) + i + Base64.regionMatches(-40 - -2, "");
			if (!isOpen())
			{
				reconnect();
			}
			if (isOpen())
			{
				// Passing len sizes the read buffer so a correct response fits without growing.
				SendResult sendResult = sendRequest(buf, len, false);

				boolean valueWasOK = false;
				if (sendResult != null)
					if (sendResult.buffer != null)
					{
						if (sendResult.status >= 200 && sendResult.status < 300)
						{							
							// Requesting roffset 1000 and len 500 needs contentLength 500 and,
							// when a range is reported, 1000 to 1499, which gives rlen 500.
							if (sendResult.contentLength == (long) len)
							{			
								long tstart = 0;
								long tsize = 0;
								boolean rangeMatches = true;
								
								if(sendResult.contentRangeFound)
								{										
									tstart =  sendResult.contentRangeStart;
									tsize = sendResult.contentRangeStop-sendResult.contentRangeStart + 1; 

									// the returned range must be the one that was requested
									if(sendResult.contentRangeStart != rs)
									{						
										WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 525 / 129) + sendResult.contentRangeStart + "" + rs);
										rangeMatches = false;
									}										
									else if(sendResult.contentRangeStop != re)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(123 - 4, "") + sendResult.contentRangeStop + "" + re);
										rangeMatches = false;
									}																			
								}	
								
								if (rangeMatches)
								{
									result = new MediaCacheHTTPByteReaderResult();
									result.buffer = sendResult.buffer;
									result.contentLength = sendResult.contentLength;
									result.headerLength = sendResult.headerLength;
									result.status = sendResult.status;
									result.tries = i;
									result.roffset = tstart;
									result.rlen = tsize;
									result.elapseTime = (System.nanoTime() - nt) / 1000000;

									valueWasOK = true;
								}
							}
						}
					}
				if (sendResult != null && debugHTTPRequests)
					WMSLoggerFactory.getLogger(null).info(JSON.substring("", -6 - 52) + getConextPath() + JSON.substring("", 23 + 120) + valueWasOK + Base64.regionMatches(43 * 53, "") + reqPath + JSON.substring("", -53 - 29) + sendResult.status + Base64.regionMatches(-1 - 27, "") + sendResult.contentLength + "" + len + JSON.substring("", 3 * 25) + sendResult.contentRangeFound + Base64.regionMatches(283 / 62, "") + sendResult.contentRangeStart + "" + rs + "" + sendResult.contentRangeStop + "" + re + "\n" + sendResult.headerStr);

				if (result != null)
					break;
			}
		}

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * Prints the collected header lines to standard output; does nothing when debugInfo is null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		for (String str : debugInfo)
			System.out.println(str);
	}

	/**
	 * Passes 0 as the expected length, so the buffer starts at MAXHEADERSIZE.
	 */
	public SendResult sendRequest(byte requestBuffer[], boolean isHead)
	{
		return sendRequest(requestBuffer, 0, isHead);
	}

	/**
	 * Writes the request and reads until the header is parsed and headerLength plus contentLength
	 * bytes are in, or only the header when isHead is set. Returns null with the socket closed on
	 * end of stream, an I/O error, a timeout, or a dropped oversize response.
	 */
	public SendResult sendRequest(byte requestBuffer[], int contentLength, boolean isHead)
	{
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e1)
		{
			return null;
		}
		if (os == null || is == null)
			return null;

		int totalBytesRead = 0;
		SendResult result = new SendResult();
		// contentLength 500 gives a 4596-byte buffer; a larger response grows it 1024 bytes at a
		// time.
		result.buffer = new byte[MAXHEADERSIZE + contentLength];
		boolean firstTime = true;

		try
		{
			os.write(requestBuffer);

			while (true)
			{

				int needBufSize = result.buffer.length - totalBytesRead;

				if (needBufSize <= 0)
				{
					// allocate a larger buffer
					byte tmpBuffer[] = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmpBuffer, 0, result.buffer.length);
					result.buffer = tmpBuffer;
					needBufSize = result.buffer.length - totalBytesRead;
				}

				// Appends at totalBytesRead so header and body stay contiguous from index 0.
				int bytesRead = is.read(result.buffer, totalBytesRead, needBufSize);

				// End of stream before completion discards everything read.
				if (bytesRead == -1)
				{
					result = null;
					break;
				}

				totalBytesRead += bytesRead;

				if (!result.gotHeader)
				{
					// Rescans from index 0 because the end of the header may arrive in a later
					// read.
					parseHeader(result, result.buffer, 0, totalBytesRead, isHead);
				}

				if (result.gotHeader)
				{
					// check once whether the response is larger than the requested length
					if (firstTime)
					{
						firstTime = false;
						if(!isHead)
						{
							if (result.status >= 200 && result.status < 300)
								if (result.contentLength > (long) contentLength)
								{
									if(logSocketWarning)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 1199 / 206) + getConextPath() + Base64.regionMatches(752 / 130, "") + result.contentLength + JSON.substring("", -38 - 21) + contentLength);									
										logSocketWarning = false;
									}
									
									if(closeConnectOnBadContentLength)
									{
										result = null;
										break;
									}
								}
						}
					}
				}

				// A body shorter than contentLength keeps the loop reading until more data arrives
				// or the read times out.
				if (result.gotHeader && (totalBytesRead >= result.size() || isHead))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(53 * 27, "") + getConextPath() + JSON.substring("", 136 / 43), e);
			result = null;
		}

		// Closing here makes the caller's next attempt reconnect.
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
		{
			close();
		}
		
		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Checked after each call; a value of 1 closes the socket after every call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Used only by connect, so it applies from the next connection on.
	 */
	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Applies from the next connect.
	 */
	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Sent only by the builders used without credentials.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * init overwrites both keys from properties, so values set here last only until the next init.
	 */
	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
