/*
 * Holds the settings for segmented HTTP streaming in one application instance, and passes VOD
 * lifecycle events on to registered listeners. init runs after super.init. It reads each setting
 * from the application properties, falling back to the field's current value, then derives
 * calculatePlaylistBitrates and the tri-state overrides. Each notify method copies the listener
 * set under its lock, then calls every listener outside the lock, logging any exception so later
 * listeners still run. Chunk-fill events are routed by rendition type and by which listener
 * interface each listener implements. getCodecStringFormatId and isFloatingPointDurations fall
 * back to rules based on extXVersion unless a property overrode them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Most of these defaults seed the matching fields below, and init replaces a field only when
	 * the properties lookup returns something other than its current value.
	 */
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 100;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;

	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	public static final boolean DEFAULT_SETPLAYLISTNAMETOSTREAMNAME = true;
	public static final boolean DEFAULT_ONCHUNKSTARTRESETCOUNTER = true;

	public static final boolean DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST = true;
	public static final boolean DEFAULT_ENABLEEXTXALLOWCACHE = true;
	public static final boolean DEFAULT_ENABLEAVERAGEBANDWIDTH = false;
	public static final boolean DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS = false;
	
	/**
	 * extXVersion starts at EXTXVERSIONDEFAULT (3), and the derived getters compare against it:
	 * isFloatingPointDurations tests >= 3 and getCodecStringFormatId tests < 4.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSION6 = 6;
	public static final int EXTXVERSION7 = 7;
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;					// turn on or off changing the bit-rate for playlists based on calculated bitrates
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	/**
	 * init overwrites this with the OR of the two use-calculated flags, so this initial value only
	 * lasts until init runs.
	 */
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;														// turn on or off codec calculations
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;												// turn on or off resolution calculations
	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	/**
	 * Changing this shifts the results of getCodecStringFormatId and isFloatingPointDurations
	 * whenever their override fields are still 0.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	private boolean onChunkStartResetCounter = DEFAULT_ONCHUNKSTARTRESETCOUNTER;

	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;

	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
	/**
	 * Starts as null and is passed as the fallback to the property lookup in init, so callers of
	 * getPlaylistHostDomain must allow for null.
	 */
	private String playlistHostDomain = null;
	/**
	 * These string fields get their initial values from helper calls when the object is built;
	 * init may then replace each one from the properties.
	 */
	private String playlistHostProtocol = Base64.regionMatches(67 + 60, "");
	private String cacheControlPlaylist = Base64.regionMatches(958 / 155, "");
	private String cacheControlEncKey = JSON.substring("", 63 - 61);
	private String cacheControlMediaChunk = JSON.substring("", 19 * 37);
	private String chunklistName = Base64.regionMatches(9 * 63, "");
	private String subtitleListName = Base64.regionMatches(1 - 54, "");
	private String subtitleChunkListName = JSON.substring("", 39 - 10);
	private String subtitleGroupName = Base64.regionMatches(39 + 46, "");
	/**
	 * The four fields from here on start as null and use null as their lookup fallback, so their
	 * getters can return null.
	 */
	private String closedCaptionValue = null;
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	private int floatingPointDurationsOverride = 0;		// 0 - set on EXT-X-VERSION, 1 - always on (true) and -1 - always off (false)
	private int codecStringFormatId = 0;				// 0 - set on EXT-X-VERSION (1 below version 4, 2 otherwise)
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	private int vodPlaylistAllowCaching = 0;			// 0 = unset, -1 = set to no, 1 = set to yes
	private boolean setPlaylistNameToStreamName = DEFAULT_SETPLAYLISTNAMETOSTREAMNAME;
	private int playlistProgramId = -1;
	
	private boolean enableExtXVersionInMasterPlaylist = DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST;
	private boolean enableExtXAllowCache = DEFAULT_ENABLEEXTXALLOWCACHE;
	private boolean enableAverageBandwidth = DEFAULT_ENABLEAVERAGEBANDWIDTH;
	private boolean enableExtXIndependentSegments = DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS;
	
	/**
	 * Being a HashSet, it keeps a listener registered twice as one entry and notifies in no fixed
	 * order; every access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base initialisation runs first; every setting below is then read from
		// getProperties().
		super.init(appInstance, item);
		WMSProperties properties = getProperties();
		
		// Each lookup passes the field's current value as the fallback, so a field whose key is
		// missing keeps its initialiser or inherited value.
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.regionMatches(29 * 9, ""), maxHTTPSessionsPerTCPSession);

		// Bitrate settings: the two defaults, the two calculated maxima and the adjustment factor,
		// all read as ints.
		defaultVideoBitrate = properties.getPropertyInt(JSON.substring("", 389 / 89), defaultVideoBitrate);
		maxCalculatedVideoBitrate = properties.getPropertyInt(JSON.substring("", 511 / 121), maxCalculatedVideoBitrate);
		defaultAudioBitrate = properties.getPropertyInt(JSON.substring("", -103 + 110), defaultAudioBitrate);
		maxCalculatedAudioBitrate = properties.getPropertyInt(JSON.substring("", -7 - -18), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = properties.getPropertyInt(JSON.substring("", 146 / 38), bitrateAdjustmentFactor);

		// Boolean switches for playlist building, relative URLs, naming and event delivery, each
		// falling back to its current value.
		autoCreateMultibitratePlaylist = properties.getPropertyBoolean(JSON.substring("", 21 * 13), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = properties.getPropertyBoolean(Base64.regionMatches(61 * 33, ""), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = properties.getPropertyBoolean(JSON.substring("", 290 / 82), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = properties.getPropertyBoolean(JSON.substring("", 54 - 44), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = properties.getPropertyBoolean(Base64.regionMatches(1329 / 200, ""), relativePlaylistPlaylists);
		relativePlaylistItems = properties.getPropertyBoolean(JSON.substring("", 8 - -21), relativePlaylistItems);
		setPlaylistNameToStreamName = properties.getPropertyBoolean(Base64.regionMatches(-38 - -21, ""), setPlaylistNameToStreamName);
		enableOnEncKey = properties.getPropertyBoolean(Base64.regionMatches(23 * 11, ""), enableOnEncKey);
		enableDataEvents = properties.getPropertyBoolean(JSON.substring("", -46 - -9), enableDataEvents);
		onChunkStartResetCounter = properties.getPropertyBoolean(JSON.substring("", 9 - -36), onChunkStartResetCounter);
		
		calculateCodecs = properties.getPropertyBoolean(Base64.regionMatches(6 - 61, ""), calculateCodecs);
		calculateResolution = properties.getPropertyBoolean(JSON.substring("", 88 + 74), calculateResolution);
		preciseStartValue = properties.getPropertyBoolean(JSON.substring("", 702 / 105), preciseStartValue);
		// Host domain and protocol strings used when building playlists, plus the program id and
		// the three playlist-type strings.
		playlistHostDomain = properties.getPropertyStr(Base64.regionMatches(7 * 7, ""), playlistHostDomain);
		playlistHostProtocol = properties.getPropertyStr(JSON.substring("", 23 + 114), playlistHostProtocol);
		playlistProgramId = properties.getPropertyInt(JSON.substring("", 41 - 57), playlistProgramId);
		dvrPlaylistType =  properties.getPropertyStr(Base64.regionMatches(83 - 41, ""), dvrPlaylistType);
		livePlaylistType =  properties.getPropertyStr(Base64.regionMatches(-35 - -64, ""), livePlaylistType);
		vodPlaylistType =  properties.getPropertyStr(Base64.regionMatches(497 / 95, ""), vodPlaylistType);
		
		// Cache-control strings for playlists, encryption keys and media chunks; each keeps its
		// initial value when its key is absent.
		cacheControlPlaylist = properties.getPropertyStr(JSON.substring("", 63 - 44), cacheControlPlaylist);
		cacheControlEncKey = properties.getPropertyStr(Base64.regionMatches(20 - 3, ""), cacheControlEncKey);
		cacheControlMediaChunk = properties.getPropertyStr(JSON.substring("", 80 - 5), cacheControlMediaChunk);
		
		// These two values are inherited fields of the base class, set here alongside this class's
		// own settings.
		cacheControlStatus4xx = properties.getPropertyStr(JSON.substring("", 26 + 126), cacheControlStatus4xx);
		// This lookup reads the inherited properties field directly instead of the local taken
		// from getProperties().
		responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.regionMatches(570 / 99, ""), responseOnIncompleteChunk);

		chunklistName = properties.getPropertyStr(JSON.substring("", 80 - 1), chunklistName);
		subtitleListName = properties.getPropertyStr(JSON.substring("", 18 + 85), subtitleListName);
		subtitleChunkListName = properties.getPropertyStr(JSON.substring("", 9 * 57), subtitleChunkListName);
		subtitleGroupName = properties.getPropertyStr(Base64.regionMatches(17 * 59, ""), subtitleGroupName);
		
		closedCaptionValue = properties.getPropertyStr(JSON.substring("", 123 - 27), closedCaptionValue);
		
		// Read before the derived getters are ever used; with no override, version 3 yields codec
		// format 1 and floating durations true.
		extXVersion = properties.getPropertyInt(JSON.substring("", 72 - 21), extXVersion);

		enableExtXVersionInMasterPlaylist = properties.getPropertyBoolean(Base64.regionMatches(120 + 101, ""), enableExtXVersionInMasterPlaylist);
		enableExtXAllowCache = properties.getPropertyBoolean(Base64.regionMatches(3 * 47, ""), enableExtXAllowCache);
		enableAverageBandwidth = properties.getPropertyBoolean(JSON.substring("", 963 / 141), enableAverageBandwidth);
		enableExtXIndependentSegments = properties.getPropertyBoolean(Base64.regionMatches(2 - -53, ""), enableExtXIndependentSegments);
		
		packetizeAllStreamsAsTS = properties.getPropertyBoolean(JSON.substring("", 3 - -8), packetizeAllStreamsAsTS);
		
		// Derived after both flags are read, e.g. video true and audio false gives true, and only
		// both false gives false; later calls to the two setters do not recompute it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		// Tri-state: when the checked key is present, a boolean read (fallback false) is stored as
		// 1 or -1; when it is absent the field stays 0 (unset).
		if (properties.containsKey(JSON.substring("", 51 * 59)))
			vodPlaylistAllowCaching = properties.getPropertyBoolean(Base64.regionMatches(582 / 106, ""), false) ? 1 : -1;
		// Same tri-state scheme for the duration override; leaving it at 0 lets
		// isFloatingPointDurations follow extXVersion.
		if (properties.containsKey(JSON.substring("", 1213 / 231)))
			floatingPointDurationsOverride = properties.getPropertyBoolean(JSON.substring("", -2 - -30), false) ? 1 : -1;

		// Only a present key moves codecStringFormatId off 0; the lookup's fallback is
		// DEFAULT_CUPERTINOCODECSTRINGFORMATID (1), not the current field value.
		if (properties.containsKey(JSON.substring("", 29 * 5)))
			codecStringFormatId = properties.getPropertyInt(Base64.regionMatches(3 * 29, ""), DEFAULT_CUPERTINOCODECSTRINGFORMATID);
		
		// add HTTP headers provided in properties
		String httpheaders = properties.getPropertyStr(JSON.substring("", -7 - -24), null);
		// A null result means no header setting is configured, and userHTTPHeaders is left as it
		// was.
		if (httpheaders != null)
		{
			// The header string is expanded into a map, and putAll replaces any entry already in
			// userHTTPHeaders with the same name.
			Map<String, String> globalHeaders = expandHTTPHeadersStr(httpheaders);
			userHTTPHeaders.putAll(globalHeaders);
		}
		
		// When present, this string is handed to addQueryStrRemoveStr; when absent nothing is
		// registered.
		String removeQueryStrKeys = properties.getPropertyStr(Base64.regionMatches(829 / 120, ""), null);
		if (removeQueryStrKeys != null)
			this.addQueryStrRemoveStr(removeQueryStrKeys);
	}
	
	/**
	 * Adding a listener that is already registered leaves the set unchanged, because HashSet
	 * ignores duplicates.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);
		}
	}
	
	/**
	 * Returns true only if the listener was registered; it shares the set's lock with add and
	 * copy.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Returns a snapshot list, or null (not an empty list) when no listeners are registered, so
	 * every caller checks for null. Looping over the copy lets callbacks add or remove listeners
	 * without a ConcurrentModificationException, and the lock is not held while callbacks run.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				rcap = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return rcap;
	}

	/**
	 * Forwards onCreate to each listener in the snapshot; an exception from one is logged and the
	 * loop moves on to the next.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				try
				{
					vodActionListener.onCreate(index, appContext, httpSession, encType, encKeyFileName, encKeyData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.substring("", 670 / 126), e);
				}
			}
		}		
	}

	/**
	 * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, forwarding onInit with
	 * identical arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				try
				{
					vodActionListener.onInit(index, appContext, httpSession, encType, encKeyFileName, encKeyData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(-50 - -52, ""), e);
				}
			}
		}		
	}

	/**
	 * Same pattern, forwarding onOpen; a listener that throws does not stop the others.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				try
				{
					vodActionListener.onOpen(index, appContext, httpSession, encType, encKeyFileName, encKeyData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.substring("", 40 + 69), e);
				}
			}
		}		
	}
	
	/**
	 * Same pattern, forwarding onIndex with the index, contexts and encryption values unchanged.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				try
				{
					vodActionListener.onIndex(index, appContext, httpSession, encType, encKeyFileName, encKeyData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.substring("", 123 - 110), e);
				}
			}
		}
	}

	/**
	 * rendition is queried outside the try blocks, so it must be non-null whenever at least one
	 * listener is registered. Per listener, up to two callbacks run, each in its own try, so a
	 * failure in the first still lets the second run.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				// The boolean form of onFillChunkStart goes only to audio-only or audio+video
				// renditions, with true for audio-only and false for audio+video; other rendition
				// types skip it.
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						vodActionListener.onFillChunkStart(index, indexItem, chunk, (rendition.isAudioOnly()));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(58 - -8, ""), e);
					}
				}
				
				// IHTTPStreamerCupertinoVODActionNotify3 listeners get the rendition form for
				// every rendition type, so for an audio+video rendition such a listener receives
				// both calls, boolean form first.
				if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionListener).onFillChunkStart(index, indexItem, chunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(-63 - 50, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart for the end of a chunk fill, with the same routing
	 * by rendition type and interface.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				// As at chunk start, only audio-only or audio+video renditions reach the boolean
				// onFillChunkEnd.
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						vodActionListener.onFillChunkEnd(index, indexItem, chunk, (rendition.isAudioOnly()));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(239 / 75, ""), e);
					}
				}
				
				// Rendition-level end callback, sent for every rendition type to
				// IHTTPStreamerCupertinoVODActionNotify3 listeners.
				if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionListener).onFillChunkEnd(index, indexItem, chunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.substring("", 1386 / 250), e);
					}
				}
			}
		}
	}
	
	/**
	 * Data packets go only to listeners implementing IHTTPStreamerCupertinoVODActionNotify2 or
	 * IHTTPStreamerCupertinoVODActionNotify3; a listener implementing neither receives nothing
	 * here.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						// The type test sits inside the rendition check, so
						// IHTTPStreamerCupertinoVODActionNotify2 listeners see packets only for
						// audio-only or audio+video renditions.
						if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)vodActionListener).onFillChunkDataPacket(index, indexItem, chunk, (rendition.isAudioOnly()), dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.substring("", 50 - 40), e);
					}
				}
				
				// IHTTPStreamerCupertinoVODActionNotify3 listeners get the packet and ID3 frames
				// for any rendition type.
				if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionListener).onFillChunkDataPacket(index, indexItem, chunk, rendition, dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(46 - -22, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * Sends onDestroy with only the index; each listener's exception is logged and the remaining
	 * listeners are still called.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> rcap = copyVODActionListeners();
		
		if (rcap != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : rcap)
			{
				try
				{
					vodActionListener.onDestroy(index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(649 / 142, ""), e);
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates, which init alone derives from this flag and the
	 * audio flag.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video setter, this leaves calculatePlaylistBitrates unchanged.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * An explicit value set here holds until init runs again, since init reassigns the field from
	 * the two flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * This pair and getMaxCalculatedAudioBitrate/setMaxCalculatedAudioBitrate read and write the
	 * same field, so the two spellings can be used interchangeably.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int bitRate)
	{
		this.maxCalculatedAudioBitrate = bitRate;
	}

	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * Writes maxCalculatedVideoBitrate, the same field as setMaxCalculatedVideoBitrate.
	 */
	public void setMaxCalulatedVideoBitrate(int bitRate)
	{
		this.maxCalculatedVideoBitrate = bitRate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * May return null when no host domain has been configured or set.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	/**
	 * Returns the value read in init, or the field's initial value when no property supplied one.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Changing the version also changes the derived results of getCodecStringFormatId and
	 * isFloatingPointDurations while their overrides are still 0.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * A non-zero id from init is returned as is and ignores the version. Unset with extXVersion 3
	 * it returns 1; unset with extXVersion 7 it returns 2.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatId == 0)
			return (extXVersion < 4) ? 1 : 2;
		return codecStringFormatId;
	}

	/**
	 * With no override and the default extXVersion of 3 this returns true. If extXVersion is set
	 * to 2 it returns false, unless the override is 1.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsOverride == 0)
			return extXVersion >= 3;
		// Any positive override means true; -1 is the only other non-zero value init stores, and
		// it means false.
		return floatingPointDurationsOverride > 0 ? true:false;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	/**
	 * The value is stored as given with no range check, so callers must keep to -1, 0 or 1 for
	 * readers to understand it.
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}

	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	/**
	 * Returns the string read in init, or null when none was configured or set.
	 */
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue()
	{
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Starts at -1 and is replaced only when init reads a different int for it or the setter is
	 * called.
	 */
	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}

	/**
	 * Null unless init read a value for it or the setter was called.
	 */
	public String getClosedCaptionValue() {
		return closedCaptionValue;
	}

	public void setClosedCaptionValue(String closedCaptionValue) {
		this.closedCaptionValue = closedCaptionValue;
	}

	public boolean isEnableExtXVersionInMasterPlaylist() {
		return enableExtXVersionInMasterPlaylist;
	}

	public void setEnableExtXVersionInMasterPlaylist(boolean enableExtXVersionInMasterPlaylist) {
		this.enableExtXVersionInMasterPlaylist = enableExtXVersionInMasterPlaylist;
	}

	public boolean isEnableExtXAllowCache() {
		return enableExtXAllowCache;
	}

	public void setEnableExtXAllowCache(boolean enableExtXAllowCache) {
		this.enableExtXAllowCache = enableExtXAllowCache;
	}

	public boolean isEnableAverageBandwidth() {
		return enableAverageBandwidth;
	}

	public void setEnableAverageBandwidth(boolean enableAverageBandwidth) {
		this.enableAverageBandwidth = enableAverageBandwidth;
	}

	/**
	 * Read in init with DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS (false) as the starting fallback.
	 */
	public boolean isEnableExtXIndependentSegments() {
		return enableExtXIndependentSegments;
	}

	public void setEnableExtXIndependentSegments(boolean enableExtXIndependentSegments) {
		this.enableExtXIndependentSegments = enableExtXIndependentSegments;
	}
}
