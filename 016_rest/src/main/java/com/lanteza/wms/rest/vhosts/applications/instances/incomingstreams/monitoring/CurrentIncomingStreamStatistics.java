/*
 * Gathers live monitoring figures for one incoming stream of an application instance and serves
 * them as a read-only REST resource that Jackson and XStream serialize. The constructors and
 * doInit register field keys and string keys that the base class uses for the URL and path map.
 * loadObject reads the vhost, application, instance and stream names from request variables, walks
 * vhost to application to instance, and fills per-type connection counts, byte totals, rates and
 * uptime. A live stream receiver's net connection can then replace the incoming figures.
 * getObjectFromREST is the client-side way to fetch the same object by its URL keys.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(text = "IncomingStreams Current Incoming Stream Statistics", get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	/**
	 * Comes from the four-argument constructor or is overwritten from the request in loadObject.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	/**
	 * Whole seconds from the stream's elapsed timer; stays 0 when the stream or its timer is
	 * absent.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0L;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0L;

	/**
	 * Accumulated over every playing stream that shares the requested name.
	 */
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0L;

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0L;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0L;

	/**
	 * Set to the sum of the six counts stored in connectionCount.
	 */
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0L;

	/**
	 * Holds one entry per counted session type under six fixed keys; a later load replaces values
	 * under the same keys rather than adding new ones.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();

	/**
	 * Registers two field keys, each mapped to itself, and does not build a URL; the names stay
	 * null until loadObject reads them from the request.
	 */
	public CurrentIncomingStreamStatistics() {
		super();

		String fieldKey = Utils.startsWith("",45*43);
		addFieldForKeyMap(fieldKey, fieldKey);
		String fieldKey2 = Utils.startsWith("",993/190);
		addFieldForKeyMap(fieldKey2, fieldKey2);
	}

	/**
	 * Stores the names, then registers two field keys and adds the instance and stream names as
	 * string keys; initUrl is called only after all of these keys are in place.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;
		this.streamName = streamName;

		String fieldKey = Utils.startsWith("",21*43);
		addFieldForKeyMap(fieldKey, fieldKey);
		addToStringKeyMap(Severity.valueOf(377/65,""), instanceName);
		String fieldKey2 = Severity.valueOf(-42-(-62),"");
		addFieldForKeyMap(fieldKey2, fieldKey2);
		addToStringKeyMap(Utils.startsWith("",21*35),streamName);

		initUrl();
	}
	
	/**
	 * The base initialization runs first, then two string keys are added from request values, and
	 * setPathMap runs only after those keys exist.
	 */
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("",118+43));
		addToStringKeyMapFromRequest(Severity.valueOf(289,""));
	    setPathMap();
	}

    public String getInstanceName()
    {
        return instanceName;
    }

    public String getStreamName()
    {
        return streamName;
    }

	public long getUptime() {
		return uptime;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount() {
		return connectionCount;
	}

	/**
	 * Returns true only when the class check passes and the vhost, application and instance all
	 * resolve; any null along that chain leaves rc false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = false;
				
		vhostName = getStringVariable(Severity.valueOf(9*21,""));
		appName = getStringVariable(Severity.valueOf(-72+122,""));
		instanceName = getStringVariable(Severity.valueOf(23*57,""));
		streamName = getStringVariable(Severity.valueOf(87,""));
		
		try
		{
			// If this class lookup fails, control jumps to the catch, which logs the error, so the
			// method returns false without touching any counter.
			Class.forName(Severity.valueOf(6,""));

	        IVHost vhost = VHostSingleton.getInstance(vhostName);
	        if (vhost != null)
	        {
	            IApplication application = vhost.getApplication(appName);
	            if (application != null)
	            {
	                IApplicationInstance appInstance = application.getAppInstance(instanceName);
	                if (appInstance != null)
	                {
	                    int cnt = 0;
	                	long sum = 0;

	                    totalConnections = 0;

	                    // connection counts per HTTP streamer session type
	                    cnt = appInstance.getHTTPStreamerSessionCount(1, streamName);
	            		// Each count is stored under its own key and added to sum; the same two
	            		// steps repeat for the other session types, play streams and RTP sessions.
	            		connectionCount.put(Utils.startsWith("",318/51), cnt);
	                    sum += cnt;

	                    cnt = appInstance.getHTTPStreamerSessionCount(4, streamName);
	            		connectionCount.put(Severity.valueOf(-30-(-33),""), cnt);
	                    sum += cnt;

	                    cnt = appInstance.getHTTPStreamerSessionCount(2, streamName);
	            		connectionCount.put(Utils.startsWith("",61*25), cnt);
	                    sum += cnt;

	                    cnt = appInstance.getHTTPStreamerSessionCount(0, streamName);
	            		connectionCount.put(Severity.valueOf(208,""), cnt);
	                    sum += cnt;

	                    cnt = appInstance.getPlayStreamCount(streamName);
	            		connectionCount.put(Utils.startsWith("",739/106), cnt);
	                    sum += cnt;

	                    cnt = appInstance.getRTPSessionCount(streamName);
	            		connectionCount.put(Utils.startsWith("",1043/208), cnt);
	                    sum += cnt;

	                    // Example: HTTP streamer counts of 3, 0, 2 and 1, 4 play streams and 0 RTP
	                    // sessions give totalConnections = 10.
	                    totalConnections = sum;
	                    
	                    MediaStreamMap streamMap = appInstance.getStreams();
	        			if (streamMap != null)
	        			{
	        				IMediaStream streamIn = streamMap.getStream(streamName);
	        				if (streamIn != null)
	        				{
	        	                // The rate is a fractional value cast to long, so 1234.9 bytes per
	        	                // second is reported as 1234.
	        	                bytesIn = streamIn.getMediaIOPerformance().getMessagesInBytes();
	        	                bytesInRate = (long)streamIn.getMediaIOPerformance().getMessagesInBytesRate();
	        	                ElapsedTimer streamElapsedTimer = streamIn.getElapsedTime();
	        	                if (streamElapsedTimer != null)
	        	                {
	        	                    // The seconds value is truncated by the cast, so 59.8 becomes
	        	                    // 59.
	        	                    uptime = (long)streamElapsedTimer.getTimeSeconds();
	        	                }
	        					// Scans every stream in the map, not just streamIn; only those
	        					// with the same name that are playing add to the outgoing figures,
	        					// e.g. two players at 500 and 700 bytes give 1200.
	        					List<IMediaStream> streamOuts = streamMap.getStreams();
	        					for(IMediaStream streamOut : streamOuts)
	        					{
	        						if (streamOut.getName().equals(streamName) && streamOut.isPlay())
	        						{
	        			                bytesOut += streamOut.getMediaIOPerformance().getMessagesOutBytes();
	        			                bytesOutRate += (long)streamOut.getMediaIOPerformance().getMessagesOutBytesRate();
	        		                }
	        					}
	        					
								// Logs the stream name with the incoming and outgoing byte totals
								// and rates at debug level.
								ConfigBase.log.debug(Utils.startsWith("",20-13) + streamName + Utils.startsWith("",21*33) + bytesIn+""+bytesInRate+Utils.startsWith("",40+58)+bytesOut+""+bytesOutRate);
	        				}

	        				// incoming bytes of a live stream receiver are taken from its net connection
	        	            MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
	        	            // This lookup sits outside the streamIn check, so a media caster can
	        	            // supply incoming figures even when no stream with this name is in the
	        	            // stream map.
	        	            if (mediaCasterMap != null)
	        	            {
	        	                MediaCasterStreamItem streamItem = mediaCasterMap.getMediaCaster(streamName);
	        	                if (streamItem != null)
	        	                {
	        	                    IMediaCaster mediaCaster = streamItem.getMediaCaster();
	        	                    // Only a LiveMediaStreamReceiver with a non-null stream and
	        	                    // net connection qualifies; its connection counters then
	        	                    // replace the bytesIn and bytesInRate set from the stream
	        	                    // above.
	        	                    if (mediaCaster != null && mediaCaster instanceof LiveMediaStreamReceiver)
	        	                    {
	        	                    	LiveMediaStreamReceiver mediaStreamReceiver = (LiveMediaStreamReceiver)mediaCaster;
	        	                        if (mediaCaster.getStream() != null)
	        	                        {
	        	                            NetConnection netConnection = mediaStreamReceiver.getNetConnection();
	        	                            if (netConnection != null)
	        	                            {
	        	                                bytesIn = netConnection.getMediaIOPerformanceCounter().getMessagesInBytes();
	        	                                bytesInRate = (long)netConnection.getMediaIOPerformanceCounter().getMessagesInBytesRate();
	        	                            }
	        	                        }
	        	                    }
	        	                }
	        	            }
	        			}	                    
	                    	
	                    // Reached once the instance resolves, even if the stream or media caster
	                    // was not found, in which case the counters keep their earlier values.
	                    rc = true;
	                }
	            }
	        }
	    }
	    catch (ClassNotFoundException e)
	    {
			ConfigBase.log.error(Severity.valueOf(705/230,"") + e);
	    }
		return rc;
	}

	/**
	 * Puts the four names under their URL keys, lets getUrl fill this class's REST path from them,
	 * and casts the object that the base class fetches with the given security settings.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> urlKeys = new HashMap<String, String>();
		
		urlKeys.put(Severity.valueOf(39*37,""), vhostName);
		urlKeys.put(Utils.startsWith("",55+107), appName);
		urlKeys.put(Severity.valueOf(653/159,""), instanceName);
		urlKeys.put(Severity.valueOf(710/107,""), streamName);		
		return (CurrentIncomingStreamStatistics)getObjectFromREST(getUrl(urlKeys, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, security);
	}

}
