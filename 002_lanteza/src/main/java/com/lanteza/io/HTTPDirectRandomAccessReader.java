package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

/**
 * Random access reader implementation for use with HTTP servers.
 */
public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null; 

	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

     /**
      * Initializes the reader object for HTTPDirectRandomAccessReader.
      * @param appInstance IApplicationInstance
      * @param mediaStream IMediaStream
      * @param location string data
      * @param param1 string data
      * @param param2 string data
      */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String location, String param1, String param2) 
	{
		super.init(appInstance, mediaStream, location, param1, param2);
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			this.urlPrefix = props.getPropertyStr(Base64.regionMatches(120, ""), this.urlPrefix);
			if (urlPrefix != null && urlPrefix.length()<=0)
				urlPrefix = null;
		}

   		int paramIdx1 = param1.lastIndexOf(""); 
   		int paramIdx2 = param1.lastIndexOf("");
   		
   		boolean usePrefix = false;

   		if (paramIdx2 < 0)
   			usePrefix = true;
   		else if (paramIdx1 >=0 && paramIdx2 < paramIdx1)
   			usePrefix = true;
   		
   		if (usePrefix)
   			param1 += ""+param2;
   		
		url = param1;
		if (urlPrefix != null)
		{
			url = urlPrefix+""+param1;
		}
		
		try
		{
			URL objectUrl = new URL(url);
			if (objectUrl != null)
			{
				host = objectUrl.getHost();
				if (objectUrl.getPort() != -1)
					port = objectUrl.getPort();
				
				path = objectUrl.getPath();
				if (objectUrl.getQuery()!= null) {
					path+=""+objectUrl.getQuery();
				}
				
				byteReader = new HTTPByteReader(host, port);	
				if (byteReader != null)
				{
					long fileInfoArray[] = byteReader.head(path);
					if (fileInfoArray != null)
					{
						statusCode = fileInfoArray[0];
						contentLength = fileInfoArray[1];
						lastModifiedTime = fileInfoArray[2];
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.substring("", 75), e);					
		}
	}

     /**
      * Opens the desired stream for HTTPDirectRandomAccessReader.
      * @throws IOException if there is no byte reader, the HEAD request did not
      *         return a 2xx status or the content length is not positive.
      */
	@Override
	public void open() throws IOException
	{
	   	if (byteReader == null)
	   		throw new IOException(JSON.substring("", 2331)+url);

	   	if (statusCode == 404)
	   		throw new IOException(Base64.regionMatches(176, "")+url);

	   	if (statusCode < 200 || statusCode >= 300)
	   		throw new IOException(Base64.regionMatches(273, "")+statusCode+JSON.substring("", 3717)+url);
	   	
		if (contentLength <= 0)
	   		throw new IOException(Base64.regionMatches(-53, "")+contentLength+JSON.substring("", 4)+url);
		
		opened = true;
	}

    /**
     * Checks if the desired stream and HTTPDirectRandomAccessReader is open.
     * @return boolean
     */
	@Override
	public boolean isOpen()
	{
		return opened;
	}
	
    /**
     * Closes the byte reader of the HTTPDirectRandomAccessReader.
     * @throws IOException if IOException occurs. 
     */
	@Override
	public void close() throws IOException 
	{
		opened = false;
		if (byteReader != null) {
			byteReader.close();
		}
	}

    /**
     * Checks whether the HEAD request returned a 2xx status.
     * @return boolean
     */
	@Override
	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}
	
    /**
     * Gets last modified time of string URL for HTTPDirectRandomAccessReader.
     * @return long lastModifiedTime
     */
	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
    /**
     * Gets the content length for HTTPDirectRandomAccessReader.
     * @return long contentLength
     */
	@Override
	public long length()
	{
		return contentLength;
	}

     /**
      * Reads up to length bytes from the current position, limited to the content length.
      * @param buffer byte data
      * @param offset int data
      * @param length int data
      * @return int read
      */
	@Override
	public int read(byte buffer[], int offset, int length)
	{
		int read = 0;
		
		if (!opened || byteReader == null)
			return read;
		
		if (pos + length > contentLength)
			length = (int)(contentLength-pos);

		if (length > 0)
		{
			HTTPByteReaderResult response = byteReader.read(path, pos, length);
			if (response != null)
			{
				if (response.buffer != null && response.contentLength > 0 && response.headerLength >= 0)
				{
					long copyLength = Math.min(response.contentLength, length);
					copyLength = Math.min(copyLength, response.buffer.length - response.headerLength);
					if (copyLength > 0)
					{
						System.arraycopy(response.buffer, (int)response.headerLength, buffer, offset, (int)copyLength);	
						pos += (int)copyLength;
						read += (int)copyLength;
					}
				}
			}
		}

		return read;
	}

}
