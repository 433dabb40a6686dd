/*
 * Declares the builders that turn one chunk of packets into a DvrChunk: audio, video and data each
 * take a chunk start, sequence number, duration and packet holder, while onMetadata takes a single
 * AMF packet with its timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of a chunk into a stored DVR chunk.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long chunkStart, int sequenceNumber, int duration, DvrPacketHolder chunkInfo);
	public DvrChunk createDvrVideoChunk(long chunkStart, int sequenceNumber, int duration, DvrPacketHolder chunkInfo);
	public DvrChunk createDvrDataChunk(long chunkStart, int sequenceNumber, int duration, DvrPacketHolder chunkInfo);
	public DvrChunk createDvrOnMetadataChunk(long chunkStart, long amfTimecode, AMFPacket amfPacket);
}
