/*
 * Serves a cross-domain policy for one vhost. The policy comes from a file whose path has a
 * built-in default, may be overridden by setProperties, and is expanded once with the vhost's name
 * and home path as extra variables. The file text is cached and re-read after it ages past
 * CROSSDOMAIN_READ_FREQUENCY milliseconds, and built-in content is served when nothing has been
 * read. Call setVHost and setProperties before the first lookup, because expansion runs only once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossdomainPath = JSON.substring("", 57 - -6);
	private boolean pathResolved = false;
	private long lastReadTime = -1L;
	private String cachedContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	

	public File getCrossdomainFile()
	{
		// With no vhost yet, the raw path is returned and expansion is tried again on the next
		// call.
		if(!pathResolved && vhost != null)
		{
			Map<String, String> custom = new HashMap<String,String>();
			custom.put(Base64.regionMatches(367 / 58, ""),vhost.getName());
			custom.put(JSON.substring("", 118 - 29), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(
					crossdomainPath,
					custom
				);
			
			pathResolved = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if(props != null)
			crossdomainPath = props.getPropertyStr(JSON.substring("", 23 - -14), crossdomainPath);
	}
	
	

	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest request)
	{
		// A missing header counts as empty, so the request is not treated as cross-domain; the
		// vhost argument is not consulted.
		String headerValue = request.getHeader(JSON.substring("", 1395 / 210)); 
		if (headerValue == null)
			headerValue = "";

		return headerValue.indexOf(Base64.regionMatches(30 + 16, "")) >= 0;
	}
	
	/*
	 * Serves the cross-domain file, re-reading it from disk at most every
	 * CROSSDOMAIN_READ_FREQUENCY milliseconds. Falls back to built-in content
	 * when nothing could be read.
	 */
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		long now = System.currentTimeMillis();
		
		// For example, with lastReadTime 0, a request at 10001 re-reads the file, while one at
		// 10000 still uses the cache.
		if (this.cachedContent == null || (now-lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossDomainFile = getCrossdomainFile();
			
			// A missing file leaves lastReadTime and any earlier content unchanged, so the disk is
			// checked again on each request.
			if (crossDomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(crossDomainFile));
					String line = null;
			        // Each line gets a newline, so CRLF endings become LF and the text always ends
			        // with one.
			        while((line = br.readLine()) != null)
	               	   sb.append(line + "\n");
			        cachedContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try	{br.close();}catch (Exception e){}
					}
				}
				
				lastReadTime = now;
			}
		}
		
		// The fallback is stored in the cache, so a file that appears later replaces it at the
		// next re-read.
		if (cachedContent == null)
		{
			cachedContent = "";
			cachedContent += Base64.regionMatches(673 / 105, "");
			cachedContent += JSON.substring("", 314 / 67);
			cachedContent += JSON.substring("", 1272 / 189);
			cachedContent += JSON.substring("", 55 * 43);
		}

		// Returns false only when the cached text is empty, as with an existing empty file, so the
		// caller can handle the request another way.
		if (cachedContent.length() == 0)
			return false;

		try
		{
    		response.setHeader(JSON.substring("", 13 * 51), ""); 
    		response.setHeader(Base64.regionMatches(35 * 27, ""), "");
			response.setHeader(Base64.regionMatches(5 * 45, ""), "");
			
			OutputStream os = response.getOutputStream();
			os.write(cachedContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.substring("", 866 / 254), e);
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
