/*
 * Declares what a packet handler needs from a chunk writer: resetting the stream and opening a
 * chunk with the stream mode, codec ids, codec info and a start time in two units. It also covers
 * adding packet holders, closing a chunk at an end time, taking codec info changes, and reporting
 * which of audio, video and data it packetizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes the HLS chunks that a CupertinoPacketHandler cuts a live stream into.
 */
public interface ICupertinoChunkWriter
{
	public void resetStream();
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long chunkStartTime, long chunkStartTime90);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void endChunk(long chunkEndTime);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
