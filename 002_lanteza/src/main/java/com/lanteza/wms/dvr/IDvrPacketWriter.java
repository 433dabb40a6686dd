/*
 * Declares the sink that a DVR packet handler writes to. Besides the capability checks and codec
 * setters, each chunk is opened by startChunk, filled by addToChunk and closed by endChunk with
 * its UTC and sort timecodes; onMetadata is sent outside chunks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks that the DVR packet handler cuts from a live stream.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void sendOnMetadata(long timecode, AMFPacket metaDataPack);
	public void startChunk(int waitForKey, int vPacketCodec, int aPacketCodec, long dvrStartTime, long duration);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void endChunk(long utcTimecode, long sortTimecode);
}
