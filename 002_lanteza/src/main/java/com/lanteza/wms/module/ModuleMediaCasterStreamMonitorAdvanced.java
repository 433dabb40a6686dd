/*
 * Watches the streams that MediaCasters feed and resets casters whose streams turn unhealthy.
 * onAppStart loads timeout and tolerance settings from the application properties and registers
 * this module as the application's MediaCaster validator; onAppStop clears that registration. In
 * each validation pass onValidateMediaCaster runs per caster: it lazily builds one
 * MediaStreamMonitor per stream, polls it, and adds unhealthy casters to badStreams.
 * onValidateMediaCastersStop then drains that set and calls forceReset on the chosen casters. The
 * monitors map and badStreams are shared across these callbacks, and each is guarded by locking on
 * itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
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
 * Module that automatically monitors stream health for MediaCasters based on timecode or receipt of media until a stream is considered healthy
 * and/or a stream timeout occurs.   If any problems occur restart the host MediaCaster.
 */

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster {

	/**
	 * Stream-level timeouts and per-track timecode tolerances. These defaults apply unless
	 * onAppStart finds an overriding property, and each new monitor is seeded with the values
	 * current when it is created.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * Per-track start and idle timeouts default to 0 and are forwarded unchanged to each monitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, onValidateMediaCastersStop resets every stream that shares a name group with a
	 * failing stream, instead of only the failing caster.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Enables logging of the loaded settings and turns on debugLog in each monitor created
	 * afterwards.
	 */
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart; getOrCreateMonitor reads its context string for logging, so monitors must
	 * not be created before the app starts.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream object. Entries are removed when a stream is destroyed, and all are
	 * dropped on app stop.
	 */
	protected Map<IMediaStream,MediaStreamMonitor> monitors = new HashMap<IMediaStream,MediaStreamMonitor>();

	/**
	 * Casters found unhealthy during the current validation pass. Being a Set, a caster reported
	 * twice in one pass is reset once, and the set is emptied at the end of each pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public ModuleMediaCasterStreamMonitorAdvanced() {
		super();
	}

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		getLogger().info(Base64.regionMatches(-35 - -60, "")+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();

		// Each setting is read with the field's current value as the default, so an absent
		// property keeps the built-in value.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.substring("", 19 + 81), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.substring("", 3 * 61), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.regionMatches(36 + 35, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.substring("", 38 + 120), streamMonitorVideoTimeout);
		
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.regionMatches(14 + 51, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.regionMatches(51 * 13, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.substring("", 102 + 65), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.regionMatches(-47 - 43, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.regionMatches(-25 - -13, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.regionMatches(211 / 60, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.substring("", 1033 / 196), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.substring("", 35 * 43), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.substring("", 476 / 124), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.substring("", -23 - -55), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.substring("", 407 / 99), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.substring("", 16 - -14), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.substring("", -4 - 49), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.regionMatches(487 / 143, ""), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(JSON.substring("", 17 * 23), streamMonitorDebug);
		
		// Dumps the effective values after overrides, so a misconfigured property can be spotted
		// in the log.
		if(streamMonitorDebug) {
			getLogger().info(JSON.substring("", 55 * 3)+streamMonitorStreamStartTimeout);
			getLogger().info(JSON.substring("", 77 - 38)+streamMonitorStreamTimeout);
			
			getLogger().info(JSON.substring("", 23 * 53)+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.regionMatches(-17 - 51, "")+streamMonitorVideoTimeout);
			
			getLogger().info(JSON.substring("", 31 * 61)+streamMonitorAudioStartTimeout);
			getLogger().info(JSON.substring("", 25 * 11)+streamMonitorAudioTimeout);
			
			getLogger().info(JSON.substring("", 29 * 45)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.substring("", 59 + 117)+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.regionMatches(17 * 53, "")+streamMonitorVideoTCNegTolerance);
			
			getLogger().info(JSON.substring("", 27 * 23)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.substring("", 503 / 165)+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.regionMatches(31 * 25, "")+streamMonitorAudioTCNegTolerance);

			getLogger().info(JSON.substring("", 8 + 115)+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.regionMatches(6 + 32, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.regionMatches(-41 - -22, "")+streamMonitorDataTCNegTolerance);
			
			getLogger().info(Base64.regionMatches(625 / 126, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.regionMatches(27 * 11, "")+streamMonitorAVSyncTolerance);
			
			getLogger().info(Base64.regionMatches(573 / 108, "")+streamMonitorResetNameGroups);
		}

		// Registered last, so validation callbacks can only start once every setting has been
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		int monitorCount = 0;
		// The size is captured inside the lock so the logged count matches what was cleared.
		synchronized(monitors) {
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.regionMatches(475 / 143, "")+appInstance.getContextStr()+JSON.substring("", 111 - 62)+monitorCount);
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * Monitors are created lazily during validation rather than here, so streams not fed by a
	 * caster get none.
	 */
	public void onStreamCreate(IMediaStream stream) {	
	}

	public void onStreamDestroy(IMediaStream stream) {
		
		synchronized(monitors) {
			// Dropping the entry means a recreated stream that maps to the same key gets a fresh
			// monitor instead of stale state.
			monitors.remove(stream);
		}
	}
	
	/**
	 * Returns the stream's monitor, creating, configuring and storing one under the monitors lock
	 * on first use, so concurrent validations of the same stream share one monitor. A new monitor
	 * copies the module's current settings, and later field changes do not reach existing
	 * monitors. init(stream) runs before the put, so a monitor becomes visible in the map only
	 * after it is initialised.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream) {
		MediaStreamMonitor mediaStreamMonitor = null;
		
		synchronized(monitors) {
			mediaStreamMonitor = monitors.get(stream);
			if(mediaStreamMonitor == null) {
				getLogger().info(JSON.substring("", 15 * 13)+appInstance.getContextStr()+Base64.regionMatches(105 + 115, "")+stream.getName());
				mediaStreamMonitor = new MediaStreamMonitor();
				mediaStreamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				mediaStreamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				mediaStreamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				mediaStreamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				mediaStreamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				mediaStreamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				mediaStreamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				mediaStreamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if(streamMonitorDebug)
					mediaStreamMonitor.debugLog=true;

				mediaStreamMonitor.init(stream);

				monitors.put(stream,mediaStreamMonitor);
			}
		}
		
		return mediaStreamMonitor;
	}
	
	/**
	 * Builds a key from the extension followed by the stream name, used both in log lines and as
	 * the lookup key for name groups. When the caster has no stream, a fixed fallback name and the
	 * base stream extension are used.
	 */
	private final String getCasterStreamKey(IMediaCaster mediaCaster) {
		
		String streamName = JSON.substring("", 25 * 31);
		
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream ms = mediaCaster.getStream();
		
		if(ms != null) {
			streamName = ms.getName();
			streamExt = ms.getExt();
		}
				
		return streamExt+""+streamName;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance) {
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) {
		
		// Casters with type code 1 are accepted straight away and never get a monitor.
		if(mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream stream = mediaCaster.getStream();
		// Without a stream there is nothing to monitor yet, so the caster is accepted unchecked.
		if(stream == null) {
			return true;
		}
		
		MediaStreamMonitor monitor = getOrCreateMonitor(stream);

		// Each validation pass advances the monitor once, and the health state read next reflects
		// that poll.
		monitor.monitor();

		int healthState = monitor.getHealthState();

		// 0 and 1 are the healthy states; 0 means the stream is running
		if(healthState != 0 && healthState != 1) {
			getLogger().info(Base64.regionMatches(37 * 29, "")+appInstance.getContextStr()+JSON.substring("", 21 * 17)+MediaStreamMonitor.healthStateToName(healthState)+Base64.regionMatches(109 + 69, "")+getCasterStreamKey(mediaCaster));

			// The reset is deferred to onValidateMediaCastersStop, so every caster checked in this
			// pass is judged before any is reset.
			synchronized(badStreams) {
				badStreams.add(mediaCaster);
			}
		}
		else {
			// Only state 0 marks the stream running; state 1 counts as healthy but leaves the flag
			// as it was.
			if(healthState == 0)
				mediaCaster.setStreamRunning(true);
		}

		// Monitored casters return false whatever their health; resets happen only through
		// forceReset at the end of the pass.
		return false;
	}
	
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance) {
		
		Set<IMediaCaster> restartMediaCasters = null;
		Set<String> restartNames = null;
		Set<MediaStreamMapGroup> groups = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// The bad set is copied into local sets and cleared under its lock, and the resets run
		// after the lock is released, so a slow forceReset does not block badStreams.
		synchronized(badStreams) {
			if(badStreams.size() > 0) {
				if(streamMonitorResetNameGroups) {
					for(IMediaCaster mediaCaster:badStreams) {
						
						// In group mode, a caster whose stream is gone by now is dropped from this
						// pass.
						if(mediaCaster.getStream() == null)
							continue;
											
						// Looks up the groups containing this stream's key; a stream in several
						// groups pulls in the names of all of them.
						Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(getCasterStreamKey(mediaCaster));
						
						// single non-grouped stream
						if(nameGroups == null) {				
							if(restartMediaCasters == null)
								restartMediaCasters = new HashSet<IMediaCaster>();
							
							restartMediaCasters.add(mediaCaster);
							continue;
						}
						
						// group of streams
						for(MediaStreamMapGroup group:nameGroups) {
							
							// groups and restartNames are created together, so a non-null
							// restartNames later implies a non-null groups.
							if(groups == null) {
								groups = new HashSet<MediaStreamMapGroup>();
								restartNames = new HashSet<String>();
							}
							
							groups.add(group);
							restartNames.addAll(group.getNames());
						}
					}
				}
				else {
					// Without group mode, every bad caster is reset individually.
					restartMediaCasters = new HashSet<IMediaCaster>();
					restartMediaCasters.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}
		
		// deal with groups
		if(restartNames != null) {
			// Expands restartNames to a fixed point, because any added name may belong to further
			// groups; the loop repeats until a full pass adds nothing. Example: A fails in group
			// {A,B} and B is also in {B,C}, so pass one adds C, pass two adds nothing and the loop
			// stops.
			int lastCount;
			do {
				lastCount = restartNames.size();
				
				// Iterates over a copy because restartNames grows inside the loop, and changing a
				// HashSet while iterating it would throw ConcurrentModificationException.
				for(String restartName:new HashSet<String>(restartNames)) {
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(restartName);

					if(nameGroups == null)
						continue;

					for(MediaStreamMapGroup group:nameGroups) {
						groups.add(group);
						restartNames.addAll(group.getNames());
					}
				}
			} while(lastCount != restartNames.size());

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for(String restartName:restartNames) {
				
				String streamNameAlias = restartName;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String nameParams = "";
				
				// Element 0 of the result is taken as the alias and element 1 as the extension,
				// with the base extension passed in as the default.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
				streamNameAlias = streamNameParts[0];
				streamExt = streamNameParts[1];

				boolean bObfuscateStreamName = streamNameAlias.indexOf(JSON.substring("", -37 - 3)) >= 0;
				
				int pIdx = streamNameAlias.indexOf("");
				if(!bObfuscateStreamName && pIdx >= 0) {
					nameParams = streamNameAlias.substring(pIdx+1);
					streamNameAlias = streamNameAlias.substring(0,pIdx);
				}
				// Names with no registered caster item, or whose item holds no caster, are
				// skipped, so group members without a caster are left alone.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamNameAlias);
				if(mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if(mediaCaster == null)
					continue;

				getLogger().info(Base64.regionMatches(1207 / 213, "")+appInstance.getContextStr()+Base64.regionMatches(55 - -48, "")+restartName);
				mediaCaster.forceReset();
			}
		}
		
		// Individually collected casters are reset after the groups; in group mode these are only
		// the ones whose stream belongs to no group.
		if(restartMediaCasters != null) {
			for(IMediaCaster mediaCaster:restartMediaCasters) {
				getLogger().info(Base64.regionMatches(35 * 13, "")+appInstance.getContextStr()+JSON.substring("", 29 + 50)+getCasterStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Returns true for every caster without inspecting it.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) {
		return true;
	}
}
