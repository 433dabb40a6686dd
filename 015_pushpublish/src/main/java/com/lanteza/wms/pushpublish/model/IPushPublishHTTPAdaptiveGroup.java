/*
 * Describes a stream taking part in an HTTP adaptive group or a redundancy pair. From a chunk time
 * and the lists of groups and redundancy groups, it decides whether the group playlist needs
 * updating. It also builds that playlist for a protocol, sends it, and exposes its group id,
 * member name, pair id and stream names.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	public Boolean groupPlaylistNeedsUpdating(long chunkTime, List<List<IPushPublishHTTPAdaptiveGroup>> groupsList, List<List<IPushPublishHTTPAdaptiveGroup>> redundancyGroupsList);
	
	public String createGroupPlaylist(String protocol, List<List<IPushPublishHTTPAdaptiveGroup>> groupsList, List<List<IPushPublishHTTPAdaptiveGroup>> redundancyGroupsList);
	
	public String getPlaylistRenditionDescription();
	
	public String sendAdaptiveGroupPlaylist(String playlistType, String uniqueId);
	
	public boolean isDebugLog();

	void addAdaptiveGroupItem(String uniqueId);
	
	public List<String> getAdaptiveGroupItems();
	
	public boolean isInAdaptiveGroup();
	
	public boolean isInRedundancyPair();
	
	public boolean isSendToBackupServer();
	
	public boolean supportsRedundancyPlaylists();
	
	public String getGroupId();
	
	public String getGroupMemberName();
	
	public String getRedundancyPairId();
	
	public String getSrcStreamName();
	
	public String getDstStreamName();
}
