/*
 * Declares the contract for the index behind on-demand Smooth Streaming playback. init receives
 * the session, the application context, the stream extension and name, the play start, duration
 * and seek, and a transcode setting. open, indexFile and close bracket the index's life. Callers
 * then pull fragments by stream type, track and timecode, and read the PlayReady key info and the
 * audio and video encryptors that each index holds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * The index of an on-demand Smooth Streaming stream (a file or a media list of files): its audio and
 * video tracks, its client manifest, its fragments and its PlayReady encryption.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	public void open();
	public void close();
	public void indexFile();
	public IHTTPStreamerApplicationContext getAppContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	/**
	 * The result carries the fragment bytes and a fillSuccessful flag, so a caller can tell a
	 * partly read fragment from a complete one.
	 */
	public SmoothStreamerFileFragmentList getFragment(int streamType, int trackIndex, long timecode, boolean stripHeader);
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	public boolean isReloadMediaList();
}
