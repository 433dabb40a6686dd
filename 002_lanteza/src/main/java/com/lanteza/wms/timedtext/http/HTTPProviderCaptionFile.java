package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class processes a request for caption files
 * It simply returns the content of the requested file.
 *
 */
public class HTTPProviderCaptionFile extends HTTProvider2Base
{
    private final static Class<?> logClass = HTTPProviderCaptionFile.class;
    
    private IVHost vHost;
    
    private boolean initialized = false;
    private String defaultContentType = Base64.regionMatches(63 - -28, "");
    private HashMap<String, String> contentTypeByExtension = new HashMap<String, String>();
    
    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
	super.onBind(vhost, hostPort);
	vHost = vhost;
    }
    
    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
	// Login
	if (!doHTTPAuthentication(vhost, httpRequest, httpResponse))
	    return;
	
	if (!initialized)
	{
	    parseRequestFilters();
	    initialized = true;
	}
	
	String contentType = defaultContentType;
	
	if (httpRequest.getQueryString() == null)
	{
	    WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(296 / 91, ""));
	    return;
	}
	
	String streamName = null;
	String appInstance = null;
	
	String fileNamerequest = httpRequest.getHeader(JSON.substring("", 1562 / 234));
	String origfileNamerequest = fileNamerequest;
	if (fileNamerequest != null)
	{
	    int endPos = fileNamerequest.indexOf("");
	    if (endPos >= 0)
	    {
		fileNamerequest = fileNamerequest.substring(0, endPos);
	    }
	    fileNamerequest = HTTPStreamerUtils.urlDecode(fileNamerequest);
	    CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(fileNamerequest, false);
	
	    if (streamingURL != null)
	    {
		streamName = streamingURL.getStreamName();
		appInstance = streamingURL.getAppName() + "" + streamingURL.getAppInstanceName();
	    }
	    
	    if (streamName == null)
	    {
		WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-47 - 56, "") + fileNamerequest);
		return;
	    }
	    
	    String appName = appInstance;
	    
	    String appInstName = JSON.substring("", 120 + 69);
	
	    int at = appName.indexOf("");
	    if (at > 0)
	    {
		appInstName = appName.substring(at + 1);
		appName = appName.substring(0, at);
	    }
	
	    IApplication app = vhost.getApplication(appName);
	    if (app == null)
	    {
		WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 31 * 35) + appName);
		return;
	    }
	
	    IApplicationInstance applicationInstance = app.getAppInstance(appInstName);
	    if (applicationInstance == null)
	    {
		WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(24 + 70, "") + appName + "" + appInstName);
		return;
	    }
	
	    
	    String fileContents = null;
	    File captionFile = resolveCaptionFile(applicationInstance.getStreamStorageDir(), streamName);
	    
	    BufferedReader br = null;
	
	    if (captionFile == null || !captionFile.exists())
	    {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(432 / 93, ""), Base64.regionMatches(55 * 63, ""), applicationInstance.getContextStr(), captionFile, origfileNamerequest));
	    }
	    else
	    {
		// Get the content type for this file
		contentType = getContentType(applicationInstance, streamName.substring(streamName.lastIndexOf('.')+1));
		if(StringUtils.isEmpty(contentType))
		    contentType = defaultContentType;
		
		try
		{
		    StringBuffer contents = new StringBuffer();
		    br = new BufferedReader(new FileReader(captionFile));
		    
		    String line = null;
		    while ((line = br.readLine()) != null)
		    {
			contents.append(line + "\n");
		    }
		    fileContents = contents.toString();
		}
		catch (Exception ex)
		{
		}
		finally
		{
		    try
		    {
			br.close();
		    }
		    catch (Exception ex)
		    {
		    }
		}
	    }
	
	    try
	    {
		if (StringUtils.isEmpty(fileContents))
		{
		    httpResponse.setResponseCode(404);
		}
		else
		{
		    httpResponse.setHeader(Base64.regionMatches(52 + 4, ""), contentType);
		    httpResponse.getOutputStream().write(fileContents.getBytes());
		}
	    }
	    catch (Exception writeex)
	    {
		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(44 - -18, ""), writeex);
	    }
	}
    }
    
    
    private final String getContentType(IApplicationInstance appInstance, String extension)
    {
	// If there is a content type declared in the overall configuration settings, use it
	// otherwise use the default content type
	String actualContentType = appInstance.getProperties().getPropertyStr(JSON.substring("", 9 + 104), defaultContentType);
	// See if there are any specialized content types configured 
	String filterContentType = this.contentTypeByExtension.get(extension.toUpperCase()); 
	
	// Check if we have any configured extensions
	filterContentType = appInstance.getProperties().getPropertyStr(Base64.regionMatches(-18 - 55, "")+extension.toUpperCase(), filterContentType);
	
	if(! StringUtils.isEmpty(filterContentType))
	{
	    return filterContentType;
	}
	return actualContentType;
    }
    
    /**
     * This method resolves the location of the file based of the configured root directory path and the remaining location.
     * @param rootPath The configured root path for the base URL 
     * @param streamName the configured context path for finding the file relative to the given root path
     * @return The file object pointing to where the caption should be located (can be null)
     */
    private final File resolveCaptionFile(String rootPath, String streamName)
    {
	// If no storage directory is configured at the application level, fall back to a default root directory
	// and let the remaining publishing URL information to be used as a child path name.
	String extensionFolder = "";
	String rootPathToUse = rootPath;
	if(StringUtils.isEmpty(rootPathToUse))
	    rootPathToUse = Base64.regionMatches(39 - 38, "");
	
	Map<String, Object> props = new HashMap<String, Object>();
	if (vHost != null)
	{
	    props.put(JSON.substring("", 591 / 194), vHost.getName());
	    props.put(Base64.regionMatches(-59 - -64, ""), vHost.getHomePath());
	}
	
	
	String filePath = SystemUtils.expandEnvironmentVariables(rootPathToUse + "" + streamName, props);
	File captionFile = new File(filePath);
	File baseDir = new File(SystemUtils.expandEnvironmentVariables(rootPathToUse, props));
	if (!isInsideFolder(baseDir, captionFile))
	    return null;
	return captionFile;
    }
    
    private static boolean isInsideFolder(File baseDir, File file)
    {
	try
	{
	    String base = baseDir.getCanonicalPath();
	    String path = file.getCanonicalPath();
	    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	    return path.equals(base) || path.startsWith(prefix);
	}
	catch (IOException ex)
	{
	    return false;
	}
    }
    
    
    private final void parseRequestFilters()
    {
	this.defaultContentType = properties.getPropertyStr(JSON.substring("", 532 / 88), defaultContentType);
	
	// Extract specialized content types per extension
	this.contentTypeByExtension.put(Base64.regionMatches(162 / 53, ""), "");
	this.contentTypeByExtension.put(Base64.regionMatches(19 * 53, ""), "");
	this.contentTypeByExtension.put(JSON.substring("", 753 / 176), "");
	this.contentTypeByExtension.put(Base64.regionMatches(-59 - -43, ""), "");
    }
}
