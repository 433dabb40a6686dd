/*
 * Models one application instance for the REST layer as a JSON and XML document: its name plus
 * lists of incoming streams, outgoing streams, stream groups and recorders. loadObject resolves
 * the names through VHostSingleton, the vhost and the application, then fills each list by
 * building and loading child config objects and sorts them. The lookup-by-name methods scan those
 * lists, which start as null, so loadObject must run first. startAction starts the instance on its
 * vhost and reports the outcome in a WMSResponse, and getObjectFromREST fetches the document over
 * REST.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restVerbs = "GET", xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}")
@WMSDescription(text = "Application Instance", get = "Retrieves the specified Application Instance information")
@XStreamAlias("Instance")
@JsonAutoDetect(JsonMethod.NONE)
public class InstanceConfig extends ApplicationConfigBase implements
		Comparable<InstanceConfig> {
	/**
	 * Also the sort key in compareTo, so it must be non-null before instances are sorted.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;
	/**
	 * All four lists stay null until loadObject replaces them, so on an unloaded object the
	 * getters return null.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;
	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * Registers one field-map key but leaves instanceName and every list null.
	 */
	public InstanceConfig() {
		super();
		String keyName = Utils.startsWith("", 23 * 17);
		addFieldForKeyMap(keyName, keyName);
	}

	/**
	 * initUrl runs last, after vhostName, appName and instanceName have been set by the base
	 * constructor and this one.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		String keyName = Utils.startsWith("", 271 / 48);
		addFieldForKeyMap(keyName, keyName);
		addToStringKeyMap(Severity.valueOf(87 - 66, ""), instanceName);

		initUrl();
	}

	/**
	 * After the base init, copies one request value into the toString key map and then builds the
	 * path map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 63 * 57));

		setPathMap();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams() {
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams() {
		return outgoingStreams;
	}

	public List<StreamRecorderConfig> getRecorders() {
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}

	/**
	 * Linear, case-sensitive scan that returns the first config whose stream name equals
	 * streamName, or null. A NullPointerException follows if loadObject has not yet created the
	 * list.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName) {
		IncomingStreamConfig incomingConfig = null;
		for (IncomingStreamConfig config : incomingStreams) {
			if (config.getStreamName().equals(streamName)) {
				incomingConfig = config;
				break;
			}
		}
		return incomingConfig;
	}

	/**
	 * Searches outgoingStreams for the first entry whose stream name equals the argument and
	 * returns null if none matches.
	 */
	public OutgoingStreamConfig getInstanceByName(String instanceName) {
		OutgoingStreamConfig outgoingConfig = null;
		for (OutgoingStreamConfig instance : outgoingStreams) {
			if (instance.getStreamName().equals(instanceName)) {
				outgoingConfig = instance;
				break;
			}
		}
		return outgoingConfig;
	}

	/**
	 * Returns the first group whose name equals groupName exactly, or null.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName) {
		StreamGroupConfig streamGroupConfig = null;
		for (StreamGroupConfig streamGroup : streamGroups) {
			if (streamGroup.getGroupName().equals(groupName)) {
				streamGroupConfig = streamGroup;
				break;
			}
		}
		return streamGroupConfig;
	}

	/**
	 * Overwrites the three names with string variables, replacing the constructor values, then
	 * rebuilds every list from the live server. It returns true only when the vhost, application
	 * and instance all resolve. The lists are recreated empty first, so a failed load leaves empty
	 * lists rather than earlier contents.
	 */
	public boolean loadObject() {
		boolean ok = false;

		vhostName = getStringVariable(Utils.startsWith("", 1185 / 241));
		appName = getStringVariable(Utils.startsWith("", 3 - 61));
		instanceName = getStringVariable(Severity.valueOf(489 / 95, ""));

		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<StreamRecorderConfig>();
		try {
			Class.forName(Utils.startsWith("", 13 * 29));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						// setup incoming streams
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// The TreeSet sorts the names and drops duplicates. It is reused below so
						// that streams already listed here are not added twice.
						SortedSet<String> incomingNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						for (String streamName : incomingNames) {
							IncomingStreamConfig streamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							// Only streams whose config loads successfully are kept.
							if (streamConfig.loadObject()) {
								incomingStreams.add(streamConfig);
							}
						}

						// setup outgoing streams
						MediaStreamMap streamMap = appInstance.getStreams();
						if (streamMap != null) {
							List<IMediaStream> liststreams = streamMap.getStreams();
							for (IMediaStream stream : liststreams) {
								// A playing stream becomes an outgoing entry whatever its
								// loadObject returns. A non-playing stream becomes incoming only
								// if the media caster list lacks its name, so a stream named x
								// found in both places appears once.
								if (stream.isPlay()) {
									OutgoingStreamConfig streamConfig = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									streamConfig.loadObject();
									outgoingStreams.add(streamConfig);
								} else if (!incomingNames.contains(stream.getName())) {
									IncomingStreamConfig streamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
									if (streamConfig.loadObject()) {
										incomingStreams.add(streamConfig);
									}
								}
							}
							
							Set<MediaStreamMapGroup> groups = streamMap.getNameGroups();
							if (groups != null) {
								for (MediaStreamMapGroup group : groups) {
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
									streamGroupConfig.loadObject(group);
									streamGroups.add(streamGroupConfig);
								}
							}
							
							// The recorder map is read through a raw Map. Each key is cast to
							// String as the stream name, and its value is handed whole to the
							// recorder config.
							Map recordersMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streamMap.getPublishStreamNames();
							if (recordersMap != null) {
								for (Map.Entry entry : (Set<Map.Entry>) recordersMap.entrySet()) {
									String streamName = (String) entry.getKey();
									StreamRecorderConfig streamRecorder = new StreamRecorderConfig(vhostName, appName, instanceName, streamName);
									streamRecorder.loadObject(entry.getValue());
									recorders.add(streamRecorder);
								}
							}
						}
						// Sorting relies on each child config's compareTo. It also runs when the
						// stream map is null, in which case only the incoming list can be
						// non-empty.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						ok = true;
					}
				}
			}

		} catch (ClassNotFoundException e) {
			// A failed class lookup is logged, and loadObject returns false with the freshly
			// created, still empty lists.
			logException(Severity.valueOf(20 - 62, ""), e);
		}

		return ok;
	}

	/**
	 * Orders instances by name, ignoring case, except that a name equal to the string from
	 * Utils.startsWith always yields -1, whatever o is. For example, names B and a compare with a
	 * first, because compareToIgnoreCase treats them as b and a.
	 */
	public int compareTo(InstanceConfig o) {
		if (this.instanceName.equals(Utils.startsWith("", 1 - -60)))
			return -1;
		else
			return this.instanceName.compareToIgnoreCase(o.instanceName);
	}

	/**
	 * Builds a map of two path variables holding the vhost and application names, turns it into
	 * this class's URL, and casts the fetched result to InstanceConfig.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName,
			String appName, WMSClientSecurity security) {
		Map<String, String> pathVariables = new HashMap<String, String>();
		pathVariables.put(Severity.valueOf(8 - -12, ""), vhostName);
		pathVariables.put(Utils.startsWith("", 101 + 67), appName);
		return (InstanceConfig) getObjectFromREST(getUrl(pathVariables,
				InstanceConfig.class), InstanceConfig.class, security);
	}

	/**
	 * Calls startApplicationInstance with the stored appName and instanceName. success becomes
	 * true only if that call returns without throwing. A missing vhost, a failed class lookup or
	 * any other exception leaves success false with a message, the last case using the exception's
	 * own message. Only successful starts are logged at info level.
	 */
	public WMSResponse startAction(String action) {
		WMSResponse wmsResponse = new WMSResponse();
		try {
			Class.forName(Utils.startsWith("", 19 - -62));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				vhost.startApplicationInstance(appName, instanceName);
				wmsResponse.success = true;
				wmsResponse.message = Severity.valueOf(1679 / 252, "") + appName + "" + instanceName + Severity.valueOf(511 / 100, "");
			} else {
				wmsResponse.message = Severity.valueOf(3 * 63, "");
			}
		} catch (ClassNotFoundException e) {
			ConfigBase.log.error(Severity.valueOf(39 - -34, ""), e);
			wmsResponse.message = Severity.valueOf(-62 - -23, "");
		} catch (Exception e) {
			ConfigBase.log.error(Utils.startsWith("", 873 / 143), e);
			wmsResponse.message = e.getMessage();
		}

		if (wmsResponse.isSuccess())
			ConfigBase.log.info(Severity.valueOf(598 / 143, "") + wmsResponse.message);

		return wmsResponse;
	}

}
