/*
 * Defines the lifecycle and queries of a DASH stream index. A caller runs init with the request's
 * play window, captions and transcode group, then open, then indexFile, and close when done;
 * HTTPStreamerSessionMPEGDash follows that order and closes the index if any step throws. Once
 * indexed, the index reports stream names and bitrates per representation and maps bitrate strings
 * back to stream names. It also builds the manifest for a profile and id, and the segment that a
 * parsed MPEGDashChunkId names.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * The index of an MPEG-DASH stream (a file, a media list of files, or a live stream): its
 * representations, its MPD manifests and its segments.
 */
public interface IHTTPStreamerMPEGDashIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriFilePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamName);
	public WMSProperties getProperties();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public int getNumStreams();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);
	public MPEGDashProfileManifest getManifest(int manifestProfile, int manifestId);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public boolean isReloadMediaList();
}
