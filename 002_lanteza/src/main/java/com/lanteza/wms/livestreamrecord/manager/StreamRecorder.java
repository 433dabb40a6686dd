/*
 * Manages recording of one named stream of an application instance by wrapping a single
 * ILiveStreamRecord, either LiveStreamRecorderMP4 or LiveStreamRecorderFLV. startRecorder turns
 * StreamRecorderParameters into recorder settings and a file path, then starts a continuous or
 * segmented recording. stopRecorder copies the recorder's final figures into local fields and
 * drops it, so the status getters read the live recorder while one exists and otherwise the last
 * snapshot or the parameters. Callers must set a stream before starting. Lifecycle events go to
 * registered IStreamRecorderActionNotify listeners, and an inner bridge relays segment events from
 * the internal recorder.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	private static final Class<StreamRecorder> logSource = StreamRecorder.class;
	
	/**
	 * Shared parameter object; startInternalRecording writes derived outputPath, outputFile,
	 * fileVersionDelegate and fileTemplate back into it, so later starts reuse those values.
	 */
	private StreamRecorderParameters params = null;
	
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;
	/**
	 * Non-null from the first successful start until stopRecorder; nearly every getter branches on
	 * it.
	 */
	private ILiveStreamRecord internalRecorder = null;
	/**
	 * Bridge registered on the internal recorder; it exists only when params.notifyListener was
	 * non-null at start.
	 */
	private ILiveStreamRecordNotify recordNotify = null;
	/**
	 * Cached state code: -1 when start was refused, 0, 1 after stop, 2 after a start. It is
	 * returned as is whenever no internal recorder exists.
	 */
	private int recorderState = 0;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy taken by
	 * getLocalListeners.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	
	private boolean debugEnabled = false;
	/**
	 * When true, every start replaces any caller-supplied fileVersionDelegate with the simple
	 * delegate.
	 */
	private boolean useSimpleFileVersion = false;
	
	/**
	 * Snapshot taken in stopRecorder so the getters still report the last recording after
	 * internalRecorder is cleared.
	 */
	private String currentFile		= null;
	private long currentDuration	= 0;
	private long currentSize		= 0;
	private int segmentNumber 		= 0;
	private DateTime startTime  	= null;
	private DateTime endTime		= null;

	private String contextStr = null;
		
	/**
	 * Forwards segment start and end from the internal recorder to every listener of the owning
	 * StreamRecorder; the ILiveStreamRecord argument is not used.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}
		
		public void onSegmentStart(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentStart();
		}
		
		public void onSegmentEnd(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentEnd();
		}

	}
	
	/**
	 * Passing no parameters makes initialize build defaults from the application instance.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance,streamName,null);
	}

	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		initialize(appInstance,streamName,params);
	}
	
	/**
	 * Only logs and fires onCreateRecorder; the internal recorder is built later, in
	 * startInternalRecording.
	 */
	public void createRecorder()
	{
		debug(logSource, Base64.regionMatches(767/154, "") + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
	}
	
	/**
	 * Needs a stream from setStream or switchRecorder; with none, only a warning is logged and no
	 * listener is told.
	 */
	public void startRecorder()
	{
		if (stream != null)
		{
			startInternalRecording();
			debug(logSource, JSON.substring("", 674/99) + appInstance.getContextStr() + "" + streamName);
		}
		else
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.substring("", 101+110) + appInstance.getContextStr() + "" + streamName);
	}

	/**
	 * Listeners see the new stream while the old one is still set; stopRecorder then clears
	 * internalRecorder, so startRecorder builds a fresh recorder bound to newStream. A null
	 * newStream throws NullPointerException in the debug argument before anything else runs.
	 */
	public void switchRecorder(IMediaStream newStream)
	{
		
		debug(logSource,JSON.substring("", 54-36) + contextStr + "" + streamName + JSON.substring("", 98+10) + newStream.getName());
		notifyOnSwtichRecorder(newStream);
		stopRecorder();
		stream = newStream;
		startRecorder();
	}
	
	public void stopRecorder()
	{
		if (internalRecorder != null)
		{
			// Stopping first lets the figures read below be final.
			internalRecorder.stopRecording();
			currentFile		= internalRecorder.getCurrentFile();
			currentDuration	= internalRecorder.getCurrentDuration();
			currentSize 	= internalRecorder.getCurrentSize();
			segmentNumber 	= internalRecorder.getSegmentNumber();
			startTime		= internalRecorder.getStartTime();
			endTime  		= DateTime.now();
			
			// State 1 is what getRecorderState reports once internalRecorder is null.
			recorderState = 1;
			
			if (recordNotify != null)
			{
				// Detaching the bridge stops late segment events from the stopped recorder
				// reaching listeners.
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
			
			debug(logSource, Base64.regionMatches(1383/204, "") + currentFile);
		}
		else
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.substring("", 95-37) + streamName);
		
		// Fired even when nothing was recording; while it runs, internalRecorder is still set, so
		// listeners read the stopped recorder's values.
		notifyOnStopRecorder();
		
		internalRecorder = null;
	}
	
	/**
	 * Listeners are told before the split and also when no recording is active.
	 */
	public void splitRecorder()
	{
		notifyOnSplitRecorder();
		
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			
			debug(logSource, JSON.substring("", 29*51) + streamName + Base64.regionMatches(98/32, "") + getCurrentFile());
		}
		else
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + Base64.regionMatches(11*49, "") + streamName);
	}
	
	public StreamRecorderParameters getRecorderParams()
	{
		return params;
	}
	
	public void setRecordParams(StreamRecorderParameters params)
	{
		this.params = params;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Maps the internal recorder's code into the cached field: -1 and 0 are kept, 1 becomes 2, and
	 * any other code leaves the previous value. For example, a live recorder returning 1 gives 2,
	 * and after stopRecorder the result is 1.
	 */
	public int getRecorderState()
	{
		if (internalRecorder != null)
		{
			switch(internalRecorder.getRecorderState())
			{
				case -1:
				{
					recorderState = -1;
					break;
				}

				case 0:
				{
					recorderState = 0;
					break;
				}
				
				case 1:
				{
					recorderState = 2;
					break;
				}
			}
		}
		
		return recorderState;
	}

	public void setInternalRecorder(ILiveStreamRecord internalRecorder) 
	{
		this.internalRecorder = internalRecorder;
	}
	
	/**
	 * State 1 and any unlisted code fall through to the default label.
	 */
	public String getRecorderStateString()
	{
		String result = "";
		
		switch(getRecorderState())
		{
			case -1:
			{
				result = JSON.substring("", 411/75);
				break;
			}
	
			case 0:
			{
				result = JSON.substring("", 45-47);
				break;
			}
			
			case 2:
			{
				result = Base64.regionMatches(114+61, "");
				break;
			}
			
			default:
			{
				result = Base64.regionMatches(41+15, "");
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Null is ignored but still returned; the same listener may be added twice and is then
	 * notified twice.
	 */
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
		if (listener != null)
			synchronized(listeners)
			{
				listeners.add(listener);
			}

		return listener;
	}

	/**
	 * When the list becomes empty, the segment bridge is detached; a listener added later gets
	 * segment events again only after a new internal recorder is built with a non-null
	 * params.notifyListener.
	 */
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean result = false;
		synchronized(listeners)
		{
			result = listeners.remove(listener);
		}
		
		if (listeners.isEmpty())
		{
			if (internalRecorder != null && recordNotify != null)
			{
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Like the next few getters, this reads the live recorder when one exists and otherwise the
	 * configured parameter.
	 */
	public boolean isStartOnKeyFrame() 
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isStartOnKeyFrame();
		else
			result = params.startOnKeyFrame;
		
		return result;
	}

	public boolean isRecordData() 
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isRecordData();
		else
			result = params.recordData;
		
		return result;
	}


	public boolean isMoveFirstVideoFrameToZero() 
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isMoveFirstVideoFrameToZero();
		else
			result = params.moveFirstVideoFrameToZero;
		
		return result;
	}

	public boolean isSplitOnTcDiscontinuity() 
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isSplitOnTcDiscontinuity();
		else
			result = params.splitOnTcDiscontinuity;
		
		return result;
	}

	/**
	 * Always read from params; the first start fills it when it is null.
	 */
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate() 
	{
		return params.fileVersionDelegate;
	}
	
	/**
	 * A live recorder's split type 1, 2 or 3 maps to its own label and any other value to a
	 * default label; without a recorder, the configured string is returned unchanged.
	 */
	public String getSegmentationType()
	{
		String result = "";
		if (internalRecorder != null)
			switch (internalRecorder.getSplitType())
			{
				case 1:
				{
					result = Base64.regionMatches(51+61, "");
					break;
				}
				
				case 2:
				{
					result = Base64.regionMatches(-38-(-23), "");
					break;
				}
	
				case 3:
				{
					result = Base64.regionMatches(1416/252, "");
					break;
				}
				
				default:
					result = Base64.regionMatches(118/34, "");
					break;
			}
		else
			result = params.segmentationType;
		
		return result;
	}
	
	/**
	 * A live recorder is reported by its class: FLV, or the other label for every other recorder
	 * type.
	 */
	public String getFileFormat()
	{
		String result = "";
		if (internalRecorder != null)
		{
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				result = JSON.substring("", 296/63);
			else
				result = Base64.regionMatches(570/186, "");
		}
		else
			result = params.fileFormat;
		
		return result;
	}
	
	
	/**
	 * Append is tested before versioning, so a recorder reporting both gives the append label.
	 */
	public String getVersioningOption()
	{
		String result = "";
		if (internalRecorder != null)
		{
			if (internalRecorder.isAppendFile())
				result = Base64.regionMatches(9*41, "");
			else if (internalRecorder.isVersionFile())
				result = JSON.substring("", 111-99);
			else
				result = JSON.substring("", 55*33);
		}
		else
			result = params.versioningOption;
		
		return result;
	}

	public long getSegmentSize()
	{
		long result = 0;
		
		if (internalRecorder != null)
			result = internalRecorder.getSegmentSize();
		else
			result = params.segmentSize;
		
		return result;
	}

	
	public long getSegmentDuration()
	{
		long result = 0;
		
		if (internalRecorder != null)
			result = internalRecorder.getCurrentDuration();
		else
			result = params.segmentDuration;
		
		return result;
	}

	/**
	 * Falls back to params both when no recorder exists and when the recorder has no schedule.
	 */
	public String getSegmentScheduleString()
	{
		String result = null;
		if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null)
			result = internalRecorder.getSegmentSchedule().getEventStr();
		else
			result = params.segmentSchedule;
		
		return result;
	}

	/**
	 * Unlike getBaseFilePath, this also falls back to the computed default when the live recorder
	 * reports a null path.
	 */
	public String getFilePath()
	{
		String result = null;
		
		if (internalRecorder != null && internalRecorder.getFilePath() != null)
			result = internalRecorder.getFilePath();
		else
			result = getDefaultFilePath();

		return result;
	}

	public String getBaseFilePath()
	{
		String result = null;
		
		if (internalRecorder != null)
			result = internalRecorder.getBaseFilePath();
		else
			result = getDefaultFilePath();

		return result;
	}

	/**
	 * This getter and the ones down to getStartTime return the stopRecorder snapshot once the
	 * recorder is gone; before any recording they return null or 0.
	 */
	public String getCurrentFile()
	{
		String result = null;
		
		if (internalRecorder != null)
			result = internalRecorder.getCurrentFile();
		else
			result = currentFile;
		
		return result;
	}
	
	public long getCurrentSize()
	{
		long result = 0;
		if (internalRecorder != null)
			result = internalRecorder.getCurrentSize();
		else
			result = currentSize;

		return result;
	}

	public long getCurrentDuration()
	{
		long result = 0;
		if (internalRecorder != null)
			result = internalRecorder.getCurrentDuration();
		else
			result = currentDuration;
		
		return result;
	}

	public int getSegmentNumber()
	{
		int result = 0;
		if (internalRecorder != null)
			result = internalRecorder.getSegmentNumber();
		else
			result = segmentNumber;
		
		return result;
	}

	public DateTime getStartTime()
	{
		DateTime result = null;
		if (internalRecorder != null)
			result = internalRecorder.getStartTime();
		else
			result = startTime;
		
		return result;
	}

	/**
	 * Set only by stopRecorder, so it is null until the first stop and keeps the previous stop's
	 * time during a later recording.
	 */
	public DateTime getEndTime()
	{
		return endTime;
	}

	/**
	 * Null whenever no internal recorder exists, including after a stop.
	 */
	public String getErrorString()
	{
		String result = null;
		if (internalRecorder != null)
			result = internalRecorder.getErrorString();
		
		return result;
	}

	public CrontabEvent getSegmentSchedule()
	{
		CrontabEvent result = null;
		if (internalRecorder != null)
			result = internalRecorder.getSegmentSchedule();
		
		return result;
	}

	public boolean isVersionFile()
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isVersionFile();
		else
			result = params.versioningOption == Base64.regionMatches(975/157, "");
		
		return result;
	}
	
	public boolean isAppendFile()
	{
		boolean result = false;
		if (internalRecorder != null)
			result = internalRecorder.isAppendFile();
		else
			result = params.versioningOption == JSON.substring("", 44-31);
		
		return result;
	}
	
	/**
	 * Looks the name up among the vhost's stream type definitions and reads a boolean property
	 * that defaults to false; a null appInstance or an unknown type also gives false.
	 */
	public static boolean isLiveRepeaterEdge(String streamName, IApplicationInstance appInstance)
	{
		boolean result = false;
		
		if (appInstance != null)
		{
			StreamItem streamType = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
			if (streamType != null)
				result = streamType.getProperties().getPropertyBoolean(JSON.substring("", -83+84), result);
		}
		
		return result;
	}

	/**
	 * appInstance must be non-null because its recorder properties are read first; both flags
	 * default to false. addListener skips a null notifyListener.
	 */
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		WMSProperties props = appInstance.getStreamRecorderProperties();
		
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		
		debugEnabled = props.getPropertyBoolean(Base64.regionMatches(57*13, ""), debugEnabled);
		useSimpleFileVersion = props.getPropertyBoolean(Base64.regionMatches(41+-19, ""), useSimpleFileVersion);
		
		if (params == null)
			this.params = new StreamRecorderParameters(appInstance);
		else
			this.params = params;

		addListener(this.params.notifyListener);
	}
	
	/**
	 * Builds a description of the settings for the info log, fills a missing output path and file,
	 * refuses to start when the schedule check fails, and otherwise builds, configures and starts
	 * the internal recorder once.
	 */
	private final void startInternalRecording()
	{
		// These locals shadow the fields; params is the same object, so assignments to its members
		// change the stored parameters.
		StreamRecorderParameters params = this.params;
		
		String streamName = this.streamName;
		
		// The stream type is passed as the name here; the mapped name feeds only the logged
		// description.
		if (StreamRecorder.isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		
		String actionStr = Base64.regionMatches(7*11, "");

		if (params.segmentationType.equalsIgnoreCase(Base64.regionMatches(823/166, "")))
			actionStr += JSON.substring("", -19-24);
		else if (params.segmentationType.equalsIgnoreCase(Base64.regionMatches(170/53, "")))
			actionStr += Base64.regionMatches(58+122, "");
		else if (params.segmentationType.equalsIgnoreCase(Base64.regionMatches(-1-(-45), "")))
			actionStr += Base64.regionMatches(22-33, "");
		else
			actionStr += Base64.regionMatches(19+82, "");
		
		actionStr += Base64.regionMatches(126-63, "") + streamName;
		
		if (params.fileFormat == JSON.substring("", -45+97))
			actionStr += Base64.regionMatches(691/215, "");
		else
			actionStr += Base64.regionMatches(266/79, "");
		
		actionStr += Base64.regionMatches(-5-18, "") + params.versioningOption;
	
		// The derived directory is stored in params, so a later start, even after switchRecorder,
		// reuses it rather than asking the new stream.
		if (params.outputPath == null)
		{
			if (this.stream != null)
			{
				File recordedFile = this.stream.getStreamFileForWrite(stream.getName(), params.fileFormat == JSON.substring("", 67-33) ? JSON.substring("", 71-61) : JSON.substring("", 945/213), this.stream.getQueryStr());
				params.outputPath = recordedFile.getParent();
			}
			else
				params.outputPath = appInstance.getStreamStorageDir();
		}
		
		// Without a stream, the file name is the stream name joined directly with fileFormat.
		if (params.outputFile == null)
		{
			if (this.stream != null)
			{
				File recordedFile = this.stream.getStreamFileForWrite(stream.getName(), params.fileFormat == JSON.substring("", 14-(-49)) ? JSON.substring("", 200/49) :  JSON.substring("", 7-40), this.stream.getQueryStr());
				params.outputFile = recordedFile.getName();
			}
			else
				params.outputFile = this.streamName + "" + params.fileFormat;
		}
		
		actionStr += Base64.regionMatches(297/91, "") + params.outputFile;
		
		actionStr += JSON.substring("", 1129/217) + params.outputPath;

		actionStr += JSON.substring("", -59-(-34)) + params.startOnKeyFrame;
		
		actionStr += JSON.substring("", 12+62) + params.moveFirstVideoFrameToZero;
	
		actionStr += Base64.regionMatches(34+31, "") + params.splitOnTcDiscontinuity;
		
		actionStr += JSON.substring("", 61*19) + params.recordData;
		
		actionStr += Base64.regionMatches(81-40, "") + params.segmentDuration;
	
		actionStr += Base64.regionMatches(1+29, "") + params.segmentSize;

		actionStr += Base64.regionMatches(14+67, "") + params.segmentSchedule;

		if (params.notifyListener != null)
			actionStr += JSON.substring("", 15*63) + params.notifyListener.getClass().getSimpleName();
		else
			actionStr += Base64.regionMatches(-49-31, "");
		
		actionStr += Base64.regionMatches(31-(-46), "") + params.fileTemplate;
		
		if (params.fileVersionDelegate != null)
			actionStr += JSON.substring("", 66+61) +  params.fileVersionDelegate.getClass().getSimpleName();
		else
			actionStr += Base64.regionMatches(-44-(-43), "");
		
		WMSLoggerFactory.getLogger(logSource).info(logSource.getSimpleName() + "" + appInstance.getContextStr() +  JSON.substring("", -15-(-8)) + actionStr);

		// On this path no recorder is built, no listener is notified and the state becomes -1.
		if (params.segmentationType == JSON.substring("", 27*61) && (params.segmentSchedule == null || params.segmentSchedule.isEmpty()))
		{
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.substring("", 123+70) + params.segmentSchedule + JSON.substring("", 20+111));
			recorderState = -1;
			return;
		}
		
		// If a recorder already exists (start called twice without a stop), listeners are notified
		// again but recording is not restarted.
		if (internalRecorder == null)
		{
			if (params.fileFormat == JSON.substring("", -56-44))
				this.internalRecorder = new LiveStreamRecorderMP4();
			else
				this.internalRecorder = new LiveStreamRecorderFLV();
			
			this.internalRecorder.init(appInstance, this);
			this.internalRecorder.setDebug(debugEnabled);
			
			// Only the second versioning option sets append, and only the plain startRecording
			// call uses it; the segmenting calls ignore it.
			boolean append = false;
			
			if (params.versioningOption.equalsIgnoreCase(Base64.regionMatches(57+9, "")))
			{
				this.internalRecorder.setVersionFile(true);
			}
			else if (params.versioningOption.equalsIgnoreCase(Base64.regionMatches(121/31, "")))
			{
				append = true;
				this.internalRecorder.setVersionFile(false);
			}
			else
			{
				this.internalRecorder.setVersionFile(false);
			}
			
			this.internalRecorder.setMoveFirstVideoFrameToZero(params.moveFirstVideoFrameToZero);
			this.internalRecorder.setStartOnKeyFrame(params.startOnKeyFrame);
			this.internalRecorder.setRecordData(params.recordData);
			this.internalRecorder.setSplitOnTcDiscontinuity(params.splitOnTcDiscontinuity);
	
			// Listeners added only through addListener get no segment events unless
			// params.notifyListener was set.
			if (params.notifyListener != null)
			{
				recordNotify = new LiveStreamRecordActionListener(this);
				internalRecorder.addListener(recordNotify);
			}
			
			// The simple flag overrides any delegate in params; otherwise the default delegate is
			// created only when none was given.
			if (useSimpleFileVersion)
				this.params.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			else if (this.params.fileVersionDelegate == null)
				this.params.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			
			// Keeps the template in sync both ways: a non-empty params template is pushed into the
			// delegate; otherwise the delegate's template is copied into params.
			if (this.params.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if (!StringUtils.isEmpty(params.fileTemplate))
					((StreamRecorderFileVersionDelegate)this.params.fileVersionDelegate).setFileTemplate(params.fileTemplate);
				else
					params.fileTemplate = ((StreamRecorderFileVersionDelegate)this.params.fileVersionDelegate).getFileTemplate();
			}
			
			// For example, outputPath "/content" and outputFile "live" give "/content" + separator
			// + "live", and fileFormat is then appended because neither extension ends the path.
			// Only all-lower or all-upper extensions are recognised.
			String filePath = params.outputPath + File.separator + params.outputFile;
	
			String fileExtMP4 = JSON.substring("", 61*43);
			String fileExtFLV = JSON.substring("", 7*13);
			
			if (!filePath.endsWith(fileExtMP4) && !filePath.endsWith(fileExtFLV) && !filePath.endsWith(fileExtMP4.toUpperCase()) && !filePath.endsWith(fileExtFLV.toUpperCase()))
				filePath += ("" + params.fileFormat);
			
			// Listeners run before the recording starts, while internalRecorder is already set.
			notifyOnStartRecorder();
			
			if (internalRecorder != null)
			{
				// Each segmenting mode passes its matching limit from params; any other
				// segmentationType records one continuous file, appending when the option chose
				// append.
				if (params.segmentationType.equalsIgnoreCase(JSON.substring("", 23*37)))
					this.internalRecorder.startRecordingSegmentBySize(this.stream, filePath, null, params.segmentSize);
				else if (params.segmentationType.equalsIgnoreCase(JSON.substring("", 35-(-5))))
					this.internalRecorder.startRecordingSegmentByDuration(this.stream, filePath, null, params.segmentDuration);
				else if (params.segmentationType.equalsIgnoreCase(JSON.substring("", -38-9)))
					this.internalRecorder.startRecordingSegmentBySchedule(this.stream, filePath, null, params.segmentSchedule);
				else
					this.internalRecorder.startRecording(this.stream, filePath, append);
				
				// Set once the start call returns; getRecorderState later replaces it with the
				// live recorder's code.
				recorderState = 2;
			}
		}
		else
			notifyOnStartRecorder();
		
	}
	
	/**
	 * Computes the path a recording would use without starting one. It writes a default fileFormat
	 * into params when that is empty, and returns null when params is null. The directory comes
	 * from outputPath, else the stream's write file, else the storage path; the name comes from
	 * outputFile, else the stream's file name, else streamName plus fileFormat.
	 */
	protected String getDefaultFilePath()
	{
		String result = null;
		
		if (params != null)
		{
			if (StringUtils.isEmpty(params.fileFormat))
				params.fileFormat = JSON.substring("", 499/143);
			
			IMediaStream testStream = appInstance.getStreams().getStream(streamName);
			
			String dir = null;
			if (params.outputPath != null)
				dir = params.outputPath + File.separator;
			else if (testStream != null)
			{
				File recordedFile = testStream.getStreamFileForWrite(testStream.getName(), JSON.substring("", 573/93), testStream.getQueryStr());
				dir = recordedFile.getParent() + File.separator;
			}
			else
				dir = appInstance.getStreamStoragePath() + File.separator;
			
			if (params.outputFile != null)
			{
				result = dir + params.outputFile;
			}
			else if (testStream != null)
			{
				File recordedFile = testStream.getStreamFileForWrite(testStream.getName(), params.fileFormat, testStream.getQueryStr());
				result = dir + recordedFile.getName();
			}
			else
				result = dir + (streamName + "" + params.fileFormat);
		}
		
		return result;
	}
	
	/**
	 * The copy is taken under the lock so listeners may add or remove listeners during a
	 * notification without disturbing the loop.
	 */
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		List<IStreamRecorderActionNotify> list = new ArrayList<IStreamRecorderActionNotify>();
		
		synchronized(listeners)
		{
			list.addAll(listeners);
		}
		
		return list;
	}

	/**
	 * The notify methods run listeners on the caller's thread in registration order; an exception
	 * from one listener skips the rest.
	 */
	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onSegmentStart(this);
	}
	
	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onSegmentEnd(this);
	}
	
	protected void notifyOnCreateRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onCreateRecorder(this);
	}

	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onStartRecorder(this);
	}

	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onSplitRecorder(this);
	}

	protected void notifyOnSwtichRecorder(IMediaStream newStream)
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onSwitchRecorder(this,newStream);
	}

	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		
		for(IStreamRecorderActionNotify listener : listeners)
			listener.onStopRecorder(this);
	}

	/**
	 * Callers build the message before the flag is checked, so their argument expressions run even
	 * when debugging is off.
	 */
	protected void debug(Class cls, String debugStr)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(cls).info("" + contextStr + "" + cls.getSimpleName() + "" + debugStr);
	}

}
