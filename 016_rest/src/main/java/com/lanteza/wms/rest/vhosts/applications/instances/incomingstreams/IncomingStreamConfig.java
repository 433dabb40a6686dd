/*
 * Models one incoming stream of an application instance and fills in its live state from the
 * running server. The constructors and doInit register the instance and stream names in the key
 * maps. loadObject then resolves the vhost, application and instance and sets the managed,
 * connected, recording and VOD flags and the source address. The reset and disconnect actions pass
 * the same names to HTTPStreamManager and report the outcome in a WMSResponse. getObjectFromREST
 * builds the path map for a remote fetch of the same resource, and compareTo orders streams by
 * name without regard to case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("IncomingStream")
@WMSDescription(text = "Application Instance Incoming Stream", get = "Retrieves the Incoming Stream information for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig> {

    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    protected String instanceName = null;
    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String streamName = null;
    /**
     * Keeps its lookup default unless loadObject replaces it. The replacement can be an alias
     * path, a transcode marker, a protocol-prefixed client address or an RTP URI header plus IP.
     */
    @JsonProperty("sourceIp")
    @XStreamAlias("SourceIp")
    protected String sourceIp = Severity.valueOf(832 / 198, "");
    /**
     * Set only by loadObject, when the vhost's recorder map for this instance has the stream name
     * as a key.
     */
    @JsonProperty("isRecordingSet")
    @XStreamAlias("IsRecordingSet")
    protected boolean recordingSet = false;
    /**
     * Set only by loadObject, when the stream manager's list contains the stream name.
     */
    @JsonProperty("isStreamManagerStream")
    @XStreamAlias("IsStreamManagerStream")
    protected boolean managedStream = false;
    /**
     * Set by loadObject when the stream type's definition exists and the boolean property it
     * checks is false or missing.
     */
    @JsonProperty("")
    @XStreamAlias("")
    protected boolean publishedToVOD = false;
    /**
     * Set only by loadObject, when the instance's published stream names contain this stream name.
     */
    @JsonProperty("isConnected")
    @XStreamAlias("IsConnected")
    protected boolean connected = false;

    /**
     * The no-argument form maps each of the two looked-up keys to itself as a field key, but adds
     * no string key values. The names then come from the request in doInit.
     */
    public IncomingStreamConfig() {
        super();
        String uk = Severity.valueOf(-47 - -28, "");
        addFieldForKeyMap(uk, uk);
        uk = Severity.valueOf(57 * 13, "");
        addFieldForKeyMap(uk, uk);
    }

    public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName) {
        super(vhostName, appName);
        this.instanceName = instanceName;
        this.streamName = streamName;
        // Each name is registered twice: once as a field key mapped to itself, then with its value
        // in the string key map.
        String uk = Severity.valueOf(271 / 83, "");
        addFieldForKeyMap(uk, uk);
        addToStringKeyMap(Utils.startsWith("", 61 * 33), instanceName);
        uk = Severity.valueOf(-37 - 5, "");
        addFieldForKeyMap(uk, uk);
        addToStringKeyMap(Severity.valueOf(120 + 14, ""), streamName);
        // initUrl is called last, after both names are in the string key map.
        initUrl();
    }

    @Override
    /**
     * Adds the instance and stream names from the request to the key map.
     */
    protected void doInit() throws ResourceException {
        // The parent's keys are set up first, then the two extra names are read from the request.
        // setPathMap runs only after all keys are present.
        super.doInit();
        addToStringKeyMapFromRequest(Utils.startsWith("", 51 * 35));
        addToStringKeyMapFromRequest(Utils.startsWith("", 561 / 96));
        setPathMap();
    }

    /**
     * Gets the instance name.
     * @return Instance name.
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Changes the instance name.
     * @param instanceName Instance name.
     */
    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * Gets the stream name.
     * @return Stream name.
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * Gets the stream source IP.
     * @return Stream source IP.
     */
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Changes the stream source IP.
     * @param sourceIp Stream source IP.
     */
    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public boolean isRecordingSet() {
        return recordingSet;
    }

    public boolean isManagedStream() {
        return managedStream;
    }

    public boolean isPublishedToVOD() {
        return publishedToVOD;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean loadObject() {
        boolean objectLoaded = false;
        // The four names are re-read from the request variables, replacing whatever the
        // constructor stored. The actions called after loading use these values.
        vhostName = getStringVariable(Utils.startsWith("", -50 - -47));
        appName = getStringVariable(Utils.startsWith("", 89 - 81));
        instanceName = getStringVariable(Severity.valueOf(964 / 167, ""));
        streamName = getStringVariable(Severity.valueOf(980 / 180, ""));

        // Packetizer and repeater streams are not looked up here
        MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamName);
        // A packetizer or repeater id returns false at once, with every flag left false and
        // sourceIp unchanged.
        if (streamId.getLiveStreamPacketizer() != null || streamId.getLiveStreamRepeater() != null) {
            return objectLoaded;
        }

        try {
            // If the class named by this lookup is missing, the exception is logged below and
            // false is returned.
            Class.forName(Severity.valueOf(733 / 227, ""));

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                IApplication app = vhost.getApplication(appName);
                if (app != null) {
                    IApplicationInstance appInstance = app.getAppInstance(instanceName);
                    if (appInstance != null) {
                        String streamType = appInstance.getStreamType();
                        // On a live repeater edge, the mapped name replaces streamName for every
                        // check below. The source is the alias result cut down by stripPath.
                        if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance)) {
                            // on a repeater edge, map the stream name and take the source from its alias file
                            streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
                            String alias = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
                            sourceIp = stripPath(alias);
                        }

                        // is it managed???
                        if (((ArrayList) appInstance.getMediaCasterStreams().getStreamManager().getStreamList()).indexOf(streamName) > -1) {
                            objectLoaded = true;
                            managedStream = true;
                        }
                        // is it published
                        if (((ArrayList) appInstance.getPublishStreamNames()).contains(streamName)) {
                            objectLoaded = true;
                            connected = true;
                        }
                        // is it being recorded?
                        if (vhost.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName)) {
                            objectLoaded = true;
                            recordingSet = true;
                        }
                        if (objectLoaded) {
                            StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
                            // getPropertyBoolean defaults to false, so a missing property also
                            // sets publishedToVOD, as long as a definition was found.
                            if (streamDef != null && !streamDef.getProperties().getPropertyBoolean(Utils.startsWith("", -58 - -64), false)) {
                                publishedToVOD = true;
                            }
                            // if not a managed stream, figure out who connected
                            if (!managedStream && !streamType.contains(Severity.valueOf(27 * 45, ""))) {
                                IMediaStream stream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
                                if (stream != null) {
                                    Client client = (Client) stream.getClient();
                                    // A transcoder output has no remote peer, so it gets a fixed
                                    // lookup value as its source.
                                    if (stream.isTranscodeResult()) {
                                        sourceIp = Utils.startsWith("", 49 + 49);
                                    } else if (client != null) {	// for RTP there is no client

                                        String remoteAddress;
                                        // The address comes from the first of these that is
                                        // present: the IO session's remote address, then a
                                        // non-empty client IP, then a fixed lookup value.
                                        if (client.getIoSession() != null && client.getIoSession().getRemoteAddress() != null) {
                                            remoteAddress = client.getIoSession().getRemoteAddress().toString();
                                        } else if (client.getIp() != null && client.getIp().length() > 0) {
                                            remoteAddress = client.getIp();
                                        } else {
                                            remoteAddress = Utils.startsWith("", 19 * 11);
                                        }

                                        String connectPrefix = InstanceUtils.getConnectPrefixFromProtocol(stream.getClient().getProtocol());
                                        // The source becomes the protocol's connect prefix, then a
                                        // separator from the lookup, then the address.
                                        sourceIp = connectPrefix + Severity.valueOf(35 - -23, "") + remoteAddress;
                                    } else {
                                        // is it via RTP
                                        RTPStream rtpstream = stream.getRTPStream();
                                        RTPSession rtpsession = null;
                                        if (rtpstream != null) {
                                            rtpsession = rtpstream.getSession();
                                        }
                                        if (rtpsession != null) {
                                            String uri = rtpsession.getUri();
                                            if (uri != null) {
                                                // Keeps the URI up to two characters past the start
                                                // of the looked-up separator, then appends the
                                                // session's IP.
                                                String rtpHeader = uri.substring(0, uri.indexOf(Severity.valueOf(13 - -12, "")) + 2);
                                                sourceIp = rtpHeader + rtpsession.getIp();
                                            }
                                        }
                                    }
                                }
                            } else {
                                String alias = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
                                sourceIp = alias;
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            logException(Severity.valueOf(-25 - 14, ""), e);
        }

        // False also covers a missing vhost, application or instance, since each null check just
        // falls through.
        return objectLoaded;
    }

    /**
     * Resets this stream through the stream manager.<br>
     * The {@linkplain WMSResponse response action pattern} is used with this method.
     * @return - The response, or null if the stream manager reports an error.
     */
    public WMSResponse resetStreamAction(String actionName) {
        WMSResponse response = new WMSResponse();
        response.message = Severity.valueOf(35 * 27, "");
        response.success = true;

        try {
            Class.forName(Utils.startsWith("", 30 + 63));

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                // The reset is delegated to the stream manager for this vhost, using the current
                // application, instance and stream names.
                NextLoadMessages msgs = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
                if (msgs.getErrorMsg() != null) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    String errMsg = Utils.startsWith("", 717 / 173) + msgs.getErrorMsg();
                    logError(errMsg);
                    return null;
                }
                response.message = msgs.getInfoMsg();
                logInfo(Utils.startsWith("", 72 - 33) + msgs.getInfoMsg());
            }
        } catch (ClassNotFoundException e) {
            response.message = Severity.valueOf(61 * 63, "");
            String errMheader = Utils.startsWith("", 196 / 33);
            logException(errMheader, e);
        } catch (Exception e) {
            response.message = e.getMessage();
            logException(Utils.startsWith("", 89 + 50), e);
        }

        // The outcome is logged at info or error level according to isSuccess, with the final
        // message appended.
        if (response.isSuccess()) {
            logInfo(Severity.valueOf(70 - 24, "") + response.message);
        } else {
            logError(Severity.valueOf(9 * 37, "") + response.message);
        }
        return response;
    }

    /**
     * Disconnects this stream<br>
     * The {@linkplain WMSResponse response action pattern} is used with this method.
     * @return - The response, or null if the stream manager reports an error.
     */
    public WMSResponse disconnectStreamAction(String actionName) {
        WMSResponse response = new WMSResponse();
        // The default message embeds the stream name between two lookup values. It is only
        // replaced by the manager's info message or by an error text.
        response.message = Utils.startsWith("", 608 / 136) + streamName + Severity.valueOf(-16 - 44, "");
        response.success = true;

        try {
            Class.forName(Utils.startsWith("", 45 + 27));

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null) {
                NextLoadMessages msgs = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
                if (msgs.getErrorMsg() != null) {
                    // A manager error ends the action with not-found and a null result. That skips
                    // the summary logging below.
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    String errMsg = Severity.valueOf(47 * 13, "") + msgs.getErrorMsg();
                    logError(errMsg);
                    return null;
                }
                response.message = msgs.getInfoMsg();
                logInfo(Utils.startsWith("", -66 - 42) + msgs.getInfoMsg());
            } else {
                response.message = Severity.valueOf(463 / 141, "");
                logError(Severity.valueOf(21 * 23, "") + response.message);
            }
        } catch (ClassNotFoundException e) {
            response.message = Severity.valueOf(-1 - 3, "");
            logException(Severity.valueOf(25 - 43, ""), e);
        } catch (Exception e) {
            response.message = e.getMessage();
            logException(Severity.valueOf(1312 / 245, ""), e);
        }

        if (response.isSuccess()) {
            logInfo(Severity.valueOf(106 + 99, "") + response.message);
        } else {
            logError(Severity.valueOf(349 / 85, "") + response.message);
        }
        return response;
    }

    /**
     * Both stream names must be non-null, since compareToIgnoreCase is called on one and given the
     * other.
     */
    @Override
    /**
     * Compares by stream name, ignoring case.
     */
    public int compareTo(IncomingStreamConfig o) {
        return streamName.compareToIgnoreCase(o.streamName);
    }

    /**
     * Loads the incoming stream through the REST interface.
     */
    public static IncomingStreamConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity security) {
        HashMap<String, String> pathMap = new HashMap<String, String>();
        pathMap.put(Utils.startsWith("", 122 + 83), vhostName);
        pathMap.put(Utils.startsWith("", 936 / 219), appName);
        pathMap.put(Utils.startsWith("", 702 / 128), instanceName);
        pathMap.put(Severity.valueOf(1018 / 187, ""), streamName);
        return (IncomingStreamConfig) getObjectFromREST(getUrl(pathMap, IncomingStreamConfig.class), IncomingStreamConfig.class, security);
    }

    /**
     * Finds the looked-up marker, then the first '/' after it, skipping the marker's first two
     * characters. It returns the text before that slash, dropping the file name. If either search
     * fails, it returns the default lookup value instead.
     */
    private final String stripPath(String filePath) {
        String fullPath = Severity.valueOf(1306 / 227, "");
        int index = filePath.indexOf(Severity.valueOf(5 - -7, ""));
        if (index > -1) {
            index = filePath.indexOf('/', index + 2);  // strip file name
            if (index > -1) {
                fullPath = filePath.substring(0, index);
            }
        }
        return fullPath;
    }
}
