/*
 * Serves a policy document over HTTP. A request header decides whether a request is a policy
 * request. The answer is the text of a file cached in memory, or built-in default text when no
 * file text is available. The file path comes from a property and is expanded once against the
 * virtual host's name and home path. The file is re-read when the cached copy is older than
 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds, and setVHost must be called before the first
 * lookup for the expansion to take place.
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
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler 
{
	private IVHost vHost = null;
	
	private String policyFilePath = JSON.substring("", 604 / 87);
	private boolean policyFileLoaded = false;
	
	/**
	 * The reload check in handleClientAccessPolicyRequest reads this constant directly.
	 */
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;     // check policy file changes every 10s
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs only once, and only after setVHost. A path set through setProperties
		// after that point is returned unexpanded.
		if (!policyFileLoaded && vHost != null)
		{
			Map<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(Base64.regionMatches(673 / 133, ""), vHost.getName());
			hashMap.put(JSON.substring("", 111 + 24), vHost.getHomePath());
			policyFilePath = SystemUtils.expandEnvironmentVariables(policyFilePath, hashMap);
			policyFileLoaded = true;
		}
		
		return new File(policyFilePath);
	}

	public void setProperties(WMSProperties props) 
	{
		if (props != null)
		{
			policyFilePath = props.getPropertyStr(JSON.substring("", 74 + 106), policyFilePath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req)
	{
		String httpUserAgent = req.getHeader(Base64.regionMatches(94 - 66, ""));
		if (httpUserAgent == null)
			httpUserAgent = "";
		
		if (httpUserAgent.indexOf(Base64.regionMatches(21 * 13, "")) >= 0)
			return true;
		
		return false;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		
		// check if we have to load the policy file
		if (policyContent == null || (now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			// read the policy file and cache
			File polFile = getClientAccessPolicyFile();
	
			// When the file is absent, lastReadTime is left unchanged, so the age check stays true
			// and the existence test repeats on every request. A read that throws keeps whatever
			// text was cached before.
			if (polFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer resultCache = new StringBuffer();
					br = new BufferedReader(new FileReader(polFile));
					String line = null;
					while ((line = br.readLine()) != null)
						resultCache.append(line + "\n");
					
					policyContent = resultCache.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
	                    {
	                        br.close();
	                    }
	                    catch (Exception e)
	                    {
	                    }
					}
				}
				
				// This is stamped even when the read threw, so a failed read is not retried until
				// the interval has passed.
				lastReadTime = now;
			}
		}
		
		// policy file does not exist, use defaults
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += JSON.substring("", 336 / 81);
			policyContent += Base64.regionMatches(13 * 31, "");
			policyContent += JSON.substring("", 50 - -5);
		}
		
		// Only an existing but empty file leads to false. Once the default text has been filled
		// in, the request is reported as handled.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.substring("", 17 * 3), "");
			resp.setHeader(Base64.regionMatches(7 + 88, ""), "");
			resp.setHeader(JSON.substring("", -55 + 90), "");
	
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.substring("", 17 + 108), e);
		}
		
		// Returns true even when writing the response failed, because the failure is only logged.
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
