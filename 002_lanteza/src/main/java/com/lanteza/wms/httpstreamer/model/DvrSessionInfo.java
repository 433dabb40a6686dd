/*
 * Holds per-session DVR playback state: the application instance, a DVR manager id, a map from
 * base stream names to stream version names, the playlist request, the alignment id and the first
 * chunk index. Version names are looked up lazily. getStreamVersionName can resolve a missing name
 * through the DVR stream manager's default streaming store and then caches it in the map. The
 * class does no locking of its own.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance = null;
	/**
	 * Keyed by base stream name. The constructors copy a caller's map into this one, so later
	 * changes to the caller's map do not show here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest = null;
	protected String playlistAlignmentId = null;
	private String dvrManagerId = null;
	private long firstChunkIndex = 0L;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setPlaylistAlignmentId(String alignmentId)
	{
		this.playlistAlignmentId = alignmentId;
	}
	
	public String getPlaylistAlignmentId()
	{
		return this.playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return this.playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}
	
	public boolean hasStreamVersion(String streamVersionName)
	{
		// Searches the values, not the keys, so it answers whether any base stream now maps to the
		// given version name, by scanning the map.
		return baseToVersionMapping.containsValue(streamVersionName);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String baseStreamName, String streamVersionNme)
	{
		baseToVersionMapping.put(baseStreamName, streamVersionNme);
	}
	
	public String getStreamVersionName(String baseStreamName, boolean createIfNeeded)
	{
		String streamVersionName = baseToVersionMapping.get(baseStreamName);
		// Only when asked to create and no mapping exists, the store's stream name becomes the
		// version and is cached, so later calls skip the manager lookup. If no store is found,
		// null is returned and nothing is cached, so a later call tries again.
		if (createIfNeeded && streamVersionName == null)
		{
			IDvrStreamStore streamStore = getStreamStore(baseStreamName);
			if (streamStore != null)
			{
				streamVersionName = streamStore.getStreamName();
				putStreamVersionMapping(baseStreamName, streamVersionName);
			}
		}
		return streamVersionName;
	}
	
	private final IDvrStreamStore getStreamStore(String baseStreamName)
	{
		// Yields null when no stream manager is found, which getStreamVersionName treats as
		// nothing to map.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
		if (streamManager == null)
			return null;
		
		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long index)
	{
		firstChunkIndex = index;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(1181 / 193, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
