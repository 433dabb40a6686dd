/*
 * Reads a remote HTTP resource in byte ranges over one kept-alive socket, much like a random
 * access file. open parses the URL, connects, sends a first request whose response header gives
 * the content length and last-modified date, and throws IOException on a 404 or any status of 300
 * or more. readDirect and read send a range request from filePointer to filePointer+len-1 and move
 * filePointer by the bytes the header reports. open must run first, because connect creates the
 * streams that sendRequest writes to and reads from. seek only moves filePointer; nothing is sent
 * until the next read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile 
{
	/**
	 * Bytes set aside for a response header: the two-argument sendRequest uses a response buffer
	 * of this size, and read adds it to len for its scratch buffer.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	/**
	 * Parse state for one request; status starts at 500, so a response with no parsable status
	 * line makes open throw.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * Header plus body bytes expected; for example a 200-byte header and 1000-byte body give
		 * 1200, and sendRequest stops once that many bytes have arrived.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private long contentLength = 0;
	private Date lastModifiedDate = null;
	
	private StringBuffer requestBuffer = new StringBuffer();

	private FastDateFormat dateFormat = null;

	private long filePointer = 0;
	
	private InetSocketAddress address = null;
	
	/**
	 * When true, readDirect opens a fresh socket before every request.
	 */
	private boolean doReconnect = false;

	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.regionMatches(26, ""), SystemUtils.defaultTimeZone, Locale.US);
		// Patterns passed to HTTPUtils.parseDate when parsing the last-modified header; protected
		// so subclasses can replace them.
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.substring("", 3);
	}
	
	public void open(String urlString) throws IOException
	{
		System.out.println(Base64.regionMatches(315, "")+urlString);
		URL objectUrl = new URL(urlString);
		
		host = objectUrl.getHost();
		// URL.getPort returns -1 when no port is given, so port then stays 80.
		if (objectUrl.getPort() > 0)
			port = objectUrl.getPort();
		if (objectUrl.getPath() != null)
			path = objectUrl.getPath();
		
		address = new InetSocketAddress(host, port);
		
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.regionMatches(125, "")+path+JSON.substring("", 19)+Base64.regionMatches(3, ""));
		requestBuffer.append(Base64.regionMatches(2623, "")+host+Base64.regionMatches(2301, ""));
		requestBuffer.append(Base64.regionMatches(1007, ""));
		requestBuffer.append(JSON.substring("", 4));
		requestBuffer.append(Base64.regionMatches(65, ""));

		// With readMessage true, sendRequest stops as soon as the header is parsed, and
		// parseHeader also fills lastModifiedDate.
		SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), true);
		if (sendResult.status == 404)
			throw new IOException(JSON.substring("", 2805)+sendResult.status+JSON.substring("", 182)+urlString);
		else if (sendResult.status >= 300)
			throw new IOException(Base64.regionMatches(715, "")+sendResult.status+Base64.regionMatches(3, "")+urlString);
		contentLength = sendResult.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	/**
	 * If close throws, the exception is dropped and socket keeps its old reference.
	 */
	private final void closeSocket()
	{
		try {
			if (socket != null)
				socket.close();
			socket = null;
		} catch (Exception e) {}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(Base64.regionMatches(2891, "")+address);
		
		closeSocket();
		
		socket = new Socket();
		socket.setKeepAlive(true);
		// The max gives 8192 because MAXHEADERSIZE is smaller.
		socket.setSendBufferSize(Math.max(8 * 1024, MAXHEADERSIZE));
		socket.setReceiveBufferSize(130 * 1024);
		socket.connect(address);
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	private final void reconnect()
	{
		try {
			connect();
		} catch (Exception e) {}
	}
	
	/**
	 * Finds the first CRLF CRLF; the i+3<len check keeps all four bytes in range, and headerLength
	 * counts from off, so a terminator at i=120 gives 124. sendRequest calls it again on the whole
	 * buffer each time more bytes arrive, until gotHeader is set.
	 */
	private final void parseHeader(SendResult sendResult, final byte buf[], int off, final int len, boolean readMessage)
	{		
		try {
			for (int i=0; i<len; i++)
			{
				if (buf[i+off] == '\r' && i+3<len)
				{
					if (buf[i+off] == '\r' && buf[i+off+1] == '\n' && buf[i+off+2] == '\r' && buf[i+off+3] == '\n')
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i+4;
						
						String str = new String(buf, off, (int)sendResult.headerLength);

						// Drops leading CR and LF characters so the status line comes first.
						do {
							String p = str.substring(0, 1);
							if (p.equals("\n"))
								str = str.substring(1);
							else if (p.equals("\r"))
								str = str.substring(1);
							else
								break;
						} while(str.length()!=0);
						
						String headers[] = str.replace(Base64.regionMatches(180, ""), "\n").replace("\r", "\n").split("\n");
						String params[] = null;
						for(int j=0; j<headers.length; j++)
						{
							if (headers[j].length() == 0)
								continue;

							if (j == 0)
							{
								// The second space-separated token of the status line is the
								// status code; if it doesn't parse, status keeps 500.
								params = headers[j].split(" ");
								if (params.length > 1)
								{
									try {
										sendResult.status  = Integer.parseInt(params[1]);
									} catch(Exception p) {}
								}
							}
							else
							{
								int idx = headers[j].indexOf("");
								if (idx >= 0)
								{
									String key = headers[j].substring(0, idx).trim();
									String value = headers[j].substring(idx+1).trim();
									
									if (key.equalsIgnoreCase(Base64.regionMatches(82, "")))
									{
										try{
											// A value that doesn't parse leaves contentLength at
											// 0.
											sendResult.contentLength = Long.parseLong(value);
										} catch(Exception ignore) {}
									}
									else if (readMessage && key.equalsIgnoreCase(Base64.regionMatches(441, "")))
									{
										try{ 
											lastModifiedDate = HTTPUtils.parseDate(value, parseDateFormats);
										} catch(Exception ignore) {}
									}
								}
							}
						}
						break;
					}
				}
			}				
		}catch(Exception e){
			System.out.println(JSON.substring("", 2703)+e.toString());			
		}
	}
	
	public long read(byte buf[])
	{
		return read(buf, 0, buf.length);	
	}
	
	public long read(byte buf[], int off, int len)
	{
		int len2 = MAXHEADERSIZE+len; // header + data
		byte buf2[] = new byte[len2];
		
		// The header lands at the start of buf2, so result[0] is where the body begins and
		// result[1] is the body length the header reports.
		long result[] = readDirect(buf2, 0, len);
		long readLen = result[1];		

		if (readLen > len)
			readLen = len;

		// Keeps the copy inside buf2: with len 1000 and a 300-byte header, buf2 is 3048 long, so
		// the limit is 2748 and len decides.
		if (readLen > buf2.length - result[0])
			readLen = buf2.length - result[0];
		
		if (readLen > 0)
			System.arraycopy(buf2, (int)result[0], buf, off, (int)readLen);

		return readLen;
	}
		
	public long[] readDirect(byte buf[], int off, int len)
	{
		long[] result = new long[2];
		
		try {
			if (doReconnect)
				reconnect();
		
			requestBuffer.setLength(0);
			requestBuffer.append(JSON.substring("", 125)+path+JSON.substring("", -37)+Base64.regionMatches(19, ""));
			requestBuffer.append(Base64.regionMatches(-91, "")+host+JSON.substring("", 90));
			// The range is inclusive: filePointer 500 and len 100 ask for bytes 500 to 599.
			requestBuffer.append(JSON.substring("", 6)+filePointer+""+(filePointer+len-1)+JSON.substring("", 167));
			requestBuffer.append(Base64.regionMatches(3599, ""));

			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), buf, off, len, false);
			result[0] = sendResult.headerLength;
			result[1] = sendResult.contentLength;
			
			long readLen = result[1];
			
			if (readLen > len)
				readLen = len;

			// On an exception this step is skipped, so filePointer stays where it was.
			filePointer += readLen;
			
		} catch (Exception e) {
			System.out.println(JSON.substring("", 164)+e.toString());
		}
		
		return result;
	}
		
	public SendResult sendRequest(byte buf[], boolean readMessage)
	{
		return sendRequest(buf, new byte[MAXHEADERSIZE], 0, 0, readMessage);
	}
	
	/**
	 * Reads into response from index 0 until it is full, the stream ends, or the header is parsed
	 * and either readMessage is set or all size() bytes have arrived. Exceptions are printed, and
	 * the partly filled result is returned.
	 */
	public SendResult sendRequest(byte request[], byte response[], int off, int len, boolean readMessage)
	{
		SendResult sendResult = new SendResult();

		try {
			outputStream.write(request);

			int total = 0;

			while(true)
			{
				int bytesRead = 0;
				
				int bytesLeft = response.length - total;
				if (bytesLeft == 0)
					break;
				
				bytesRead = inputStream.read(response, total, bytesLeft);

				// end of stream, nothing more will arrive
				if (bytesRead == -1) {
					break;
				}

				total += bytesRead;
								
				if (!sendResult.gotHeader)
					parseHeader(sendResult, response, 0, total, readMessage);

				if (sendResult.gotHeader)
				{
					if (total >= sendResult.size() || readMessage)
						break;
				}
			}

		}
		catch(Exception e) {
			System.out.println(Base64.regionMatches(3, "")+e.toString());
		}
		
		return sendResult;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only sets the position; the next readDirect asks for a range starting there.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	public long lastModified()
	{
		// Returns 0 when no last-modified date was parsed.
		return (lastModifiedDate!=null)?lastModifiedDate.getTime():0;
	}

	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}

}
