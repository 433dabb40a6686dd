/*
 * Connects one live source stream to a transcoding pipeline built from a template. init resolves
 * and loads the template into a TranscoderStream, reads tuning properties over the field defaults,
 * and then initializes a TranscoderSession and that stream against each other. Packets and
 * metadata from the source reach the session through handlePacket and handleOnMetadata, but only
 * while the license holder reports valid. A set of registered action listeners gets a callback at
 * each lifecycle step. Each callback runs on a snapshot of the set, and an exception from one
 * listener is caught so the rest still run. init must run before any packet arrives, and close and
 * shutdown tear down the stream before the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Holds the per-stream transcoder state. The session does the packet work and the stream holds the
 * loaded template, so most methods here only forward to one of the two.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created eagerly so getTranscodingSession and getPublishers never return null, even before
	 * init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init; isTemplateLoaded reports whether
	 * it is still empty afterwards.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	private int videoDecodingBuffers = 2;										// number of frame buffers to use for decoding video
	private int videoEncodingBuffers = 2;										// number of frame buffers to use for encoding video
	
	private int audioDecodingBuffers = 1;										// number of frame buffers to use for decoding audio
	private int audioEncodingBuffers = 2;										// number of frame buffers to use for encoding audio

	private long streamNameGroupDelayStartTimeout = 5000;						// max amount of time to delay a session start up, i.e. wait for all stream name transcode sessions to be ready
	
	/**
	 * Packet sorting defaults; init may override all three from the transcoder properties, and the
	 * session reads them through the getters.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Both are taken from the application's transcoder context in init. templateDir is then
	 * rewritten with environment variables expanded, so the getter returns the expanded path and
	 * not the configured one.
	 */
	private String templateName = null;
	private String templateDir = null;	
	
	/**
	 * A HashSet, so adding the same listener twice registers it once. Every access is synchronized
	 * on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Default and maximum source frame rates, each replaceable by a property in init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	
	/**
	 * Checked on every packet and metadata call; while it is invalid, input is dropped without any
	 * error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * The source stream given to init. setStream can replace it later.
	 */
	private IMediaStream stream = null;
	
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Exposed only through its getter and setter; nothing in this class reads it.
	 */
	private int transcoderType = 1;

	/**
	 * Fails construction unless license information checks out. Values are read from the shared
	 * MediaStreamBase.sinfo map, and one of them, a BigInteger turned into bytes, is combined with
	 * a key string by RTMPRequestAdapter.fS. The resulting string must contain two separately
	 * built key strings.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{			
			String keyStr = (String)MediaStreamBase.sinfo.get("");
			String keyval = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
			String key0 = "" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 3 - -18)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			// A missing key stops construction at once; the second key is only checked if the
			// first one passes.
			if (keyval.indexOf(key0) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			String key1 = "" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 31 * 61)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (keyval.indexOf(key1) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
		}
		catch(Exception e)
		{
			// Any failure, including a cast or null error while reading sinfo or a
			// LicensingException thrown above, comes out as one LicensingException with the same
			// message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}	

	}
	
	/**
	 * Convenience overload that logs a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Decides availability from two JVM system properties: a version value and an architecture
	 * value. The result is true only when the version is present, the architecture equals one of
	 * two accepted values, and the version equals one expected value; every other case returns
	 * false.
	 */
	public static boolean isTranscoderAvailable(boolean logging)
    {
		boolean ret = false;
		String ver = System.getProperty(Base64.regionMatches(732 / 164, ""));
		
		// When the architecture property is absent, an OS-specific fallback is used for Windows,
		// Linux and macOS. On any other OS arch stays null, so the check fails.
		String arch = System.getProperty(JSON.substring("", 10 + 9));
		if (arch == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				arch = Base64.regionMatches(-48 - -37, "");
			else if (SystemUtils.IS_OS_LINUX)
				arch = JSON.substring("", -37 + 116);
			else if (SystemUtils.IS_OS_MAC_OSX)
				arch = JSON.substring("", 119 - 3);
		}
		
		if (ver != null)
		{
			if (arch != null && (
					arch.equals(Base64.regionMatches(25 * 15, "")) || 
					arch.equals(Base64.regionMatches(72 - 10, ""))
				)
			)
			{
				if (ver.equals(JSON.substring("", 487 / 99)))
				{
					ret = true;
				}
			}			
		}
		
		// The warning includes the architecture and version that were found, even when they are
		// null, which helps explain a false result.
		if (logging && !ret)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 406 / 69) + arch + Base64.regionMatches(-65 - 62, "") + ver);
		}
		
		return ret;
    }

	/**
	 * Must run before packets are handled. It resolves and loads the template, applies property
	 * overrides, and then initializes the session and stream, with listener callbacks around each
	 * phase.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transProfileName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		// Listeners hear about the start before any base-class state is set.
		notifyInitStart(streamName, transProfileName, appInstance, transcoderItem);
		
		// The base class fills super.properties, and the property reads further down depend on
		// that.
		super.init(streamName, stream, transProfileName, appInstance, transcoderItem);
		
		this.stream = stream;
		
		// The template name and directory come from the application-wide context and are shared by
		// every stream of that application instance.
		LiveStreamTranscoderApplicationContext tCtx = appInstance.getTranscoderApplicationContext();
		templateName = tCtx.getTemplateName();
		templateDir = tCtx.getTemplateDir();
		
		// Environment variables in the template directory are expanded from four values: the vhost
		// name, the vhost home path, the application name and the application instance name.
		IVHost vhost = appInstance.getVHost();
		HashMap<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.substring("", 49 * 29), vhost.getName());
		envMap.put(JSON.substring("", 15 + 35), vhost.getHomePath());
		envMap.put(Base64.regionMatches(103 - 69, ""), appInstance.getApplication().getName());
		envMap.put(Base64.regionMatches(50 + 18, ""), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
		
		// Listeners can change templateName or templateDir here through the setters, because the
		// split below reads the fields afterwards.
		notifyInitBeforeLoadTemplate();
		
		// Each non-blank entry is tried in turn as a template candidate, and the loop stops at the
		// first candidate that loads.
		String templateNames[] = templateName.split("");
		for(int i=0;i<templateNames.length;i++)
		{
			String templateNameTmp = templateNames[i].trim();
			if (templateNameTmp.length() > 0)
			{
				// A placeholder token in the candidate name is replaced by the source stream name,
				// so one template entry can map to a per-stream file.
				templateNameTmp = templateNameTmp.replace(JSON.substring("", 735 / 116), streamName);
			
				String filePath = null;
				
				if (filePath == null)
				{
					// A candidate containing a marker string is used as a path as it stands.
					// Otherwise the file is looked up in the expanded template directory and, if
					// it exists, converted to a file URL.
					if (templateNameTmp.indexOf(Base64.regionMatches(387 / 104, "")) >= 0)
						filePath = templateNameTmp;
					else
					{
						// see if the file exists in the template directory
						File f = new File(templateDir + "" + templateNameTmp);
						if (f.exists())
						{
							filePath = URLUtils.pathToFileURL(templateDir + "" + templateNameTmp);
						}
					}
				}
				
				// When no file is found, the template is looked up remotely. Parameters for the
				// vhost name, the application name and the template name, each URL-encoded, are
				// added to the configuration URL, which is used only after doesTemplateExist
				// confirms it.
				if (filePath == null)
				{
					// With no configuration URL, a candidate not found locally is skipped.
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String appName = appInstance.getApplication().getName();
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(567 / 185, "") + URLUtils.encodeValue(vhost.getName()) + JSON.substring("", -41 - -43) + URLUtils.encodeValue(Base64.regionMatches(51 * 37, "")) + JSON.substring("", 29 * 15) + URLUtils.encodeValue(appName) + JSON.substring("", -55 - -56) + URLUtils.encodeValue(templateNameTmp))))
							filePath = URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(764 / 149, "") + URLUtils.encodeValue(vhost.getName()) + Base64.regionMatches(53 * 21, "") + URLUtils.encodeValue(Base64.regionMatches(43 * 7, "")) + Base64.regionMatches(25 + 125, "") + URLUtils.encodeValue(appName) + JSON.substring("", -7 - 50) + URLUtils.encodeValue(templateNameTmp));
					}
				}
				
				if (filePath != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", 1048 / 173) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 7 - 27) + filePath);
					
					// If the load fails, the loop goes on to the next candidate; if every
					// candidate fails, the stream stays empty and isTemplateLoaded returns false.
					if (TranscoderStreamUtils.loadTemplate(this, this.transcodingStream, filePath))
					{
						break;
					}
				}
			}
		}
		
		// Called even when no template was loaded, so listeners can check isTemplateLoaded.
		notifyInitAfterLoadTemplate();
		
		WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (log.isDebugEnabled())
			log.debug(JSON.substring("", 51 - -33) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 23 - 1) + transcodingStream.toString());
		
		// Each property read uses the current field value as its default. A missing property keeps
		// the default, or a value set by a listener during the earlier callbacks.
		this.videoDecodingBuffers = super.properties.getPropertyInt(Base64.regionMatches(35 * 59, ""), this.videoDecodingBuffers);
		this.videoEncodingBuffers = super.properties.getPropertyInt(Base64.regionMatches(46 + 16, ""), this.videoEncodingBuffers);
		this.audioDecodingBuffers = super.properties.getPropertyInt(JSON.substring("", 1044 / 238), this.audioDecodingBuffers);
		this.audioEncodingBuffers = super.properties.getPropertyInt(JSON.substring("", 63 - 62), this.audioEncodingBuffers);
		this.sortPackets = super.properties.getPropertyBoolean(Base64.regionMatches(55 + 63, ""), this.sortPackets);
		this.sortBufferSize = super.properties.getPropertyInt(JSON.substring("", 526 / 92), this.sortBufferSize);
		this.sortFlushInterval = super.properties.getPropertyInt(JSON.substring("", 490 / 73), this.sortFlushInterval);
		this.streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.regionMatches(21 * 49, ""), this.streamNameGroupDelayStartTimeout);
		
		// Frame-rate overrides are parsed as doubles, so fractional rates such as the 29.97
		// default are kept.
		this.sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.substring("", 1026 / 187), this.sourceStreamFrameRate);
		this.sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.substring("", 63 * 13), this.sourceStreamMaxFrameRate);
		
		this.addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.regionMatches(536 / 100, ""), this.addTranscoderInfoToOnMetadata);
		this.extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.regionMatches(115 + 70, ""), this.extractSEIDataFromDecodedStream);
		
		// Runs after all properties are applied, so the session and stream start with the final
		// buffer, sort and frame-rate settings. The session is initialized before the stream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}

	/**
	 * True once a template has put content into the transcoding stream.
	 */
	public boolean isTemplateLoaded()
	{
		boolean ret = false;
		if (!transcodingStream.isEmpty())
			ret = true;
		return ret;
	}

	/**
	 * Joins the vhost name, the application instance's context string and the stream name into one
	 * identifier.
	 */
	public String getContextStr()
	{
		return (getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName());
	}

	/**
	 * Starts from the implementation set in the template's source audio settings. A property whose
	 * name embeds the codec name from FLVUtils.audioCodecToString can override it, so each source
	 * codec can get its own decoder implementation.
	 */
	public int getDecoderAudioImplementation(int codecID)
	{
		int imp = transcodingStream.getSource().getAudio().getImplementation();
		
		String name = JSON.substring("", 30 - 45) + FLVUtils.audioCodecToString(codecID) + Base64.regionMatches(29 - -5, "");
		
		// When no such property exists, the template value is returned unchanged.
		imp = super.properties.getPropertyInt(name, imp);
		
		return imp;
	}

	/**
	 * The video counterpart of getDecoderAudioImplementation: the template's source video
	 * implementation, overridable per codec through a property named after
	 * FLVUtils.videoCodecToString.
	 */
	public int getDecoderVideoImplementation(int codecID)
	{
		int imp = transcodingStream.getSource().getVideo().getImplementation();
		
		String name = JSON.substring("", 37 * 19) + FLVUtils.videoCodecToString(codecID) + Base64.regionMatches(857 / 163, "");
		
		imp = super.properties.getPropertyInt(name, imp);
		
		return imp;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Passes a media packet to the session only while the license is valid; otherwise the packet
	 * is discarded.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (this.licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Forwards metadata with its timecode and the file-live-push flag, under the same license gate
	 * as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long bodyCts, boolean isAbsTimecodeForFileLivePush)
	{
		if (this.licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, bodyCts, isAbsTimecodeForFileLivePush);
	}

	/**
	 * Listeners are told before the session resets, so they still see the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * The template stream is closed before the session.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown is wrapped in start and stop notifications, with the stream shut down before the
	 * session, the same order close uses.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	// properties
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}
	
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	// listeners
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		// Registration is synchronized so it can't interleave with a snapshot being taken in
		// copyActionListeners.
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		boolean ret = false;
		synchronized(actionListeners)
		{
			ret = actionListeners.remove(notify);
		}
		return ret;
	}

	/**
	 * Copies the listeners under the lock and returns null when none are registered, so each
	 * notify method can skip its work. Callbacks then run outside the lock on the copy, so a
	 * listener can add or remove listeners during a callback without changing the list being
	 * iterated.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> copy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				copy.addAll(actionListeners);
			}
		}
		return copy;
	}

	/**
	 * Every notify method follows this pattern: take a snapshot, call each listener, and log a
	 * warning for any exception so that one failing listener does not stop the others or the
	 * transcoder step that triggered the call.
	 */
	public void notifyInitStart(String streamName, String transProfileName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onInitStart(this, streamName, transProfileName, appInstance, transcoderItem);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -55 - 47), e);} 
			}
		}
	}

	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onInitStop(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1112 / 203, ""), e);} 
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onShutdownStart(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 17 + 110), e);} 
			}
		}
	}
	
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onShutdownStop(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(35 * 23, ""), e);} 
			}
		}
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onResetStream(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-5 - 51, ""), e);} 
			}
		}
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onInitBeforeLoadTemplate(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-7 - -21, ""), e);} 
			}
		}
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onInitAfterLoadTemplate(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-28 - -58, ""), e);} 
			}
		}
	}

	/**
	 * Passes a source bitrate computed elsewhere to listeners; this class only relays the value.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onCalculateSourceVideoBitrate(this, bitrate);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -40 - 19), e);} 
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onCalculateSourceAudioBitrate(this, bitrate);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 25 * 25), e);} 
			}
		}
	}
	
	/**
	 * Session destination and encode create, init, setup and codec-info notifications are raised
	 * by the session as it builds each output, with the affected object passed to listeners.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionDestinationCreate(this, sessionDestination);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(256 / 63, ""), e);} 
			}
		}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionVideoEncodeCreate(this, sessionVideoEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1254 / 252, ""), e);} 
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionAudioEncodeCreate(this, sessionAudioEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -15 - -41), e);} 
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionDataEncodeCreate(this, sessionDataEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 45 * 21), e);} 
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionVideoEncodeInit(this, sessionVideoEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 41 * 23), e);} 
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionAudioEncodeInit(this, sessionAudioEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(618 / 98, ""), e);} 
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionDataEncodeInit(this, sessionDataEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 58 - 22), e);} 
			}
		}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionVideoEncodeSetup(this, sessionVideoEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 19 * 19), e);} 
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionAudioEncodeSetup(this, sessionAudioEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 343 / 82), e);} 
			}
		}
	}
	
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 84 + 16), e);} 
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -61 - 26), e);} 
			}
		}
	}

	/**
	 * Decoder codec-info notifications carry only the codec info, with no session object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionVideoDecodeCodecInfo(this, codecInfo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(29 * 19, ""), e);} 
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onSessionAudioDecodeCodecInfo(this, codecInfo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 41 * 45), e);} 
			}
		}
	}
	
	/**
	 * Stream name group register and unregister events are passed on with the group involved.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onRegisterStreamNameGroup(this, streamNameGroup);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 43 * 35), e);} 
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : copy)
			{
				try{notify.onUnregisterStreamNameGroup(this, streamNameGroup);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 59 * 5), e);} 
			}
		}
	}
	
	/**
	 * Upper bound on delaying a session start while waiting for a stream name group, 5000 by
	 * default and overridable in init; there is no setter.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Shared with the code that decides validity; handlePacket and handleOnMetadata read it on
	 * every call.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

	/**
	 * Asks the session whether the session for the given transcoder stream ID is active.
	 */
	public boolean isTranscoderActive(long transcoderStreamID)
	{
		return (transcodingSession.isSessionActive(transcoderStreamID));
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}

	/**
	 * Returns whatever list the session keeps for its publishers.
	 */
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}
}
