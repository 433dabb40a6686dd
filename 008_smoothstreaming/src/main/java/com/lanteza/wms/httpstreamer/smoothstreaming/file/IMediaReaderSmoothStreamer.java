/*
 * Extends the media reader with Smooth Streaming indexing. indexEntry fills one
 * HTTPStreamerSmoothStreamerIndexEntry, and the audio and video fragment getters read fragments
 * back from such an entry by fragment timecode and bitrate. The media major and minor version, the
 * smooth audio and video flags and the session are settable properties of the reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a file's audio or video track into Smooth Streaming fragments and
 * read a fragment.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry);
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTimecode, int bitrate);
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTimecode, int bitrate);
	public int getSmoothStreamingMediaMajorVersion();
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public int getSmoothStreamingMediaMinorVersion();
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public boolean isSmoothVideo();
	public void setSmoothVideo(boolean isSmoothVideo);
	public boolean isSmoothAudio();
	public void setSmoothAudio(boolean isSmoothAudio);
	public IHTTPStreamerSession getHttpStreamerSession();
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
