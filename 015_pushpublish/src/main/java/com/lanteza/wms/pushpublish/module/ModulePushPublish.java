/*
 * Watches the application's published streams on a background thread and, for each one, starts,
 * restarts or stops outbound push-publish sessions as described by a map file that is reloaded
 * whenever its modification time changes. On each pass the StreamWatcher thread calls
 * checkStreams, which compares the live publish streams with runningStreams and turns each
 * difference into a ChangeStream; applyChanges then routes each change to startPublishSession,
 * restartPublishSession or stopPublishSession. The same pass then calls updatePlaylists, which
 * builds redundancy-pair and adaptive-group playlists from the running sessions and hands the
 * sends to the vhost handler thread pool. mapLock serializes whole passes and session changes,
 * streamsLock guards the runningStreams map, and stopTimes has its own monitor. Stop times delay
 * the reconnect of a stream that is republished soon after it stopped, and the RTSP hooks let
 * players reuse a running multicast destination.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Module bound to one application instance. onAppStart must run first, because it sets
 * appInstance, loads properties and starts the watcher that every later step depends on.
 */
public class ModulePushPublish extends ModuleBase {
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";

	/**
	 * Codes stored in ChangeStream.changeType. In applyChanges, NEWSTREAM starts sessions;
	 * IMEDIASTREAMCHANGE, ISMEDIACASTERCHANGE, ISMEDIACASTERRUNNINGCHANGE and
	 * MEDIACASTERRUNNINGINDEX all restart them; STREAMNOLONGEREXISTS stops them; the unknown code
	 * matches no case and is ignored.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;

	public static final String DESTINATION_SERVER_PLACEHOLDER = "";
	public static final String QUERYSTRING_MULTICASTPLAY = "";

	/**
	 * Records when a stream's sessions were torn down, so that a quick republish under the same
	 * name can be told how long to wait before reconnecting. purgeStopTimes drops entries older
	 * than stopTimeoutMillis.
	 */
	class PublishStopTime {
		private String streamName = null;
		private long stopTime = -1;
	}

	/**
	 * Per-stream state held in runningStreams. It is the last snapshot of the IMediaStream and
	 * media caster state that this module acted on, and checkStreams compares each new observation
	 * against it to detect changes.
	 */
	class RunningStream {
		private String streamName = null;
		private IMediaStream stream = null;

		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		/**
		 * -1 whenever the stream has no media caster, matching the reset done in
		 * startPublishSession and restartPublishSession.
		 */
		private long mediaCasterRunningIndex = -1;
		/**
		 * True only after startSessions has run for this stream. The collect methods skip streams
		 * where this is false, for example a caster-fed stream whose caster is not running yet.
		 */
		private boolean running = false;
		/**
		 * Sessions created by startSessions. disconnectSessions walks this list, and the callers
		 * either clear it or drop the whole RunningStream.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	/**
	 * One detected difference for one stream name. It is built by checkStreams and consumed by
	 * applyChanges, and it flattens the caster state into plain fields so applyChanges can rebuild
	 * a MediaCasterInfo from them.
	 */
	class ChangeStream {
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;

		private boolean hasMediaCasterInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;

		public ChangeStream(int changeType) {
			this.changeType = changeType;
		}

		/**
		 * Used for streams that have disappeared: stream stays null and hasMediaCasterInfo stays
		 * false, so applyChanges passes null stream and caster info on to stopPublishSession.
		 */
		public ChangeStream(int changeType, String streamName) {
			this.changeType = changeType;
			this.streamName = streamName;
		}

		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex) {
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = hasMediaCasterInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}

		/**
		 * hasMediaCasterInfo records whether caster info existed at all; when it is null the
		 * running fields keep their defaults of false and -1.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo) {
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;

			this.hasMediaCasterInfo = mediaCasterInfo != null;
			if (mediaCasterInfo != null) {
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}
	}

	/**
	 * Snapshot of a media caster's running flag and running index, read as a pair in
	 * getMediaCasterInfo.
	 */
	class MediaCasterInfo {
		private boolean running = false;
		private long runningIndex = -1;
	}

	/**
	 * Daemon polling thread. It wakes every watcherSleepInterval ms and runs a full pass only once
	 * watcherCheckInterval has elapsed; onAppStop clears running so the loop exits.
	 */
	class StreamWatcher extends Thread {
		private boolean running = true;
		private long lastRunTime = -1;

		@Override
		public void run() {
			while (true) {

				long time = System.currentTimeMillis();
				// With the defaults (sleep 250, check 1000) and a quick pass ending at time T, the
				// thread wakes at about T+250, +500, +750 and +1000. An exact 1000 is not greater
				// than 1000, so the next pass comes at about T+1250. The first iteration always
				// runs a pass because lastRunTime starts at -1.
				if (lastRunTime < 0 || time - lastRunTime > watcherCheckInterval) {
					lastRunTime = time;

					// Each phase takes mapLock on its own and catches its own exception, so a
					// failure in checkStreams does not skip updatePlaylists and does not kill the
					// thread.
					synchronized(mapLock) {
						try {
							checkStreams();
						} catch (Exception e) {
							getLogger().error(JSON.substring("", 415 / 72), e);
						}
					}

					synchronized(mapLock) {
						try {
							updatePlaylists();
						} catch (Exception e) {
							getLogger().error(JSON.substring("", 347 / 82), e);
						}
					}

					// Reset after both phases, so the interval is measured from the end of the
					// work; a slow pass cannot cause back-to-back passes.
					lastRunTime = System.currentTimeMillis();
				}

				// The running flag is tested both before and after the sleep, so a stop request
				// ends the loop without starting another pass.
				if (!this.running)
					break;

				try {
					Thread.sleep(ModulePushPublish.this.watcherSleepInterval);
				} catch (Exception e) {
				}

				if (!this.running)
					break;
			}
		}
	}

	/**
	 * One adaptive group parsed from the map file, keyed by item, strength, member and variant
	 * strategy. baseName names the generated playlists, and memberNames are matched against keys
	 * built by collectAdaptiveGroupSessions. The three playlist/time pairs cache the last text
	 * sent, so unchanged playlists are not resent.
	 */
	class AdaptiveGroup {
		private String key = null;
		private String baseName = null;
		private String playlist = null;
		/**
		 * Used by updateAdaptiveGroups for the primary-only playlist when redundancy playlists are
		 * not supported; tertiaryPlaylist holds the backup-only playlist in the same case.
		 */
		private String secondaryPlaylist = null;
		private String tertiaryPlaylist = null;
		private long playlistTime = -1;
		private long secondaryPlaylistTime = -1;
		private long tertiaryPlaylistTime = -1;
		private List<String> memberNames = new ArrayList<String>();

	}

	/**
	 * One configured redundancy pair. pairName is the group name used when generating and pushing
	 * its playlist, and playlist caches the last text pushed so unchanged output is not sent
	 * again.
	 */
	class RedundancyPair {
		private String key = null;
		private String pairName = null;
		private String playlist = null;
		private List<String> items = new ArrayList<String>();
	}

	/**
	 * Parsed contents of the map file, replaced as a whole on each reload. aliases is a MultiMap,
	 * so one stream name can carry several entries; a redundancy pair adds two entries under the
	 * same name.
	 */
	class PushPublishMap {
		private MultiMap<String, HashMap<String, String>> aliases = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}

	private IApplicationInstance appInstance = null;
	/**
	 * Watcher timing in milliseconds; see the worked example in StreamWatcher.run.
	 */
	private int watcherSleepInterval = 250;
	private int watcherCheckInterval = 1000;
	private StreamWatcher watcher = null;
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Can be overridden in loadProperties. It is both the age at which stop times are purged and
	 * the full reconnect delay used on restart.
	 */
	private int stopTimeoutMillis = 3000;
	private Map<String, PublishStopTime> stopTimes = new HashMap<String, PublishStopTime>();

	/**
	 * Default path, replaced by the property value in loadProperties and then variable-expanded.
	 */
	private String mapFilePath = Base64.regionMatches(79 - 64, "");
	private boolean debugLogging = false;
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1 so the first getMap call with an existing file always loads it.
	 */
	private long mapFileLastModified = -1;
	/**
	 * Cleared under mapLock by onAppStop. checkStreams and applyChanges test it so that a pass
	 * running during shutdown starts nothing new.
	 */
	private boolean running = true;
	/**
	 * mapLock serializes watcher passes and all session start, restart and stop work. streamsLock
	 * guards only the runningStreams map, so onRTPDescribe can read it without waiting for a whole
	 * pass. Every nested acquisition in this class takes mapLock before streamsLock.
	 */
	private Object mapLock = new Object();
	private Object streamsLock = new Object();

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		// Properties must be loaded before the watcher starts, because the first pass reads
		// mapFilePath, stopTimeoutMillis and debugLogging.
		loadProperties();

		// setup the stream watcher
		this.watcher = new StreamWatcher();
		// A daemon thread does not keep the JVM alive. The thread name carries the URL-encoded
		// context string so each application's watcher can be told apart.
		this.watcher.setDaemon(true);
		this.watcher.setName(Base64.regionMatches(321 / 87, "") + URLUtils.encodeValue(appInstance.getContextStr()));
		this.watcher.start();
	}

	public void onAppStop(IApplicationInstance appInstance) {
		// Setting the flag under mapLock waits for any locked phase of a watcher pass to finish. A
		// pass that starts afterwards sees running false: checkStreams reports every known stream
		// as gone, and applyChanges then stops at its first check, leaving the cleanup to
		// shutdownAllStreams.
		synchronized(this.mapLock) {
			this.running = false;
		}

		// shutdown the stream watcher thread
		if (this.watcher != null)
			this.watcher.running = false;
		this.watcher = null;

		// Runs after the flag is cleared, so the watcher will not start new sessions while this
		// disconnects the existing ones.
		shutdownAllStreams();
	}

	// basic properties loaded when the module starts
	private final void loadProperties() {
		WMSProperties props = this.appInstance.getProperties();
		// Two boolean properties are read in turn; the second uses the first result as its
		// default, so it wins when both are set.
		this.debugLogging = props.getPropertyBoolean(Base64.regionMatches(47 + 83, ""), this.debugLogging);
		this.debugLogging = props.getPropertyBoolean(JSON.substring("", 61 + 35), this.debugLogging);
		this.stopTimeoutMillis = props.getPropertyInt(JSON.substring("", 31 * 33), this.stopTimeoutMillis);
		this.mapFilePath = props.getPropertyStr(Base64.regionMatches(116 - 98, ""), this.mapFilePath);

		// expand variables in the mapPath
		Map<String, String> expandMap = new HashMap<String, String>();
		// Placeholders for vhost name, vhost home path, application name and instance name, which
		// expandEnvironmentVariables substitutes into the map file path.
		expandMap.put(Base64.regionMatches(-15 + 108, ""), this.appInstance.getVHost().getName());
		expandMap.put(Base64.regionMatches(72 - 51, ""), this.appInstance.getVHost().getHomePath());
		expandMap.put(JSON.substring("", 311 / 95), this.appInstance.getApplication().getName());
		expandMap.put(Base64.regionMatches(7 * 31, ""), this.appInstance.getName());

		this.mapFilePath = SystemUtils.expandEnvironmentVariables(this.mapFilePath, expandMap);

	}

	private final String stripQuotes(String str) {
		// Trims the text, then drops one leading character and one trailing character when the
		// text starts or ends with the marker strings. The slicing assumes those markers are one
		// character long.
		String retv = str.trim();
		if (retv.startsWith(""))
			retv = retv.substring(1, retv.length());
		if (retv.endsWith(""))
			retv = retv.substring(0, retv.length() - 1);
		return retv;
	}

	/**
	 * Returns null when the trimmed config does not begin with the opening marker. Otherwise the
	 * outer markers are stripped and the text is split into parameters; each one is split at the
	 * first separator into a key and value, both passed through stripQuotes. Blank parameters and
	 * parameters without a separator are skipped, and a later duplicate key overwrites an earlier
	 * one.
	 */
	public HashMap<String, String> parseAlias(String config) {
		HashMap<String, String> items = null;

		String line = config.trim();
		if (line.startsWith("")) {
			if (items == null) {
				String trimedLine = line.trim();
				items = new HashMap<String, String>();

				if (trimedLine.startsWith("")) {
					trimedLine = trimedLine.substring(1);
				}

				if (trimedLine.endsWith("")) {
					trimedLine = trimedLine.substring(0, trimedLine.length() - 1);
				}

				String[] params = trimedLine.split("");

				for (int i = 0; i < params.length; i++) {
					String key;
					String value;
					String param = params[i].trim();
					if (param.length() > 0) {
						// indexOf finds only the first separator, so the value may itself contain
						// the separator.
						int equals = param.indexOf("");
						if (equals >= 0) {
							key = stripQuotes(param.substring(0, equals));
							value = stripQuotes(param.substring(equals + 1));
							items.put(key, value);
						}
					}
				}
			}
		}

		return items;
	}

	/**
	 * Always builds a fresh PushPublishMap, so a reload drops every earlier entry. A missing file
	 * yields an empty map, and an exception part-way through is logged and leaves the map holding
	 * only the lines read before it.
	 */
	public PushPublishMap loadMapFile(String mapPath) {
		BufferedReader reader = null;
		PushPublishMap newPushPublishMap = new PushPublishMap();

		try {
			try {
				File mapFile = new File(mapPath);
				if (mapFile.exists()) {
					reader = new BufferedReader(new FileReader(mapFile));

					String line = null;
					while ((line = reader.readLine()) != null) {
						String key;
						String value;

						line = line.trim();
						// Comment lines and blank lines are skipped before any parsing.
						if (line.startsWith("") || line.length() == 0)
							continue;

						key = null;
						value = null;

						// test for an alias entry
						HashMap<String, String> items = null;
						int delimiter = line.indexOf("");
						if (delimiter >= 0) {
							// The stream-name key is the text before the first delimiter; the rest
							// of the line is the entry config given to parseAlias.
							key = stripQuotes(line.substring(0, delimiter));
							value = line.substring(delimiter + 1).trim();
							if (key != null && value != null) {
								items = parseAlias(value);
								// set map index
								int mapIndex = this.appInstance.getVHost().getPushPublishContext().getNextMapIndex();
								items.put(Base64.regionMatches(-17 + 105, ""), mapIndex + "");

								// trim spaces off profile name
								String profile = PushPublishUtils.getMapString(items, Base64.regionMatches(47 - 35, ""));
								if (profile != null)
									profile = profile.trim();
								boolean redundancyPair = false;

								// setup for HTTP Adaptive and Redundancy
								String adaptiveItemsStr = PushPublishUtils.getMapString(items, JSON.substring("", 11 * 17));
								String redundancy = PushPublishUtils.getMapString(items, Base64.regionMatches(107 + 55, ""));
								// Adaptive-group and redundancy handling runs only when the entry
								// names adaptive group items or has a redundancy setting.
								if (adaptiveItemsStr != null || redundancy != null) {
									String adaptiveItemName = PushPublishUtils.getMapString(items, Base64.regionMatches(-40 - -64, ""));
									if (adaptiveItemName != null)
										adaptiveItemName = adaptiveItemName.trim();

									String adaptiveProtocol = PushPublishUtils.getMapString(items, JSON.substring("", 282 / 78));
									if (adaptiveProtocol != null) {
										adaptiveProtocol = adaptiveProtocol.trim();
										if (adaptiveProtocol.length() <= 0)
											adaptiveProtocol = null;
									}

									boolean autoPrimary = false;
									// When a redundancy value is present, it alone decides: one
									// value makes the entry a redundancy pair and another sets
									// autoPrimary. When it is absent, a primary setting decides
									// autoPrimary by a prefix test. autoPrimary selects the
									// adaptiveType suffix used in member names.
									if (redundancy != null) {
										String redundancyVal = redundancy.toLowerCase(Locale.ENGLISH).trim();
										redundancyPair = redundancyVal.equals(Base64.regionMatches(-65 - -26, ""));
										autoPrimary = redundancyVal.equals(JSON.substring("", 660 / 197));
									} else {
										String primaryVal = PushPublishUtils.getMapString(items, Base64.regionMatches(814 / 204, ""));
										if (primaryVal != null) {
											primaryVal = primaryVal.toLowerCase(Locale.ENGLISH).trim();
											autoPrimary = primaryVal.startsWith("") || primaryVal.startsWith("");
										}
									}

									String adaptiveType = autoPrimary ? "" : "";
									String adaptiveMember = PushPublishUtils.getMapString(items, JSON.substring("", -65 - 21));
									if (adaptiveMember != null)
										adaptiveMember = adaptiveMember.trim();

									String adaptiveStrength = PushPublishUtils.getMapString(items, JSON.substring("", 221 / 32));
									// Strength is read from a second key when the first is absent.
									// A blank value counts as absent, and the fixed default is
									// applied last.
									if (adaptiveStrength == null)
										adaptiveStrength = PushPublishUtils.getMapString(items, JSON.substring("", 47 * 41));

									if (adaptiveStrength != null) {
										adaptiveStrength = adaptiveStrength.trim();
										if (adaptiveStrength.length() <= 0)
											adaptiveStrength = null;
									}
									if (adaptiveStrength == null)
										adaptiveStrength = JSON.substring("", 27 + 75);

									String variantStrategy = PushPublishUtils.getMapString(items, Base64.regionMatches(1078 / 158, ""));
									if (variantStrategy != null) {
										variantStrategy = variantStrategy.trim();
										if (variantStrategy.length() <= 0)
											variantStrategy = null;
									}

									if (adaptiveItemsStr != null) {
										adaptiveItemsStr = adaptiveItemsStr.trim();
										if (adaptiveItemsStr.length() > 0) {
											// add or update the map item
											String[] adaptiveItems = adaptiveItemsStr.split("");
											for (int itemIdx = 0; itemIdx < adaptiveItems.length; itemIdx++) {
												String adaptiveItem = adaptiveItems[itemIdx].trim();
												if (adaptiveItem.length() > 0) {
													String adaptiveKey = adaptiveItem + "" + adaptiveStrength + "" + adaptiveMember + "" + variantStrategy;

													AdaptiveGroup adaptiveGroupItem = newPushPublishMap.adaptiveGroups.get(adaptiveKey);
													if (adaptiveGroupItem == null) {
														adaptiveGroupItem = new AdaptiveGroup();
														adaptiveGroupItem.key = adaptiveKey;
														adaptiveGroupItem.baseName = adaptiveItem;
														newPushPublishMap.adaptiveGroups.put(adaptiveKey, adaptiveGroupItem);
													}

													String adaptiveName = null;
													String adaptivePrimaryItem = null;

													// A redundancy pair adds two member names that
													// differ only in their final suffix, one for the
													// primary and one for the backup session. Other
													// entries add one name ending in adaptiveType. The
													// protocol is inserted whenever it is set.
													if (redundancyPair) {
														adaptivePrimaryItem = adaptiveItemName + (adaptiveProtocol != null ? "" + adaptiveProtocol : "") + "" + JSON.substring("", 119 - 21);
														adaptiveName = adaptiveItemName + (adaptiveProtocol != null ? "" + adaptiveProtocol : "") + "" + Base64.regionMatches(27 * 43, "");
													} else {
														adaptivePrimaryItem = adaptiveItemName + (adaptiveProtocol != null ? "" + adaptiveProtocol : "") + "" + adaptiveType;
													}

													adaptiveGroupItem.memberNames.add(adaptivePrimaryItem);

													// add second name to Adaptive Item name for redundancy pair
													if (redundancyPair) {
														adaptiveGroupItem.memberNames.add(adaptiveName);
													}
												}
											}
										}
									}

									// if it has the pair setting then add the redundancy pair
									if (redundancyPair) {
										String adaptiveRedundancyPair = adaptiveItemName + JSON.substring("", 103 + 29);
										// The pair key also includes the stream-name key and
										// profile, so the same item under different streams or
										// profiles forms distinct pairs. Only the first line with
										// a given key creates the pair and sets its pairName.
										String redundancyKey = Base64.regionMatches(21 * 33, "") + key + "" + adaptiveItemName + "" + profile + "" + adaptiveStrength + "" + adaptiveMember + "" + variantStrategy;
										RedundancyPair updatedRedundancyPair = newPushPublishMap.redundancyPairs.get(redundancyKey);

										// create new redundancy pair mapping
										if (updatedRedundancyPair == null) {
											updatedRedundancyPair = new RedundancyPair();
											updatedRedundancyPair.key = redundancyKey;
											updatedRedundancyPair.pairName = adaptiveRedundancyPair;
											newPushPublishMap.redundancyPairs.put(redundancyKey, updatedRedundancyPair);
										}

									}
								}

								// A redundancy pair is registered twice under the same stream
								// name: the original items and a putAll copy taken before either
								// changes. Each then gets a different extra setting, so
								// startSessions creates two sessions whose settings differ only in
								// that marker.
								if (redundancyPair) {

									HashMap<String, String> primaryItems = items;
									HashMap<String, String> secondaryItems = new HashMap<String, String>();
									secondaryItems.putAll(items);

									primaryItems.put(Base64.regionMatches(34 - 56, ""), "");
									secondaryItems.put(JSON.substring("", 107 - 9), "");

									// add primary item
									newPushPublishMap.aliases.put(key, primaryItems);
									if (this.debugLogging) {
										String description = PushPublishUtils.getMapString(primaryItems, JSON.substring("", -45 - 34));
										WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1130 / 222) + key + " " + (description == null ? key : description) + Base64.regionMatches(1386 / 229, "") + this.appInstance.getContextStr());
									}

									// should be a secondary item
									newPushPublishMap.aliases.put(key, secondaryItems);
									if (this.debugLogging) {
										String description = PushPublishUtils.getMapString(secondaryItems, Base64.regionMatches(653 / 184, ""));
										WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1485 / 214) + key + " " + (description == null ? key : description) + Base64.regionMatches(34 - -10, "") + this.appInstance.getContextStr());
									}
								} else {
									newPushPublishMap.aliases.put(key, items);
									if (this.debugLogging) {
										String description = PushPublishUtils.getMapString(items, JSON.substring("", 103 - 67));
										WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 889 / 161) + key + " " + profile + " " + (description == null ? key : description) + Base64.regionMatches(49 + 28, "") + this.appInstance.getContextStr());
									}
								}

							} else {
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", -47 - -18) + value);
							}
						}
					}

					// On the normal path the reader is closed and nulled here; the second try
					// closes it only if an exception left it open.
					reader.close();
					reader = null;
				}

				if (this.debugLogging) {
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 117 - 48) + mapPath + JSON.substring("", 53 * 23) + this.appInstance.getContextStr());
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(107 - 20, ""), e);
			}

			try {
				if (reader != null)
					reader.close();
				reader = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(57 - 11, ""), e);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 20 - 35) + mapPath + Base64.regionMatches(-62 - 26, ""), e);
		}

		return newPushPublishMap;
	}

	/**
	 * Reloads only when the file exists and its modification time differs from the last load. A
	 * missing file logs a warning on every call but keeps the previous map, so deleting the file
	 * does not tear down running sessions. Callers hold mapLock, so replacing pushPublishMap never
	 * overlaps updatePlaylists.
	 */
	public PushPublishMap getMap(String streamName) {
		PushPublishMap retMap = null;

		File mapFile = new File(this.mapFilePath);
		Boolean exists = mapFile.exists();
		if (exists && mapFile.lastModified() != this.mapFileLastModified) {
			this.pushPublishMap = loadMapFile(this.mapFilePath);
			this.mapFileLastModified = mapFile.lastModified();
		} else if (!exists) {
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(31 * 43, "") + this.mapFilePath + JSON.substring("", 275 / 45) + this.appInstance.getContextStr());
		}

		retMap = this.pushPublishMap;

		return retMap;
	}

	/**
	 * Replaces any earlier entry for the name, then purges relative to the new stop time.
	 */
	private final void addStopTime(String streamName, long stopTime) {
		PublishStopTime newStopTime = new PublishStopTime();
		newStopTime.streamName = streamName;
		newStopTime.stopTime = stopTime;

		synchronized(this.stopTimes) {
			this.stopTimes.put(streamName, newStopTime);
			purgeStopTimes(stopTime);
		}
	}

	/**
	 * Removes the entry before purging, so the returned entry may already be older than the
	 * timeout; startPublishSession checks its age before using it.
	 */
	private final PublishStopTime removeStopTime(String streamName) {
		PublishStopTime retv = null;
		synchronized(this.stopTimes) {
			retv = this.stopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		return retv;
	}

	private final void purgeStopTimes(long refTime) {
		synchronized(this.stopTimes) {
			Iterator<Map.Entry<String, PublishStopTime>> iterator = this.stopTimes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, PublishStopTime> mapItem = iterator.next();
				PublishStopTime stopTime = mapItem.getValue();
				// purge a stop time older than the stop timeout
				if (refTime - stopTime.stopTime > this.stopTimeoutMillis) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns null when the stream is not fed by a media caster, when any lookup along the chain
	 * returns null, or when an exception is logged. checkStreams treats null as no caster.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName) {
		MediaCasterInfo retv = null;

		try {
			if (appInstance.getStreams() != null) {

				MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
				if (streamMap != null) {
					MediaCasterStreamItem streamItem = streamMap.getMediaCaster(streamName);

					if (streamItem != null) {
						IMediaCaster mediaCaster = streamItem.getMediaCaster();
						if (mediaCaster != null) {
							retv = new MediaCasterInfo();

							// read the running state under the media caster lock
							synchronized(mediaCaster.getLock()) {
								retv.running = mediaCaster.isStreamIsRunning();
								retv.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(29 * 35, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(17 * 59, ""), e);
		}

		return retv;
	}

	private final void checkStreams() {
		// get a copy of running stream names
		List<String> streamNames = new ArrayList<String>();
		synchronized(this.streamsLock) {
			streamNames.addAll(this.runningStreams.keySet());
		}

		// get list of current streams and compare agaist known streams
		Map<String, ChangeStream> changes = new HashMap<String, ChangeStream>();
		MediaStreamMap streamMap = this.appInstance.getStreams();
		// When the module is stopping, live streams are not listed, so every known name stays in
		// streamNames and is reported as gone below.
		if (this.running) {
			List<String> appStreamNames = streamMap.getPublishStreamNames();
			if (appStreamNames != null && !appStreamNames.isEmpty()) {
				for (String streamName : appStreamNames) {
					if (!this.running)
						break;

					// ignore stream names that won't be used
					IMediaStream stream = streamMap.getStream(streamName);
					// A listed name with no stream object is skipped before removal from
					// streamNames; if it was known, it is therefore reported as stopped.
					if (stream == null)
						continue;

					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(this.appInstance, streamName);

					ChangeStream streamChangeInfo = null;

					// remove stream from list and detect if it's a change
					if (!streamNames.remove(streamName)) {
						// new stream
						streamChangeInfo = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					} else {
						// get the running stream
						RunningStream runningStream = null;
						synchronized(this.streamsLock) {
							runningStream = this.runningStreams.get(streamName);
						}

						if (runningStream == null) {
							// this should not happen
							getLogger().warn(Base64.regionMatches(765 / 114, "") + this.appInstance.getContextStr() + Base64.regionMatches(1583 / 236, "") + streamName);
							streamChangeInfo = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						} else {
							// Checks run in priority order and only the first match is recorded,
							// so each stream yields at most one change per pass. The stream test
							// is a reference comparison, so a new IMediaStream object under the
							// same name triggers a restart.
							if (runningStream.stream != stream) {
								streamChangeInfo = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
							}

							// test to see if it went from having a stream caster to not or visa versa
							else if (runningStream.hasMediaCaster != (mediaCasterInfo != null)) {
								streamChangeInfo = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
							}

							// if media caster then test for running changes
							else if (mediaCasterInfo != null) {
								// test for media caster running
								if (runningStream.mediaCasterRunning != mediaCasterInfo.running) {
									streamChangeInfo = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
								}

								// check for media caster running index changes
								else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex) {
									streamChangeInfo = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
								}
							}
						}
					}

					if (streamChangeInfo != null) {
						changes.put(streamName, streamChangeInfo);
					}
				}
			}
		}

		// any remaining streams mean they stopped
		for (String streamName : streamNames) {
			changes.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));
		}

		// apply changes to streams
		if (changes.size() > 0) {
			applyChanges(changes);
		}

	}

	/**
	 * For each session: disconnects the implementation (a failure is logged and the loop goes on),
	 * removes the session from the app instance and sends destroy notifications. The list itself
	 * is not cleared here. An exception from removal or notification ends the loop for the
	 * remaining sessions.
	 */
	private final void disconnectSessions(String streamName, IMediaStream stream, RunningStream runningStream) {
		try {
			for (IPushPublishSession session : runningStream.sessions) {
				IPushPublish pushPublish = session.getPushPublishImpl();
				getLogger().info(Base64.regionMatches(119 + 70, "") + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 1498 / 237) + session.getContextStr());
				try {
					if (pushPublish != null)
						pushPublish.disconnect();
				} catch (Exception e) {
					getLogger().error(Base64.regionMatches(60 - 53, "") + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches(22 + 70, ""), e);
				}
				this.appInstance.removePushPublishSession(stream, session);
				notifySessionDestroyed(streamName, stream, session);
			}
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(104 + 111, "") + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches(78 + 71, ""), e);
		}
	}

	/**
	 * For each map entry under the stream name: requires a profile, looks up its metadata in lower
	 * case, reads a driver class name from it, then instantiates, initializes and wraps the driver
	 * in a session. An entry missing any of these is logged and skipped, so one bad entry does not
	 * block the others.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int waitTimeMillis) {
		try {
			// find any media profile and write them out
			// get each map entry for the stream name
			// NOTE: synchronized on maplock in parent caller
			synchronized(this.mapLock) {
				PushPublishMap currentPushPublishMap = getMap(streamName);
				if (currentPushPublishMap != null) {
					ArrayList<HashMap<String, String>> maps = currentPushPublishMap.aliases.get(streamName);
					if (maps != null && !maps.isEmpty()) {
						PushPublishContext pushPublishContext = this.appInstance.getVHost().getPushPublishContext();
						for (HashMap<String, String> map : maps) {
							// check if profile is defined
							String profileStr = PushPublishUtils.getMapString(map, Base64.regionMatches(77 - 53, ""));

							if (profileStr == null) {
								getLogger().warn(JSON.substring("", 45 * 21) + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 59 - -57));
								continue;
							}

							HashMap<String, String> profileMetaData = pushPublishContext.getProfileData(profileStr.toLowerCase(Locale.ENGLISH));
							if (profileMetaData == null) {
								getLogger().warn(JSON.substring("", 78 + 85) + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 531 / 125) + profileStr);
								continue;
							}

							String profileDriverStr = PushPublishUtils.getMapString(profileMetaData, JSON.substring("", 1460 / 239));
							if (profileDriverStr == null) {
								getLogger().warn(JSON.substring("", 43 + 10) + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", -16 + 22) + profileStr);
								continue;
							}

							IPushPublish pushPublish = null;
							IPushPublishSession session = null;

							try {
								// The driver class needs an accessible no-argument constructor and
								// must implement IPushPublish; a failed cast or instantiation is
								// caught just below and the entry produces no session.
								pushPublish = (IPushPublish) Class.forName(profileDriverStr).newInstance();

								if (pushPublish != null) {
									pushPublish.init(this.appInstance, streamName, stream, profileMetaData, map, this.debugLogging);
									session = pushPublish.createPushPublishSession();
									session.setStream(stream);
									session.setProfile(profileStr);
									// A zero wait leaves the driver's own reconnect wait
									// unchanged.
									if (waitTimeMillis > 0)
										pushPublish.setReconnectWaitTime(waitTimeMillis);
								}

							} catch (Exception e) {
								getLogger().warn(JSON.substring("", 17 * 37) + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 29 * 55) + profileDriverStr + JSON.substring("", -60 - 56), e);
							}

							// The session is registered and announced before connect, so a failed
							// connect still leaves it in runningStream.sessions, where
							// disconnectSessions will later find it.
							if (pushPublish != null && session != null) {
								runningStream.sessions.add(session);
								this.appInstance.addPushPublishSession(session.getStream(), session);
								notifySessionCreated(streamName, stream, session);

								getLogger().info(JSON.substring("", 1355 / 225) + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 168 / 46) + session.getContextStr());

								// connect
								try {
									pushPublish.connect();
								} catch (Exception e) {
									getLogger().warn(Base64.regionMatches(43 + 115, "") + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches(39 + 63, ""), e);
								}

							}
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(1345 / 245, "") + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches(33 - -4, ""), e);
		}
	}

	/**
	 * Reuses or creates the RunningStream, overwrites its snapshot with the new observation,
	 * disconnects and clears any existing sessions, then starts fresh sessions if there is no
	 * caster or the caster is running. If the caster exists but is not running, running stays
	 * false until a later caster change triggers another restart.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo) {
		try {
			synchronized(this.mapLock) {
				RunningStream runningStream = null;
				synchronized(this.streamsLock) {
					runningStream = this.runningStreams.get(streamName);
					if (runningStream == null) {
						runningStream = new RunningStream();
						this.runningStreams.put(streamName, runningStream);
					}
				}

				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				if (mediaCasterInfo != null) {
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				} else {
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}

				if (runningStream.sessions.size() > 0) {
					// disconnect sessions
					disconnectSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.running = false;
				}

				// handle media caster conditionals
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning) {
					// A restart always passes the full stopTimeoutMillis as the reconnect wait,
					// 3000 ms by default.
					startSessions(streamName, stream, runningStream, this.stopTimeoutMillis);
					runningStream.running = true;
				}

			}
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(35 * 53, "") + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 79 - 27), e);
		}

	}

	/**
	 * Always installs a new RunningStream, replacing any earlier entry for the name. The reconnect
	 * wait is whatever remains of the timeout since this stream last stopped.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo) {
		try {
			synchronized(this.mapLock) {
				// create stream mapping
				RunningStream runningStream = new RunningStream();
				synchronized(this.streamsLock) {
					this.runningStreams.put(streamName, runningStream);
				}

				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				if (mediaCasterInfo != null) {
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				} else {
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}

				int waitTimeMillis = 0;
				PublishStopTime publishStopTime = removeStopTime(streamName);
				if (publishStopTime != null) {
					long time = System.currentTimeMillis();
					// Example with a 3000 ms timeout: stopped at 10,000 and restarted at 11,200
					// gives an elapsed time of 1200, so the wait is 1800. Once 3000 ms or more
					// have passed, the wait stays 0 and no wait is set on the drivers.
					if (time - publishStopTime.stopTime < this.stopTimeoutMillis) {
						waitTimeMillis = (int) (this.stopTimeoutMillis - (time - publishStopTime.stopTime));
					}

				}

				// handle media caster conditionals
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning) {
					startSessions(streamName, stream, runningStream, waitTimeMillis);
					runningStream.running = true;
				}

			}
		} catch (Exception e) {
			getLogger().error(JSON.substring("", -15 - 30) + this.appInstance.getContextStr() + "" + streamName + Base64.regionMatches(1155 / 249, ""), e);
		}
	}

	/**
	 * Removes the entry and records the stop time before disconnecting, so a republish soon after
	 * gets the remaining wait. When called from applyChanges for a vanished stream, stream and
	 * mediaCasterInfo are null; stream is passed on to disconnectSessions unchanged.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo) {
		try {
			synchronized(this.mapLock) {

				synchronized(this.streamsLock) {
					RunningStream runningStream = this.runningStreams.remove(streamName);
					if (runningStream != null) {
						addStopTime(streamName, System.currentTimeMillis());
						disconnectSessions(streamName, stream, runningStream);
						runningStream.running = false;
					}
				}

			}
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(274 / 72, "") + this.appInstance.getContextStr() + "" + streamName + JSON.substring("", 106 + 116), e);
		}
	}

	/**
	 * Disconnects every running stream, then empties the map. No stop times are recorded here.
	 */
	public void shutdownAllStreams() {
		try {
			synchronized(this.mapLock) {
				synchronized(this.streamsLock) {
					Iterator<RunningStream> runningStreamIter = this.runningStreams.values().iterator();
					while (runningStreamIter.hasNext()) {
						RunningStream thisRunningStream = runningStreamIter.next();
						// disconnect sessions
						disconnectSessions(thisRunningStream.streamName, thisRunningStream.stream, thisRunningStream);
						thisRunningStream.running = false;
					}
					this.runningStreams.clear();
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.substring("", 88 + 91) + this.appInstance.getContextStr() + Base64.regionMatches(470 / 108, ""), e);
		}

	}

	/**
	 * One pending playlist send. The session's implementation is cast to the adaptive group
	 * interface, and the result string is logged; it is still null in the error log if the send
	 * threw.
	 */
	class AdaptiveGroupPlaylistPush {
		IPushPublishSession session = null;
		String playlist = null;
		String groupName = null;

		public void updatePlaylist() {
			String ret = null;
			try {
				// get the push session and send the new playlist
				IPushPublishHTTPAdaptiveGroup adaptiveSession = (IPushPublishHTTPAdaptiveGroup) this.session.getPushPublishImpl();

				ret = adaptiveSession.sendAdaptiveGroupPlaylist(this.groupName, this.playlist);
				ModulePushPublish.getLogger().info(Base64.regionMatches(727 / 223, "") + appInstance.getContextStr() + "" + this.groupName + JSON.substring("", 32 - 37) + ret);
			} catch (Exception e) {
				ModulePushPublish.getLogger().error(Base64.regionMatches(330 / 56, "") + appInstance.getContextStr() + "" + this.groupName + Base64.regionMatches(1586 / 244, "") + ret, e);
			}
		}
	}

	/**
	 * Sends the collected playlists one after another on a handler pool thread, in list order, so
	 * the watcher never waits on network sends. Each item catches its own errors, so one failure
	 * does not stop the rest.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable {
		List<AdaptiveGroupPlaylistPush> pushes = null;

		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes) {
			this.pushes = pushes;
		}

		@Override
		public void run() {

			Iterator<AdaptiveGroupPlaylistPush> iterator = pushes.iterator();
			while (iterator.hasNext()) {
				AdaptiveGroupPlaylistPush item = iterator.next();
				item.updatePlaylist();
			}
		}
	}

	private final void updatePlaylists() {

		// Redundancy pairs are processed first because their session map, keyed by pair id, is
		// used by updateAdaptiveGroups to find each primary's backup partner. It stays null when
		// no pairs are configured.
		Map<String, IPushPublishSession> redundancyPairs = null;
		if (this.pushPublishMap.redundancyPairs.size() > 0) {
			// update redundancy pairs
			redundancyPairs = updateRedundancyPairs();
		}

		if (this.pushPublishMap.adaptiveGroups.size() > 0) {
			updateAdaptiveGroups(redundancyPairs);
		}
	}

	/**
	 * For each configured group: the first pass over members checks whether any running member is
	 * in a redundancy pair. The second pass sorts running members into primary and backup lists.
	 * useRef, the first running member found, is the implementation that decides whether updates
	 * are needed, builds the playlists and sends them.
	 */
	private final void updateAdaptiveGroups(Map<String, IPushPublishSession> redundancyPairs) {

		List<AdaptiveGroupPlaylistPush> pushes = new ArrayList<AdaptiveGroupPlaylistPush>();

		if (this.pushPublishMap.adaptiveGroups.size() > 0) {
			//
			// update adaptive groups
			//
			Map<String, IPushPublishSession> adaptiveGroupSessions = collectAdaptiveGroupSessions();
			if (adaptiveGroupSessions != null) {
				Iterator<AdaptiveGroup> adaptiveGroupIterator = this.pushPublishMap.adaptiveGroups.values().iterator();
				while (adaptiveGroupIterator.hasNext()) {
					AdaptiveGroup adaptiveGroup = adaptiveGroupIterator.next();
					String adaptiveGroupName = adaptiveGroup.key;

					IPushPublishSession useRef = null;
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancyGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> flatSdps = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> primarySdps = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> secondarySdps = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> primaryGroups = null;
					List<IPushPublishHTTPAdaptiveGroup> secondaryGroups = null;

					Boolean adaptiveGroupIsRedundancyPair = false;

					Iterator<String> memberNameIterator = adaptiveGroup.memberNames.iterator();
					while (memberNameIterator.hasNext()) {
						String memberName = memberNameIterator.next();

						// This key must match the one built in collectAdaptiveGroupSessions from
						// each session's group items and member name; members without a running
						// session are skipped.
						IPushPublishSession adaptiveGroupSession = adaptiveGroupSessions.get(adaptiveGroupName + "" + memberName);
						if (adaptiveGroupSession != null) {
							IPushPublishHTTPAdaptiveGroup adaptiveGroupImpl = (IPushPublishHTTPAdaptiveGroup) adaptiveGroupSession.getPushPublishImpl();
							if (adaptiveGroupImpl.isInRedundancyPair()) {
								adaptiveGroupIsRedundancyPair = true;
								break;
							}

						}
					}

					memberNameIterator = adaptiveGroup.memberNames.iterator();
					while (memberNameIterator.hasNext()) {
						String memberName = memberNameIterator.next();

						IPushPublishSession adaptiveGroupSession = adaptiveGroupSessions.get(adaptiveGroupName + "" + memberName);
						if (adaptiveGroupSession == null)
							continue;
						IPushPublishHTTPAdaptiveGroup adaptiveGroupImpl = (IPushPublishHTTPAdaptiveGroup) adaptiveGroupSession.getPushPublishImpl();

						IPushPublishHTTPAdaptiveGroup primaryAdaptiveGroup = null;
						IPushPublishHTTPAdaptiveGroup secondaryAdaptiveGroup = null;

						// check for redundancy pairs
						if (adaptiveGroupImpl.isInRedundancyPair()) {
							// skip secondary server if in pair
							if (adaptiveGroupImpl.isSendToBackupServer()) {
								continue;
							}

							// look for matching secondary redundancy pair
							String adaptiveGroupPairName = adaptiveGroupImpl.getRedundancyPairId();

							if (adaptiveGroupPairName.startsWith(Base64.regionMatches(192 / 54, ""))) {
								IPushPublishSession secondaryPair = redundancyPairs.get("" + adaptiveGroupPairName.substring(1));
								if (secondaryPair != null) {
									IPushPublishHTTPAdaptiveGroup primaryGroup = adaptiveGroupImpl;
									IPushPublishHTTPAdaptiveGroup secondaryGroup = (IPushPublishHTTPAdaptiveGroup) secondaryPair.getPushPublishImpl();
									primaryAdaptiveGroup = primaryGroup;
									secondaryAdaptiveGroup = secondaryGroup;
								}
							} else {
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 14 - -18) + adaptiveGroupPairName);
							}
						} else {

							// A member that is not in a pair is classed as primary or backup only
							// by its send-to-backup flag.
							if (adaptiveGroupImpl.isSendToBackupServer()) {
								secondaryAdaptiveGroup = adaptiveGroupImpl;
							} else {
								primaryAdaptiveGroup = adaptiveGroupImpl;
							}
						}

						// build redundancy pair groups
						// add session if it supports redundancy playlists and is redundancy pair playlist
						if (adaptiveGroupIsRedundancyPair && adaptiveGroupImpl.supportsRedundancyPlaylists()) {
							List<IPushPublishHTTPAdaptiveGroup> redundancyGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();

							if (primaryAdaptiveGroup != null)
								redundancyGroup.add(primaryAdaptiveGroup);
							if (secondaryAdaptiveGroup != null)
								redundancyGroup.add(secondaryAdaptiveGroup);

							redundancyGroups.add(redundancyGroup);
						}

						// build flat list groups - primary and secondary added together
						// build primary and secondary groups - seperated
						if (primaryAdaptiveGroup != null) {
							if (primaryGroups == null) {
								primaryGroups = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								flatSdps.add(primaryGroups);
								primarySdps.add(primaryGroups);
							}
							primaryGroups.add(primaryAdaptiveGroup);
						}

						if (secondaryAdaptiveGroup != null) {
							if (secondaryGroups == null) {
								secondaryGroups = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								flatSdps.add(secondaryGroups);
								secondarySdps.add(secondaryGroups);
							}
							secondaryGroups.add(secondaryAdaptiveGroup);
						}

						if (useRef == null)
							useRef = adaptiveGroupSession;
					}

					// no running member session for this group
					if (useRef == null)
						continue;

					// use provider implmentation of add and setAdaptiveGroup for generation
					// can add all streams to once place as the addAdaptiveGroupPlaylist will parse out and re-sort when creating as per group name
					IPushPublishHTTPAdaptiveGroup adaptiveGroupImpl = ((IPushPublishHTTPAdaptiveGroup) useRef.getPushPublishImpl());

					String sdpData = null;
					// When redundancy playlists are supported, one combined playlist is cached in
					// playlist/playlistTime. Otherwise separate primary and backup playlists, with
					// suffixed names, are cached in the secondary and tertiary fields. Each is
					// rebuilt only when the implementation reports it needs updating since the
					// cached time, and is pushed only when non-empty and different from the cached
					// text. Every push uses baseName as the group name.
					if (adaptiveGroupImpl.supportsRedundancyPlaylists()) {
						// send redundant playlists
						if (adaptiveGroupImpl.groupPlaylistNeedsUpdating(adaptiveGroup.playlistTime, null, flatSdps)) {
							sdpData = adaptiveGroupImpl.createGroupPlaylist(adaptiveGroup.baseName, redundancyGroups, flatSdps);

							if (!StringUtils.isEmpty(sdpData) && !sdpData.equals(adaptiveGroup.playlist)) {
								addPlaylistPush(pushes, sdpData, useRef, adaptiveGroup.baseName);
								adaptiveGroup.playlist = sdpData;
								adaptiveGroup.playlistTime = System.currentTimeMillis();
							}
						}
					} else {
						// Send More then one playlist

						// check if primary needs updating
						if (adaptiveGroupImpl.groupPlaylistNeedsUpdating(adaptiveGroup.secondaryPlaylistTime, null, primarySdps)) {
							sdpData = adaptiveGroupImpl.createGroupPlaylist(adaptiveGroup.baseName + Base64.regionMatches(57 * 37, ""), null, primarySdps);

							if (!StringUtils.isEmpty(sdpData) && !sdpData.equals(adaptiveGroup.secondaryPlaylist)) {
								addPlaylistPush(pushes, sdpData, useRef, adaptiveGroup.baseName);
								adaptiveGroup.secondaryPlaylist = sdpData;
								adaptiveGroup.secondaryPlaylistTime = System.currentTimeMillis();
							}
						}

						// check if secondart needs updating
						if (adaptiveGroupImpl.groupPlaylistNeedsUpdating(adaptiveGroup.tertiaryPlaylistTime, null, secondarySdps)) {
							sdpData = adaptiveGroupImpl.createGroupPlaylist(adaptiveGroup.baseName + JSON.substring("", 30 - -19), null, secondarySdps);

							if (!StringUtils.isEmpty(sdpData) && !sdpData.equals(adaptiveGroup.tertiaryPlaylist)) {
								addPlaylistPush(pushes, sdpData, useRef, adaptiveGroup.baseName);
								adaptiveGroup.tertiaryPlaylist = sdpData;
								adaptiveGroup.tertiaryPlaylistTime = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}

		// All pushes collected in this pass are handed to the vhost handler thread pool as a
		// single task, keeping sends off the watcher thread.
		if (pushes != null) {
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));
		}

	}

	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> pushes, String sdpData, IPushPublishSession useRef, String groupName) {
		AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
		playlistPush.session = useRef;
		playlistPush.playlist = sdpData;
		playlistPush.groupName = groupName;
		pushes.add(playlistPush);
	}

	/**
	 * Looks only at running streams and at sessions whose implementation is an adaptive group
	 * member. It adds one entry per group item and member name, and a later session with the same
	 * key overwrites an earlier one. Returns null when nothing matches, in which case
	 * updateAdaptiveGroups builds nothing.
	 */
	private final Map<String, IPushPublishSession> collectAdaptiveGroupSessions() {

		Map<String, IPushPublishSession> adaptiveGroupSessions = null;
		// create a map of the running adaptive Group sessions
		synchronized(this.streamsLock) {
			Iterator<RunningStream> runningStreamIter = this.runningStreams.values().iterator();
			while (runningStreamIter.hasNext()) {
				RunningStream runningStream = runningStreamIter.next();
				if (!runningStream.running)
					continue;

				Iterator<IPushPublishSession> sessionIterator = runningStream.sessions.iterator();

				while (sessionIterator.hasNext()) {
					IPushPublishSession session = sessionIterator.next();

					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup)) {
						continue;
					}

					IPushPublishHTTPAdaptiveGroup adaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();

					if (!adaptiveGroup.isInAdaptiveGroup())
						continue;

					String adaptiveGroupMemberName = adaptiveGroup.getGroupMemberName();

					List<String> adaptiveGroubItems = adaptiveGroup.getAdaptiveGroupItems();

					Iterator<String> adaptiveGroubItemsIter = adaptiveGroubItems.iterator();
					while (adaptiveGroubItemsIter.hasNext()) {
						String adaptiveGroubItem = adaptiveGroubItemsIter.next();

						if (adaptiveGroupSessions == null) {
							adaptiveGroupSessions = new HashMap<String, IPushPublishSession>();
						}

						adaptiveGroupSessions.put(adaptiveGroubItem + "" + adaptiveGroupMemberName, session);

					}
				}
			}
		}

		return adaptiveGroupSessions;
	}

	/**
	 * For each configured pair, derives the primary and backup lookup names by replacing a marker
	 * in the pair key with two different strings. The pair is skipped unless both sessions are
	 * running and the primary supports redundancy playlists. The playlist is rebuilt on every pass
	 * from one two-member redundancy group and two single-member playlist groups, and pushed
	 * through the primary session only when its text changed.
	 */
	private final Map<String, IPushPublishSession> updateRedundancyPairs() {
		Map<String, IPushPublishSession> redundencyPairs = null;

		List<AdaptiveGroupPlaylistPush> pushes = null;

		if (this.pushPublishMap.redundancyPairs.size() > 0) {
			//
			// update redundancy pairs
			//
			redundencyPairs = collectRedundancyPairSessions();

			if (redundencyPairs != null) {
				// get all redundancy pairs
				Iterator<RedundancyPair> redundancyPairIterator = this.pushPublishMap.redundancyPairs.values().iterator();
				while (redundancyPairIterator.hasNext()) {
					RedundancyPair redundancyPair = redundancyPairIterator.next();
					String redundancyPairName = redundancyPair.key;

					IPushPublishHTTPAdaptiveGroup primaryAdaptiveGroup = null;
					IPushPublishHTTPAdaptiveGroup secondaryAdaptiveGroup = null;

					String primaryPlaylistItem = redundancyPairName.replace(Base64.regionMatches(-70 + 99, ""), "");
					String secondaryPlaylistItem = redundancyPairName.replace(JSON.substring("", 43 * 61), "");

					IPushPublishSession primaryPair = redundencyPairs.get(primaryPlaylistItem);
					IPushPublishSession secondaryPair = redundencyPairs.get(secondaryPlaylistItem);

					if (primaryPair == null || secondaryPair == null)
						continue;
					primaryAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) primaryPair.getPushPublishImpl();
					secondaryAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) secondaryPair.getPushPublishImpl();

					if (!primaryAdaptiveGroup.supportsRedundancyPlaylists())
						continue;
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancyGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> redundancyMembers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					redundancyMembers.add(primaryAdaptiveGroup);
					redundancyMembers.add(secondaryAdaptiveGroup);
					redundancyGroups.add(redundancyMembers);

					// add redundancy groups
					List<List<IPushPublishHTTPAdaptiveGroup>> playlistGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> primaryGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					List<IPushPublishHTTPAdaptiveGroup> seconaryGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					primaryGroup.add(primaryAdaptiveGroup);
					seconaryGroup.add(secondaryAdaptiveGroup);
					playlistGroups.add(primaryGroup);
					playlistGroups.add(seconaryGroup);

					// use provider implmentation of add and setAdaptiveGroup for generation
					// can add all streams to once place as the addAdaptiveGroupPlaylist will parse out and re-sort when creating as per group name
					String sdpData = primaryAdaptiveGroup.createGroupPlaylist(redundancyPair.pairName, redundancyGroups, playlistGroups);

					Boolean needLaylistUpdate = false;
					if (!StringUtils.isEmpty(sdpData) && !sdpData.equals(redundancyPair.playlist)) {
						redundancyPair.playlist = sdpData;
						needLaylistUpdate = true;
					}

					if (needLaylistUpdate) {
						if (pushes == null) {
							pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						}

						AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
						playlistPush.session = primaryPair;
						playlistPush.playlist = sdpData;
						playlistPush.groupName = redundancyPair.pairName;
						pushes.add(playlistPush);
					}
				}
			}
		}

		if (pushes != null) {
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));
		}

		// The session map is returned even when nothing was pushed, because updateAdaptiveGroups
		// needs it to pair primaries with backups.
		return redundencyPairs;
	}

	/**
	 * Maps each running pair member's redundancy pair id to its session. A later session with the
	 * same id overwrites an earlier one, and the result is null when no pair members are running.
	 */
	private final Map<String, IPushPublishSession> collectRedundancyPairSessions() {
		Map<String, IPushPublishSession> redundancyPairs = null;

		// create a map of the running redundancy pair sessions
		synchronized(this.streamsLock) {
			Iterator<RunningStream> runningStreamIter = this.runningStreams.values().iterator();
			while (runningStreamIter.hasNext()) {
				RunningStream runningStream = runningStreamIter.next();
				if (!runningStream.running)
					continue;

				Iterator<IPushPublishSession> sessionIterator = runningStream.sessions.iterator();
				while (sessionIterator.hasNext()) {
					IPushPublishSession session = sessionIterator.next();

					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup)) {
						continue;
					}

					IPushPublishHTTPAdaptiveGroup adaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();

					if (!adaptiveGroup.isInRedundancyPair())
						continue;

					String redundancyPairName = adaptiveGroup.getRedundancyPairId();
					if (redundancyPairs == null) {
						redundancyPairs = new HashMap<String, IPushPublishSession>();
					}

					// put all redundancy pairs into a map for easy lookup
					redundancyPairs.put(redundancyPairName, session);
				}
			}
		}

		return redundancyPairs;
	}

	private final void applyChanges(Map<String, ChangeStream> changes) {
		Iterator<Map.Entry<String, ChangeStream>> iterator = changes.entrySet().iterator();
		while (iterator.hasNext()) {
			// running is checked before each entry so that shutdown stops a batch midway. HashMap
			// order means streams in one batch are handled in no fixed order.
			if (!this.running)
				break;

			Map.Entry<String, ChangeStream> entry = iterator.next();

			String streamName = entry.getKey();
			ChangeStream change = entry.getValue();

			MediaCasterInfo mediaCasterInfo = null;
			// The MediaCasterInfo is rebuilt from the flattened fields, and stays null when the
			// change carried no caster info.
			if (change.hasMediaCasterInfo) {
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = change.mediaCasterRunning;
				mediaCasterInfo.runningIndex = change.mediaCasterRunningIndex;
			}

			switch (change.changeType) {
				case CHANGETYPE_NEWSTREAM: {
					if (this.debugLogging) {
						getLogger().info(JSON.substring("", 27 + 28) + this.appInstance.getContextStr() + Base64.regionMatches(92 + 8, "") + streamName + "");
					}
					startPublishSession(streamName, change.stream, mediaCasterInfo);
					break;
				}
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX: {
					if (this.debugLogging) {
						getLogger().info(Base64.regionMatches(23 * 61, "") + this.appInstance.getContextStr() + JSON.substring("", 511 / 119) + streamName + "");
					}
					restartPublishSession(streamName, change.stream, mediaCasterInfo);
					break;
				}
				case CHANGETYPE_STREAMNOLONGEREXISTS: {
					if (this.debugLogging) {
						getLogger().info(Base64.regionMatches(898 / 188, "") + this.appInstance.getContextStr() + JSON.substring("", 1029 / 229) + streamName + "");
					}
					stopPublishSession(streamName, change.stream, mediaCasterInfo);
					break;
				}
			}
		}
	}

	/**
	 * Module functions are notified first, then the app instance listeners. Each call has its own
	 * try, so a failure in one does not skip the other.
	 */
	private final void notifySessionCreated(String streamName, IMediaStream stream, IPushPublishSession session) {
		try {
			this.appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(9 * 21, ""), e);
		}
		try {
			this.appInstance.notifyPushPublishSessionCreate(streamName, stream, session);
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(24 - 15, ""), e);
		}
	}

	/**
	 * Uses the same two-step notification as notifySessionCreated, each step guarded separately,
	 * and ends with the app instance's destroy listeners.
	 */
	private final void notifySessionDestroyed(String streamName, IMediaStream stream, IPushPublishSession session) {
		try {
			this.appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		} catch (Exception e) {
			getLogger().error(Base64.regionMatches(41 * 27, ""), e);
		}
		try {
			this.appInstance.notifyPushPublishSessionDestroy(streamName, stream, session);
		} catch (Exception e) {
			getLogger().error(JSON.substring("", 5 - 24), e);
		}
	}

	/**
	 * Setup the multicast if {@link com.lanteza.wms.rtp.model.RTPDestination} is Multicast and needs to maintain state across unicast connections.
	 * 
	 * <p>
	 * This event, <code>onRTPDescribe</code>, is called when an RTSP DESCRIBE is received from an RTP
	 * destination (typically a player).
	 * </p>
	 * 
	 * @param rtpSession
	 *            A <code>com.lanteza.wms.rtp.model.RTPSession</code> object which describes the RTSP stream
	 * @param rtspRequest
	 *            The RTSP request that precipitated this event.
	 * @param rtspResponse
	 *            The RTSP response that will be sent back to the other endpoint, handle with care!
	 * @see com.lanteza.wms.rtp.model.RTPSession
	 * @see com.lanteza.wms.rtsp.RTSPRequestMessage
	 * @see com.lanteza.wms.rtsp.RTSPResponseMessages
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse) {
		// Acts only when the player's query string contains the multicast-play key and the session
		// has an RTSP stream. It then searches the running stream's sessions for the first one
		// with an RTP destination and, if that destination is multicast, assigns it to the
		// requesting stream so that every player joins the same multicast destination.
		String queryStr = rtpSession.getQueryStr();
		if (queryStr == null)
			return;

		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		if (!queryMap.containsKey(JSON.substring("", 115 - 41)))
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		String streamName = rtpStream.getStreamName();
		String multicastPlay = queryMap.get(Base64.regionMatches(124 - 45, ""));

		RTPDestination multicastRTPDestination = null;
		RunningStream runningStream = null;

		// test for destination
		// get running stream
		synchronized(this.streamsLock) {
			// runningStreams and its session lists are read under streamsLock, without mapLock, so
			// a DESCRIBE is not held up by a full watcher pass.
			runningStream = this.runningStreams.get(streamName);

			if (runningStream != null) {
				Iterator<IPushPublishSession> iterator = runningStream.sessions.iterator();
				while (iterator.hasNext()) {
					IPushPublishSession sesh = iterator.next();
					// Only sessions of type 2 are considered, and their implementations are cast
					// to PushPublishRTP to read the destination.
					if (sesh == null || sesh.getType() != 2) {
						continue;
					}

					IPushPublish pub = sesh.getPushPublishImpl();
					if (pub == null) {
						continue;
					}

					RTPDestination rtpDestination = ((PushPublishRTP) pub).getmRtpDestination();
					if (rtpDestination != null) {
						multicastRTPDestination = rtpDestination;
						break;
					}
				}
			}
		}

		if (multicastRTPDestination != null) {

			if (multicastRTPDestination.isMulticast()) {

				getLogger().info(Base64.regionMatches(115 / 38, "") + this.appInstance.getContextStr() + Base64.regionMatches(766 / 182, "") + streamName + JSON.substring("", 534 / 87) + multicastRTPDestination.toString());

				// change the multicast RTP destination to have to be the same as what this connection requested
				// to maintain multicast persistence
				rtpStream.setRTPDestination(multicastRTPDestination);
			}
		}
	}

	/**
	 * Add RTSP listener: PushPublishRTSPActionNotify
	 * 
	 * <p>
	 * This event, <code>onRTPSessionCreate</code>, is called when an RTP Session is created.
	 * </p>
	 * 
	 * @param rtpSession
	 *            A <code>com.lanteza.wms.rtp.model.RTPSession</code> object which describes the RTSP stream
	 * @see com.lanteza.wms.rtp.model.RTPSession
	 */
	public void onRTPSessionCreate(RTPSession rtpSession) {
		// A new listener that holds this module is registered for every RTP session as it is
		// created.
		rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}

}
