/*
 * Watches the streams of media casters during validation passes and force-resets casters whose
 * stream health is bad. For each caster, onValidateMediaCaster polls a MediaStreamMonitor kept per
 * stream in monitors and records unhealthy casters in badStreams. onValidateMediaCastersStop then
 * drains badStreams, optionally widens the set through linked name groups, resets the affected
 * casters and drops their monitors. The constructor registers this object as a stream listener, so
 * destroyed streams also lose their monitor. The configuration fields are copied into a monitor
 * only when it is created, so setter changes reach only monitors created afterwards.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the caster validator called around each validation pass and as a stream listener
 * used to clean up monitors.
 */
public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Stream-level timeouts handed unchanged to each new monitor in getOrCreateMonitor; monitors
	 * that already exist keep the values they were given.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	
	/**
	 * Each track type (video, audio, data) has an enable flag plus a positive and a negative
	 * bound, all passed to the monitor as they are.
	 */
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;

	/**
	 * Per-track timeouts default to 0 and are forwarded unchanged; how 0 is handled is up to
	 * MediaStreamMonitor.
	 */
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;

	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;

	/**
	 * When true, a bad caster causes every stream in its linked name groups to be reset; when
	 * false, only the bad casters themselves are reset.
	 */
	protected boolean resetNameGroups = true;
	
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream; every read or write takes the monitors lock, because validation and
	 * stream-destroy callbacks can touch it.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Filled by onValidateMediaCaster and drained by onValidateMediaCastersStop, always under its
	 * own lock; being a set, a caster reported twice in one pass is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * appInstance must be non-null, since its stream map is used at once to register for create
	 * and destroy events.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		appInstance.getStreams().addMediaStreamListener(this);
	}
		
	/**
	 * Only writes the current settings to the log; nothing here changes monitor behaviour, so call
	 * it after the setters for the logged values to match.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		
		if (debugLog)
		{
			StringBuffer logMsgBuff = new StringBuffer();
			logMsgBuff.append(JSON.substring("", -30 - -15)+streamStartTimeout);
			logMsgBuff.append(Base64.regionMatches(1278/207, "")+streamTimeout);
			logMsgBuff.append(JSON.substring("", 87 + 54)+videoStartTimeout);
			logMsgBuff.append(JSON.substring("", 19 - 34)+videoTimeout);
			logMsgBuff.append(JSON.substring("", 740/162)+audioStartTimeout);
			logMsgBuff.append(JSON.substring("", 1270/211)+audioTimeout);
			logMsgBuff.append(Base64.regionMatches(60 + 53, "")+videoTCToleranceEnable);
			logMsgBuff.append(JSON.substring("", 54 + 20)+videoTCPosTolerance);
			logMsgBuff.append(Base64.regionMatches(1508/230, "")+videoTCNegTolerance);
			logMsgBuff.append(JSON.substring("", 55 * 13)+audioTCToleranceEnable);
			logMsgBuff.append(Base64.regionMatches(41 * 59, "")+audioTCPosTolerance);
			logMsgBuff.append(Base64.regionMatches(536/98, "")+audioTCNegTolerance);
			logMsgBuff.append(Base64.regionMatches(1114/200, "")+dataTCToleranceEnable);
			logMsgBuff.append(Base64.regionMatches(669/103, "")+dataTCPosTolerance);
			logMsgBuff.append(JSON.substring("", 58 - -47)+dataTCNegTolerance);
			logMsgBuff.append(JSON.substring("", 460/105)+avSyncToleranceEnable);
			logMsgBuff.append(Base64.regionMatches(90 + 34, "")+avSyncTolerance);
			logMsgBuff.append(Base64.regionMatches(43 * 39, "")+resetNameGroups);
			logger.info(Base64.regionMatches(-20 - 2, "")+appInstance.getContextStr()+JSON.substring("", 48 + 76)+logMsgBuff.toString());
		}
		else
			logger.info(Base64.regionMatches(109 - 95, "")+appInstance.getContextStr()+Base64.regionMatches(-56 - -50, ""));

	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}
	
	/**
	 * Drops the monitor so the map never keeps a destroyed stream or its monitor alive.
	 */
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		this.removeMonitor(stream);
	}
	
	/**
	 * Removes under the lock but logs outside it; returns the removed monitor, or null when the
	 * stream had none, in which case nothing is logged.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.remove(stream);
		}

		if (monitor != null)
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.substring("", 59 - -36)+appInstance.getContextStr()+""+stream.getName()+"");
		
		return monitor;
	}

	/**
	 * The lookup, creation, init(stream) and put all run in one synchronized block, so two threads
	 * validating the same stream cannot each create a monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		boolean firstTime = false;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				firstTime = true;
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
					
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);

				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);

				if (debugLog)
					monitor.debugLog = true;

				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		// firstTime is carried out of the lock so the creation log line is written without holding
		// monitors.
		if (firstTime)
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.regionMatches(1310/225, "")+appInstance.getContextStr()+""+stream.getName()+"");
		
		return monitor;
	}

	/**
	 * Builds the key as extension followed by name; a caster with no stream falls back to a
	 * default name and MediaStream.BASE_STREAM_EXT. The same key serves the name-group lookup and
	 * the log messages.
	 */
	private final String getCasterStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.regionMatches(904/161, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream mediaStream = mediaCaster.getStream();
		if (mediaStream != null)
		{
			streamName = mediaStream.getName();
			streamExt = mediaStream.getExt();
		}
		
		return streamExt+""+streamName;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Casters of type 1 and casters without a stream return true and are never monitored. Any
	 * other caster has its monitor polled on every call and gets false back, whatever its health.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean mediaCasterResolved = true;
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream mediaStream = mediaCaster.getStream();
			if (mediaStream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(mediaStream);
				monitor.monitor();
				int healthState = monitor.getHealthState();
				// health states 0 and 1 are treated as healthy; 0 means the stream is running
				if (healthState != 0 && healthState != 1)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.regionMatches(-24 - 50, "")+appInstance.getContextStr()+Base64.regionMatches(26 + 24, "")+MediaStreamMonitor.healthStateToName(healthState)+Base64.regionMatches(11 - -18, "")+getCasterStreamKey(mediaCaster));
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				else if (healthState == 0)
					mediaCaster.setStreamRunning(true);
				mediaCasterResolved = false;
			}
		}
		return mediaCasterResolved;
	}
	
	/**
	 * Works in three steps: under the badStreams lock it sorts bad casters into name-group streams
	 * or unresolvable casters; outside the lock it grows the name set to closure; then it resets
	 * the casters found.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> unresolvableMediaCasters = null;
		
		Set<MediaStreamMapGroup> nameGroupsToRemove = null;
		Set<String> nameGroupStreamsToRemove = null;

		MediaStreamMap mediaStreams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					Set<MediaStreamMapGroup> tmpNameGroups = null;
					
					for(IMediaCaster mediaCaster : badStreams)
					{
						// Casters that lost their stream are skipped here and then dropped by the
						// clear below, so they are not reset in this pass.
						if (mediaCaster.getStream() == null)
							continue;
						
						tmpNameGroups = mediaStreams.getNameGroups(this.getCasterStreamKey(mediaCaster));
						// A stream with no name groups cannot be widened, so its caster is reset
						// on its own in the last step.
						if (tmpNameGroups == null)
						{
							if (unresolvableMediaCasters == null)
								unresolvableMediaCasters = new HashSet<IMediaCaster>();
							unresolvableMediaCasters.add(mediaCaster);
							continue;
						}
						
						for(MediaStreamMapGroup nameGroup : tmpNameGroups)
						{
							if (nameGroupsToRemove == null)
							{
								nameGroupsToRemove = new HashSet<MediaStreamMapGroup>();
								nameGroupStreamsToRemove = new HashSet<String>();
							}
							nameGroupsToRemove.add(nameGroup);
							nameGroupStreamsToRemove.addAll(nameGroup.getNames());
						}
					}
				}
				else
				{
					// With name-group resetting off, every bad caster is reset on its own.
					unresolvableMediaCasters = new HashSet<IMediaCaster>();
					unresolvableMediaCasters.addAll(badStreams);
				}
				// Clearing while still holding the lock means reports from the next pass start
				// from an empty set.
				badStreams.clear();
			}
		}
		
		if (nameGroupStreamsToRemove != null)
		{
			int prevSize = 0;
			Set<MediaStreamMapGroup> otherTmpNameGroups = null;

			// Repeats until no new names appear. Example: bad stream A sits in group {A,B} and B
			// also sits in {B,C}; the first round adds C and grows the set from 2 to 3, the second
			// round adds nothing, so the loop stops. Each round iterates over a copy because the
			// set grows during the loop.
			do
			{
				prevSize = nameGroupStreamsToRemove.size();
				for(String otherName : new HashSet<String>(nameGroupStreamsToRemove))
				{
					otherTmpNameGroups = mediaStreams.getNameGroups(otherName);
					if (otherTmpNameGroups == null)
						continue;
					
					for(MediaStreamMapGroup linkedNameGroup : otherTmpNameGroups)
					{
						nameGroupsToRemove.add(linkedNameGroup);
						nameGroupStreamsToRemove.addAll(linkedNameGroup.getNames());
					}
				}
			} while(nameGroupStreamsToRemove.size() != prevSize);
			
			MediaCasterStreamItem streamItem = null;
			IMediaCaster mediaCaster = null;
			IMediaStream mediaStream = null;
			boolean mediaCastName = false;
			MediaCasterStreamMap mapMediaCasters = appInstance.getMediaCasterStreams();

			// Each collected name is split into name and extension, and the caster is then looked
			// up by name alone.
			for(String nameGroupStreamToRemove : nameGroupStreamsToRemove)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamParams = "";
				String[] parts = ModuleUtils.decodeStreamExtension(nameGroupStreamToRemove, streamExt);

				String streamName = parts[0];
				streamExt = parts[1];
				
				if (streamName.indexOf(Base64.regionMatches(61 - -17, "")) >= 0)
					mediaCastName = false;
				else
					mediaCastName = true;

				int pos = streamName.indexOf("");
				if (mediaCastName && pos >= 0)
				{
					streamParams = streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}
				
				// Names with no caster entry, or whose entry holds no caster, are skipped and
				// reset nothing.
				streamItem = mapMediaCasters.getMediaCaster(streamName);
				if (streamItem == null)
					continue;
				
				mediaCaster = streamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				mediaStream = mediaCaster.getStream();
				
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.substring("", -35 - 25)+appInstance.getContextStr()+JSON.substring("", 3 * 45)+nameGroupStreamToRemove);

				// The monitor is removed after the reset, so the next validation pass builds a
				// fresh monitor with the current settings and clean state.
				mediaCaster.forceReset();
				if (mediaStream != null)
					this.removeMonitor(mediaStream);
			}
		}
		
		if (unresolvableMediaCasters != null)
		{
			IMediaStream mediaStream = null;
			// The stream is read before forceReset so its monitor can still be found and removed
			// afterwards.
			for(IMediaCaster unresolvableMediaCaster : unresolvableMediaCasters)
			{
				mediaStream = unresolvableMediaCaster.getStream();
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.substring("", 86 - 43)+appInstance.getContextStr()+Base64.regionMatches(55 - 5, "")+getCasterStreamKey(unresolvableMediaCaster));

				unresolvableMediaCaster.forceReset();
				if (mediaStream != null)
					this.removeMonitor(mediaStream);
			}
		}
	}

	/**
	 * Always allows the reset; this validator adds no condition of its own.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	/**
	 * Like all setters here, this affects only monitors created after the call; existing monitors
	 * keep their old value until they are removed.
	 */
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}
	
	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Read on each onValidateMediaCastersStop call, so a change applies from the next pass.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Read in init for the log detail and in getOrCreateMonitor to switch on debug logging in new
	 * monitors only.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
