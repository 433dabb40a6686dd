/*
 * Declares everything an on-demand HLS session uses. Setup runs through init, open and close, and
 * indexing builds the chunk list. The index also produces the master, media and subtitle playlist
 * strings. Chunk data is produced on request through getChunk or fillChunk for a
 * CupertinoStreamingRendition. An IMediaReaderCupertino receives this index both to index a file
 * and to fill a chunk. The remaining members hold the codec, bitrate, ID3, caption and encryption
 * state that those steps read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

/**
 * The index of an on-demand HLS stream (a file or a playlist of files): its chunks, playlists and encryption.
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Takes the whole request at once: the stream context, extension and name; play start,
	 * duration and seek; a caption request; and the transcode group string. Each of these except
	 * the name also has its own setter below.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public String getStreamNameByBitrate(long bitrate);
	/**
	 * Same lookup as the one-argument form, but with an explicit stream name and access control
	 * parameters.
	 */
	public String getStreamNameByBitrate(long bitrate, String streamName, String accessControlParams);
	public void close();
	public void open();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	/**
	 * getChunk works from a chunk name. fillChunk works from an index item that has already been
	 * looked up. Both take the rendition, a request length and a blocking flag.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long requestLen, boolean isBlocking);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long requestLen, boolean isBlocking);
	public String getPlaylistStr(CupertinoStreamingRendition rendition);
	/**
	 * Key-frame items are kept apart from regular items, each with its own add, count and get
	 * methods. Encryption info and the encryption URL are also separate for key frames.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item);
	public int getIndexCount();
	public int getIndexKeyFrameCount();
	/**
	 * Regular items are fetched by chunk number, key-frame items by their own index.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int chunkNum);
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index);
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public boolean isDoEncryption();
	public boolean isDoKeyFrameEncryption();
	public CupertinoEncInfo getEncInfo();
	public CupertinoEncInfo getEncKeyFrameInfo();
	public String getEncURL();
	public String getEncKeyFrameURL();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	/**
	 * Unlike getAudioBitrate, this depends on the rendition asked for.
	 */
	public int getID3Bitrate(CupertinoStreamingRendition rendition);
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrateAverage();
	public void setVideoBitrateAverage(int bitrate);
	public int getVideoBitratePeak();
	public void setVideoBitratePeak(int bitrate);
	public int getAudioCodec();
	public void setAudioCodec(int codec);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	/**
	 * The three codec-string methods take the same idFormat int, one each for combined, audio and
	 * video.
	 */
	public String getCodecsStr(int idFormat);
	public String getCodecsAudioStr(int idFormat);
	public String getCodecsVideoStr(int idFormat);
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider);
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider);
	public ITimedTextProviderCEA608 getCEA608CaptionProvider();
	/**
	 * The transcode group string passed to init can be read and replaced here.
	 */
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String transcodeNgrp);
	/**
	 * Subtitle playlists and chunks are built from file names and request info, not from a
	 * CupertinoStreamingRendition.
	 */
	public String getSubtitlelistStr(String subtitleFilename, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo);
	public String getSubtitleChunk(String requestedChunkFilename, String streamNameExt, boolean append);
	public boolean isReloadMediaList();
	public boolean isUseWebVTTForVODCaptions();
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);
	public boolean isCreateKeyFrameOnlyPlaylist();
	public int getKeyFrameOnlyBitrate();
	public void setKeyFrameOnlyBitrate(int bitrate);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	/**
	 * Takes the session, while IMediaReaderCupertino.indexFile takes the index itself.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
}
