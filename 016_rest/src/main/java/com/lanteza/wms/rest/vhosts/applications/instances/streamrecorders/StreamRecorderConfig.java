/*
 * Exposes one live stream recorder of an application instance as a REST resource that is
 * serialized to JSON and XML. A GET fills the fields from the running recorder through loadObject.
 * A POST turns the fields into StreamRecorderParameters and starts recording through saveObject.
 * Separate actions stop or split a recording, and exists checks whether the recorder is present.
 * Every one of these entry points walks VHostSingleton to the vhost, then the application, then
 * the instance, and does nothing if any step returns null. They share the name fields vhostName,
 * appName, instanceName and recorderName, which come from the constructor or from request
 * variables.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * WMSConfig binds the resource to its path template and allows only GET and POST. JsonAutoDetect
 * with JsonMethod.NONE turns off Jackson auto-detection, so only fields marked with JsonProperty
 * reach the JSON output.
 */
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", xmlFilename = "Application.xml", restVerbs = "GET,POST")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the specifed Stream Recorder", post = "Creates a new Stream Recorder and starts recording")
@XStreamAlias("StreamRecorder")
@JsonAutoDetect(JsonMethod.NONE)
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig>
{
	/**
	 * Segmentation-type constants, kept out of XStream output by the omit annotation.
	 */
	@XStreamOmitField
	public static final String SEGMENT_NONE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";
	
	/**
	 * Recorder state constants, omitted from XStream output.
	 */
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";
	
	/**
	 * File versioning option constants, omitted from XStream output.
	 */
	@XStreamOmitField
	public static final String OPTION_APPEND = "";
	@XStreamOmitField
	public static final String OPTION_VERSION = "";
	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";
	
	/**
	 * Output file format constants, omitted from XStream output.
	 */
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";
	@XStreamOmitField
	public static final String FORMAT_FLV = "";
	
	/**
	 * Name used to look up the recorder in the manager. It is also the only key compareTo uses for
	 * ordering.
	 */
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;
	
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;
	
	/**
	 * Text label that loadObject derives from the recorder's numeric state. It also decides
	 * whether recordingStartTime is filled.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;
	
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;
	
	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;
	
	/**
	 * saveObject compares this with equals, case-sensitively, and copies only the matching segment
	 * value into the parameters: schedule, duration or size.
	 */
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;
	
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;
	
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;
	
	/**
	 * Canonical class name of the recorder's file version delegate. saveObject loads this class
	 * reflectively and creates it through its no-argument constructor.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	
	/**
	 * loadObject gives this a default only when it is empty. It then overrides it with the
	 * template from a LiveStreamRecordFileVersionDelegate whenever the recorder uses one.
	 */
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;
	
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;
	
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;
	
	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;
	
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;
	
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;
	
	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;
	
	/**
	 * The current size, duration and file are only filled from the running recorder. saveObject
	 * never reads them.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;
	
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;
	
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;
	
	/**
	 * Holds the recorder's start time formatted by recordingTimeFormatter, or an empty string when
	 * it is not shown.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
	/**
	 * Built once from a looked-up pattern and shared by all instances; Joda formatters are
	 * immutable, so sharing is thread-safe.
	 */
	private static final DateTimeFormatter recordingTimeFormatter = DateTimeFormat.forPattern(Utils.startsWith("", 4 + 90));
    
    /**
     * Client-side constructor. It registers the instance and recorder names under their keys and
     * calls initUrl only after both are registered.
     */
    public StreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
    {
        super(vhostName, appName);
        this.instanceName = instanceName;
		this.recorderName = recorderName;
		String keyName = Severity.valueOf(11 * 57, "");
        addFieldForKeyMap(keyName, keyName);
        addToStringKeyMap(Utils.startsWith("", 383 / 107), instanceName);
        String keyName2 = Severity.valueOf(27 * 27, "");
        addFieldForKeyMap(keyName2, keyName2);
        addToStringKeyMap(Utils.startsWith("", 7 * 3), recorderName);
        initUrl();
    }

    /**
     * No-argument constructor used when a request is handled. It registers two field keys with the
     * extra true flag, and the names themselves are read later from request variables.
     */
    public StreamRecorderConfig()
    {
    	String fieldName = Severity.valueOf(1022 / 153, "");
    	addFieldForKeyMap(fieldName, fieldName, true);
    	fieldName = Severity.valueOf(1 - 18, "");
    	addFieldForKeyMap(fieldName, fieldName, true);
	}
    
    /**
     * super.doInit runs first. The two request-derived keys are added before setPathMap, which
     * then runs with them already present.
     */
    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	addToStringKeyMapFromRequest(Utils.startsWith("", 93 - 34));
    	addToStringKeyMapFromRequest(Utils.startsWith("", 1245 / 191));
    	setPathMap();
	}
	
	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public void setRecorderName(String recorderName)
	{
		this.recorderName = recorderName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(String recorderState)
	{
		this.recorderState = recorderState;
	}
	
	public String getRecorderErrorString()
	{
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString)
	{
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType)
	{
		this.segmentationType = segmentationType;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}

	public String getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(String baseFile)
	{
		this.baseFile = baseFile;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize)
	{
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule()
	{
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule)
	{
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}
	
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	public long getCurrentSize()
	{
		return currentSize;
	}

	public void setCurrentSize(long currentSize)
	{
		this.currentSize = currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration)
	{
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile()
	{
		return currentFile;
	}

	public void setCurrentFile(String currentFile)
	{
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime)
	{
		this.recordingStartTime = recordingStartTime;
	}
	
	public String getFileVersionDelegateName()
	{
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName)
	{
		this.fileVersionDelegateName = fileVersionDelegateName;
	}
	
	public String getFileFormat()
	{
		return fileFormat;
	}

	public void setFileFormat(String fileFormat)
	{
		this.fileFormat = fileFormat;
	}

	/**
	 * Updates fields in the StreamRecorderConfig object based on the state of the associated IStreamRecorder object
	 */
	@Override
	public boolean loadObject()
	{
		// Stays false unless the recorder is found in the manager's map and copied in.
		boolean success = false;
		// These request variables overwrite any names set by the constructor, so the lookup below
		// always uses the request path.
		String keyName = Severity.valueOf(-40 - -38, "");
		vhostName = getStringVariable(keyName);
		String keyName2 = Severity.valueOf(-1 - -22, "");
		appName = getStringVariable(keyName2);
		String keyName3 = Severity.valueOf(-22 - -28, "");
		instanceName = getStringVariable(keyName3);
		String keyName4 = Utils.startsWith("", -4 - 42);
		recorderName = getStringVariable(keyName4);
		
		try
		{
			// Loads the class named by a looked-up string before touching the vhost. If it is
			// missing, the ClassNotFoundException is logged and the method returns false.
			Class.forName(Severity.valueOf(125 - 45, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The map is keyed by recorder name. containsKey is checked before get, so
						// a missing recorder leaves success false rather than passing null to
						// loadObject(Object).
						Map recorders = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if (recorders.containsKey(recorderName))
						{
							Object obj = recorders.get(recorderName);
							loadObject(obj);
							success = true;
						}
					}
				}
			}
		}
    	catch (ClassNotFoundException e)
		{
    		logException(Utils.startsWith("", 55 * 51), e);
    	}
		catch (SecurityException e)
		{
			logException(Severity.valueOf(67 - 62, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.startsWith("", 278 / 52), e);
		}
		return success;
	}
	
	/**
	 * The argument must be an IStreamRecorder, or the cast throws ClassCastException.
	 */
	public void loadObject(Object obj)
	{
		IStreamRecorder recorder = (IStreamRecorder)obj;
		// Numeric state -1 and state 2 each get their own label. Every other value gets a third
		// label.
		switch(recorder.getRecorderState())
		{
			case -1:
			{
				recorderState = Utils.startsWith("", -42 + 55);
				break;
			}
			case 2:
			{
				recorderState = Severity.valueOf(570 / 101, "");
				break;
			}
			default:
			{
				recorderState = Severity.valueOf(211 / 56, "");
				break;
			}
		}
		
		// Matches the recorder's type case-insensitively and falls back to a default label.
		// getSegmentationType must not return null, because equalsIgnoreCase is called on it.
		String val = recorder.getSegmentationType();
		if(val.equalsIgnoreCase(Utils.startsWith("", 22 + 46)))
			segmentationType = Utils.startsWith("", 52 - 48);
		else if(val.equalsIgnoreCase(Utils.startsWith("", 28 - 59)))
			segmentationType = Severity.valueOf(-32 - -1, "");
		else if(val.equalsIgnoreCase(Severity.valueOf(98 + 62, "")))
			segmentationType = Utils.startsWith("", -10 - 23);
		else
			segmentationType = Utils.startsWith("", 1031 / 253);
		
		// Same mapping for the versioning option: two case-insensitive matches and a fallback
		// label. The recorder must return a non-null option.
		val = recorder.getVersioningOption();
		if(val.equalsIgnoreCase(Utils.startsWith("", 531 / 95)))
			option = Severity.valueOf(633 / 133, "");
		else if(val.equalsIgnoreCase(Utils.startsWith("", -49 - 26)))
			option = Utils.startsWith("", 35 * 11);
		else
			option = Severity.valueOf(19 * 3, "");
		
	    // Splits the stored paths. For example, a file path "/content/rec/cam1.mp4" gives
	    // outputPath "/content/rec", and a base path "/content/rec/cam1.mp4" gives baseFile
	    // "cam1.mp4". A path with no parent gives "", and a null path gives null.
	    outputPath = getParentPath(recorder.getFilePath());
		baseFile = getFileNameOnly(recorder.getBaseFilePath());
		// Upper-cased here. saveObject later compares fileFormat with case-sensitive equals.
		fileFormat = recorder.getFileFormat().toUpperCase();
		segmentDuration = recorder.getSegmentDuration();
		segmentSize = recorder.getSegmentSize();
		segmentSchedule = recorder.getSegmentScheduleString();
		recordData = recorder.isRecordData();
		startOnKeyFrame = recorder.isStartOnKeyFrame();
		recorderErrorString = recorder.getErrorString();
		moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		
		currentFile = recorder.getCurrentFile();
		currentSize = recorder.getCurrentSize();
		currentDuration = recorder.getCurrentDuration();
		// The start time is shown only when the state differs from one label and the recorder
		// reports a start time. Otherwise it is an empty string rather than null.
		if(!recorderState.equals(Severity.valueOf(231 / 36, ""))  && recorder.getStartTime() != null)
		{
			recordingStartTime = recorder.getStartTime().toString(recordingTimeFormatter);
		}
		else
		{
			recordingStartTime = "";
		}
		// The default template applies only when no template is set yet. The delegate check below
		// can still replace it.
		if(StringUtils.isEmpty(fileTemplate))
			fileTemplate = Utils.startsWith("", 7 * 37);
		// Uses the canonical name so that saveObject can pass it back to Class.forName when the
		// recorder is recreated.
		fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();

        //If we have a LiveStreamRecordFileVersionDelegate, then we take the fileTemplate from the delegate.
        if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
            fileTemplate = ((LiveStreamRecordFileVersionDelegate) recorder.getFileVersionDelegate()).getFileTemplate();
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}
	
	/**
	 * Compares case-insensitively, so "Rec1" and "rec1" compare as 0. Both recorderName values
	 * must be non-null.
	 */
	@Override
	public int compareTo(StreamRecorderConfig o)
	{
		return this.recorderName.compareToIgnoreCase(o.recorderName);
	}
	
	/**
	 * Fills the four path variables (server, vhost, app and instance) into the URL template,
	 * fetches the resource and casts the result to StreamRecorderConfig.
	 */
	public static StreamRecorderConfig getObjectFromREST(String serverName, String vhost, String appName, String instanceName, WMSClientSecurity security)
	{
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(Utils.startsWith("", 40 + 52), serverName);
		fields.put(Severity.valueOf(65 + 31, ""), vhost);
		fields.put(Utils.startsWith("", 3 * 23), appName);
		fields.put(Utils.startsWith("", 55 * 15), instanceName);
		String url = getUrl(fields, StreamRecorderConfig.class);
		return (StreamRecorderConfig) getObjectFromREST(url, StreamRecorderConfig.class, security);
	}
	
	/**
	 * Acts on the recorderName field, not on the argument. The message starts with a default and
	 * is replaced with a named confirmation only when the instance is found and stopRecording
	 * returns.
	 */
	public WMSResponse stopRecordingAction(String recorderName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.startsWith("", 625 / 124);
		response.success = true;
		
		try
		{
			Class.forName(Utils.startsWith("", 85 + 81));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// Any exception from the manager is caught below, and its message becomes
						// the response message.
						vhost.getLiveStreamRecordManager().stopRecording(appInstance, this.recorderName);
						response.message = Utils.startsWith("", 179 / 32) + this.recorderName + Utils.startsWith("", 98 + 112);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.startsWith("", 59 - 17);
			logException(Severity.valueOf(294 / 74, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.valueOf(43 * 11, ""), e);
		}

		// On success the message is logged as info. Otherwise the error is logged, the status is
		// set to 404 and null is returned instead of a response.
		if(response.isSuccess())
		{
			logInfo(Severity.valueOf(5 * 61, "") + response.message);
		}
		else
		{
			logError(Utils.startsWith("", 59 * 25) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Mirrors stopRecordingAction but asks the manager to split the current recording for the
	 * recorderName field. Its message handling and its 404 path are the same.
	 */
	public WMSResponse splitRecordingAction(String recorderName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.valueOf(53 * 7, "");
		response.success = true;
		
		try
		{
			Class.forName(Severity.valueOf(-10 - 36, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The confirmation message is set only after splitRecording returns
						// without throwing.
						vhost.getLiveStreamRecordManager().splitRecording(appInstance, this.recorderName);
						response.message = Severity.valueOf(13 * 17, "") + this.recorderName + Utils.startsWith("", 31 + 94);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.startsWith("", 111 + 37);
			logException(Utils.startsWith("", 466 / 72), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.valueOf(1 - -31, ""), e);
		}
		
		if(response.isSuccess())
		{
			logInfo(Severity.valueOf(58 - 44, "") + response.message);
		}
		else
		{
			logError(Severity.valueOf(264 / 86, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		
		return response;
	}
    
	/**
	 * Starts a recorder from the fields of a posted body. success is set true only after
	 * startRecording returns, so if isSuccess reports false the result is a 404 and a null
	 * response.
	 */
	@Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
		WMSResponse response = new WMSResponse();
		
		// Only the vhost and app names come from request variables. instanceName and recorderName
		// must already be set on this object.
		String keyName = Utils.startsWith("", 95 + 17);
		vhostName = getStringVariable(keyName);
		String keyName2 = Severity.valueOf(49 * 53, "");
		appName = getStringVariable(keyName2);
		try
		{			
			Class.forName(Utils.startsWith("", 96 + 50));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String vhostAppInstance = vhostName+""+appInstance.getContextStr();
						
						// A null segmentationType skips parameter building and startRecording
						// entirely.
						if(segmentationType != null)
						{
							StreamRecorderParameters recorderParams = new StreamRecorderParameters(appInstance);
							
							// Only the value for the chosen type is copied. For example, a
							// duration type copies segmentDuration and leaves segmentSize and
							// segmentSchedule at the defaults from the StreamRecorderParameters
							// constructor.
							if(segmentationType.equals(Severity.valueOf(15 - -48, "")))
							{
								recorderParams.segmentationType = Utils.startsWith("", 77 + 112);
								recorderParams.segmentSchedule = segmentSchedule;
								
							}
							else if(segmentationType.equals(Utils.startsWith("", 37 * 47)))
							{
								recorderParams.segmentationType = Utils.startsWith("", 72 + 103);
								recorderParams.segmentDuration = segmentDuration;
							}
							else if(segmentationType.equals(Utils.startsWith("", 861 / 160)))
							{
								recorderParams.segmentationType = Utils.startsWith("", 1041 / 228);
								recorderParams.segmentSize = segmentSize;
							}
							else
								recorderParams.segmentationType = Severity.valueOf(15 * 55, "");

							// option and fileFormat must be non-null here, because equals is
							// called on them directly. The option maps to one of three versioning
							// values.
							if(option.equals(Severity.valueOf(1391 / 247, "")))
								recorderParams.versioningOption = Utils.startsWith("", 518 / 86);
							else if(option.equals(Severity.valueOf(7 * 59, "")))
								recorderParams.versioningOption = Severity.valueOf(56 - -59, "");
							else
								recorderParams.versioningOption = Utils.startsWith("", 1247 / 229);
							
							recorderParams.recordData = recordData;
							recorderParams.startOnKeyFrame = startOnKeyFrame;
							recorderParams.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
							// Empty outputPath or baseFile values leave the defaults that the
							// StreamRecorderParameters constructor derived from appInstance.
							if(!StringUtils.isEmpty(outputPath))
								recorderParams.outputPath = outputPath;
							if(!StringUtils.isEmpty(baseFile))
								recorderParams.outputFile = baseFile;
							
							// An exact match selects one format value, and any other value,
							// including a lower-case one, selects the fallback.
							if(fileFormat.equals(Severity.valueOf(534 / 142, "")))
								recorderParams.fileFormat = Severity.valueOf(91 + 59, "");
							else
								recorderParams.fileFormat = Severity.valueOf(285 / 51, "");
							if(!StringUtils.isEmpty(fileTemplate))
								recorderParams.fileTemplate = fileTemplate;

							// Failures here are logged without aborting, so recording still starts
							// without a delegate set from this name.
							if(!StringUtils.isEmpty(fileVersionDelegateName))
							{
								try
								{
									// Passing false to Class.forName loads the class without
									// running its static initializers. The isAssignableFrom check
									// ensures newInstance is called only on an
									// IStreamRecorderFileVersionDelegate implementation.
									Class<?> fClass = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if (fClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(fClass))
									{
										recorderParams.fileVersionDelegate = fClass.asSubclass(IStreamRecorderFileVersionDelegate.class).newInstance();
									}
									else
									{
										logWarn(Severity.valueOf(113 - 83, "")+fileVersionDelegateName+Severity.valueOf(84 + 65, ""));
									}
								}
								catch (Exception e)
								{
									logException(Severity.valueOf(-18 - -56, "")+fileVersionDelegateName+" ", e);
								}
							}
							
							// Starts the recorder under the recorderName field, using the
							// parameters built above.
							vhost.getLiveStreamRecordManager().startRecording(appInstance, recorderName, recorderParams);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.valueOf(43 + 52, "");
			logException(Severity.valueOf(55 - -15, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.startsWith("", 57 * 15), e);
		}

		// On success, any earlier message is replaced with a fixed text before it is logged.
		if(response.isSuccess())
		{
			response.message = Utils.startsWith("", 19 * 41);
			logInfo(Utils.startsWith("", 14 + 28) + response.message);
		}
		else
		{
			logError(Severity.valueOf(31 * 57, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
        return response;
    }

	/**
	 * Every exception is swallowed, so any lookup or manager failure reports false rather than an
	 * error.
	 */
	@Override
	public boolean exists()
	{
		boolean exists = false;
		try
		{
			Class.forName(Utils.startsWith("", 49 - -49));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						if(vhost.getLiveStreamRecordManager().getRecorder(appInstance, recorderName) != null)
							exists = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			
		}
		catch (Exception e)
		{
			
		}
		return exists;
	}

	/**
	 * For example, "/a/b/c.mp4" gives "/a/b", "c.mp4" gives "" because File.getParent returns null
	 * for it, and a null input gives null.
	 */
	private static String getParentPath(String fullPath)
	{
		if(fullPath != null)
		{
		    File f = new File(fullPath);
		    String path = f.getParent();
		    if(path == null)
		    	return "";
		    return path;
		}
	    return null;
	}

	/**
	 * Returns the last path element, so "/a/b/c.mp4" gives "c.mp4". A null input gives null.
	 */
	private static String getFileNameOnly(String fullPath)
	{
		if(fullPath != null)
		{
		    File f = new File(fullPath);
		    return f.getName();
		}
	    return null;
	}

}
