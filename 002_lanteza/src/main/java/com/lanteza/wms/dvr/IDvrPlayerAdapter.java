/*
 * Declares what an HTTP streamer needs from DVR storage: a stream version for a name, playlist
 * readiness and request parsing, a bitrate for a track at a stream time, and an alignment for a
 * session. The list overloads of isPlaylistReady and getDvrPlaylistRequest serve several stores at
 * once.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Plays the DVR stream stores over one HTTP streaming protocol; each HTTP streamer's dvr adapter implements it.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStoreList, DvrPlaylistRequest dvrPlaylistRequest);
	public int calcBitrate(IDvrStreamStore streamStore, int trackType, long streamTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParameters);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryParameters);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
