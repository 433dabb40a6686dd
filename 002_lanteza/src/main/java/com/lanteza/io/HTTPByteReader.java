/*
 * Each public call builds its request text into the shared msgBuf and then tries up to maxRetries
 * times. On each try it reconnects if the socket is not open, sends, and reads the response
 * through sendRequest, which runs parseHeader as bytes arrive. The socket is reused between calls.
 * It is closed when a read fails, when the server answers Connection: close, or after every
 * maxUsesBeforeReconnect calls, and the next call then opens a fresh one. msgBuf, socket, reqPath
 * and uses are unsynchronized instance state, so calls on one instance must come one at a time.
 */
package com.lanteza.io;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * HTTP/1.1 client that reads byte ranges of a resource (GET with a Range header) and its size and
 * date (HEAD) over a kept-alive connection to host:port (or to a proxy).
 */
public class HTTPByteReader
{
	private static final Class<HTTPByteReader> loggerClass = HTTPByteReader.class;

	/**
	 * Room reserved for the response header on top of the expected body. A larger header makes the
	 * buffer grow in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds; the default for both the connect and the read timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";

	/**
	 * Positions in the array that head() returns.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * Response of one request: status, header and content length, and the bytes read (header and body).
	 */
	public class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public Date lastModified = null;
		/**
		 * Stays 500 if the status line cannot be parsed or never arrives.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public byte[] buffer = null;
		/**
		 * Cleared only by a Connection: close header, after which sendRequest closes the socket.
		 */
		public boolean keepAlive = true;

		public long size()
		{
			// The total number of bytes the response fills in the buffer, header included;
			// sendRequest reads until it has this many.
			return contentLength + headerLength;
		}
	}

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		// The proxy defaults to the target itself, so connect() goes straight to host:port unless
		// proxyHost and proxyPort are changed.
		this.proxyHost = host;
		this.proxyPort = port;
		// Last-Modified is parsed with the HTTP date pattern.
		this.parseDateFormats = new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" };
	}

	public void connect()
	{
		// Any old socket is dropped first, so connect() always starts a new connection.
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("HTTPByteReader.connect: " + getConextPath() + ": " + e.toString());
			// On failure socket ends up null, so isOpen() is false and the caller's retry loop
			// tries again.
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
			reqPath = "http://" + host + (port == 80 ? "" : ":" + port) + (reqPath.startsWith("/") ? reqPath : "/" + reqPath);
		return reqPath;
	}

	protected String getHeaderHost()
	{
		// The Host header leaves out port 80, the same way getRequestPath does.
		return host + (port == 80 ? "" : ":" + port);
	}

	protected String getConextPath()
	{
		String path = reqPath == null ? "" : reqPath;
		// Used for log messages; unlike the Host header, it always shows the port.
		return "http://" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
	}

	private final void appendCommonHeaders()
	{
		msgBuf.append("Host: ").append(getHeaderHost()).append(CRLF);
		if (userAgent != null)
			msgBuf.append("User-Agent: ").append(userAgent).append(CRLF);
		// Asks the server to keep the connection open so that later calls can reuse the socket.
		msgBuf.append("Connection: keep-alive").append(CRLF);
	}

	/**
	 * Builds the HEAD request for reqPath in msgBuf.
	 */
	protected void getHeadCommand(final String reqPath)
	{
		// msgBuf is shared by every request, so it is cleared before each one.
		msgBuf.setLength(0);
		msgBuf.append("HEAD ").append(getRequestPath(reqPath, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		msgBuf.append(CRLF);
	}

	/**
	 * Builds the GET request for size bytes of reqPath from start in msgBuf.
	 */
	protected void getGetCommand(final String reqPath, final long start, final int size)
	{
		msgBuf.setLength(0);
		msgBuf.append("GET ").append(getRequestPath(reqPath, host, port)).append(" HTTP/1.1").append(CRLF);
		appendCommonHeaders();
		// Ranges are inclusive: start 1000 and size 500 ask for bytes=1000-1499. size must be at
		// least 1.
		msgBuf.append("Range: bytes=").append(start).append("-").append(start + size - 1).append(CRLF);
		msgBuf.append(CRLF);
	}

	/**
	 * Sends a HEAD request; returns {status, content length, last modified time} (see HEADINDEX_*),
	 * or null if no response was read.
	 */
	public long[] head(String reqPath)
	{
		long[] result = null;
		this.reqPath = reqPath;

		getHeadCommand(reqPath);
		// The request is encoded once and sent unchanged on every retry.
		byte[] request = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			// A failed reconnect uses up one retry without sending anything.
			if (!isOpen())
				continue;

			// A null result means the connection failed; sendRequest has already closed the
			// socket, so the next try reconnects.
			SendResult sendResult = sendRequest(request, 0, true);
			if (sendResult != null)
			{
				result = new long[HEADINDEX_SIZE];
				result[HEADINDEX_STATUS] = sendResult.status;
				result[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
				// 0 when the header is missing or cannot be parsed.
				result[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
				break;
			}
		}

		// One use is counted per call, not per retry.
		countUse();
		return result;
	}

	/**
	 * Reads len bytes of reqPath from offset roffset; returns null unless the server answered with
	 * a 2xx status and the whole range.
	 */
	public HTTPByteReaderResult read(String reqPath, long roffset, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, roffset, len);
	}

	public HTTPByteReaderResult readDirect(String reqPath, long roffset, int len)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = reqPath;

		getGetCommand(reqPath, roffset, len);
		byte[] request = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;

			SendResult sendResult = sendRequest(request, len, false);
			// A wrong-sized answer is retried as well. For example, a 200 whose Content-Length is
			// the whole file rather than len is rejected.
			if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
			{
				result = new HTTPByteReaderResult();
				// The buffer still starts with the header; the body begins at headerLength.
				result.buffer = sendResult.buffer;
				result.contentLength = sendResult.contentLength;
				result.headerLength = sendResult.headerLength;
				result.status = sendResult.status;
				// The number of failed tries before this one.
				result.retries = i;
				break;
			}
		}

		countUse();
		return result;
	}

	private final void countUse()
	{
		uses++;
		// After maxUsesBeforeReconnect calls (12 by default) the socket is closed even if healthy,
		// and the next call reconnects.
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
	}

	/**
	 * Finds the end of the response header in buf and reads the status line and the Content-Length,
	 * Connection and (if isHead) Last-Modified headers into result.
	 */
	protected void parseHeader(SendResult result, byte[] buf, int offset, int len, boolean isHead)
	{
		// Searches for the blank line CR LF CR LF; the bound i + 3 < len keeps all four compared
		// bytes inside the data read so far. If the blank line is not there yet, result is left
		// unchanged and the caller reads more.
		for (int i = 0; i + 3 < len; i++)
		{
			if (buf[offset + i] != '\r' || buf[offset + i + 1] != '\n' || buf[offset + i + 2] != '\r' || buf[offset + i + 3] != '\n')
				continue;

			result.gotHeader = true;
			// The header length includes the four terminating bytes, so the body starts right
			// after them.
			result.headerLength = i + 4;

			String[] lines = new String(buf, offset, i).split("\r\n");
			for (int l = 0; l < lines.length; l++)
			{
				String line = lines[l];
				if (l == 0)
				{
					// From "HTTP/1.1 206 Partial Content" the second word gives 206.
					String[] parts = line.trim().split(" ");
					if (parts.length > 1)
					{
						try
						{
							result.status = Integer.parseInt(parts[1]);
						}
						catch (Exception e)
						{
						}
					}
					continue;
				}

				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				// Names and values are trimmed, and names are matched case-insensitively.
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Length"))
				{
					try
					{
						result.contentLength = Long.parseLong(value);
					}
					catch (Exception e)
					{
					}
				}
				else if (name.equalsIgnoreCase("Connection"))
				{
					result.keepAlive = !value.equalsIgnoreCase("close");
				}
				else if (isHead && name.equalsIgnoreCase("Last-Modified"))
				{
					try
					{
						// Only HEAD responses get a date; a date that fails to parse leaves
						// lastModified null.
						result.lastModified = HTTPUtils.parseDate(value, parseDateFormats);
					}
					catch (Exception e)
					{
					}
				}
			}
			break;
		}
	}

	/**
	 * Sends request and reads the response: only the header for a HEAD request, else header and body
	 * (contentLength is the expected body size, the buffer grows if more arrives). Returns null and
	 * closes the connection if the connection ends early or fails.
	 */
	public SendResult sendRequest(byte[] request, int contentLength, boolean isHead)
	{
		if (socket == null)
			return null;

		SendResult result = new SendResult();
		// Sized for a full header plus the expected body, so a typical response needs no growth.
		// HEAD passes 0 and gets 4096 bytes.
		result.buffer = new byte[MAXHEADERSIZE + Math.max(contentLength, 0)];
		int total = 0;

		try
		{
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();

			os.write(request);
			os.flush();

			while (true)
			{
				// HEAD stops at the header even when Content-Length is non-zero, because no body
				// follows. Other requests stop once header plus Content-Length bytes are in.
				if (result.gotHeader && (isHead || total >= result.size()))
					break;

				int free = result.buffer.length - total;
				if (free <= 0)
				{
					int grow = BUFFERINCSIZE;
					// Once the total size is known, the buffer grows straight to it: a full
					// 5000-byte buffer with size 9000 grows by 4000, not 1024.
					if (result.gotHeader && result.size() > result.buffer.length)
						grow = (int)(result.size() - result.buffer.length);
					byte[] bigger = new byte[result.buffer.length + grow];
					System.arraycopy(result.buffer, 0, bigger, 0, total);
					result.buffer = bigger;
					free = result.buffer.length - total;
				}

				int count = is.read(result.buffer, total, free);
				// End of stream before the response is complete counts as failure.
				if (count < 0)
				{
					result = null;
					break;
				}
				total += count;

				// The header is scanned again from byte 0 after each read until it is found,
				// because its end may be split across two reads.
				if (!result.gotHeader)
					parseHeader(result, result.buffer, 0, total, isHead);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("HTTPByteReader.sendRequest: " + getConextPath() + ": ", e);
			result = null;
		}

		// A failed response or a Connection: close answer leaves the socket closed, so the next
		// request reconnects.
		if (result == null || !result.keepAlive)
			close();

		return result;
	}
}
