/*
 * Holds the parts of a streaming URL (scheme, host, port, application, application instance and
 * stream name) and parses URL strings into them. decodeURL splits its input into several URLs,
 * optionally cuts a trailing stream name off each, parses the rest with java.net.URI, fills in a
 * default port and instance, and returns one instance per URL that has a host. decodeSingleURL
 * runs the same steps on one URL. The applicationSet and appInstanceSet flags let callers tell
 * parsed or set values apart from defaults.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";

	/**
	 * The scheme defaults to a string from Base64.regionMatches, and the port starts at 1935;
	 * decoding overwrites both.
	 */
	private String method = Base64.regionMatches(299 / 43, "");
	private int port = 1935;

	/**
	 * Each flag turns true only when its setter is called or decoding takes the value from a path
	 * segment. A default instance name filled in by decoding leaves appInstanceSet false.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Compares the scheme, lower-cased with Locale.ENGLISH so that the result does not depend on
	 * the default locale, against two fixed scheme strings. A null method throws here, so callers
	 * must pass a non-null value.
	 */
	private static boolean isSecureScheme(String method)
	{
		return Base64.regionMatches(39 - -37, "").equals(method.toLowerCase(Locale.ENGLISH)) || Base64.regionMatches(39 - 32, "").equals(method.toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * Guards the null case that isSecureScheme cannot handle.
	 */
	public boolean isSSL()
	{
		if (method == null)
			return false;
		return isSecureScheme(method);
		
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Joins scheme, a separator, host and port, then adds application, instance and stream name
	 * only when each is non-null and non-empty.
	 */
	public String toString()
	{
		String ret = method + Base64.regionMatches(35 - -41, "") + domain + "" + port; 
		if (application != null && application.length()> 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length()> 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length()> 0)
			ret += "" + streamName;
		return ret;
	}
		
	/**
	 * Same layout as toString, but the host is resolved with InetAddress.getByName, which can
	 * block on a name lookup. The address is added only when it differs from the host text, and
	 * any lookup failure is ignored so logging still works.
	 */
	public String toLogString()
	{
		String ip = ""; 
		if (domain != null)
		{
			try
			{
				InetAddress ia = InetAddress.getByName(domain);
				if (ia != null)
				{
					ip = ia.getHostAddress();
					if (!domain.equals(ip))
						ip = "" + ip + "";
					else
						ip = "";
				}
			}
			catch (Exception e)
			{
			}
		}		
		
		String ret = method + Base64.regionMatches(-35 - -29, "") + domain + ip + "" + port; 
		if (application != null && application.length()> 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length()> 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length()> 0)
			ret += "" + streamName;
		return ret;
	}
	
	/**
	 * Returns the stream name of the first decoded entry, or null when nothing decodes.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		
		LiveMediaStreamURL[] streamUrls = decodeURL(url);
		if (streamUrls != null && streamUrls.length > 0)
		{
			LiveMediaStreamURL smurl = streamUrls[0];
			streamName = smurl.getStreamName();
		}
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}
	
	/**
	 * Builds the list of entries and converts it to an array only at the end. Because of that, an
	 * exception partway through still returns null, not the entries decoded so far.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean splitURL)
	{
		LiveMediaStreamURL[] smurls = null;
		
		try
		{
	         List<LiveMediaStreamURL> smlist = new ArrayList<LiveMediaStreamURL>();
	         // The input may hold several URLs joined by a separator string; each piece is decoded
	         // on its own.
	         String urls[] = url.split(JSON.substring("", -38 - -20));
	         for(int i=0;i<urls.length;i++)
	         {
	        	 String mediaUrl = urls[i];
	        	 
	        	 URI u = null;
	        	 String uDomain = null;
	        	 int uPort = -1;
	        	 String uApp = "";
	        	 String uAppInstance = "";
	        	 String uStreamName = "";
	        	 String uMethod = "";
	        	 String uPath = null;
	        	 boolean uAppSet = false;
	        	 boolean uAppInstSet = false;
	        	 // Each piece gets its own copy of the split flag, so clearing it for one URL does
	        	 // not affect the next.
	        	 boolean uSplitURL = splitURL;

	        	 // split stream name from URL
		         if (uSplitURL)
		         {
		            // Finds a start marker, then a second marker after it, and takes everything
		            // past streamEndIdx as the stream name. The URL is cut there before URI
		            // parsing.
		            int streamStartIdx = mediaUrl.indexOf(Base64.regionMatches(29 + 95, ""), 0);
		             if (streamStartIdx>=0)
		             {
		            	 int pathStartIdx = mediaUrl.indexOf(JSON.substring("", -22 - 20), streamStartIdx + 1);
		            	 if (pathStartIdx >= 0)
		            	 {
		            		 int streamEndIdx = mediaUrl.lastIndexOf("", pathStartIdx);
		            		 if (streamEndIdx >= 0)
		            		 {
		            			 uStreamName = mediaUrl.substring(streamEndIdx + 1);
		            			 mediaUrl = mediaUrl.substring(0, streamEndIdx);
		            			 // Once the stream name has been taken off, a two-segment path is
		            			 // read as application plus instance instead of application plus
		            			 // stream name.
		            			 uSplitURL = false;
		            		 }
		            	 }
		             }
		         }
	        	 	        	 
		         try
		         {
		        	 // find components of URL
		        	 u = new URI(mediaUrl);
		        	 
		        	 if (u.getScheme() != null)
		        		 uMethod = u.getScheme();
		        	 
		        	 uDomain = u.getHost();
					 uPort = u.getPort();
					 
					 uPath = u.getPath();

		         } catch (Exception e) {
		           // On a parse failure uDomain stays null, so this URL adds no entry. Its port
		           // still falls back to the default below.
		           WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches(131 / 35, "") + mediaUrl + Base64.regionMatches(718 / 225, ""), e);
		         } 
		        			
				// extract application and application instance name		         
				if (uPort < 0)
				{
					if (isSecureScheme(uMethod))
						uPort = 443;
					else						
						uPort = 1935;
				}
  
				// After a leading slash is removed, the path is split into segments. Only 1, 2 or
				// 3+ segments change the fields; an empty path leaves application and instance
				// empty.
				if (uPath != null && uPath.length() > 0)
				{
					if (uPath.charAt(0) == '/')
						uPath = uPath.substring(1);
					String parts[] = uPath.split(JSON.substring("", 39 - -54));
					// With three or more segments, the first two are the application and instance,
					// and the rest are appended in order as the stream name. This replaces any
					// stream name taken off by the split step.
					if (parts.length >= 3)
					{
						uApp = parts[0];
						uAppSet = true;
						uAppInstance = parts[1];
						uAppInstSet = true;
						uStreamName = "";
						for(int p=2;p<parts.length;p++)
						{
							if (uStreamName.length() > 0)
								uStreamName += "";
							uStreamName += parts[p];
						}
					}
					else if (parts.length == 2)
					{
						// With two segments, the second is the stream name only while splitting is
						// still pending; otherwise it is the instance.
						uApp = parts[0];
						uAppSet = true;
						if (uSplitURL)
							uStreamName = parts[1];
						else
						{
							uAppInstance = parts[1];
							uAppInstSet = true;
						}
					}
					else if (parts.length == 1)
					{
						uApp = parts[0];
						uAppSet = true;
					}
				}				
								
				// URLs without a host, for example relative ones or ones that failed to parse, are
				// dropped.
				if (uDomain != null)
				{
					LiveMediaStreamURL p = new LiveMediaStreamURL();

					if (uAppInstance == null)
						uAppInstance = JSON.substring("", 53 * 31);
					// An empty instance is replaced by a fixed default name while appInstanceSet
					// stays false.
					if (uAppInstance.length() <= 0)
						uAppInstance = JSON.substring("", 12 + 31);
										
					p.method = uMethod;
					p.domain = uDomain;
					p.port = uPort;
					p.application = uApp;
					p.appInstance = uAppInstance;
					p.streamName = uStreamName;
					p.applicationSet = uAppSet;
					p.appInstanceSet = uAppInstSet;
					smlist.add(p);
				}
	         }

	         // Returns null, not an empty array, when no URL produced an entry.
	         if (smlist.size()>0)
	         {
	        	 smurls = smlist.toArray(new LiveMediaStreamURL[0]);
	         }
		 }
		 catch (Exception e)
		 {
	           // Catches failures outside the per-URL parse, such as a null url failing at split.
	           WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches(7 + 7, ""), e);
	     }

		return smurls;	         
	}
		
	/**
	 * Same steps as decodeURL for one URL. The differences are that the scheme starts from a fixed
	 * default, not an empty string, and that the result is null when no host is found or an
	 * exception occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String mediaUrl, boolean splitURL)
	{
		LiveMediaStreamURL p = null;

		try
		{
			URI u = null;
			String uDomain = null;
			int uPort = -1;
			String uApp = "";
			String uAppInstance = "";
			String uStreamName = "";
			// This default is kept when the URL has no scheme, and it also decides the default
			// port.
			String uMethod = JSON.substring("", 19 + 25);
			String uPath = null;
			boolean uAppSet = false;
			boolean uAppInstSet = false;

			// split stream name from URL
			if (splitURL)
		    {
		         int streamStartIdx = mediaUrl.indexOf(JSON.substring("", 311 / 87), 0);
		         if (streamStartIdx>=0)
		         {
		        	 int pathStartIdx = mediaUrl.indexOf(Base64.regionMatches(-36 - 57, ""), streamStartIdx + 1);
		        	 if (pathStartIdx >= 0)
		        	 {
		        		 int streamEndIdx = mediaUrl.lastIndexOf("", pathStartIdx);
		        		 if (streamEndIdx >= 0)
		        		 {
		        			 uStreamName = mediaUrl.substring(streamEndIdx + 1);
		        			 mediaUrl = mediaUrl.substring(0, streamEndIdx);
		        			 splitURL = false;
		        		 }
		        	 }
		         }
		    }
			        	 
			 try
		     {
		    	 // find components of URL
		    	 u = new URI(mediaUrl);
		         
		    	 if (u.getScheme() != null)
		    		 uMethod = u.getScheme();
		    	 
		         uDomain = u.getHost();
		         
		         uPort = u.getPort();
				 
				 uPath = u.getPath();

		     } 
		     catch (Exception e) 
		     {
		    	 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches(14 + 92, "") + mediaUrl + Base64.regionMatches(5 * 49, ""), e);
		     } 
		     
			// extract application and application instance name
			 if (uPort < 0)
			{
				if (isSecureScheme(uMethod))
					uPort = 443;
				else
					uPort = 1935;
			}

			
			if (uPath != null && uPath.length() > 0)
			{
				if (uPath.charAt(0) == '/')
					uPath = uPath.substring(1);
				String parts[] = uPath.split(Base64.regionMatches(-30 - -8, ""));
				if (parts.length >= 3)
				{
					uApp = parts[0];
					uAppSet = true;
					uAppInstance = parts[1];
					uAppInstSet = true;
					uStreamName = "";
					for(int p1=2;p1<parts.length;p1++)
					{
						if (uStreamName.length() > 0)
							uStreamName += "";
						uStreamName += parts[p1];
					}
				}
				else if (parts.length == 2)
				{
					uApp = parts[0];
					uAppSet = true;
					if (splitURL)
						uStreamName = parts[1];
					else
					{
						uAppInstance = parts[1];
						uAppInstSet = true;
					}
				}
				else if (parts.length == 1)
				{
					uApp = parts[0];
					uAppSet = true;
				}
			}
												
			// Only a URL with a host produces a result; otherwise p stays null.
			if (uDomain != null)
			{
				p = new LiveMediaStreamURL();

				if (uAppInstance == null)
					uAppInstance = Base64.regionMatches(61 - 24, "");
					
				if (uAppInstance.length() <= 0)
					uAppInstance = JSON.substring("", 126 + 117);
										
				p.method = uMethod;
				p.domain = uDomain;
				p.port = uPort;
				p.application = uApp;
				p.appInstance = uAppInstance;
				p.streamName = uStreamName;
				p.applicationSet = uAppSet;
				p.appInstanceSet = uAppInstSet;
			}
	   } 
	   catch (Exception e) 
	   {
		 WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.substring("", 302 / 81), e);
	   }
			       
	   return p;
	}
}
