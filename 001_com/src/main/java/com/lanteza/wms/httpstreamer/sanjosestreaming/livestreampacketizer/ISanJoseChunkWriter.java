/*
 * Receives a live stream as a cycle of calls: startChunk opens a fragment with its id, codec ids
 * and start timecode; addToChunk adds packet holders; endChunk closes it at an end timecode.
 * resetStream, setMetaData and the codec-info setters sit outside that cycle. The three
 * isPacketize flags tell the caller which kinds of packet are wanted.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes the HDS fragments that a SanJosePacketHandler cuts a live stream into.
 */
public interface ISanJoseChunkWriter
{
	public void resetStream();
	public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long startTimecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void endChunk(long endTimecode);
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
