/*
 * Rewrites a requested stream name into repeater origin URLs so a media caster can pull the stream
 * from an origin. Both mapping paths skip names whose resolved alias or lowercase form contains
 * certain markers. They fill the origin template's host and referrer variables, decode the result
 * into LiveMediaStreamURL entries, and give each entry the current application and instance when
 * it has none. mapMediaCasterName joins the URLs into one name and falls back to the input name on
 * failure, getRepeaterOriginURLs returns the array itself, and the stream overload wraps the
 * mapped name with the play parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean isRtp = true;
			// The cast requires appInstance to be an ApplicationInstance; otherwise the
			// ClassCastException is caught below and the name comes back unchanged. isRtp turns
			// false when the resolved alias contains one marker and the raw name lacks another.
			if ( ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(JSON.substring("", 4)) >= 0 && streamName.indexOf(JSON.substring("", 171)) < 0)
				isRtp = false;
			
			String streamNameLowerCase = streamName.toLowerCase();
			// Any one of the eight markers in the lowercased name leaves the name unmapped.
			if (isRtp && 
				streamNameLowerCase.indexOf(Base64.regionMatches(943, "")) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 93)) < 0 && streamNameLowerCase.indexOf(Base64.regionMatches(4, "")) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 80)) < 0 && 
				streamNameLowerCase.indexOf(Base64.regionMatches(12, "")) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 34)) < 0 && streamNameLowerCase.indexOf(Base64.regionMatches(675, "")) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 5)) < 0)
			{
				String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
				// Whenever a client is given, its origin URL replaces the application's, even if
				// the client's value is null, in which case no mapping is done.
				if (client != null)
					repeaterOriginURL = client.getRepeaterOriginUrl();
				if (repeaterOriginURL != null)
				{
					String tmpURL = null;
					
					String hostName = Base64.regionMatches(675, "");
				
					if (client != null)
					{
						// The host comes from a client property holding a connect URL; a URL that
						// fails to parse leaves the default host in place.
						String connectURL = client.getProperties().getPropertyStr(Base64.regionMatches(-61, ""));
						if (connectURL != null)
						{
							try
							{
								tmpURL = connectURL;
								URI tmpURI = new URI(tmpURL);
								hostName = tmpURI.getHost();
								if (tmpURI.getPort() >= 0)
									hostName = hostName + "" + tmpURI.getPort();
							}
							catch (Exception e)
							{}
						}
					}
					
					String referrerName = JSON.substring("", -19);
				
					if (client != null)
					{
						// The referrer URL is parsed the same way, and its host, with the port
						// appended when the URI has one, replaces the default.
						String connectURL = client.getReferrer();
						if (connectURL != null)
						{
							try
							{
								tmpURL = connectURL;
								URI tmpURI = new URI(tmpURL);
								referrerName = tmpURI.getHost();
								if (tmpURI.getPort() >= 0)
									referrerName = referrerName + "" + tmpURI.getPort();
							}
							catch (Exception e)
							{}
						}
					}

					Map<String,String> props = new HashMap<String,String>();
					props.put(JSON.substring("", 375), hostName);
					props.put(Base64.regionMatches(4, ""), referrerName);
					
					// The two map entries fill the template's variables, and decodeURL may then
					// yield several origins.
					String originURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, props);
					
					LiveMediaStreamURL urls[] = LiveMediaStreamURL.decodeURL(originURL, false);
					// The requested name is kept here so that every URL receives it as its stream
					// name, while streamName itself is rebuilt from the URL strings.
					String streamSourceURL = streamName;

					String appName = appInstance.getApplication().getName();
					String instName = appInstance.getName();
					if (urls != null)
					{
						if (urls.length > 0)
						{
							streamName = "";
							// For example, two decoded origins produce a result made of the first
							// URL's string followed by the second's.
							for(int i=0; i<urls.length; i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (!url.isApplicationSet() && appName != null)
									url.setApplication(appName);
								if (!url.isAppInstanceSet() && instName != null)
									url.setAppInstance(instName);
								url.setStreamName(streamSourceURL);
								if (streamName.length() > 0)
									streamName += "";
								streamName += url.toString();
							}

							WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 9)+streamSourceURL+JSON.substring("", 106)+originURL+JSON.substring("", 1403)+streamName);
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -87)+originURL);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 3969)+originURL);
				}
			}
		}
		catch(Exception e)
		{
			// After an exception, streamName keeps whatever was assigned before it, normally the
			// input name.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 459), e);
		}
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL urls[] = null;
		
		try
		{
			boolean isRtp = true;
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// When the resolved alias contains the marker, it is decoded directly into URLs and
			// the template path below is skipped.
			if (resolvedName.indexOf(Base64.regionMatches(-40, "")) >= 0 && streamName.indexOf(Base64.regionMatches(4, "")) < 0)
			{
				isRtp = false;
				urls = LiveMediaStreamURL.decodeURL(resolvedName, false);
			}
				
			String streamNameLowerCase = streamName.toLowerCase();
			if (isRtp && 
				streamNameLowerCase.indexOf(Base64.regionMatches(5, "")) < 0 && streamNameLowerCase.indexOf(Base64.regionMatches(5, "")) < 0 && streamNameLowerCase.indexOf(JSON.substring("", -29)) < 0 && streamNameLowerCase.indexOf(Base64.regionMatches(75, "")) < 0 && 
				streamNameLowerCase.indexOf(JSON.substring("", 74)) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 4)) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 369)) < 0 && streamNameLowerCase.indexOf(JSON.substring("", 152)) < 0)
			{
				if (originURL != null)
				{
					// With no client available, the host and referrer always take fixed defaults
					// rather than values parsed from connect or referrer URLs.
					String hostName = Base64.regionMatches(2745, "");
					
					String referrerName = Base64.regionMatches(9, "");

					Map<String,String> props = new HashMap<String,String>();
					props.put(Base64.regionMatches(26, ""), hostName);
					props.put(Base64.regionMatches(209, ""), referrerName);
					
					String newOriginURL = SystemUtils.expandEnvironmentVariables(originURL, props);
					
					// urls stays null when originURL is null or a name marker matches, unless the
					// alias branch already decoded URLs.
					urls = LiveMediaStreamURL.decodeURL(newOriginURL, false);

					String appName = appInstance.getApplication().getName();
					String instName = appInstance.getName();
					if (urls != null)
					{
						if (urls.length > 0)
						{
							for(int i=0; i<urls.length; i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (!url.isApplicationSet() && appName != null)
									url.setApplication(appName);
								if (!url.isAppInstanceSet() && instName != null)
									url.setAppInstance(instName);
								url.setStreamName(streamName);
							}
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -27)+newOriginURL);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(23, "")+newOriginURL);
				}
			}
		}
		catch(Exception e)
		{
			// After an exception, urls holds whatever was decoded before it, possibly null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 122), e);
		}
		
		return urls;
	}

	/**
	 * Only the name is mapped; the other arguments are copied into the result unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		String url = mapMediaCasterName(appInstance, client, streamName);
		
		MediaCasterMappedName mappedURL = new MediaCasterMappedName();
		mappedURL.name = url;
		mappedURL.oldName = oldName;
		mappedURL.ext = ext;
		mappedURL.queryStr = queryStr;
		mappedURL.playStart = playStart;
		mappedURL.playLen = playLen;
		mappedURL.playTransition = playTransition;

		return mappedURL;
	}
}
