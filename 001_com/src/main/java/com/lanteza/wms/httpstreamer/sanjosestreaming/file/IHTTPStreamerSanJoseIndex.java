/*
 * Declares the index an HDS session works through. init receives the stream's path, extension and
 * name, the play window (start, duration, seek), the caption request and the transcode group. The
 * play window, caption request and group can also be read and changed later through getters and
 * setters. Renditions are named by bitrate in two forms: a string for bitrateStrToStreamName and
 * getABSTData, and an int for getChunk. Around these sit the lifecycle calls open, indexFile and
 * close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * The index of an HDS stream (a file, a media list of files, or a live media list): its renditions,
 * its F4M manifest, the bootstrap (abst) data of each rendition and its fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	/**
	 * A fragment is looked up by its rendition's bitrate as an int and a long fragment number.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentNumber);
	public String getPlaylistStr();
	/**
	 * Bootstrap bytes are keyed by the bitrate in string form, the same key that
	 * bitrateStrToStreamName accepts.
	 */
	public byte[] getABSTData(String bitrateStr);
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
	/**
	 * Tells callers whether the media list is to be reloaded.
	 */
	public boolean isReloadMediaList();
}
