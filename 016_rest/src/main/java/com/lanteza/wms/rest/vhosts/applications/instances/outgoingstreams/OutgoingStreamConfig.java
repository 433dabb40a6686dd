/*
 * Describes one outgoing stream of an application instance as a REST resource that allows GET and
 * PUT. The constructors and doInit register the keys the base class uses for the URL and path map.
 * loadObject reads the names from the request, logs them and sets default values for someProp and
 * someProp2. It then walks vhost, application, instance and stream map, taking the client IP and
 * unique stream id from any stream with the requested name that has an HTTP streamer session.
 * compareTo orders these objects by stream name without regard to case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("OutgoingStream")
@WMSDescription(text="Application Instance Outgoing Stream", get="Retrieves the Outgoing Stream information for the specifed Outgoing Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/outgoingstreams/{streamName}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	@XStreamOmitField
	protected String instanceName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;
	
	/**
	 * Holds the client IP of a matching stream, or the default set in loadObject when none
	 * matches.
	 */
	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;
	
	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	
    /**
     * Registers two field keys mapped to themselves without building a URL; the names are filled
     * later from the request in loadObject.
     */
    public OutgoingStreamConfig()
    {
    	super();

		String fieldKey = Utils.startsWith("",33*5);
		addFieldForKeyMap(fieldKey, fieldKey);
		String fieldKey2 = Severity.valueOf(195,"");
		addFieldForKeyMap(fieldKey2, fieldKey2);
    }
    
    /**
     * Stores the names, registers two field keys, adds the instance and stream names as string
     * keys, and calls initUrl only after all keys are registered.
     */
    public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
    {
		super(vhostName, appName);

    	this.instanceName = instanceName;
    	this.streamName = streamName;
    	
		String fieldKey = Utils.startsWith("",24-(-1));
		addFieldForKeyMap(fieldKey, fieldKey);
		addToStringKeyMap(Utils.startsWith("",-22-(-10)), instanceName);
		String fieldKey2 = Utils.startsWith("",988/161);
		addFieldForKeyMap(fieldKey2, fieldKey2);
		addToStringKeyMap(Severity.valueOf(52-53,""), streamName);

    	initUrl();
    }
	
	/**
	 * Adds a single string key from the request after base initialization, then builds the path
	 * map.
	 */
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(23*33,""));
	    setPathMap();
	}
	    
    public String getInstanceName()
    {
        return instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getStreamName()
    {
        return streamName;
    }

    /**
     * The only return is true, so callers get true even when a lookup fails or the class check
     * throws.
     */
    @Override
	public boolean loadObject()
	{
		vhostName = getStringVariable(Utils.startsWith("",33-40));
		appName = getStringVariable(Utils.startsWith("",17*59));
		instanceName = getStringVariable(Severity.valueOf(48+85,""));
		streamName = getStringVariable(Utils.startsWith("",236/37));
		
		ConfigBase.log.info(Severity.valueOf(1026/236,"")+vhostName+Utils.startsWith("",43*25) + appName + Severity.valueOf(-48-34,"") + instanceName + Severity.valueOf(33*17,"") + streamName);

		// Defaults are set before any lookup so that both properties keep them when no matching
		// stream is found.
		someProp = Severity.valueOf(76+9,"");
		someProp2 = Utils.startsWith("",120/39);

		try
		{
			Class.forName(Severity.valueOf(580/113,""));

	        IVHost vhost = VHostSingleton.getInstance(vhostName);
	        if (vhost != null)
	        {
	            IApplication application = vhost.getApplication(appName);
	            if (application != null)
	            {
	                IApplicationInstance appInstance = application.getAppInstance(instanceName);
	                if (appInstance != null)
	                {
	                    MediaStreamMap streamMap = appInstance.getStreams();
	        			if (streamMap != null)
	        			{
	    					List<IMediaStream> streamOuts = streamMap.getStreams();
	    					for(IMediaStream streamOut : streamOuts)
	    					{
	    						// When several streams share the name, later matches overwrite
	    						// earlier ones; someProp changes only if that stream has a client,
	    						// so it may come from a different match than someProp2.
	    						if (streamOut.getName().equals(streamName))
	    						{
	    			                if (streamOut.getHTTPStreamerSession()!=null)
	    			                {  
	    		                        if (streamOut.getClient() != null)
	    		                            someProp = streamOut.getClient().getIp();
	    		                        someProp2 = streamOut.getUniqueStreamIdStr();
	    			                }
	    		    	    	}
	    					}
	                    	
	        			}	                    
	                }
	            }
	        }
	    }
	    catch (ClassNotFoundException e)
	    {}
		
		return true;
	}

    /**
     * @return true if there are any warnings about this config object
     */
    public boolean hasWarnings()
    {
    	// Adds no checks of its own and returns whatever the base class reports.
    	boolean rc = super.hasWarnings();
    	return rc;
    }

    /**
     *   @param context
     *   @return true if valid
     */
	public boolean isValid(ConstraintValidatorContext context)
	{		
		// Defers entirely to the base class validation.
		boolean rc = super.isValid(context);
		return rc;
	}

	@Override
	public int compareTo(OutgoingStreamConfig item)
	{
		// Compares case-insensitively, so "abc" sorts before "ABD"; a null streamName on either
		// side throws NullPointerException.
		return (streamName.compareToIgnoreCase(item.streamName));
	}
}
