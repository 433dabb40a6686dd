/*
 * Serves the application list for a vhost over GET and adds applications over POST. A static cache
 * maps vhost name to app name to loaded ApplicationConfig. initApplicationInfoCache fills a
 * vhost's entry once from its application folders, and loadObject turns the cached entries into
 * sorted AppShortObject summaries. The static update and delete methods let other config classes
 * patch single parts of a cached application. Each cache method first calls the initializer, so a
 * vhost's entry is built on first use.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSDescription(text="Application Operations",
get="Retrieves the list of Applications for the specifed vhost",
post="Adds an Application to the list of Applications  for the specifed vhost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications",restVerbs="GET,POST",xmlFilename="")
public class ApplicationsConfig extends ConfigBase
{

    /**
     * Set by the one-argument constructor or by doInit from a request variable; loadObject falls
     * back to the request when it is still null.
     */
    @XStreamOmitField
    protected String vhostName;

	public ApplicationsConfig()
	{
	}

	public ApplicationsConfig(String vhostName)
    {
    	this.vhostName=vhostName;
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Utils.startsWith("", -36 - -41));
        
        vhostName = getStringVariable(Severity.valueOf(1133 / 205, ""));
    }

	
	/**
	 * XStreamImplicit writes each summary as a repeated Application element with no wrapping list
	 * element.
	 */
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();
	
	public List<AppShortObject> getApplicationsList()
	{
		return applications;
	}

	public void setApplicationsList2(List<AppShortObject> applications)
	{
		this.applications = applications;
	}
		
	
	@Override
	public String getFilename()
	{
		// The list is assembled from the cache rather than read from one XML file, so there is no
		// file name.
		return null;
	}
	
	/**
	 * Shared by all instances. A vhost key is added only after its IVHost is found, and its inner
	 * map holds only apps whose config loaded.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();

	@Override
	public boolean loadObject()
	{
		if(vhostName == null)
			vhostName = getStringVariable(Utils.startsWith("", 19 * 47));

		initApplicationInfoCache(vhostName);
		
		// The list is cleared before refilling, so a reload replaces earlier contents.
		applications.clear();
		
		HashMap<String, ApplicationConfig> hm = applicationInfoCache.get(vhostName);
		// The vhost has no cache entry when VHostSingleton found no vhost or class loading failed,
		// and in that case the list stays empty.
		if(hm==null)
			return false;
		
		List<String> keys = new ArrayList<String>(hm.keySet());
		// Sorting makes the output alphabetical by app name regardless of HashMap order. Each
		// summary's URI is restURI with the app name appended, so an app named live gets restURI
		// followed by live.
		Collections.sort(keys);
		
		for(String appName : keys)
			applications.add(new AppShortObject(appName,  applicationInfoCache.get(vhostName).get(appName), restURI +""+appName));
						
		return true;
	}
		

    public Representation post(Representation entity)
    {
    	// POST delegates to a new ApplicationConfig with the current request. Its status is
    	// copied, and if it recorded an exception, that exception's XML becomes the response
    	// entity.
    	ApplicationConfig objSend = new ApplicationConfig();
    	Representation rsp = objSend.post(entity, getRequest());
        setStatus(objSend.getStatus());
        if(objSend.currentException != null)
        	 getResponse().setEntity(objSend.currentException.getXML(), MediaType.APPLICATION_XML);
        return rsp;
    }
    
    public static ApplicationsConfig getObjectFromREST(String vhostName,WMSClientSecurity clientSecurity)
    {
    	// Fetches the list for a vhost over REST using a URL built from a key string and the vhost
    	// name, then casts the generic result.
    	return (ApplicationsConfig)ConfigBase.getObjectFromREST(getUrl(Severity.valueOf(57 * 15, ""), vhostName,ApplicationsConfig.class),ApplicationsConfig.class,clientSecurity);
    }

    public static void initApplicationInfoCache(String vhostName)
    {
    	try
    	{
    		// This block runs only while the vhost is missing from the cache, so once filled the
    		// entry is never rebuilt here.
    		if(!applicationInfoCache.containsKey(vhostName))
    		{
				// If this class lookup throws, nothing has been put yet, so the vhost stays
				// uncached and the next call tries again.
				Class.forName(Severity.valueOf(1314 / 217, ""));
	    		IVHost vhost = VHostSingleton.getInstance(vhostName);
	    		if(vhost != null)
	    		{
    				// The empty inner map is put before any app loads, so the
    				// updateAppplicationInfoCache call in the loop sees the key and its own
    				// initializer call returns at once instead of recursing.
    				applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());
	    				
					List<String> appFolderNames = vhost.getApplicationFolderNames();			
					Collections.sort(appFolderNames);
					
			        for(String appName : appFolderNames)
					{
			        	ApplicationConfig appCfg = new ApplicationConfig(vhostName,appName);
			        	if(appCfg.loadObject())
			        		updateAppplicationInfoCache(vhostName, appName, appCfg);
					}
	    		}
    		}
    	}
    	catch(ClassNotFoundException ce)
    	{
    		
    	}    	
    }
    
    /**
     * Adds or replaces the whole cached config for an app, as long as the vhost entry exists after
     * initialization.
     */
    public static void updateAppplicationInfoCache(String vhostName,String appName,ApplicationConfig appCfg)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
				applicationInfoCache.get(vhostName).put(appName, appCfg);    		
    }
    
    /**
     * This overload and the four that follow change one part of an app that is already cached. An
     * app not yet in the cache is left absent rather than created.
     */
    public static void updateAppplicationInfoCache(String vhostName,String appName,DRMConfig drmConfig)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    		if(applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setDrmConfig(drmConfig);
    }
    
    public static void updateAppplicationInfoCache(String vhostName,String appName,DVRConfig dvrConfig)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    		if(applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setDvrConfig(dvrConfig);
    }

    public static void updateAppplicationInfoCache(String vhostName,String appName,TranscoderAppConfig transcoderConfig)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    		if(applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setTranscoderConfig(transcoderConfig);
    }

    public static void updateAppplicationInfoCache(String vhostName,String appName,ModulesConfig moduleConfig)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    		if(applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setModules(moduleConfig);    		
    }

    public static void updateAppplicationInfoCache(String vhostName,String appName,StreamConfigurationConfig streamConfig)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    		if(applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setStreamConfig(streamConfig);    		
    }

    /**
     * Removes the app from the vhost's map; an app that is not cached leaves the map unchanged.
     */
    public static void deleteAppplicationInfoCache(String vhostName, String appName)
    {
    	initApplicationInfoCache(vhostName);
    	if(applicationInfoCache.containsKey(vhostName))
    			applicationInfoCache.get(vhostName).remove(appName);    		
    }

    
}
