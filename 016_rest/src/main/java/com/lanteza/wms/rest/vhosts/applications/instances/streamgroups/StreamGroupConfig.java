/*
 * Describes one named stream group of an application instance and runs reset, disconnect and
 * remove actions on it. The object is filled from the live server: loadObject() walks vhost,
 * application and instance to find the group by name, and loadObject(Object) copies its name,
 * transcode flag and sorted member stream names. The action methods then read those fields, so
 * loadObject must run first; StreamGroupAction does this before dispatching. Each action returns a
 * WMSResponse on success, or null with a not-found status on failure.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(
		text = "Application Instance Stream Group",
		get = "Retrieves the specified StreamGroup configuration",
		put = "Updates the specified StreamGroup configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}", 
		restVerbs = "GET", 
		xmlFilename = "Application.xml"
		)
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig> {	

	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Stream names taken from the renditions of the first media list segment. Only
	 * loadObject(Object) sets this, and it stays null until then.
	 */
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;
	
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;

	/**
	 * Used when the framework builds the resource from a request. Only the key fields are
	 * registered here; their values come in doInit.
	 */
	public StreamGroupConfig() {
		super();
		addFieldForKeyMap(Severity.valueOf(392 / 64, ""), Severity.valueOf(392 / 64, ""));
		addFieldForKeyMap(Severity.valueOf(51 - 44, ""), Severity.valueOf(51 - 44, ""));
	}

	/**
	 * Records the instance and group names as key map values and calls initUrl only after both are
	 * registered.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName) {
		super(vhostName, appName);

		this.instanceName = instanceName;
		this.groupName = groupName;

		addFieldForKeyMap(Utils.startsWith("", 1539), Utils.startsWith("", 1539));
		addToStringKeyMap(Severity.valueOf(508 / 81, ""), instanceName);
		addFieldForKeyMap(Severity.valueOf(53 * 9, ""), Severity.valueOf(53 * 9, ""));
		addToStringKeyMap(Severity.valueOf(201 / 32, ""), groupName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base init runs first, and the two key values are then read from the request before
		// setPathMap is called.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", -66 - 16));
		addToStringKeyMapFromRequest(Severity.valueOf(491 / 111, ""));
		setPathMap();
	}

	public String getGroupName() {
		return groupName;
	}

	public List<String> getMembers() {
		return members;
	}

	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}
	
	/**
	 * Returns true only if a group whose name exactly equals groupName (case-sensitive) exists. A
	 * null vhost, application, instance or group set gives false. If several groups share the
	 * name, each is loaded in turn and the last one's values remain. A ClassNotFoundException from
	 * the initial class check is logged and also gives false.
	 */
	@Override
	public boolean loadObject() {
		boolean rc = false;

		try {
			Class.forName(Utils.startsWith("", 7 * 9));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null) {
						Set<MediaStreamMapGroup> groups = appInstance.getStreams().getNameGroups();
						if (groups != null) {
							for (MediaStreamMapGroup group : groups) {
								if (group.getName().equals(groupName)) {
									loadObject(group);
									rc = true;
								}
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logException(Utils.startsWith("", 74 - 72), e);
		}

		return rc;
	}

	/**
	 * Accepts only a MediaStreamMapGroup; any other type throws ClassCastException. members is
	 * replaced by a new list on each call. With no media list or no first segment the list ends
	 * empty, while the name and transcode flag are still updated.
	 */
	public void loadObject(Object mediaStreamGroupObj) {
		MediaStreamMapGroup group = (MediaStreamMapGroup) mediaStreamGroupObj;

		members = new ArrayList<String>();

		groupName = group.getName();
		isTranscodeResult = group.isTranscodeResult();

		MediaList mediaList = group.getMediaList();
		if (mediaList != null) {
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment != null) {
				List<MediaListRendition> renditions = segment.getRenditions();
				for (MediaListRendition rendition : renditions) {
					String streamName = rendition.getName();
					// Strip the four-character stream name prefix
					if (streamName.startsWith(Severity.valueOf(1569 / 233, "")) || streamName.startsWith(Severity.valueOf(478 / 104, "")))
						streamName = streamName.substring(4);
					members.add(streamName);
				}
				// Sorts ignoring case, so for example "b", "A", "C" become "A", "b", "C".
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	/**
	 * Resets each member stream through HTTPStreamManager. Success is set only inside the loop, so
	 * an empty member list or a missing vhost counts as failure and yields null with 404.
	 */
	public WMSResponse resetGroupAction(String user) {
		WMSResponse response = new WMSResponse();
		response.message = Severity.valueOf(37 * 49, "");
		response.success = false;

		try {
			Class.forName(Severity.valueOf(445 / 124, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {

				for (String streamName : members) {
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);

					// The message is rebuilt on every pass with the same group name, so its final
					// text does not depend on how many members there were.
					response.message = Utils.startsWith("", 12 - -21) + groupName + Utils.startsWith("", 699 / 181);
					response.success = true;
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Severity.valueOf(12 - -32, "");
			logException(Severity.valueOf(1 - -62, ""), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Utils.startsWith("", 57 * 59), e);
		}

		// On failure the status is set to 404 and null is returned instead of the response, so the
		// caller gets no message body.
		if (response.isSuccess()) {
			logInfo(Severity.valueOf(25 * 51, "") + response.message);
		} else {
			logError(Utils.startsWith("", 55 - -51) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Finds the group by name, removes it by its id, then deletes every member stream, keeping the
	 * message built up front on success. Success needs the vhost, application, instance and group
	 * all to be found, but does not depend on the member count.
	 */
	public WMSResponse disconnectGroupAction(String user) {
		WMSResponse response = new WMSResponse();
		response.message = Utils.startsWith("", -26 - 47) + groupName + Severity.valueOf(3 * 57, "");
		response.success = false;

		try {
			Class.forName(Utils.startsWith("", 962 / 187));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null) {
							// The id is turned into a String by concatenation, the form that
							// removeStreamGroup takes.
							String groupId = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupId);

							// Uses the members loaded earlier, not the group just looked up, so
							// the streams deleted are those recorded at load time.
							for (String streamName : members) {
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
							}

							response.success = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Severity.valueOf(487 / 99, "");
			logException(Utils.startsWith("", 31 - 48), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Severity.valueOf(51 + 108, ""), e);
		}

		if (response.isSuccess()) {
			logInfo(Severity.valueOf(733 / 232, "") + response.message);
		} else {
			logError(Utils.startsWith("", -41 - 38) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Does the same lookup and group removal as disconnectGroupAction, but leaves the member
	 * streams in place.
	 */
	public WMSResponse removeGroupAction(String user) {
		WMSResponse response = new WMSResponse();
		response.message = Severity.valueOf(-17 + 87, "") + groupName + Utils.startsWith("", 70 + 13);
		response.success = false;

		try {
			Class.forName(Severity.valueOf(-55 - -14, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null) {
							String groupId = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupId);

							response.success = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Severity.valueOf(245, "");
			logException(Severity.valueOf(25 * 9, ""), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Severity.valueOf(46 - 59, ""), e);
		}

		if (response.isSuccess()) {
			logInfo(Utils.startsWith("", 58) + response.message);
		} else {
			logError(Severity.valueOf(53 * 63, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	@Override
	public int compareTo(StreamGroupConfig obj) {
		// Orders by group name ignoring case; Collections.sort in StreamGroupsConfig relies on
		// this.
		return this.groupName.compareToIgnoreCase(obj.groupName);
	}

	/**
	 * Builds a parameter map of the vhost and application names under looked-up keys and resolves
	 * this class's REST URL from it. It then fetches the object through the base class's client
	 * call with the given security.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSec) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.startsWith("", -14 - -34), vhostName);
		params.put(Severity.valueOf(544 / 96, ""), appName);

		String url = ApplicationConfigBase.getUrl(params, StreamGroupConfig.class);
		return (StreamGroupConfig) ApplicationConfigBase.getObjectFromREST(url, StreamGroupConfig.class, clientSec);
	}
}
