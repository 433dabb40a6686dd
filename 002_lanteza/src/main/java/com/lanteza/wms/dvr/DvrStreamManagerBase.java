/*
 * Coordinates DVR recording and playback for one live stream and packetizer. It keeps versioned
 * stream stores in a map keyed by the version number parsed from each store's name, plus one store
 * for recording and one default store for streaming. init merges configuration and must run first,
 * because initProperties, initEncryption and initStorage all read the fields it fills. Recording
 * calls (start, stop, pause, resume, storeChunks) go to the recording store and then notify
 * recording listeners, while store creation, loading and removal notify store listeners. Every
 * change an edge must mirror (manifest, entries, purges, state, removal) is queued as a sequenced
 * DvrRepeaterHolder that edges read back through getRepeaterItemsDvr.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Abstract base for DVR stream managers: subclasses supply only constructStreamStore, and this
 * class handles store bookkeeping, recording state, listener fan-out, repeater messaging,
 * encryption setup and the activity timeout.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Every log call in this class, except the PlayReady message, resolves its logger through this
	 * class object.
	 */
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

	/**
	 * Replaced in initProperties with a property value that defaults to false; when true, most
	 * public entry points log their arguments at info level.
	 */
	protected boolean debugMethods = false;
	/**
	 * Replaced from properties in initProperties and passed on to repeaterItems at the end of
	 * init; gates logging of each queued repeater message.
	 */
	protected boolean debugRepeater = false;
	/**
	 * Static, so one value covers every manager in the process; gates the log line in each
	 * store-listener notification.
	 */
	protected static boolean debugStoreNotifications = false;
	/**
	 * Static like the store flag; gates the log line in each recording-listener notification and
	 * in notifyTimeReset.
	 */
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Only set when isRecorder is true (setRecordingStreamStore ignores the call otherwise);
	 * cleared again by stopRecording and when the store is removed.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used for playback and for building an edge's initial repeater items; startRecording
	 * points it at the new recording store, and removal clears it when the names match.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Version number to store. Being a TreeMap, lastKey is always the highest version, which
	 * getNextStreamName uses to choose the next name and getHighestVersionedStore uses to pick the
	 * newest store.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by synchronizing on the list itself and are copied before
	 * each notification.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Starting value only; init replaces it with the expanded storage directory.
	 */
	protected String dvrStorageDirectory = Base64.regionMatches(31 * 15, "");
	protected String archiveStrategy = JSON.substring("", 1259 / 212);
	/**
	 * Filled in init from the DVR context, then overridden by a property when one is present.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * Kept at 3 or more: initProperties raises any smaller configured value back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * Each of these class-name fields is overwritten in initProperties with the matching property,
	 * or with an empty string when the property is absent.
	 */
	protected String chunkReaderClass = JSON.substring("", 460 / 113);
	protected String chunkWriterClass = JSON.substring("", -51 - -14);
	protected String dvrFileSystemClass = JSON.substring("", 629 / 183);
	protected String manifestPersisterClass = Base64.regionMatches(289 / 69, "");
	protected String manifestWriterClass = Base64.regionMatches(16 + 95, "");
	protected String manifestReaderClass = JSON.substring("", 11 * 63);
	protected String chunkMemoryCacheClass = Base64.regionMatches(88 + 36, "");
	protected String dvrRecordingsLoaderClass = Base64.regionMatches(-15 - 45, "");
	/**
	 * Decides whether startRecording reuses an existing store and which other stores get deleted
	 * once recording starts; it may be replaced through setStreamVersionHandler.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;
	/**
	 * Monitor for the repeater queue and for store lookups made by repeater callbacks; store-map
	 * changes use the object's own monitor instead.
	 */
	protected Object lock = new Object();
	/**
	 * Ordered queue of repeater messages. Each message gets a sequence number from
	 * getNextRepeaterSequence, and edges fetch messages by sequence.
	 */
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;							// true when persistent storage is available
	/**
	 * Copied onto each DvrManifestReader in loadArchivedStore; can be overridden by a property in
	 * initProperties.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;

	/**
	 * Guards reads and writes of cupertinoEncInfo, which key rotation can replace while chunks are
	 * being stored.
	 */
	protected Object encLock = new Object();
	/**
	 * Increased once per storeChunks call that reaches the recording store, and passed to
	 * rotateEncryptionKeys as its timecode argument.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * The default delegate is used unless initProperties finds a delegate class property; in that
	 * case the factory builds the replacement from that value.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * These timeouts are much longer than a normal packetizer's, because checkTimeout shuts the
	 * manager down once they are exceeded.
	 */
	public DvrStreamManagerBase()
	{
		super();
		this.streamTimeout = 300000;			// 5 minutes default activity timeout of DVR recorder
		this.streamStartupTimeout = 60000;		// 1 minute default startup timeout
	}

	/**
	 * Builds the configuration in a fixed order: DVR properties, base init, storage directory,
	 * store definition, recorder flag, archive strategy, window, and packetizer definition. It
	 * then runs initProperties, initEncryption and initStorage in that order. initStorage needs
	 * dvrStoreItem, isRecorder and the file-system class name set by the earlier steps.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 18 - 16), Base64.regionMatches(51 * 33, ""), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));
		
		// Copies the application's DVR properties in before super.init runs, so they are already
		// present in properties during base initialization.
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packetizerItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();

		// Holds vhost and application names and paths, used to expand variables in the storage
		// directory setting.
		Map<String, String> contextVars = getExpansionVariables();
		
		// get storage directory 
		String strStorageDir = dvrContext.getStorageDir();
		// A property, when present, replaces the directory from the DVR context; the result then
		// has variables expanded from contextVars.
		strStorageDir = properties.getPropertyStr(Base64.regionMatches(45 * 49, ""), strStorageDir);
		dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(strStorageDir, contextVars);

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 832 / 126), JSON.substring("", 336 / 108), getContextStr(), dvrStorageDirectory));
		
		// need store to know if this is a recorder
		
		this.storeItemName = dvrContext.getStoreName();
		// With an empty store name, dvrStoreItem stays null, so initStorage later reports no
		// storage and loadArchivedStore refuses to load.
		if (!StringUtils.isEmpty(this.storeItemName))
		{
			DvrStoreList storeList = vhost.getDvrStoreList();
			if (this.storeItemName != null)
			{
				// An unknown store name only logs a warning; dvrStoreItem stays null, with the
				// same effect as having no store configured.
				this.dvrStoreItem = storeList.getDvrStoreDef(this.storeItemName);
				if (this.dvrStoreItem == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 51 + 90), Base64.regionMatches(790 / 198, ""), getContextStr(), this.storeItemName));
				}
			}
		}
		
		// A manager records only when the application instance has a non-empty recorder list;
		// every recording method checks this flag first.
		this.isRecorder = ! StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		// get archive strategy
		this.archiveStrategy = dvrContext.getArchiveStrategy();
		// Same pattern as the window setting below: the DVR context value is the default and a
		// property overrides it.
		this.archiveStrategy = properties.getPropertyStr(Base64.regionMatches(13 + 85, ""), this.archiveStrategy);

		// get Dvr window duration
		this.dvrWindowSeconds = dvrContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(Base64.regionMatches(8 + 7, ""), this.dvrWindowSeconds);
		
		// The packetizer definition looked up here supplies the lowest-priority property layer in
		// initProperties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		// Properties must be merged before encryption and storage setup, because both read
		// settings that initProperties fills in.
		initProperties();
		
		initEncryption();
		initStorage();

		// Passes the context string and debug flag on so log lines written by the repeater queue
		// can be traced to this manager.
		if (this.repeaterItems != null)
		{
			this.repeaterItems.setLoggingContext(getContextStr());
			this.repeaterItems.setDebug(this.debugRepeater);		
		}

	}

	/**
	 * Sets hasStorage. Without a store definition it is false. A recorder creates the DVR file
	 * system when it is missing. Any other manager only checks that the file system exists and
	 * never creates it.
	 */
	protected void initStorage()
	{
		this.hasStorage = false;

		if (dvrStoreItem == null)
			this.hasStorage = false;
		else
		{
			String contextStr = appInstance.getContextStr();		
			// Builds the file system from the class name and storage directory that init and
			// initProperties have already filled in.
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, dvrStorageDirectory, contextStr);
			if (this.isRecorder)
			{
				// create file system if it doesn't exist.
				synchronized(appInstance)
				{
					// Locking on the application instance makes the check-then-create step atomic
					// among managers of the same instance, so two recorders do not both try to
					// create the same directory.
					if (dvrFileSystem.doesFileSystemExist())
					{
						this.hasStorage = true;		
					}
					else
					{
						// Creation failure only logs a warning; the recorder keeps running with
						// hasStorage false.
						this.hasStorage = dvrFileSystem.createFileSystem();
						if (!hasStorage)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(29 * 47, ""), Base64.regionMatches(61 - 4, ""), getContextStr(), dvrFileSystem.getBasePath()));
						}
					}
				}
			}
			else
			{
				// Non-recorders depend on a recorder having created the storage; a missing file
				// system is logged together with its base path and store name.
				this.hasStorage = dvrFileSystem.doesFileSystemExist();
				if (!hasStorage)
				{
					WMSLoggerFactory.getLogger(loggerClass).log(this.isRecorder ? Level.ERROR : Level.WARN, String.format(Base64.regionMatches(480 / 102, ""), JSON.substring("", 11 * 57), getContextStr(), dvrFileSystem.getBasePath(), dvrStoreItem.getName()));
				}
			}
		}

		// Always logs the outcome, naming the store, whether this manager records, and whether
		// storage is available.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(9 * 29, ""), Base64.regionMatches(77 + 104, ""), getContextStr(), this.storeItemName, Boolean.valueOf(this.isRecorder), Boolean.valueOf(this.hasStorage)));
	}
	
	
	/**
	 * Load properties into WMSProperties
	 * 
	 * Apply properties in hierarchical order packetizer, store, application instance
	 * 
	 */
	
	protected void initProperties()
	{
		// Each later putAll overwrites keys from earlier ones, so the precedence is application
		// instance over store over packetizer. The application's DVR properties were already added
		// in init, but adding them again here restores their priority over the two layers added
		// just before.
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if (this.packItem != null)
			properties.putAll(this.packItem.getProperties());

		if (this.dvrStoreItem != null)
			properties.putAll(this.dvrStoreItem.getProperties());

		// final properties are application instance
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.substring("", 36 + 1), JSON.substring("", -55 - 7), getContextStr(), properties));
		
		// Example: a configured value of 1 logs a warning and is replaced by 3; an absent property
		// gives 3 directly; a value of 5 is kept.
		this.dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.substring("", 371 / 91), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.substring("", 47 + 24), JSON.substring("", -11 - 58), getContextStr(), Integer.valueOf(dvrMinimumAvailableChunks), Integer.valueOf(3)));
			this.dvrMinimumAvailableChunks = 3;
		}

		// An empty or missing value keeps the default delegate created at construction.
		String strEncryptionDelegate = properties.getPropertyStr(Base64.regionMatches(17 * 23, ""), "");
		if (!StringUtils.isEmpty(strEncryptionDelegate))
		{
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(strEncryptionDelegate);
		}
		// Each of these three reads uses the field's current value as the default, so a missing
		// property leaves that setting unchanged.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.regionMatches(-4 - -50, ""), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.substring("", 35 - -14), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.regionMatches(5 * 15, ""), cupertinoEncryptionAPIBased);

		// The application instance's general properties get the last word on the two Cupertino
		// settings, overriding the merged DVR properties.
		if ((appInstance != null) && (appInstance.getProperties() != null))
		{
			cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(JSON.substring("", 35 * 39), cupertinoEncryptionBaseURL);
			cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(Base64.regionMatches(33 - 42, ""), cupertinoEncryptionAPIBased);
		}
		
		// Unlike the settings above, these class names fall back to an empty string rather than to
		// the field's previous value.
		this.chunkReaderClass = properties.getPropertyStr(JSON.substring("", 648 / 103), "");
		this.chunkWriterClass = properties.getPropertyStr(Base64.regionMatches(60 + 5, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(JSON.substring("", -6 + 74), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.substring("", 1587 / 252), "");
		this.manifestWriterClass = properties.getPropertyStr(Base64.regionMatches(26 - 3, ""), "");
		this.manifestReaderClass = properties.getPropertyStr(Base64.regionMatches(63 * 47, ""), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(JSON.substring("", 53 * 3), "");
		
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.regionMatches(-9 - -8, ""), "");
		
		this.verifyArtifactExistenceOnLoad = properties.getPropertyBoolean(JSON.substring("", 32 - -9), this.verifyArtifactExistenceOnLoad);
		// The debug flag always defaults to false here, whatever value it held before this call.
		this.debugMethods = properties.getPropertyBoolean(Base64.regionMatches(12 - 5, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(JSON.substring("", 61 * 29), this.debugRepeater);
	}

	/**
	 * Returns a fresh map with four entries: the vhost name, the vhost home path, the application
	 * name and the application instance name. init uses it when expanding the storage directory.
	 */
	private final Map<String, String> getExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		
		Map<String, String> contextVars = new HashMap<String, String>();
		contextVars.put(Base64.regionMatches(443 / 64, ""), vhost.getName());
		contextVars.put(Base64.regionMatches(-23 - -56, ""), vhost.getHomePath());
		contextVars.put(Base64.regionMatches(47 * 3, ""), appInstance.getApplication().getName());
		contextVars.put(Base64.regionMatches(49 * 15, ""), appInstance.getName());
		return contextVars;
	}
	
	@Override
	public String getStreamBaseName()
	{
		return this.streamName;
	}

	@Override
	public String getPacketizerName()
	{
		return this.packetizerName;
	}
	
	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	/**
	 * Ignored with a warning on a non-recorder, including attempts to clear the store with null;
	 * on a non-recorder the field therefore stays null.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStreamStore)
	{
		if (this.isRecorder)
			this.recordingStore = recordingStreamStore;
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 21 * 19), JSON.substring("", 608 / 121), this.getContextStr()));
	}
	
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(28 - 60, ""), Base64.regionMatches(17 * 21, ""), getContextStr(), streamingStore));

		this.streamingStore = streamingStore;
	}
	
	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(63 * 51, ""), Base64.regionMatches(3 * 51, ""), getContextStr(), this.streamingStore));

		return this.streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name. Example: a name parsed to version
	 * 3 is stored under key 3. A negative version, or a version already present, is rejected with
	 * a warning, and an existing entry is never replaced.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return;

		String scheduledStreamName = dvrStreamStore.getStreamName();

		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(scheduledStreamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(392 / 77, ""), Base64.regionMatches(27 - 47, ""), getContextStr(), Integer.valueOf(version), scheduledStreamName));
			return;
		}

		if (this.streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 9 * 17), Base64.regionMatches(1 + 109, ""), getContextStr(), scheduledStreamName));
			return;
		}

		// Only the insertion itself is synchronized on the map object; the duplicate check above
		// runs without that lock.
		synchronized (this.streams)
		{
			this.streams.put(version, dvrStreamStore);
		}
	}

	/**
	 * Touches the activity time, rejects a null name, then looks up the store under lock and hands
	 * it to the store-based overload. A name that matches no registered version only logs a
	 * warning.
	 */
	@Override
	public void removeStreamStore(String scheduledStreamName)
	{
		touch();
		if (this.debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(51 + 21, ""), JSON.substring("", 53 * 31), getContextStr(), scheduledStreamName));
		
		if (scheduledStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(57 + 9, ""), Base64.regionMatches(-22 - -50, ""), getContextStr(), scheduledStreamName));
			return;
		}

		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(scheduledStreamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 9 * 15), Base64.regionMatches(11 + 33, ""), getContextStr(), scheduledStreamName));
				return;
			}

			removeStreamStore(dvrStreamStore);
		}
	}
	
	/**
	 * Removes the store from the version map and drops the recording or default streaming
	 * reference when either points at a store with the same name. It then queues a repeater
	 * message carrying the name, so edges also drop the store. The repeater message is queued even
	 * when the version was not registered.
	 */
	protected void removeStreamStore(IDvrStreamStore dvrStreamStore)
	{

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 22 + 72), JSON.substring("", 63 * 3), getContextStr(), dvrStreamStore));
		
		if (dvrStreamStore == null)
			return;

		String scheduledStreamName = dvrStreamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(scheduledStreamName);

		// Uses the same monitor as getStreamStores, getStreamStore and the version queries, so
		// readers never see the map half-updated.
		synchronized(this)
		{
			if (this.streams.containsKey(version))
			{
				this.streams.remove(Integer.valueOf(version));			
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -18 - 41), JSON.substring("", 8 - -44), getContextStr(), scheduledStreamName));
			}
			
			// make sure we don't leave a bogus recording
			if (this.getRecordingStreamStore() != null)
			{
				if (scheduledStreamName.equals(this.getRecordingStreamStore().getStreamName()))
				{
					// On a non-recorder this call only logs, which is harmless because
					// recordingStore can never have been set there.
					this.setRecordingStreamStore(null);
				}
			}
			
			if (this.getDefaultStreamingStore() != null)
			{
				if (scheduledStreamName.equals(this.getDefaultStreamingStore().getStreamName()))
				{
					this.setDefaultStreamingStore(null);
				}
			}
		}
		
		// add repeater entry so the edge purges its stream store
		long repeaterSequence = repeaterItems.getNextRepeaterSequence();
		DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(10, repeaterSequence, scheduledStreamName);
		if (this.debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 7 - -8), JSON.substring("", 53 * 11), getContextStr(), repeaterItem));
		
		repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
	}
	
	/**
	 * Returns a snapshot copy in ascending version order; callers can change it, as startRecording
	 * and shutdown do, without affecting the map.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}

	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		// Returns null when no store is registered; otherwise the store with the largest version
		// key.
		return (this.streams == null ||  this.streams.isEmpty()? null : 
				this.streams.get(this.streams.lastKey()));
	}
	
	public synchronized int getHighestVersion()
	{
		// Returns -1 for an empty map, so getNextStreamName starts numbering at version 0.
		return (this.streams == null ||  this.streams.isEmpty()? -1 : 
				this.streams.lastKey().intValue());
	}
	
	/**
	 * Looks a store up only by the version parsed from the name. A name whose version cannot be
	 * parsed yields a negative key, and addStreamStore never registers negative keys, so the
	 * result is null. Also touches the activity time.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized(this)
		{
			touch();

			if (this.streams == null)
				return null;
	
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return this.streams.get(version);			
		}		
	}
	
	/**
	 * Returns the store now recording, or null on failure. The store is chosen in order: the
	 * current recording store, then one offered by the version handler, then a newly created next
	 * version. After the store starts, it becomes both the recording and the default streaming
	 * store, and the version handler may delete the other stores. Listeners are notified after the
	 * monitor is released.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 17 + 74), Base64.regionMatches(33 * 5, ""), getContextStr(), this));
		
		// Non-recorders and managers already recording return null without any change.
		if (! this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(839 / 188, ""), JSON.substring("", 63 * 27), this.getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 68 + 111), JSON.substring("", 50 - 15), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamStore = null;
		
		synchronized(this)
		{
			dvrStreamStore = getRecordingStreamStore();
			if (dvrStreamStore == null)
				dvrStreamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			
			if (dvrStreamStore == null)
			{
				// create a new version
				String generatedScheduledStreamName = getNextStreamName();
				// createStreamStore also registers the new store and queues its initial repeater
				// messages; a null result means construction failed.
				dvrStreamStore = createStreamStore(generatedScheduledStreamName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(1358 / 207, ""), Base64.regionMatches(5 - -14, ""), getContextStr(), generatedScheduledStreamName));
					return null;
				}
			}

			// When the store refuses to start, no references change, so isRecording stays false
			// and storeChunks retries on its next call.
			if (!dvrStreamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -43 - 34), JSON.substring("", 633 / 184), this.getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}

			// there is now somewhere to write our recorded media
			
			setRecordingStreamStore(dvrStreamStore);
			// Recording and playback share the same store from here on, so readers see the data as
			// it is being recorded.
			setDefaultStreamingStore(dvrStreamStore);

			// Tells the store whether any Cupertino or PlayReady encryption is configured for this
			// stream.
			dvrStreamStore.setHasEncryption(hasEncryption());
			
			if (this.streamVersionHandler != null)
			{
				// The snapshot excludes the store just started, so the version handler can never
				// delete the active recording.
				List<IDvrStreamStore> allStores = getStreamStores();
				allStores.remove(dvrStreamStore);
				removeStoresOnRecord(allStores);
			}
			
		}
		
		// Called outside the monitor, so listener callbacks cannot block other threads that are
		// waiting on this manager.
		notifyRecordingStarted(dvrStreamStore);

		return dvrStreamStore;
	}
	
	/**
	 * Asks the version handler about each store in turn and deletes those it marks, through
	 * deleteArchivedStore; does nothing when there is no handler.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> allStores)
	{
		if (this.streamVersionHandler == null)
			return;

		for (IDvrStreamStore dvrStreamStore : allStores)
		{
			String scheduledStreamName = dvrStreamStore.getStreamName();
			
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, dvrStreamStore))
			{
				deleteArchivedStore(scheduledStreamName);
			}					
		}
		
	}

	/**
	 * Adds one to the highest registered version and formats it with the base stream name.
	 * Example: with versions 0 to 2 registered, the next name carries version 3; with none
	 * registered, version 0.
	 */
	private final String getNextStreamName()
	{
		int version = getHighestVersion();
		return String.format(Base64.regionMatches(1219 / 198, ""), this.streamName, Integer.valueOf(version + 1));
	}
	
	/**
	 * Stops the recording store and clears the recording reference, then notifies listeners.
	 * Returns null when nothing is recording or the store refuses to stop. The default streaming
	 * store is not changed, so the stopped store stays available for playback.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 14 + 124), JSON.substring("", 374 / 124), getContextStr(), this));
		
		if (! this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(54 + 29, ""), Base64.regionMatches(866 / 240, ""), this.getContextStr()));
			return null;
		}

		IDvrStreamStore dvrStreamStore = null;

		synchronized(this)
		{
			dvrStreamStore = getRecordingStreamStore();
			if (dvrStreamStore == null)
			{
				return null;
			}

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-65 - 48, ""), Base64.regionMatches(108 + 125, ""), this.getContextStr()));
				return null;
			}

			if (!dvrStreamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(77 + 63, ""), Base64.regionMatches(56 - -30, ""), this.getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}

			this.setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(dvrStreamStore);

		return dvrStreamStore;
	}



	/**
	 * Pauses the current recording store but keeps it as the recording store. While paused,
	 * storeChunks and storeOnMetadata drop their input instead of writing it. Returns null when
	 * there is no recording store or the store refuses.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(49 * 19, ""), Base64.regionMatches(-27 - 12, ""), getContextStr(), this));
		
		if (! this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(306 / 78, ""), JSON.substring("", 47 - 16), this.getContextStr()));
			return null;
		}

		IDvrStreamStore dvrStreamStore = null;

		synchronized(this)
		{
			dvrStreamStore = getRecordingStreamStore();
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 19 * 43), JSON.substring("", -9 - -28), this.getContextStr()));
				return null;
			}

			if (!dvrStreamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 1709 / 254), Base64.regionMatches(14 - 6, ""), this.getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(dvrStreamStore);

		return dvrStreamStore;
	}

	/**
	 * Mirror of pauseRecording: the same checks, the resume call on the recording store, then a
	 * notification outside the monitor.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 113 + 84), Base64.regionMatches(40 - -7, ""), getContextStr(), this));
		
		if (! this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", -43 - 55), JSON.substring("", 52 - -18), this.getContextStr()));
			return null;
		}

		IDvrStreamStore dvrStreamStore = null;

		synchronized(this)
		{
			dvrStreamStore = getRecordingStreamStore();
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(63 * 43, ""), Base64.regionMatches(170 / 31, ""), this.getContextStr()));
				return null;
			}

			if (!dvrStreamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-66 - 21, ""), Base64.regionMatches(1252 / 210, ""), this.getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(dvrStreamStore);

		return dvrStreamStore;
	}
	
	/**
	 * Rebuilds a store from a manifest already on disk; returns null without storage. Creating the
	 * store registers it. Manifest refresh stays off while the persisted manifest is imported, and
	 * comes back on once the flags are applied. extraProperties must not be null, and each flag it
	 * carries defaults to false.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String scheduledStreamName, DvrManifestHolder extraProperties)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(81 - 8, ""), JSON.substring("", 319 / 72), this.getContextStr()));
			return null;
		}
		
		boolean canRecord = extraProperties.getPropertyBoolean(JSON.substring("", 45 * 49), false);
		boolean canPlay = extraProperties.getPropertyBoolean(JSON.substring("", 315 / 86), false);
		boolean hasEncryption = extraProperties.getPropertyBoolean(JSON.substring("", 478 / 77), false);

		IDvrStreamStore dvrStreamStore = null;

		synchronized(this)
		{
			dvrStreamStore = createStreamStore(scheduledStreamName);
			if (dvrStreamStore != null)
			{
				IDvrManifest dvrManifest = dvrStreamStore.getManifest();

				// Refresh is switched off so the manifest does not refresh its entries before the
				// persisted ones are imported.
				if (dvrManifest instanceof DvrManifestBase)
					((DvrManifestBase) dvrManifest).disableManifestRefresh(true);		// make sure we only refresh entries after we reload.

				IDvrFileSystem dvrFileSystem = dvrStreamStore.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(dvrFileSystem, appInstance); 
				reader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactExistenceOnLoad);
				
				// we're opening an existing manifest, always from the file system.  
				if (reader.loadManifestFromFileSystem())
				{
					// When loading fails, this block is skipped, but the store keeps the manifest
					// it was created with and still receives the flags below.
					IDvrManifest loadedManifest = reader.getManifest();
					DvrManifestHolder dvrPersistedProperties = reader.getMainManifestInfo();
					dvrManifest.importManifest(loadedManifest, false);

					// A missing or zero duration leaves the chunker's group duration as it was;
					// only positive values are applied.
					int masterChunkDuration = dvrPersistedProperties.getPropertyInt(Base64.regionMatches(44 - 45, ""), 0);
					if (masterChunkDuration > 0)
						dvrStreamStore.getChunker().setChunkGroupDuration(masterChunkDuration);
				}

				dvrStreamStore.setCanRecord(canRecord);
				dvrStreamStore.setCanPlay(canPlay);
				dvrStreamStore.setHasEncryption(hasEncryption);
				
				if (dvrManifest != null && dvrManifest instanceof DvrManifestBase)
					((DvrManifestBase) dvrManifest).disableManifestRefresh(false);		// enable manifest refresh
			}
		}
		
		if (dvrStreamStore != null)
			notifyDvrStreamStoreLoaded(dvrStreamStore);

		return dvrStreamStore;
	}
	
	/**
	 * Unregisters any in-memory store first, which also queues a removal message for edges. It
	 * then renames the stream's folder to an unused delete name, falling back to the original name
	 * if the rename fails. Finally it builds a file system rooted at that folder and hands the
	 * deletion to the vhost handler thread pool, passing the store even when it is null. Failures
	 * are only logged.
	 */
	@Override
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-23 - -60, ""), Base64.regionMatches(23 * 3, ""), getContextStr(), streamName));
		
		IDvrStreamStore dvrStreamStore = getStreamStore(streamName);
		if ( dvrStreamStore != null )
		{
			removeStreamStore(dvrStreamStore);
		}
		
		// delete on a vhost handler thread
		try
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);

			String moveToFolder = determineUniqueDeleteFolderName(dvrFileSystem, streamName);

			if (dvrFileSystem.rename(streamName, moveToFolder))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 331 / 48), JSON.substring("", 38 - -8), getContextStr(), streamName, moveToFolder));
			}
			else
			{
				moveToFolder = streamName;
			}
			
			// Appending the folder to the context string roots the new file system at the folder
			// to delete, rather than at the storage directory itself.
			dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + moveToFolder);
			
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(
					new DeleteArchivedStreamStoreRunnable(this, dvrStreamStore, dvrFileSystem));		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 126 + 102), Base64.regionMatches(21 * 3, ""), this.getContextStr()));		
		}
	}

	/**
	 * First tries the stream name plus one suffix. If that exists, it appends a counter before a
	 * second suffix and counts up from 0 until the name is free. Example: when the first candidate
	 * and the counter-0 candidate both exist, the counter-1 name is returned. The loop has no
	 * upper limit.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String streamName)
	{
		String uniqueName = streamName + JSON.substring("", 757 / 149);
		if (dvrFileSystem.exists(uniqueName))
		{
			for (int i = 0; true; i++)
			{
				uniqueName = streamName + "" + i + JSON.substring("", 37 - -9);
				if (!dvrFileSystem.exists(uniqueName))
					break;
			}
		}
		return uniqueName;
	}

	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -2 - 23), JSON.substring("", 58 + 45), getContextStr(), stream));
		
		super.resetStream(stream);
	}

	
	/**
	 * Both reset paths end in the no-argument resetStream, which acts only on the recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 59 - -16) + getContextStr() + "");
		
		resetStream();
	}
	
	
	/**
	 * Resets the recording store under the repeater lock, so a reset cannot interleave with
	 * repeater updates to that store. Listeners are notified even when there is no recording
	 * store, in which case they receive null.
	 */
	@Override
	public void resetStream()
	{
		// single recording stream of interest ...
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 97 - 93), JSON.substring("", 7 * 27), this.getContextStr()));
		
		IDvrStreamStore dvrRecordingStore = getRecordingStreamStore();
		if (dvrRecordingStore != null)
		{
			synchronized (lock)
			{
				dvrRecordingStore.reset();
			}
		}
		
		notifyRecordingReset(dvrRecordingStore);
	}

	/**
	 * Depends only on the recorder flag from init; it does not check whether storage exists.
	 */
	@Override
	public boolean canRecord()
	{
		return this.isRecorder;
	}

	/**
	 * True only for a recorder whose recording store exists and reports that it is recording.
	 */
	@Override
	public boolean isRecording()
	{
		if (! this.canRecord())
			return false;
		
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
			return false;
		
		return dvrStreamStore.isRecording();
	}
	
	
	/**
	 * Same checks as isRecording, but asks the store whether it is paused.
	 */
	@Override
	public boolean isRecordingPaused()
	{
		if (! this.canRecord())
			return false;
		
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
			return false;
		
		return dvrStreamStore.isRecordingPaused();
	}

	
	/**
	 * Dynamically create an IDvrStreamStore
	 */
	
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore dvrStreamStore = null;
		
		synchronized(this)
		{
			try
			{
				dvrStreamStore = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				// Construction errors are only logged; the method then returns null and sends no
				// notifications.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(45 * 9, ""), JSON.substring("", 24 + 90), this.getContextStr(), this.streamName, e.toString()), e);
			}
			
			if (dvrStreamStore != null)
			{
				addStreamStore(dvrStreamStore);
			}
		}
		
		if (dvrStreamStore != null)
		{
			notifyDvrStreamStoreCreate(dvrStreamStore);

			dvrStreamStore.init();
			
			notifyDvrStreamStoreInit(dvrStreamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(82 - 53, ""), JSON.substring("", 32 - 25), getContextStr(), dvrStreamStore));
		
			// sync streams message
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			
			if (this.debugRepeater)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(663 / 139, ""), JSON.substring("", 818 / 158), this.getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.regionMatches(61 * 5, ""), this.getContextStr()), dvrManifest);
			}
			
			String storeName = dvrStreamStore.getStreamName();
			// Snapshot of the store's recording, paused, live, can-record and can-play flags,
			// queued so edges can mirror the store's state.
			DvrStreamStoreState storeState = new DvrStreamStoreState(dvrStreamStore.isRecording(), 
					dvrStreamStore.isRecordingPaused(),
					dvrStreamStore.isLive(),
					dvrStreamStore.canRecord(),
					dvrStreamStore.canPlay());
			
			// Each message takes its own fresh sequence number, passed in explicitly, instead of
			// the -1 used elsewhere to let the queue assign the next number.
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(repeaterSequence, new DvrRepeaterHolder(4, repeaterSequence, storeName, dvrManifest));

			repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(repeaterSequence, new DvrRepeaterHolder(9, repeaterSequence, storeName, dvrStreamStore.getDvrStorageWindowSeconds()));

			repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(repeaterSequence, new DvrRepeaterHolder(7, repeaterSequence, storeName, storeState));
			
			repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(repeaterSequence, new DvrRepeaterHolder(8, repeaterSequence, storeName));
		}

		return dvrStreamStore;
	}
	
	/**
	 * Subclass hook that builds the concrete store for a scheduled stream name; exceptions it
	 * throws are caught by createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	/**
	 * Shuts down the base packetizer, then the recording store, then every other store, and
	 * finally removes the DVR recorder from the application's streams. Each step has its own try
	 * block, so one failure is logged and the later steps still run.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 215 / 68), Base64.regionMatches(9 * 13, ""), this.getContextStr()));
		
		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(7 + 16, ""), Base64.regionMatches(17 + 24, ""), this.getContextStr()), e);		
		}
		
		IDvrStreamStore storeToSkip = null;
		
		try
		{
			IDvrStreamStore dvrStreamStore = storeToSkip = getRecordingStreamStore();
			if ( dvrStreamStore != null )
			{
				shutdownStore(dvrStreamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(54 - 61, ""), JSON.substring("", -6 - -52), this.getContextStr()), e);		
		}

		// A snapshot is needed because shutdownStore removes each store from the map while this
		// loop runs; the recording store is skipped because it was already shut down above.
		List<IDvrStreamStore> storeList = getStreamStores();
		if (!storeList.isEmpty())
		{
			for (IDvrStreamStore dvrStreamStore : storeList)
			{
				try
				{
					if ( dvrStreamStore != storeToSkip)
					{
						shutdownStore(dvrStreamStore);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 61 * 31), Base64.regionMatches(1217 / 223, ""), this.getContextStr(), dvrStreamStore), e);		
				}
			}			
		}
		
		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -55 - 8), Base64.regionMatches(51 + 70, ""), this.getContextStr()), e);		
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Otherwise, before the first update, the
	 * first call records a start time and later calls apply streamStartupTimeout. After updates
	 * begin, streamTimeout applies to the gap since the last update. Example: last update at 1000
	 * ms and now 301001 ms gives 300001 > 300000, so the manager times out.
	 */
	@Override
	protected void checkTimeout(long currTime)
	{
		// dvr streams are long wire connections, they need a long (default 5 min) timeout
		
		boolean bTimeout = false;

		if (isRepeater)
			return;

		if (isRepeaterEdge) 
			return;

		synchronized(this.timeoutLock)
		{
			if (this.lastStreamUpdate == -1L)
			{
				if (this.lastStreamStartTime == -1L)
				{
					this.lastStreamStartTime = currTime;
				}
				else if (currTime-this.lastStreamStartTime > streamStartupTimeout)
				{
					bTimeout = true;
				}
			}
			else if (currTime-this.lastStreamUpdate > streamTimeout)
			{
				bTimeout = true;
			}
		}

		if (bTimeout)
		{
			// shut it down
			
			if (this.recordingStore != null)
			{
				// A recording manager first removes its DVR recorder entry; the packetizer is
				// removed only if it is still registered under this stream and packetizer name.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 54 - 37), Base64.regionMatches(42 - 39, ""), this.getContextStr()));				
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
			if (appInstance.getStreams().getLiveStreamPacketizer(this.streamName, this.packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1038 / 254, ""), Base64.regionMatches(16 - 9, ""), this.getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
			}
		}

	}
		
	/**
	 * The order matters: the store shuts down first, then removal clears any references to it and
	 * queues a repeater message, and only then are store listeners told it is destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore dvrStreamStore)
	{
		dvrStreamStore.shutdown();
		removeStreamStore(dvrStreamStore);

		notifyDvrStreamStoreDestroy(dvrStreamStore);
	}

	
	/**
	 * Returns chunk metadata whose value is -1 when nothing was stored (paused, recording could
	 * not start, or no recording store). Recording starts on the first chunk if needed. Each
	 * stored call increments nextChunkId, lets Cupertino keys rotate, and attaches the current
	 * encryption list to the audio and video holders. The caption packet gets no encryptions.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoTimescale, DvrPacketHolder videoHolder, int audioTimescale, DvrPacketHolder audioHolder, int captionTimescale, DvrPacketHolder captionPacket)
	{
		touch();

		DvrChunkStorageInfo chunkMetadata = new DvrChunkStorageInfo(-1L);
		
		if (isRecordingPaused())
			return chunkMetadata;
		
		if (! isRecording())
			startRecording();
		
		// Checked a second time because startRecording can fail, for example on a non-recorder or
		// when the store cannot start.
		if (! isRecording())
			return chunkMetadata;
		
		IDvrStreamStore dvrRecordingStore = getRecordingStreamStore();
		if (dvrRecordingStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(7 - 57, ""), Base64.regionMatches(35 * 51, ""), this.getContextStr()));
			return chunkMetadata;
		}

		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);

		// Built after rotation, so the chunk carries any key the module has just supplied.
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();

		if (audioHolder != null)
			audioHolder.addEncryptions(encryptions);
		
		if (videoHolder != null)
			videoHolder.addEncryptions(encryptions);
		
		chunkMetadata = dvrRecordingStore.storeChunks(videoTimescale, videoHolder, audioTimescale, audioHolder, captionTimescale, captionPacket);
		
		return chunkMetadata;
	}
	
	/**
	 * Works like storeChunks for metadata packets: paused managers and null packets return false,
	 * and a null packet is rejected before any attempt to start recording.
	 */
	@Override
	public boolean storeOnMetadata(long videoTimecodeAbsolute, long timTimecodeUTC, AMFPacket amfPacket)
	{
		touch();
	
		if (isRecordingPaused())
			return false;
		
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 339 / 83), Base64.regionMatches(95 + 37, ""), Base64.regionMatches(104 + 79, ""), this.getContextStr()));
			return false;
		}
		
		if (! this.isRecording())
		{
			this.startRecording();
		}
		
		if (! this.isRecording())
			return false;
		
		IDvrStreamStore dvrRecordingStore = getRecordingStreamStore();
		if (dvrRecordingStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(23 * 61, ""), JSON.substring("", -13 + 61), Base64.regionMatches(966 / 192, ""), this.getContextStr()));
			return false;
		}

		return dvrRecordingStore.storeOnMetadata(videoTimecodeAbsolute, timTimecodeUTC, amfPacket);
	}

	
	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(dvrRecordingListener);		
		}
	}
	
	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(dvrRecordingListener);		
		}
	}
	
	/**
	 * Snapshot taken under the list lock. Callbacks run without holding it, and listeners can add
	 * or remove themselves during a callback without affecting the loop in progress.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;
		synchronized(this.dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}	
		return listeners;
	}
	
	/**
	 * Calls each listener on the caller's thread in the order added; an exception from one
	 * listener stops the rest and reaches the caller.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(86 - 58, ""), this.getContextStr(), dvrStreamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(dvrStreamStore);
		}
	}
	
	/**
	 * Same fan-out pattern as notifyRecordingStarted, for a paused recording.
	 */
	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 45 * 59), this.getContextStr(), dvrStreamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(61 * 53, ""), this.getContextStr(), dvrStreamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(dvrStreamStore);
		}
	}
	
	/**
	 * The store argument can be null, because resetStream notifies even when there is no recording
	 * store.
	 */
	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(867 / 140, ""), this.getContextStr(), dvrStreamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 18 - 10), this.getContextStr(), dvrStreamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(dvrStreamStore);
		}
	}
	
	/**
	 * Forwards a timecode discontinuity with its delta, starting video timecode and time-map
	 * record to the recording listeners.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long discontinuityDelta, long initialVideoTC, TimeMapRecord timeMapRecord)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 9 * 7), this.getContextStr(), Long.valueOf(initialVideoTC), Long.valueOf(discontinuityDelta), timeMapRecord));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.timeReset(dvrStreamStore, discontinuityDelta, initialVideoTC, timeMapRecord);
		}
	}

	
	@Override
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener) 
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.add(dvrStoreListener);		
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener) 
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(dvrStoreListener);		
		}
	}

	/**
	 * Called by createStreamStore before the store's init, so listeners see the store before it is
	 * initialized.
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore) 
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 17 * 17) + dvrStreamStore);

		List<IDvrStoreListener> listeners = copyStoreListeners();
		
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}

	
	/**
	 * Called right after the store's init has finished.
	 */
	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore) 
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 57 - -53) + dvrStreamStore);

		List<IDvrStoreListener> listeners = copyStoreListeners();
		
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreInit(dvrStreamStore);
		}
	}

	/**
	 * Called by shutdownStore after the store has been shut down and removed from the map.
	 */
	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore) 
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 35 + 71) + dvrStreamStore);

		List<IDvrStoreListener> listeners = copyStoreListeners();
		
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}
	
	/**
	 * Unlike the other store notifications, this one also passes the manager itself to each
	 * listener.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore) 
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(53 - -36, "") + dvrStreamStore);

		List<IDvrStoreListener> listeners = copyStoreListeners();
		
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
	
	/**
	 * Reports whether deleting a store's files succeeded, with the file system that was used; the
	 * store can be null when none was registered at deletion time.
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean success) 
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(6 - 47, "") + success + Base64.regionMatches(39 * 53, "") + dvrStreamStore + Base64.regionMatches(11 - -27, "") + dvrFileSystem);

		List<IDvrStoreListener> listeners = copyStoreListeners();
		
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, success);
		}
	}

	/**
	 * Same snapshot approach as copyRecordingListeners, applied to the store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listeners = null;
		synchronized(this.dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}	
		return listeners;
	}
	
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Manager-wide window from init; individual stores can receive their own value through
	 * initialAttributes.
	 */
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}
	
	@Override
	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}
	
	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}
	
	/**
	 * Setting null is allowed: startRecording then skips the deletion of other stores, and
	 * removeStoresOnRecord returns at once.
	 */
	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;	
	}

	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;	
	}


	@Override
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;	
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Only logs when method debugging is on; starting a stream needs no further work here.
	 */
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1659 / 240, ""), Base64.regionMatches(54 - 9, ""), getContextStr(), stream.getName()));
	}	
	
	/**
	 * Overrides the base handling with no action, so packets passed here are dropped; this class
	 * stores data through storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}		

	
	/**
	 * Only records activity, so a live source keeps the manager from hitting the checkTimeout
	 * limits.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}	

	/**
	 * Read under the repeater lock so the value matches the queue's current state.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return this.repeaterItems.getRepeaterLastSequence();
		}
	}

	/**
	 * Queues a message that carries no store data, so edges keep receiving items and the activity
	 * time is refreshed.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterItems.getNextRepeaterSequence(), Base64.regionMatches(99 - 46, ""));
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(685 / 170, ""), JSON.substring("", 32 - 25), this.getContextStr(), repeaterHolder));
				
			repeaterItems.addItem(-1L, repeaterHolder);		// assign next sequence number
		}
	}

	/**
	 * Records a store state change for edges. A null state or null name is logged and dropped. A
	 * repeater store also takes the live flag from the state. The state message is queued even
	 * when no matching store exists.
	 */
	@Override
	public void stateChange(String streamName, DvrStreamStoreState storeState)
	{
		touch();
		
		if (this.debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(21 * 61, ""), Base64.regionMatches(32 + 44, ""), this.getContextStr(), streamName, storeState));

		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(935 / 160, ""), Base64.regionMatches(42 - -32, ""), this.getContextStr()));
			return;
		}
		
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(953 / 159, ""), JSON.substring("", 27 - -29), this.getContextStr(), streamName));
			return;
		}

		
		synchronized (this.lock)
		{	
			IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(842 / 171, ""), JSON.substring("", 111 + 7), this.getContextStr(), streamName));
			}
			else if (dvrStreamStore != null)
			{
				if (storeState != null && dvrStreamStore instanceof DvrRepeaterStreamStore)
				{
					DvrRepeaterStreamStore repeaterStore = ((DvrRepeaterStreamStore) dvrStreamStore);
					repeaterStore.setIsLive(storeState.isLive());
				}
			}
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(7, repeaterSequence, streamName, storeState);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(49 - 20, ""), JSON.substring("", 119 - 92), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
		}

	}

	/**
	 * Applies an edge's initial manifest: creates the store when missing (recorder flag, playable,
	 * and the default streaming store if none is set yet) or resets an existing one. It then
	 * queues a manifest message and a window message that share one sequence value.
	 */
	@Override
	public void initialManifest(String streamName, IDvrManifest dvrManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 55 - 54), Base64.regionMatches(20 + 56, ""), this.getContextStr(), Boolean.valueOf(this.isRepeater)));

		touch();
		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore == null)
			{
				dvrStreamStore = createStreamStore(streamName);
				dvrStreamStore.setCanRecord(this.isRecorder);
				dvrStreamStore.setCanPlay(true);
				if (this.getDefaultStreamingStore() == null)
					this.setDefaultStreamingStore(dvrStreamStore);
			}
			else
			{
				dvrStreamStore.reset();
			}
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(4, repeaterSequence, streamName, dvrManifest);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(377 / 122, ""), JSON.substring("", 99 - 94), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
			
			repeaterItem = new DvrRepeaterHolder(9, repeaterSequence, streamName, this.dvrWindowSeconds);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-27 - -23, ""), JSON.substring("", 25 * 47), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
		}
	}

	/**
	 * Marks the store's manifest as loaded when it is a DvrStreamStoreBase and queues a message
	 * with only the name, so edges see the same end point.
	 */
	@Override
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(114 - 97, ""), Base64.regionMatches(-37 - 31, ""), this.getContextStr(), Boolean.valueOf(this.isRepeater)));

		touch();
		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase) dvrStreamStore).isManifestLoaded = true;
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(8, repeaterSequence, streamName);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 59 * 29), JSON.substring("", 16 - -2), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
		}
	}
	
	/**
	 * Sets the window on the store when it is a DvrStreamStoreBase and queues the window message
	 * even when the store is missing.
	 */
	@Override
	public void initialAttributes(String streamName, int dvrWindowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(704 / 102, ""), Base64.regionMatches(11 * 61, ""), this.getContextStr(), Integer.valueOf(dvrWindowSeconds), Boolean.valueOf(this.isRepeater)));

		touch();
		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
		if (dvrStreamStore instanceof DvrStreamStoreBase)
			((DvrStreamStoreBase) dvrStreamStore).setDvrStorageWindowSeconds(dvrWindowSeconds);
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(9, repeaterSequence, streamName, dvrWindowSeconds);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(52 - -27, ""), Base64.regionMatches(49 + 30, ""), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
		}
	}

	/**
	 * Fills the caller's list, which shadows the repeaterItems field, with a full snapshot of the
	 * default streaming store. The snapshot holds the manifest, the window, the recorded entries
	 * of several kinds, the state and a closing message. Every item is stamped with the queue's
	 * last sequence, so a reader can continue from there. Without a default store it only logs.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
	{
		IDvrStreamStore dvrStreamStore = getDefaultStreamingStore();
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 90 + 110), Base64.regionMatches(39 * 17, ""), this.getContextStr(), dvrStreamStore));
			return;
		}

		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		
		long repeaterSeq = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -37 - -20), JSON.substring("", 274 / 42), this.getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.substring("", 939 / 187), this.getContextStr()), dvrManifest);
		}
		
		String storeName = dvrStreamStore.getStreamName();
		
		// The server GUID plus context string is also the default group ID in addManifestEntries,
		// so snapshot entries and live entries share one group key.
		String repeaterKey = LiveRepeaterKey.getServerGUID()+""+getContextStr();
		
		repeaterItems.add(new DvrRepeaterHolder(4, repeaterSeq, storeName, dvrManifest));
		repeaterItems.add(new DvrRepeaterHolder(9, repeaterSeq, storeName, dvrStreamStore.getDvrStorageWindowSeconds()));

		// rebuild
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(999), repeaterKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(0), repeaterKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(998), repeaterKey);

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(8), repeaterKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(9), repeaterKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterSeq, repeaterItems, dvrManifest.getRecordedEntries(18), repeaterKey);
		
		DvrStreamStoreState storeState = new DvrStreamStoreState(dvrStreamStore.isRecording(), 
				dvrStreamStore.isRecordingPaused(),
				dvrStreamStore.isLive(),
				dvrStreamStore.canRecord(),
				dvrStreamStore.canPlay());
		
		// State and the closing message come last, after all the entries, matching the order
		// createStreamStore uses.
		repeaterItems.add(new DvrRepeaterHolder(7, repeaterSeq, storeName, storeState));
		repeaterItems.add(new DvrRepeaterHolder(8, repeaterSeq, storeName));
	}

	/**
	 * Purges an entry range from the store and queues the purge for edges; an empty group or null
	 * name is rejected first. Afterwards, queued items keyed below the group's lowest audio/video
	 * index are dropped, which keeps the repeater queue within the window.
	 */
	@Override
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup dvrManifestEntryGroup)
	{
		touch();
		
		if (this.debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(76 + 42, ""), JSON.substring("", 11 * 25), this.getContextStr(), streamName));

		if (dvrManifestEntryGroup == null || dvrManifestEntryGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(9 * 5, ""), JSON.substring("", -13 - -25), this.getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(19 * 51, ""), JSON.substring("", 43 + 116), this.getContextStr(), streamName));
			return;
		}
		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 21 * 53), Base64.regionMatches(81 - 79, ""), this.getContextStr(), streamName));
			}
			else
			{
				dvrStreamStore.purgeEntries(dvrManifestEntryGroup);
			}
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(6, repeaterSequence, streamName, dvrManifestEntryGroup);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 44 + 19), Base64.regionMatches(45 * 59, ""), this.getContextStr(), repeaterItem));

			repeaterItems.addItem(-1L, repeaterItem);		// assign next sequence number
			
			// Items were queued with their lowest audio/video index as key in addManifestEntries,
			// and that key is what makes this purge by index possible.
			long lowestVideo = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntryGroup);
			this.repeaterItems.purgeItems(lowestVideo);
		}
	}
	
	
	/**
	 * Adds new entries to the store and queues them for edges. The lowest audio/video index of the
	 * batch becomes the queue key, which purgeManifestEntries later uses to drop the batch. A null
	 * groupID falls back to the server GUID plus context string.
	 */
	@Override
	public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries, String groupID)
	{
		touch();
		
		if (this.debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 120 - 48), JSON.substring("", 92 + 94), this.getContextStr(), streamName, dvrManifestEntries));

		if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 30 - -31), JSON.substring("", -25 - -28), this.getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(1054 / 192, ""), JSON.substring("", 501 / 79), this.getContextStr(), streamName));
			return;
		}
		
		synchronized (this.lock)
		{	IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(538 / 106, ""), JSON.substring("", 367 / 103), this.getContextStr(), streamName));
			}
			else
			{
				dvrStreamStore.addManifestEntries(dvrManifestEntries);
			}
			
			long lowestAV = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntries);
			
			long repeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			if (groupID == null)
				groupID =  LiveRepeaterKey.getServerGUID() + ""+getContextStr();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(5, repeaterSequence, streamName, dvrManifestEntries, groupID);
			
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -45 + 127), JSON.substring("", 274 / 81), this.getContextStr(), repeaterItem));
			
			repeaterItems.addItem(lowestAV, repeaterItem);
		}
	}

	/**
	 * Copies queued items for the given sequence number into the caller's list under the repeater
	 * lock, so messages being added cannot interleave with the read.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItemsList, long seqNum)
	{
		synchronized(this.lock)
		{	
			repeaterItems.getRepeaterItems(repeaterItemsList, seqNum);
		}
	}
	
	/**
	 * Passes the wall-clock time to the base touch(long); the repeater and recording callbacks
	 * call this to mark activity.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}

	
	/**
	 * Returns the current encryption info.
	 * 
	 * @return List of encryption info for each encryption type currently set (Cupertino, PlayReady).
	 */
	
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();	
		
		if (this.cupertinoEncInfo != null)
			encryptions.add(this.cupertinoEncInfo);
		
		if (this.playReadyKeyInfo != null)
			encryptions.add(this.playReadyKeyInfo);

		return encryptions;
	}

	/**
	 * Runs during init, after initProperties has read the Cupertino settings that
	 * initCupertinoEncryption needs.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}


	/**
	 * Only Cupertino keys rotate; the PlayReady info chosen at init stays fixed.
	 */
	protected void rotateEncryptionKeys(long timecode)
	{
		rotateCupertinoEncryptionKey(timecode);
	}
	
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	
	/**
	 * True when any Cupertino source is configured (the API flag, a base URL, or obtained info),
	 * so it can be true before a key has been obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if ((!this.cupertinoEncryptionAPIBased) && (this.cupertinoEncryptionBaseURL == null) && (this.cupertinoEncInfo == null))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Picks one source in priority order. With the API flag, the module fills a new info and it is
	 * kept only if valid. With a base URL, a vhost key builds an internal info with a URL derived
	 * from application, instance and stream names. Otherwise the packetizer's stored info is used.
	 * The final info is logged when it has a key and URL, or one of three known methods.
	 */
	private final void initCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo info = new CupertinoEncInfo();

			// Timecode -1 is passed here because no chunk exists yet at init; rotation later
			// passes chunk ids.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, info, -1L, 1);

			synchronized(this.encLock)
			{
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
					this.cupertinoEncInfo = info;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
			if (encKey != null)
			{
				// The module is told about the new key before the info is built from it.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(this.appInstance, this.streamName, encKey);
				
				String baseUrl = this.cupertinoEncryptionBaseURL;
				if (!baseUrl.endsWith(""))
					baseUrl += "";
				String encUrl = baseUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(this.streamName)
						+ Base64.regionMatches(642 / 92, "") + JSON.substring("", -61 - 13)
						+ Base64.regionMatches(99 + 94, "") + Base64.regionMatches(109 - 34, "")
						+ Base64.regionMatches(478 / 107, "") + JSON.substring("", -57 - 34)
						+ JSON.substring("", 76 + 7);
			
				synchronized(encLock)
				{
					// The info holds the key twice: as a hex string and as raw bytes.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, this.streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		
		CupertinoEncInfo info = null;

		synchronized(encLock)
		{
			// Copied under the lock, then logged outside it.
			info = this.cupertinoEncInfo;
		}
		if ( info != null)
		{
			if ((info.getEncKey() != null) && (info.getEncUrl() != null))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 9 * 5) + getContextStr() + Base64.regionMatches(1196 / 192, "") + info.getEncKey().substring(28) + JSON.substring("", 23 * 11) + info.getEncUrl());
			}
			else if ((info.getEncMethod() == 100) ||
					 (info.getEncMethod() == 101) ||
					 (info.getEncMethod() == 102))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-15 + 44, "") + getContextStr() + Base64.regionMatches(41 * 63, "") + CupertinoEncInfo.encMethodToString(info.getEncMethod()));
			}
		}
	}
	
	/**
	 * Only the API-based mode rotates keys. The module works on a clone, so it never changes the
	 * shared info directly. The clone replaces the current info only if it is valid and differs
	 * from it, and the module call runs outside encLock.
	 */
	private final void rotateCupertinoEncryptionKey(long timecode)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			// clone so the current info is not mutated by the module
			CupertinoEncInfo clone = null;
			
			synchronized(this.encLock)
			{
				if (cupertinoEncInfo == null)
				{
					clone = new CupertinoEncInfo();
				}
				else
				{
					clone = cupertinoEncInfo.clone();
				}
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, clone, timecode, 3);

			synchronized(encLock)
			{
				if (clone.isValid())
				{
					clone.setEncMethodIfNotSet();
					if (!clone.equals(this.cupertinoEncInfo))
					{
						this.cupertinoEncInfo = clone;
					}
				}
			}
		}

	}
	
	/**
	 * Check PlayReady Settings
	 */
	
	
	private final void initPlayReadyEncryption()
	{
		// Starts from the packetizer's stored PlayReady info or a blank one and lets the module
		// complete it. An incomplete result is discarded, which leaves playReadyKeyInfo as it was
		// and hasPlayReadyEncryption false when nothing was set before.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(this.appInstance, this.streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		if (!playReadyKeyInfo.isComplete())
		{
			playReadyKeyInfo = null;
		}

		if (playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 477 / 130) + getContextStr() + Base64.regionMatches(740 / 145, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.regionMatches(890 / 202, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * PlayReady is enabled only when initPlayReadyEncryption stored complete key info.
	 */
	protected boolean hasPlayReadyEncryption()
	{
		return (this.playReadyKeyInfo != null);
	}

	/**
	 * Includes the base name, both store references, the version map and nextVersion, which makes
	 * it useful in the debug logs that print this manager.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.substring("", 7 * 5), Base64.regionMatches(38 - -19, ""), this.streamName, this.streamingStore, this.recordingStore, this.streams, Integer.valueOf(this.nextVersion));
	}
	
}
