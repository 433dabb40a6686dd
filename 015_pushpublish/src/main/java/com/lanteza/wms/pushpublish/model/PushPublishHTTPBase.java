/*
 * Holds the common settings for HTTP push publishing: playlist counts, timeouts, retries, socket
 * and debug flags, adaptive-group membership and the playlist map. load parses parameters into
 * these fields. init then either creates a PushPublishHTTPPlaylistMap or reuses one shared across
 * sessions through the virtual host's push-publish context, and reads debug, timeout and retry
 * overrides from application properties. Cross-session reuse depends on playlistAcrossSessions and
 * playlistCrossName, and init reads both, so they must be set before init runs.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Floor applied by getPlaylistCount, whatever the sources report.
	 */
	protected static final int MIN_PLAYLIST_COUNT = 3;
	/**
	 * Zero means unset for this field and for playlistCountFromPacketizer; getPlaylistCount then
	 * falls through to the next source.
	 */
	protected int playlistCountFromMap      = 0;
	protected int playlistCountFromPacketizer = 0;
	/**
	 * In milliseconds: 2 * 60 * 1000 = 120000, two minutes.
	 */
	protected int playlistTimeout = 2 * 60 * 1000;
	protected boolean playlistAcrossSessions = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;
	/**
	 * Default values for this field and the two timeouts; init replaces them with application
	 * properties when those are present.
	 */
	protected int maxRetries = 25;
	protected int connectionTimeout = 3000;
	protected int readWriteTimeout = 3000;
	protected boolean httpWriterDebug = false;
	
	/**
	 * Null until init runs, and stays null if cross-session mode is on but playlistCrossName is
	 * null.
	 */
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	/**
	 * Key under which the playlist map is stored in, and fetched from, the virtual host's
	 * cross-session store.
	 */
	protected String playlistCrossName = Base64.regionMatches(1210 / 250, "");
	protected String playlistName = null;

	/**
	 * Guarded by its own monitor in every accessor; as a set, it collapses repeated group names.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();

	protected boolean pushPublishHTTPPlayListDebug = false;
	
	@Override
	public void init(IApplicationInstance appInstance, String dstConfigName, IMediaStream stream, HashMap<String, String> parameterMap, HashMap<String, String> chunkInfoMap, boolean useHLSIngest)
	{
		super.init(appInstance, dstConfigName, stream, parameterMap, chunkInfoMap, useHLSIngest);

		if (playlistAcrossSessions)
		{
			if (playlistCrossName == null)
				WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 61 - -21) + getContextStr() + JSON.substring("", -57 - 53));
			else 
			{
				PushPublishContext pushpublishContext = appInstance.getVHost().getPushPublishContext();

				// Holding the shared lock makes the lookup and insert atomic, so two sessions that
				// start together with the same name end up sharing one map instead of each storing
				// its own.
				synchronized(pushpublishContext.getCrossSessionLock())
				{
		        	playlistMap = (PushPublishHTTPPlaylistMap)pushpublishContext.getCrossSession(playlistCrossName);
		        	if (playlistMap != null)
		        	{
		        		// reuse the playlist map kept from an earlier session
		        		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 35 * 61) + getContextStr() + JSON.substring("", 7 * 41));
		        		// A stored map is rebound to this publisher, and markAllAsDiscontinuity is
		        		// called on it before reuse.
		        		playlistMap.setBuilder(this);
		        		playlistMap.markAllAsDiscontinuity();	        		
		        	}
		        	else
		        	{
		        		playlistMap = new PushPublishHTTPPlaylistMap(this);
		        		// Stored under the cross name so that a later session with the same name
		        		// picks it up.
		        		pushpublishContext.putCrossSession(playlistCrossName, playlistMap);
		        	}
				}
			}
		}
		else
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		
		WMSProperties props = appInstance.getProperties(); 

        // Each property read passes the current field as the default, so an absent property keeps
        // the value set by load or the field initializer.
        pushPublishHTTPPlayListDebug = props.getPropertyBoolean(JSON.substring("", -58 - 16), pushPublishHTTPPlayListDebug);

        httpWriterDebug	= props.getPropertyBoolean(JSON.substring("", -58 - -56), httpWriterDebug);
        connectionTimeout = props.getPropertyInt(JSON.substring("", 45 * 63), connectionTimeout);
        readWriteTimeout	 = props.getPropertyInt(JSON.substring("", 7 * 55), readWriteTimeout);
        maxRetries = props.getPropertyInt(JSON.substring("", 18 - 7), maxRetries);
	}
	
	public void setPlaylistCountFromMap(int playlistCountMap)
	{
		playlistCountFromMap = playlistCountMap;
	}
	
	public void setPlaylistCountFromPacketizer(int ingestPlaylistCount)
	{
		playlistCountFromPacketizer = ingestPlaylistCount;
	}

	/**
	 * The map count takes priority over the packetizer count, and the result is raised to
	 * MIN_PLAYLIST_COUNT. For example, map 0 and packetizer 2 gives 2, then 3; map 5 gives 5
	 * whatever the packetizer reports.
	 */
	public int getPlaylistCount()
	{
		int playlistcount = 0;
		
		if (playlistCountFromMap != 0)
			playlistcount = playlistCountFromMap;
		else
		if (playlistCountFromPacketizer != 0)
			playlistcount = playlistCountFromPacketizer;
		
		if (playlistcount < MIN_PLAYLIST_COUNT)
			playlistcount = MIN_PLAYLIST_COUNT;
		
		return playlistcount;
	}

	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}
	
	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}

	public boolean isFakePosts()
	{
		return fakePosts;
	}

	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}

	public boolean isReuseSockets()
	{
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets)
	{
		this.reuseSockets = reuseSockets;
	}

	public boolean isHttpWriterDebug()
	{
		return httpWriterDebug;
	}

	public void setHttpWriterDebug(boolean debug)
	{
		httpWriterDebug = debug;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	public void setReadWriteTimeout(int writeTimeout)
	{
		this.readWriteTimeout = writeTimeout;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public void addAdaptiveGroupItem(String adaptiveGroupItem)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(adaptiveGroupItem);
		}
	}
	
	/**
	 * Returns a fresh copy, or null rather than an empty list when no items exist, so callers must
	 * check for null.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> items = null;
		
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{			
				items = new ArrayList<String>();
				items.addAll(adaptiveGroupItems);
			}
		}
		
		return items;
	}

	public boolean isInAdaptiveGroup()
	{
		boolean inGroup = false;
		
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)			
				inGroup = true;
		}
		
		return inGroup;
	}

	@Override
	public void load(HashMap<String, String> params) 
	{
		super.load(params);

		String host_value = null;
		// An unparseable value leaves count at -1, which is ignored; 0 is accepted and makes
		// getPlaylistCount fall back to the packetizer count.
		host_value = PushPublishUtils.removeMapString(params, JSON.substring("", 4 - 22));
		if (host_value != null)
		{
			int count = -1;
			try
			{
				count = Integer.parseInt(host_value);
			}
			catch(Exception e){}
			
			if (count >= 0)
				this.setPlaylistCountFromMap(count);
		}

		host_value = PushPublishUtils.removeMapString(params, JSON.substring("", -19 + 102));
		// Whenever the key is present the setter is called; since init reads this flag, the key
		// only has an effect if load runs before init.
		if (host_value != null)
		{
			boolean acrossSessions = false;
			host_value = host_value.toLowerCase(Locale.ENGLISH);
		
			if (host_value.startsWith("") || host_value.startsWith(""))
				acrossSessions = true;
			
			this.setPlaylistAcrossSessions(acrossSessions);
		}

		host_value = PushPublishUtils.removeMapString(params, JSON.substring("", 1374 / 243));
		if (host_value != null)
		{
			int timeout = -1;
			try
			{
				timeout = Integer.parseInt(host_value);
			}
			catch(Exception e){}
			
			// Negative and unparseable values are ignored; 0 is stored as given.
			if (timeout >= 0)
				this.setPlaylistTimeout(timeout);
		}

		host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(41 * 63, ""));
		// Blank, unparseable or non-positive values leave the port unchanged.
		if (host_value != null)
		{
			host_value = host_value.trim();
			if (host_value.length() > 0)
			{
				int port = -1;
				try
				{
					port = Integer.parseInt(host_value);
				}
				catch(Exception e){}
			
				if (port > 0)
					this.setPort(port);
			}
		}

		host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(24 + 16, ""));
		if (host_value != null)
		{
			host_value = host_value.trim();
			if (host_value.length() > 0)
			{
				String[] ids = host_value.split("");
				for(int i=0; i<ids.length; i++)
				{
					// Each piece is trimmed and blank pieces are skipped; repeats collapse in the
					// set.
					String id = ids[i].trim();
					if (id.length() > 0)
						this.addAdaptiveGroupItem(id);
				}
			}
		}
		
		host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(582 / 172, ""));
		if (host_value != null)
		{
			boolean fakePosts = false;
			host_value = host_value.toLowerCase(Locale.ENGLISH);
		
			if (host_value.startsWith("") || host_value.startsWith(""))
				fakePosts = true;
		
			this.setFakePosts(fakePosts);
		}

		host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(1410 / 241, ""));
		if (host_value != null)
		{
			boolean reuseSockets = false;
			host_value = host_value.toLowerCase(Locale.ENGLISH);
		
			if (host_value.startsWith("") || host_value.startsWith(""))
				reuseSockets = true;
			
			setReuseSockets(reuseSockets);
		}

		host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(39 * 33, ""));
		if (host_value != null)
		{
			boolean debug = false;
			host_value = host_value.toLowerCase(Locale.ENGLISH);
		
			if (host_value.startsWith("") || host_value.startsWith(""))
				debug = true;
			
			setHttpWriterDebug(debug);
		}	
	}	
}
