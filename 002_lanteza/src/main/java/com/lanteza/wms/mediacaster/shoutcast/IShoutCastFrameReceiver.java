/*
 * Receives decoded results grouped by kind: maps of header data and in-stream metadata, and AAC
 * codec configuration and frames with their timecode. It also gets MP3 frames with their
 * frequency, samples per frame, channels and buffers, plus an onTrim call that carries no data.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Gets what a ShoutCastDecoder finds in a Shoutcast/Icecast source: header and in-stream metadata and
 * the MP3 or AAC frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);

	public void onMetaData(Map<String, String> metaData);

	public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long timecode);

	public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long timecode);

	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] encodeBuffer, byte[] audioHeader, byte[] decodeBuffer);

	public void onTrim();
}
