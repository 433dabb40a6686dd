/*
 * Contract for the writer that turns a live stream into chunks. One group of methods follows the
 * stream: handlePacket receives each AMFPacket, and startStream and resetStream begin or clear it.
 * Chunk building goes through startChunk, addToChunk and endChunk. startChunk takes a stream mode,
 * both codec ids, a timecode, a repeater context and CencInfo, and addToChunk takes
 * LiveStreamPacketizerPacketHolder objects. The rest are codec and packetize filters, codec and
 * encryption info, bitrates and per-stream-index statistics, MPEG-DASH indexing and repeater
 * lookups.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Writes the chunks that a LiveStreamPacketizerPacketHandler cuts a live stream into.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream();

	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode, String repeaterContext, CencInfo cencInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder holder);
	public void endChunk(long timecode);

	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public MediaCodecInfoAudio getCodecInfoAudio();
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public MediaCodecInfoVideo getCodecInfoVideo();
	public void setEncInfo(CencInfo cencInfo);
	public CencInfo getEncInfo();

	public long getBitrateAudio();
	public long getBitrateVideo();
	public long getBitrate();
	public int getChunkDurationTarget();
	/**
	 * The count and frame-rate queries take a stream index, so one writer reports on each of its
	 * streams separately.
	 */
	public int getChunkCount(int streamIndex);
	public int getChunkCountMedia(int streamIndex);
	public int getChunkCountVideo(int streamIndex);
	public int getChunkCountAudio(int streamIndex);
	public double getFrameRate(int streamIndex);
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem liveIndexItem, int streamIndex);

	public long getRepeaterLastSeqence();
	/**
	 * Fills the caller's list instead of returning one, taking a last sequence number as the
	 * starting point.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterItems, long lastSequence);
}
