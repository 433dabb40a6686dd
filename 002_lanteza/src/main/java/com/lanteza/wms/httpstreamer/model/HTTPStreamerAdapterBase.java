/*
 * An abstract base for HTTP streaming adapters. It covers request filtering, session lookup and
 * creation, session validation through the application's connection counter, stream setup,
 * stream-name resolution, DVR store lookup and byte-range response writing. A host is expected to
 * call setProperties, setHTTPStreamerItem and setVHost before init(), because init() reads the
 * item and the virtual host and caches the shared session lock. A request typically flows through
 * getHTTPStreamerAppContext, then getOrCreateSession, then markSessionValid, which creates and
 * initializes the session's stream, and finally setResponseBody. Session creation and validation
 * both synchronize on the one registry-wide lock, while connection-counter calls take the virtual
 * host's application write lock inside that.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";		
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";

	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";

	public static final String DATEFORMAT = "";
		
	/**
	 * Holds adapter settings; setProperties merges into this instance rather than replacing it,
	 * and init() reads timeouts and stream types from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Must be set before init(), which reads the filter, packetizer, repeater and adapter name
	 * from it, and before getIdleFrequency is called.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	
	/**
	 * Built by init() from the request filter and scanned in order by canHandle; with no filters
	 * canHandle answers false for every name.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	
	protected String liveStreamPacketizer = null;			// pre-configured packetizer to deliver live streams
	protected String liveStreamRepeater = null;				// pre-configured MediaCaster delivering live streams

	/**
	 * The DVR packetizer and repeater names are fixed when the object is built; isDvr, isRepeater,
	 * startDvrRepeat and markSessionValid all test or apply this pair.
	 */
	protected String dvrPacketizer = Base64.regionMatches(71 - 53, "");				// pre-configured packetizer to deliver a DVR stream
	protected String dvrRepeater = JSON.substring("", 88 - 49);					// pre-configured MediaCaster delivering a DVR stream
	
	/**
	 * Applied to a session when getOrCreateSession creates it; init() may override it from
	 * properties.
	 */
	protected int newSessionTimeout = 3000;					// not validated
	/**
	 * Replaces the new-session timeout once markSessionValid validates the session; init() may
	 * override it from properties.
	 */
	protected int validSessionTimeout = 12000;				// validated

	protected String httpStreamerAdapterName = null;
	
	protected String ID = "";
	
	/**
	 * Formats the current time in GMT with a US locale for getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.regionMatches(74 + 3, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Not assigned in this class; determineDvrStreamVersion calls it inside a try, so any
	 * exception there turns into a logged error and a null version.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a name when it
	 * builds the origin id of an edge session.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1L;
	
	/**
	 * The session registry's lock, cached by init(); getOrCreateSession and markSessionValid
	 * synchronize on it, so init() must have run before either is called.
	 */
	protected Object httpSessionLock = null;

	/**
	 * Stream types handed to createStream: markSessionValid picks the repeater one when the
	 * application instance has a live or DVR repeater configured, otherwise the base one.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * Classifies a filter pattern once, at construction, into a type and an operand, so that each
	 * match is only a switch plus one string test.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * The checks run in a fixed order: match-all first, then markers at both ends, then a
		 * leading marker, then a trailing marker. Testing both ends before either single end keeps
		 * a pattern marked at both ends from being taken as ends-with. Each marker strips one
		 * character. A pattern that fits no case is logged as a warning and keeps FILTER_UNKNOWN,
		 * so it matches nothing.
		 */
		public QuickFilter(String pattern)
		{	
			this.pattern = pattern;
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Drops one character from each end; for a six-character pattern, substring(1, 5)
				// leaves the four inner characters as the operand.
				operand = this.pattern.substring(1,this.pattern.length()-1);
			}				
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				operand = this.pattern.substring(0,this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).warn(Base64.regionMatches(893 / 156, "") + pattern);
		}
		
		/**
		 * The operand already has its markers removed, so it is compared as a plain substring,
		 * prefix or suffix of the filename.
		 */
		final boolean matches(String filename)
		{
			switch(filterType)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return filename.startsWith(operand);
				case FILTER_ENDSWITH:
					return filename.endsWith(operand);
				case FILTER_CONTAINS:
					return filename.indexOf(operand)>=0;
				// The constructor never produces FILTER_REGEX, so regex and unknown filters both
				// reject every filename.
				case FILTER_REGEX:
				case FILTER_UNKNOWN:
				default:
					return false;
			}
		}
		
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Keys in the argument overwrite existing ones and all other keys stay, so repeated calls
		// accumulate settings.
		this.properties.putAll(properties);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Order matters: filters are built first, then packetizer, repeater and name are copied from
	 * the item, then the session lock is cached. Property overrides come last and use the current
	 * field values as defaults.
	 */
	@Override
	public void init()
	{
		// process the request filter string
		if(httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if(requestFilter != null)
			{
				// Splits the filter on its separator; each piece is trimmed and empty pieces are
				// skipped, so doubled or trailing separators add no filters.
				String[] patternList = requestFilter.split(JSON.substring("", 1113 / 167));
				for(int i=0;i<patternList.length;i++)
				{
					String pattern = patternList[i].trim();
					if(pattern.length() > 0)
						filters.add(new QuickFilter(pattern));
				} 
			}
		}

		// These reads sit outside the null check above, so init() relies on httpStreamerItem
		// having been set.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();
		
		// Caches the registry lock that both session methods synchronize on; getHTTPSessionLock
		// fetches the same lock fresh instead.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties properties = getProperties();
		
		// Each lookup falls back to the field's current value, so a missing property keeps the
		// default set in the field declaration.
		newSessionTimeout = properties.getPropertyInt(JSON.substring("", 90 - 68),newSessionTimeout);
		validSessionTimeout = properties.getPropertyInt(JSON.substring("", 36 - 13),validSessionTimeout);
		
		streamTypeBaseStr = properties.getPropertyStr(JSON.substring("", 578 / 148), streamTypeBaseStr);
		streamTypeRepeaterStr = properties.getPropertyStr(JSON.substring("", -39 - -18), streamTypeRepeaterStr);
	}
	
	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String ID)
	{
		this.ID = ID;

	}
		
	/**
	 * Returns the DVR packetizer name only for playlist requests and null otherwise; the isLive
	 * argument does not affect the result.
	 */
	protected String determineDvrId(boolean isPlaylist, boolean isLive)
	{
		String packetizerName = null;
		if (isPlaylist)
			packetizerName = dvrPacketizer;
		
		return packetizerName;
	}
	
	/**
	 * Edge DVR gives 3 whatever isLive is; otherwise live gives 1 and non-live gives 2. For
	 * example, isLive=true with isEdgeDvr=false yields 1. markSessionValid passes its isBlocking
	 * flag as isLive.
	 */
	protected int determineSessionType(boolean isLive, boolean isEdgeDvr)
	{
		int sessionType;
		if (isEdgeDvr)
			sessionType = 3;
		else
			sessionType = isLive ? 1 : 2;
		
		return sessionType;
	}

	/**
	 * True only when both hold: some query key, upper-cased, equals the DVR key, and the instance
	 * has either the DVR packetizer or the DVR repeater configured. A null instance returns false
	 * before the query map is read.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryStr)
	{
		if(appInstance == null)
			return false;
		
		boolean isDvrPacketizerConfigured = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeaterConfigured = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isDVRQuery = false;
		String test;
		for(String key : queryStr.keySet())
		{        				
			test = key.toUpperCase();
			if(test.equals(JSON.substring("", 39 * 63)))
			{
				isDVRQuery = true;
				break;
			}
		}
		
		return ((isDVRQuery) && (isDvrPacketizerConfigured || isDvrRepeaterConfigured));
	}
	
	/**
	 * Builds a new map that omits the DVR key, compared upper-cased, and leaves the caller's map
	 * untouched; the remaining keys keep their original case.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryStr)
	{
		Map<String, String> queryStrNoDvr = new HashMap<String, String>();
		String test = null;
		for(String key : queryStr.keySet())
		{
			test = key.toUpperCase();
			if(!test.equals(Base64.regionMatches(57 * 11, "")))
			{
				queryStrNoDvr.put(key, queryStr.get(key));
			}
		}		

		return queryStrNoDvr;		
	}
	
	/**
	 * Returns a DVR Stream version from the session or determine and add to the session
	 * @param storeManager The stream manager
	 * @param session Current session
	 * @param streamName The streamName
	 * @return String The stream version
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager storeManager, IHTTPStreamerSession session, String streamName)
	{
		// With no session or no DVR info, the version is looked up fresh on every call and not
		// cached.
		String streamVersion = null;
		
		DvrSessionInfo dvrSessionInfo = null;
		if(session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		
		if (dvrSessionInfo != null) // session present
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		
		if (streamVersion == null)
		{
			// Passes a null query map, so determineDvrStreamVersion only returns the version and
			// writes nothing back.
			streamVersion = determineDvrStreamVersion(null, storeManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}
		
		return streamVersion;
	}
	
	/**
	 * On success with a non-null map, it also records the version in queryStr, keyed by stream
	 * name. Any exception is logged with the store's context and the stream name, and null is
	 * returned.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryStr, IDvrStreamManager store, String streamName)
	{
		String streamVersion = null;
		
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(store, streamName);
			if (streamName != null && streamVersion != null && queryStr != null)
				queryStr.put(streamName, streamVersion);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(111 + 95, ""), JSON.substring("", 930 / 166), store.getContextStr(), streamName), ex);
		}

		return streamVersion;
	}


	/**
	 * Live means the instance has either the live packetizer or the live repeater configured; both
	 * names are tested through the same containsLiveStreamPacketizer call.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{

		boolean liveFlag = false;

		boolean isLiveStreamPacketizerConfigured = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isLiveStreamRepeaterConfigured = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);

		liveFlag = (isLiveStreamPacketizerConfigured || isLiveStreamRepeaterConfigured);

		return liveFlag;
	}	
	
	/**
	 * True when either the live repeater or the DVR repeater is configured on the instance;
	 * markSessionValid uses this to choose the stream type and whether to restart the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isLiveStreamRepeaterConfigured = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isDvrStreamRepeaterConfigured = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		return (isLiveStreamRepeaterConfigured || isDvrStreamRepeaterConfigured);
	}	
	
	/**
	 * Stops at the first matching filter; filters are tried in the order they appeared in the
	 * request filter string.
	 */
	@Override
	public boolean canHandle(String filename)
	{
		boolean canHandle = false;
		for(QuickFilter filter : filters)
		{
			if(filter.matches(filename))
			{
				canHandle = true;
				break;
			}
		}
		return canHandle;
	}

	/**
	 * Does nothing when the application context has no repeater MediaCaster definition. Otherwise
	 * it passes the live packetizer and repeater pair to the MediaCaster streams. Exceptions are
	 * logged, not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppCtx, String streamName)
	{
		try
		{
			MediaCasterItem mcitem = httpAppCtx.getRepeaterMediaCasterDef();
			if (mcitem==null)
				return;
			httpAppCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mcitem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(75 + 89, ""), e);
		}
	}
	
	
	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mcitem = httpAppContext.getRepeaterMediaCasterDef();
			if (mcitem==null)
				return;
			httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mcitem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.substring("", 61 * 31), e);
		}
	}

	/**
	 * Creates a clientless stream of the given type at the next free index in the instance's
	 * stream map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
		return stream;
	}
	
	/**
	 * Splits the extension off the name, trims any trailing query part, then opens the stream and
	 * marks it playing. A MediaCaster-fed stream also gets its player reset, interrupted and
	 * restarted.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStream, String streamName, String extension, boolean isMediaCasterStream)
	{
		String queryStr = null;
		
		// decodeStreamExtension returns a two-element array: the play name at index 0 and the
		// extension at index 1.
		String[] strParts = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches(13 * 23, ""));
		String playName = strParts[0];
		String playExt = strParts[1];
		// If the first marker is present, the name is kept whole. Otherwise everything from the
		// first occurrence of the second marker onward is cut off.
		int nq = playName.indexOf(Base64.regionMatches(387 / 73, "")); 
		boolean foundMarker = (nq>=0);
		int q = playName.indexOf("");
		if (!foundMarker && (q>=0))
			playName = playName.substring(0,q);
		
		mediaStream.setOpen(true);
		mediaStream.setPlay(true);
		// queryStr is always null here, so the query part never reaches the stream.
		mediaStream.setName(playName,queryStr,playExt,extension,0.0,-1.0,1);
		mediaStream.setIsPlaying(true);
				
		IMediaStreamPlay mediaStreamPlayer = mediaStream.getPlayer();
		// The player restart runs only for MediaCaster streams and only when the stream has a
		// player; the order reset, interrupt, start is kept as written.
		if (isMediaCasterStream && (mediaStreamPlayer != null))
		{
			mediaStreamPlayer.reset(true);
			mediaStreamPlayer.interruptPlay();
			mediaStreamPlayer.startPlay();
		}
				
	}

	/**
	 * Prints each header name and value to standard output rather than the logger.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for( String key : httpRequest.getHeaderNames() )
		{
			String value = httpRequest.getHeader( key );
			System.out.println( key+""+value );
		}
	}

	/**
	 * Null or empty input yields null. Otherwise the header is split into cookies, each is trimmed
	 * and empty ones are skipped, and the first cookie with the session prefix returns everything
	 * after its first separator character. Later matches are ignored, and if no cookie qualifies
	 * the result is null.
	 */
	protected String parseSessionId(String strCookie)
	{
		String sessionId = null;

		if (strCookie==null || strCookie.length()<=0)
			return sessionId;

		String[] cookies = strCookie.split(Base64.regionMatches(355 / 118, ""));

		for (int i=0; i<cookies.length; i++)
		{
			String cookie = cookies[i].trim();
			if (cookie.length()<=0)
				continue;

			if (!cookie.startsWith(JSON.substring("", 103 + 17)))
				continue;

			int pos = cookie.indexOf("");
			if (pos < 0)
				continue;

			sessionId = cookie.substring(pos+1);
			return sessionId;
		}

		return sessionId;
	}	
		
    /**
     * Builds a key by copying ModuleConnect.lc and XORing byte i with the sinfo byte at (i+11) mod
     * its length; with a 4-byte sinfo, index 0 uses byte 3 and index 1 uses byte 0. It then calls
     * acceptConnection under the application write lock. The key is returned even if the call
     * threw, since the exception is only logged.
     */
    protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
        byte[] newConnKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);
        byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 27 * 41))).toByteArray();
        for (int i = 0; i < newConnKey.length; i++)
            newConnKey[i] ^= sinfo[(i + 11) % sinfo.length];
    	
    	WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), newConnKey);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches(76 - 45, ""), e);
		}
		finally 
		{
			appLock.writeLock().unlock();
		}
    	
    	return newConnKey;
    }
	
    /**
     * Key derivation and locking are the same as in acceptNewConnection; the counter's
     * rejectConnection receives the reject reason as well.
     */
    protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int rejectReason)
    {
        byte[] newConnKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);
        byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(823 / 158, ""))).toByteArray();
        for (int i = 0; i < newConnKey.length; i++)
            newConnKey[i] ^= sinfo[(i + 11) % sinfo.length];
    	
    	WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), rejectReason, newConnKey);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.substring("", 33 * 39), e);
		}
		finally 
		{
			appLock.writeLock().unlock();
		}
    	
    	return newConnKey;
    }

    /**
     * Same key derivation and locking as acceptNewConnection; shutdownSession passes the result to
     * verifyDisconnection.
     */
    protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
        byte[] discnctKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, discnctKey, 0, ModuleConnect.lc.length);
        byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(9 * 17, ""))).toByteArray();
        for (int i = 0; i < discnctKey.length; i++)
            discnctKey[i] ^= sinfo[(i + 11) % sinfo.length];
    	
    	WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), discnctKey);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches(-14 - 45, ""), e);
		}
		finally 
		{
			appLock.writeLock().unlock();
		}
    	
    	return discnctKey;
    }
    
    
	/**
	 * Unlike the other three connection methods, this passes an unmodified copy of
	 * ModuleConnect.lc. It returns null when the counter refuses the connection or throws, because
	 * canAccept then stays false.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	boolean canAccept = false;
        byte[] newConnKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newConnKey, 0, ModuleConnect.lc.length);
    	
    	WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
	    	canAccept = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), newConnKey);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches(-44 - 23, ""), e);
		}
		finally 
		{
			appLock.writeLock().unlock();
		}
    	
    	if (!canAccept)
    		return null;
    	
    	return newConnKey;
    }

	/**
	 * Delegates to the streamer item, so httpStreamerItem must be set.
	 */
	@Override
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}	
	
	/**
	 * Maps through MediaStreamMediaCasterUtils with a null second argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		
		return repeaterName;
	}
	
	/**
	 * Parses the name as a MediaCaster id. If the source name contains the marker, it is decoded
	 * as a URL to a stream name, and the input is kept when decoding yields null. Otherwise the
	 * source name is used as is. A parse failure is logged and the input comes back unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamNameParam)
	{
		String streamName = streamNameParam;
		
		try
		{
			MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamNameParam);
			String sourceStreamName = mediaCasterItem.getName();
			if (sourceStreamName.indexOf(JSON.substring("", 22 - -31))>=0)
			{
				String tmp = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
				if (tmp != null)
					streamName = tmp;
			}
			else
				streamName = sourceStreamName;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 57 * 51), e);
		}
		return streamName;
	}	

	/**
	 * Passes needAppContext=false, so only an application and instance that are already loaded are
	 * looked up.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String streamName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstName, streamName, false);
	}
	
	/**
	 * With needAppContext false, the lookup goes ahead only if isApplicationLoaded and
	 * isAppInstanceLoaded report true; with true, both checks are skipped. The result is null
	 * unless an instance is found that contains this adapter's name. The whole lookup runs under
	 * the virtual host's application write lock, and exceptions are logged at info level with a
	 * null result.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String streamName, boolean needAppContext)
	{
		
		IApplication application = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpAppContext = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		
		try
		{
			if(needAppContext || vhost.isApplicationLoaded(appName))
			{
				application = vhost.getApplication(appName);
				if(application != null)
				{
					if (needAppContext || application.isAppInstanceLoaded(appInstName))
						appInstance = application.getAppInstance(appInstName);
				}
				
				if((appInstance != null) && (appInstance.containsHTTPStreamer(httpStreamerAdapterName)))
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(streamName, true);
			}
		}			
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(551 / 169, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return httpAppContext;
	}
	
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, 
			IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpAppContext,
			String sessionIDOpt, String streamDomainStr, boolean isEdgeOrigin, boolean isDVR, long curTime)
	{
		// Session id priority: the caller's id, then a pending id stored on the RTMP request, and
		// for edge origin the id mapped from the origin key replaces either.
		String httpSessionIdOpt = sessionIDOpt;
		IHTTPStreamerSession httpSession = null;
		HTTPSessionGetResponse returnResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
	
		// The DVR part keeps DVR and non-DVR sessions of the same stream domain and protocol on
		// distinct origin keys.
		String liveFlagStr = isDVR ? JSON.substring("", 34 + 3) : "";
		String httpEdgeSessionIdOpt = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + liveFlagStr + "";
		
		if (httpSessionIdOpt==null && (httpRequest instanceof HTTPStreamerRequest))
		{
			// Reuses a session id left pending on the RTMP request by an earlier call; finding one
			// sets didCreate even before the registry is consulted.
			httpSessionIdOpt = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (httpSessionIdOpt != null)
				returnResponse.didCreate = true;
		}
		
		synchronized(httpSessionLock)
		{
			// For edge origin, the id comes only from the origin-key mapping, so any
			// caller-supplied id is ignored.
			if (isEdgeOrigin)
				httpSessionIdOpt = sessions.httpOriginIdToSessionId(httpEdgeSessionIdOpt);
				
			httpSession = sessions.getSession(httpSessionIdOpt, true);
			// An inactive session is treated as absent, so a fresh one replaces it.
			if (httpSession != null && !httpSession.isActive()) // check valid based on state only
				httpSession = null;

			if (httpSession == null)
			{
				returnResponse.didCreate = true;
			 	httpSession = httpSessionFactory.createHTTPSessionInstance();
				if (isEdgeOrigin)
					httpSession.setSessionId(httpSessionIdOpt); // reflect origin id mapping back into the edge session
				else
					httpSession.setSessionId(sessions.getNextSessionId(httpSessionIdOpt));
				
			 	// A new session takes the request info, stream domain, host, new-session timeout,
			 	// this adapter and the instance. It also copies the user HTTP headers of the
			 	// application context, which requires both objects to be the base implementations.
			 	// Only then is it added to the registry, so no one else sees it half set up.
			 	httpSession.extractHTTPRequestInfo(httpRequest);
			 	httpSession.addStreamDomainStr(streamDomainStr);
			 	httpSession.setVHost(vhost);
			 	httpSession.setSessionTimeout(newSessionTimeout);
			 	httpSession.setTimeoutSession(true);
			 	httpSession.setHTTPStreamerAdapter(this);
			 	httpSession.setAppInstance(appInstance);
			 	httpSession.setHTTPOrigin(isEdgeOrigin);
			 	
			 	((HTTPStreamerSessionBase) httpSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase) httpAppContext).userHTTPHeaders);
			 	
				sessions.addSession(httpSession);

				// Stores the new id on the RTMP request so that a later call for the same request
				// finds it through getHTTPPendingRequestSessionId.
				if (httpRequest instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(httpSession.getSessionId());
			}	
			
			// Both reused and new sessions are touched with the caller's time while the lock is
			// still held.
			if (httpSession != null)
				httpSession.touch(curTime);
		}
		
		returnResponse.httpStreamerSession = httpSession;
		
		return returnResponse;
	}	
	
		
	/**
	 * Calls the modules' request hook; any exception is logged so that a failing module does not
	 * abort the request.
	 */
	@SuppressWarnings("deprecation")
	protected void notifyStreamerRequest(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext requestContext)
	{
		appInstance.getVHost();

		try
		{
			appInstance.getModFunctions().onHTTPStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -48 - 63), e);
		}
	}
	
		
	/**
	 * Sends four notifications in order: registry, application instance, modules, then the session
	 * itself when it implements IHTTPSessionNotify. Each has its own try, so one failure does not
	 * stop the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		
		try 
		{
			sessions.notifySessionCreate(httpSession);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 981 / 147), e);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(883 / 232, ""), e);
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-41 - -63, ""), e);
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try 
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(1149 / 230, ""), e);
			} 
		}			
	
	}
	
	/**
	 * Does nothing when there is no instance. Otherwise it disconnects through the connection
	 * counter and checks the returned key with verifyDisconnection, which ends the process on a
	 * mismatch.
	 */
	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		
		if (appInstance == null)
			return;

    	byte[] newConnKey = disconnectConnection(appInstance, httpSession);
    	
    	if (newConnKey != null)
    		verifyDisconnection(newConnKey);    	
	}
	
	/**
	 * Validation happens at most once per session: only an active, not yet validated session goes
	 * through it. Other sessions are only touched, and the result echoes their flags. On refusal
	 * the session is deactivated, rejected with reason 0 and logged with code 413. On acceptance
	 * the keys are checked, the session is registered and given a stream, and logging, transcoder
	 * setup and notification run after the lock is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String cupertinoStreamName, String cupertinoStreamExt, String sFlagExt, String uflagStr, IHTTPStreamerSession httpSession, String streamDomain, long curTime, boolean isEdgeDVR, boolean isBlocking)
	{
		HTTPStreamerSessionValid returnValid = new HTTPStreamerSessionValid();
		
		boolean penalize = false;
		boolean notify = false;
		boolean log = false;
	
		IMediaStream stream = null;
		String streamType = null;
	
		synchronized(httpSessionLock)
		{
			// These flags are read before any change; if validation does not run, they are what
			// the caller gets back.
			returnValid.isActive = httpSession.isActive();
			returnValid.isValidated = httpSession.isValidated();
			
			httpSession.touch(curTime);
			
			if (!returnValid.isValidated && returnValid.isActive)
			{
			 	byte[] connKey = validateNewConnection(appInstance, httpSession);
			 	// A null key means validateNewConnection refused or failed, so the session is
			 	// switched off and reported as rejected.
			 	if (connKey == null)
			 	{
			 		httpSession.setActive(false);
			 		rejectNewConnection(appInstance, httpSession, 0);
			 		penalize = true;
			 	}
			 	else
			 	{
			 		// Each verify step compares a key with a value rebuilt from ModuleConnect.lc
			 		// and MediaStreamBase.sinfo and ends the process on a mismatch, so acceptance
			 		// only goes on when every check passes.
			 		verifyAcceptedConnection(connKey);
			 		
			 		byte[] newConnKey = acceptNewConnection(appInstance, httpSession);
			 		
			 		verifyNewConnectionKey(newConnKey);
			 		
				 	appInstance.addHTTPStreamerSession(httpSession);
				 	
				 	// The timeout and validated flag change together under the session's own lock,
				 	// nested inside the registry lock.
				 	synchronized(httpSession.getLock())
				 	{
					 	httpSession.setSessionTimeout(validSessionTimeout);
			
					 	((HTTPStreamerSessionBase)httpSession).setValidated(true);
				 	}

				 	boolean isRepeater = isRepeater(appInstance);
				 	streamType = isRepeater?streamTypeRepeaterStr:streamTypeBaseStr;
				 	stream = createStream(appInstance, streamType);
				 	stream.setHTTPStreamerSession(httpSession);
						 	
				 	// isBlocking stands in for the live flag, so a blocking session gets type 1
				 	// and a non-blocking one type 2, unless it is edge DVR, which gets 3.
				 	int sessionType = determineSessionType(isBlocking, isEdgeDVR);
				 	httpSession.setSessionType(sessionType);
				 	
				 	// The DVR or live pair is set on both session and stream, so the stream uses
				 	// the same packetizer and repeater that the session records.
				 	if (isEdgeDVR)
				 	{
				 		httpSession.setLiveStreamingPacketizer(dvrPacketizer);
				 		stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
				 	}
				 	else
				 	{
				 		httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
				 		stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);	
				 	}
				 	
				 	int mediaReaderContentType = appInstance.getMediaReaderContentType(cupertinoStreamExt);
				 	// Content type 2 is the value doesFileExist routes to a media-list lookup; for
				 	// it, MediaCaster play is switched off before initStream runs.
				 	if (mediaReaderContentType == 2)
				 		stream.setMediaCasterPlay(false);
					
				 	initStream(appInstance, stream, cupertinoStreamName, sFlagExt, isRepeater);
					httpSession.setStream(stream);
					
					// The flags are read again so that the caller sees the validated state.
					returnValid.isActive = httpSession.isActive();
					returnValid.isValidated = httpSession.isValidated();
					
					notify = true;
					log = true;
			 	}
			}
		}
	
		// A transcoder VOD session is created only for a newly validated session that is not
		// blocking and whose content type is not 2; a null result leaves the session without one.
		if (notify && (!isBlocking && appInstance.getMediaReaderContentType(cupertinoStreamExt) != 2))
		{
			TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
 			if (transcoderVODSession != null)
 				httpSession.setTranscoderVODSession(transcoderVODSession);
		}
		
		// Runs outside the lock. Logging values are set just before the entry and cleared right
		// after it so they do not leak into later log lines.
		if (penalize)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, uflagStr, Base64.regionMatches(-16 - -21, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
	
		if (log)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, uflagStr, JSON.substring("", 836 / 205), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
			
		}
		
		// Sets host, application and instance names as global log values before the stream-level
		// entry.
		if (notify && stream != null)
		{
			httpSession.updateLoggingValues();
			
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 35 - -29), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 124 + 77), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 53 * 33), appInstance.getName());
			
			WMSLoggerFactory.getLogger(loggerClass).info(null, stream, JSON.substring("", 89 - 28), "", 200, null);
			
			httpSession.clearLoggingValues();
		}
		
		
		return returnValid;
	}	
	
	/**
	 * Rebuilds the expected key from ModuleConnect.lc by XORing four bytes into each position: sb
	 * at i+3, sa at i+8, sb at i+2 and sa at i+1, each index taken mod that array's length. It
	 * compares byte by byte with the argument and logs, then exits the JVM with status 1, at the
	 * first difference.
	 */
	private static void verifyAcceptedConnection(byte[] newConnKey)
	{
		byte[] xorKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKey, 0, ModuleConnect.lc.length);
		BigInteger sa = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 852 / 157)));
		BigInteger sb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(47 * 21, "")));
		
        byte[] saBytes = sa.toByteArray();
        byte[] sbBytes = sb.toByteArray();
        
    	for (int i=0; i<ModuleConnect.lc.length;i++)
    	{
    		xorKey[i] ^= sbBytes[(i+3)%sbBytes.length];
    		xorKey[i] ^= saBytes[(i+8)%saBytes.length];
    		xorKey[i] ^= sbBytes[(i+2)%sbBytes.length];
    		xorKey[i] ^= saBytes[(i+1)%saBytes.length];
    		if (xorKey[i] != newConnKey[i])
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(JSON.substring("", 129 / 37)+newConnKey[i]+""+xorKey[i]);
    			System.exit(1);
    		}
    	}
    	
	}

	/**
	 * Expected key is lc XOR sa[(i+11) mod len] XOR sb[(i+8) mod len]. The first differing byte is
	 * logged and the JVM exits with status 1.
	 */
	private static void verifyDisconnection(byte[] newConnKey)
	{
		byte[] xorKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKey, 0, ModuleConnect.lc.length);
		BigInteger sa = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(680 / 202, "")));
		BigInteger sb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(51 * 55, "")));
		
        byte[] saBytes = sa.toByteArray();
        byte[] sbBytes = sb.toByteArray();
        
    	for (int i=0; i<ModuleConnect.lc.length;i++)
    	{
    		xorKey[i] ^= saBytes[(i+11)%saBytes.length];
    		xorKey[i] ^= sbBytes[(i+8)%sbBytes.length];
    		if (newConnKey[i] != xorKey[i])
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(JSON.substring("", 97 + 5)+newConnKey[i]+""+xorKey[i]);
    			System.exit(1);
    		}
    	}
    	
	}
	
	/**
	 * Same derivation and exit as verifyDisconnection, but it keeps the byte values before,
	 * between and after the two XORs, plus the array lengths, so they appear in the error message.
	 */
	private static void verifyNewConnectionKey(byte[] newConnKey)
	{
		byte[] xorKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKey, 0, ModuleConnect.lc.length);
		BigInteger sa = ((BigInteger) MediaStreamBase.sinfo.get(JSON.substring("", 593 / 88)));
		BigInteger sb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(121 + 3, "")));
		
        byte[] saBytes = sa.toByteArray();
        byte[] sbBytes = sb.toByteArray();
        
    	for (int i=0; i<ModuleConnect.lc.length;i++)
    	{
    		byte xorKeyO1 = xorKey[i];
    		xorKey[i] ^= saBytes[(i+11)%saBytes.length];
    		byte xorKeyO2 = xorKey[i];
    		xorKey[i] ^= sbBytes[(i+8)%sbBytes.length];
    		byte xorKeyO3 = xorKey[i];
    		if (newConnKey[i] != xorKey[i])
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(JSON.substring("", -52 - -13)+newConnKey[i]
    					+Base64.regionMatches(350 / 62, "")+xorKey[i]+Base64.regionMatches(109 + 32, "")+xorKeyO1+""
    					+xorKeyO2+""+xorKeyO3+""+JSON.substring("", -35 - 34)+saBytes.length+""+sbBytes.length
    					+Base64.regionMatches(3 * 35, "")+newConnKey.length+""+ModuleConnect.lc.length+""
    					+xorKey.length+"");
    			System.exit(1);
    		}
    	}
		
		
	}
	
	/**
	 * Results are cached in the session under the raw parameter, so later calls with the same name
	 * skip the alias, extension and repeater work. Without a session, the name is resolved from
	 * scratch each time and nothing is stored.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean checkRepeater, String streamNameParam)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(streamNameParam);
		boolean allocatedParts = false;
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			allocatedParts = true;
			
			streamNameParts.originalName = streamNameParam;
			// streamExt is null when passed to decodeStreamExtension below, so no default
			// extension is supplied there.
			streamNameParts.streamExt = null;
			// step 1: apply playAlias
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameParam, httpSession);
	        // step 2: extract stream file extension
			String[] streamNameInfo = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
	    	streamNameParts.resolvedName = streamNameInfo[0];
	    	streamNameParts.streamExt = streamNameInfo[1];
	    	// repeaterName starts as the resolved name and changes only when checkRepeater is set.
	    	streamNameParts.repeaterName = streamNameParts.resolvedName;
	    	
	    	if (checkRepeater)
	    	{
		    	// The repeater name is mapped first and the resolved name is then extracted from
		    	// it, so resolvedName may differ from the alias result.
		    	if (streamNameParts.repeaterName != null)
		    	{ 
		    		streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
		    		streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
		    	}
	    	}    	
			
	    	// When no extension was decoded, one of two defaults is chosen by testing the
	    	// lower-cased name against two suffixes.
	    	if (streamNameParts.streamExt == null)
	    	{
	    		String streamNameTail = streamNameParts.resolvedName.toLowerCase();
	    		if (streamNameTail.endsWith(Base64.regionMatches(336 / 69, "")) || streamNameTail.endsWith(JSON.substring("", 684 / 153)))
	    			streamNameParts.streamExt = Base64.regionMatches(-20 - 17, "");
	    		else
	    			streamNameParts.streamExt = Base64.regionMatches(-56 - 13, "");	    		
	    	}
		}

    	// Only freshly built parts are stored, so a cached entry is never written back over
    	// itself.
    	if (allocatedParts && httpSession != null)
    		httpSession.putStreamNameParts(streamNameParam, streamNameParts);
    	
    	return streamNameParts;
	}

	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return new StringBuilder().append(fastDateFormat.format(new Date())).append(Base64.regionMatches(54 - 35, "")).toString();
	}
	
	/**
	 * Joins the host name, the instance context string and the stream name with separators between
	 * them.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		 StringBuilder builder = new StringBuilder();

	     return builder.append(appInstance.getVHost().getName()).append("").append(appInstance.getContextStr()).append("").append(streamName).toString();
	}

	/**
	 * Only a VHostWorkerThread carries an instance; on any other thread this does nothing.
	 */
	public void setThreadContext( IApplicationInstance instance )
	{
		if ( Thread.currentThread() instanceof VHostWorkerThread )
			((VHostWorkerThread)Thread.currentThread()).setAppInstance( instance );
	}	
	
	/**
	 * A missing key gives 0. Otherwise the first regex match is removed, the text is trimmed and
	 * Long.decode parses it, so "0x10" yields 16 and "010" yields 8. A parse failure is logged as
	 * a warning and also gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStr, String param)
	{
		long val = 0;
		String parmStr = queryStr.get(param);
		if (parmStr != null)
		{
			try
			{
				parmStr = parmStr.replaceFirst(Base64.regionMatches(24 - 46, ""),"");
				parmStr = parmStr.trim();
				Long lval = Long.decode(parmStr);
				val = lval;
			} 
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(110 + 40, ""), param, parmStr), e);
			}
		}
		return val;
	}	

	/**
	 * The output keeps the order and size of the input, and each unparsable entry becomes -1;
	 * ["800","abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> bitratesLong = new ArrayList<Long>();
		
		for (String bitrate : bitrates)
		{
			try
			{
				bitratesLong.add(Long.parseLong(bitrate));
			} 
			catch (Exception e)
			{
				bitratesLong.add(-1l);
			}
		}
		
		return bitratesLong;
	}
	
	/**
	 * Walks the store names in order and skips any without a manager or store, logging a warning
	 * for each. The result can be shorter than the input, and its order follows the names that
	 * remain.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> storeNames)
	{
		List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();		
		for (String storeName : storeNames)
		{
			IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, storeName, false);
			if (manager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 6 + 24), JSON.substring("", 14 - -61), storeName));
				continue;
			}			
			
			// The store name is passed in the stream-name slot, so any version cached in the
			// session is keyed by store name.
			String streamVersion = getOrDetermineDvrStreamVersion(manager, httpSession, storeName);
			IDvrStreamStore store = manager.getStreamStore(streamVersion);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 47 * 29), JSON.substring("", 219 / 55), storeName, streamVersion));
				continue;
			}
			
			storeList.add(store);
		}
		
		return storeList;
	}	
	
	/**
	 * Returns false when the header is absent. It returns true on either special whole-header
	 * value, or when some comma-free segment contains the token and a qualifier whose number after
	 * the separator is above zero, so a value of 0.5 accepts and 0 does not. Any parsing exception
	 * falls through to false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest) 
	{
		try 
		{
			String headerValue = (String) httpRequest.getHeaderMap().get(Base64.regionMatches(3 * 25, ""));
			if(headerValue == null)
				return false;
			
			if(headerValue.equalsIgnoreCase(Base64.regionMatches(74 + 82, "")) || headerValue.equals(""))
				return true;
			
			String[] values = headerValue.split("");
			for(String value : values)
			{
				if((value.contains(JSON.substring("", 17 * 45)))&&(value.contains("")))
				{
					String test = value.substring(value.indexOf("")+1);
					if(test.contains("") && Float.parseFloat(test.substring(test.indexOf("") + 1)) > 0)
					{
						return true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// an unreadable header counts as not accepting it
		}
		
		return false;
	}	
	
	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
		
	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	//////////////////////////////////////
	// protected methods

	protected Object getHTTPSessionLock()
	{
		// Looks the registry lock up again on every call instead of using the field cached by
		// init().
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		return sessions.getLock();
	}
	
	/**
	 * Always returns true after marking HEAD requests and setting a fixed header.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpStreamerRequest, HTTPStreamerResponse httpStreamerResponse)
	{
		httpStreamerResponse.setHeadResponse(httpStreamerRequest.isHeadRequest());
		httpStreamerResponse.setHeader(JSON.substring("", 758 / 236), "");
		return true;
	}

	/**
	 * Wraps the array in a single fragment spanning it; a null buffer writes nothing and returns
	 * 0.
	 */
	protected int setResponseBody(byte[] buffer, HTTPStreamerByteRange httpStreamerRange, HTTPStreamerResponse httpStreamerResponse) throws IOException
	{
		if (buffer == null)
			return 0;

		PacketFragment bodyFragment = new PacketFragment(buffer, 0, buffer.length);
		List<IPacketFragment> bodyFragments = new LinkedList<IPacketFragment>();
		bodyFragments.add(bodyFragment);
		
		return setResponseBody(bodyFragments, httpStreamerRange, httpStreamerResponse);
	}
	
	/**
	 * Fragments are walked in order, leading bytes are skipped until the range start is used up,
	 * and output is capped at the range length. l always totals the whole body because it is added
	 * before any skip. Without a range, everything is written and l is returned; with a range, len
	 * is returned. A HEAD response writes no bytes but still computes both lengths.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> bodyFragments, HTTPStreamerByteRange httpStreamerRangeParam, HTTPStreamerResponse httpStreamerResponse) throws IOException
	{
		if (bodyFragments == null)
			return 0;
		
		int l = 0;		// total body length
		int len = 0;	// length delivered within the range
		int start = 0;
		// Long.MAX_VALUE acts as no cap when there is no range or the range is open.
		long rangeLen = Long.MAX_VALUE;
		boolean isHeadResponse = httpStreamerResponse.isHeadResponse();
		HTTPStreamerByteRange httpStreamerRange = httpStreamerRangeParam;
		OutputStream output = httpStreamerResponse.getOutputStream();
		IFasterByteArrayWriteReference outputFaster = null;
		// When the stream supports direct fragment writes, that path is used instead of the plain
		// OutputStream write.
		if (output instanceof IFasterByteArrayWriteReference)
			outputFaster = (IFasterByteArrayWriteReference)output;
		Iterator<? extends IPacketFragment> it = bodyFragments.iterator();
		IPacketFragment fragment;
		if(httpStreamerRangeParam != null)
		{
			if (httpStreamerRangeParam.getRangeStart() < 0)
			{
				// suffix byte range: convert it to a start offset counted from the end of the body,
				// or deliver the whole body if the suffix is not shorter than it
				int totalLen = 0;
				while (it.hasNext())
				{
					fragment = it.next();
					totalLen += fragment.getLen();
				}
				it = bodyFragments.iterator();
				httpStreamerRange = new HTTPStreamerByteRange();
				httpStreamerRange.setRangeLen(httpStreamerRangeParam.getRangeLen());
				// With a 150-byte body and a 40-byte suffix, the start becomes 110, which covers
				// bytes 110 to 149; a suffix of 150 or more starts at 0.
				if(totalLen <= httpStreamerRangeParam.getRangeLen())
					httpStreamerRange.setRangeStart(0L);
				else
					httpStreamerRange.setRangeStart(totalLen - httpStreamerRangeParam.getRangeLen());
			}

			start = (int) httpStreamerRange.getRangeStart();
			if (httpStreamerRange.getRangeLen() >= 0) // an open range (-1) runs to the end of the body
				rangeLen = httpStreamerRange.getRangeLen();
		}

		while (it.hasNext())
		{
			fragment = it.next();
			l += fragment.getLen();
			if(httpStreamerRange != null)
			{
				if(start>0)
				{
					// Example: fragments of 100 and 50 bytes with start 120. The first is skipped
					// and leaves start at 20, and the second is cut to begin 20 bytes in, leaving
					// 30 bytes.
					if(start>=fragment.getLen())
					{
						start -= fragment.getLen();
						continue;
					}
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset()+start, fragment.getLen()-start);
					start = 0;
				}

				// Once the cap is reached, the remaining fragments are still counted into l but
				// not written.
				if(len>=rangeLen)
						continue;
				
				// Continuing the example with a range length of 20, the 30-byte piece is cut to
				// 20, so len becomes 20.
				if (fragment.getLen() > (rangeLen - len))
				{
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), (int) (rangeLen-len));
				}
				len += fragment.getLen();
			}

			if (!isHeadResponse)
			{
				if (outputFaster != null)
					outputFaster.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
				else
					output.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			}			
		}

		if(httpStreamerRangeParam != null)
		{
			// Nothing delivered and a body no longer than the requested start gives 416.
			if ((len == 0) && (l <= httpStreamerRangeParam.getRangeStart()))
				httpStreamerResponse.setResponseCode(416);
			else if (len != l)
			{
				// In the example, the header carries start 120, last byte 120+20-1=139 and total
				// 150.
				httpStreamerResponse.setResponseCode(206); // partial content
				httpStreamerResponse.setHeader(Base64.regionMatches(-7 - 47, ""), Base64.regionMatches(21 * 45, "") + httpStreamerRange.getRangeStart() + "" + (httpStreamerRange.getRangeStart()+len-1) + "" + l);
			}
		}
		
		// for HEAD responses report the length of the body that would have been sent
		if (isHeadResponse)
		{
			// A ranged HEAD reports the ranged length and an unranged one reports the full body
			// length.
			if (httpStreamerRangeParam == null)
				httpStreamerResponse.setForcedContentLength(l);
			else
				httpStreamerResponse.setForcedContentLength(len);
		}
		
		return (httpStreamerRangeParam==null) ? l:len;
	}
	
	
	/**
	 * Content type 2 is checked as a media list. Otherwise a reader for the extension is opened on
	 * a throwaway disconnected stream, and existence means the reader reports open. The reader is
	 * closed in the finally block. No reader, or any exception, gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpAppContext, String streamName, String uflagstr, String playlistName, IHTTPStreamerSession httpSession)
	{
		boolean fileExists = false;

		try
		{
			IApplicationInstance appInstance = httpAppContext.getAppInstance();
			if (appInstance.getMediaReaderContentType(uflagstr) == 2)
			{
				fileExists = MediaListUtils.doesMediaListExist(appInstance, playlistName, uflagstr, httpSession);
			}
			else
			{
			    IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), uflagstr);
			    if (mediaReader != null)
			    {
			    	String streamStoragePath = appInstance.getStreamStoragePath();
			    	MediaStreamMap streams = appInstance.getStreams();
			    	MediaStreamDisconnected mediaStream = new MediaStreamDisconnected();
			    	mediaStream.init(streams, 0, new WMSProperties());
			    	mediaStream.setName(playlistName, null, uflagstr, null, 0.0, -1.0, 1);
			    	mediaStream.setHTTPStreamerSession(httpSession);
			    	
			    	try
			    	{
			    		mediaReader.init(appInstance, mediaStream, uflagstr, streamStoragePath, playlistName);
			    		mediaReader.open(streamStoragePath, playlistName);
			    		fileExists = mediaReader.isOpen();
			    	}
			    	catch(Exception ex)
			    	{
			    		fileExists = false;
			    	}
			    	finally
			    	{
			    		if (mediaReader != null)
			    			mediaReader.close();
			    	}
			    }
			}

		}
		catch(Exception ex)
		{
			fileExists = false;
		}
		
		return fileExists;
	}
	
	/**
	 * Never returns null: a missing context, instance or DVR property set yields a new empty
	 * WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties wmsProperties = new WMSProperties();
		if(ctx == null)
			return wmsProperties;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		if(appInstance == null)
			return wmsProperties;
		
		WMSProperties props = appInstance.getDvrProperties();
		
		return props == null ? wmsProperties : props;
	}	
	
	/**
	 * Tries the three-letter code first, then the two-letter code. If neither matches, or the
	 * matched name is empty, the input is returned unchanged.
	 */
	protected String determineCaptionLanguageName(String languageName)
	{
		String returnVal = languageName; 

		ISO639LanguageMapping langMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageName);
		if (langMapping == null)
			langMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageName);
		if (langMapping != null)
			returnVal = langMapping.name;

		if (StringUtils.isEmpty(returnVal))
			returnVal = languageName;

		return returnVal;
	}
	
	/**
	 * Sets the 4xx cache-control header only when there is a context and it has a configured
	 * value; otherwise the response is left as it was.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			String cc4xx = appContext.getCacheControlStatus4xx();
			if (cc4xx != null)
				httpResponse.setHeader(Base64.regionMatches(55 + 110, ""), cc4xx);
		}
	}
}
