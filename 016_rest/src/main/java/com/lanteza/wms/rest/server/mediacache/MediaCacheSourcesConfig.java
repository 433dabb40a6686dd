/*
 * Serves the list of configured media cache sources and accepts new ones. On load it reads the
 * whole MediaCacheConfig and rebuilds the list as name/URI pairs. POST is not handled here: it
 * builds a MediaCacheSourceConfig, lets that object process the entity, and copies its status and
 * any error back onto this response.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(
		text = "MediaCache Sources",
		get = "Retrieves the list of MediaCache Sources",
		post = "Adds the specified MediaCache Source to the list"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources", restVerbs = "GET,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase
{	
    /**
     * Each entry holds a source name and its resource URI. XStream writes the entries inline as
     * repeated Sources elements, with no wrapping list element.
     */
    @JsonProperty("sources")
    @XStreamImplicit(itemFieldName="Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();
    
    public MediaCacheSourcesConfig()
    {

    }
    
    public List<ShortObject> getSources()
    {
    	return sources;
    }
    
    public void setSources(List<ShortObject> sources)
    {
    	this.sources = sources;
    }
    
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		boolean valid = super.isValid(context);
					
		return valid;
	}
	
    @Override
	public boolean hasWarnings() 
	{
    	return false;
	}  

	/**
	 * The list is cleared before refilling, so repeated loads never duplicate entries. True is
	 * returned even if the inner load fails. Each URI is restURI plus "/" plus the name; for
	 * example, a restURI ending in /sources and a source named a give .../sources/a.
	 */
	@Override
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		mediaCacheConfig.loadObject();
		sources.clear();
		for (MediaCacheSourceConfig config :mediaCacheConfig.mediaCacheSources)
		{
			sources.add(new ShortObject(config.name, restURI+"/"+config.name));
		}
		return true;
	}
	
	@Override
	public Representation post(Representation entity) 
	{
		MediaCacheSourceConfig source = new MediaCacheSourceConfig();
		// The current request is passed along so the delegate can resolve the server name and
		// other path variables.
		Representation ret = source.post(entity, getRequest());
		setStatus(source.getStatus()); 
		// On failure, the delegate's exception XML replaces the response entity, whatever post
		// returned.
		if(source.currentException != null)
			getResponse().setEntity(source.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}
	
    static public MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity sslPlugin)
	{
		// The URL is built from the class's WMSConfig location alone.
		String restMethod = getUrl(MediaCacheSourcesConfig.class);
		
		return (MediaCacheSourcesConfig) getObjectFromREST(restMethod, MediaCacheSourcesConfig.class, sslPlugin);
	}
}
