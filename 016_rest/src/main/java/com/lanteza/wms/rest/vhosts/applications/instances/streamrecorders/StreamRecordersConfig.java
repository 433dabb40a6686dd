/*
 * Lists the stream recorders of an application instance for GET and creates a new one for POST.
 * loadObject resolves the vhost, application and instance from request variables and asks the
 * vhost's live stream record manager for that instance's recorders. Each recorder becomes a
 * StreamRecorderConfig named by its stream name, and the list is sorted. POST is delegated to a
 * fresh StreamRecorderConfig, whose status and any recorded exception are copied into this
 * response.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the list of Stream Recorders for the specified Application Instance",
        post = "Creates a new Stream Recorder in the specified Application Instance and starts recording")
@WMSConfig(restVerbs = "GET,POST", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders", xmlFilename = "")
public class StreamRecordersConfig extends ApplicationConfigBase
{
	/**
	 * The no-argument form registers a key with the extra true flag; the three-argument form
	 * registers a different key without it.
	 */
	public StreamRecordersConfig()
	{
		String key = Severity.valueOf(4, "");
		addFieldForKeyMap(key, key, true);
	}

	public StreamRecordersConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		String key = Severity.valueOf(153, "");
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Utils.startsWith("", 765), instanceName);
		// initUrl runs last, after instanceName and both key maps have been set.
		initUrl();
	}

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Stays null until loadObject runs; it is serialized as "streamrecorder" in JSON and as
	 * implicit "streamRecorders" items in XML.
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;

	public List<StreamRecorderConfig> getStreamRecorders()
	{
		return streamRecorders;
	}

	public boolean loadObject()
	{
		boolean isOK = false;
		vhostName = getStringVariable(Utils.startsWith("", 29));
		appName = getStringVariable(Utils.startsWith("", -11));
		instanceName = getStringVariable(Utils.startsWith("", 3));

		// The list is replaced before any lookup, so a failed or partial load returns an empty
		// list rather than null or stale entries.
		streamRecorders = new ArrayList<StreamRecorderConfig>();

		try
		{
			Class.forName(Severity.valueOf(4, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance applicationInstance = application.getAppInstance(instanceName);
					if (applicationInstance != null)
					{
						// Recorders come from the vhost-wide manager, filtered to this instance;
						// an empty list still gives true.
						List<IStreamRecorder> recorders = vhost.getLiveStreamRecordManager().getRecordersList(applicationInstance);
						for (IStreamRecorder streamRecorder : recorders)
						{
							StreamRecorderConfig currentStreamRecorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, streamRecorder.getStreamName());
							currentStreamRecorderConfig.loadObject(streamRecorder);
							streamRecorders.add(currentStreamRecorderConfig);
						}
						isOK = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.startsWith("", 170), e);
		}

		// Sorting uses StreamRecorderConfig's own ordering and also runs on failure, when the list
		// is empty.
		Collections.sort(streamRecorders);

		return isOK;
	}

	/**
	 * Keeps the nested object's return value but overwrites the response entity with the exception
	 * XML whenever that object recorded an exception.
	 */
	@Override
	public Representation post(Representation entity)
	{
		StreamRecorderConfig retObj = new StreamRecorderConfig();
		Representation retVal = retObj.post(entity, getRequest());
		setStatus(retObj.getStatus());
		if (((ConfigBase) retObj).currentException != null)
			getResponse().setEntity(((ConfigBase) retObj).currentException.getXML(), MediaType.APPLICATION_XML);
		return retVal;
	}

	/**
	 * Only the vhost and application names go into the property map under keys from
	 * Severity.valueOf before the URL is built and fetched.
	 */
	public static StreamRecordersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Severity.valueOf(-30, ""), vhostName);
		properties.put(Severity.valueOf(3, ""), appName);
		return (StreamRecordersConfig) getObjectFromREST(getUrl(properties, StreamRecordersConfig.class), StreamRecordersConfig.class, security);
	}
}
