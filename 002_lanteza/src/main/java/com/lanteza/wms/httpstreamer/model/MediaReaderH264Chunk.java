/*
 * Holds both the request and the result of one reader call. The caller sets the range and track
 * fields, one of the fill methods adds packets in read order, and the method clears successful
 * when a read fails.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a MediaReaderH264HTTPBase is asked to read for one HTTP streaming chunk (a time span and/or a
 * range of video samples, which tracks) and the packets it read.
 */
public class MediaReaderH264Chunk
{
	// what to read: time span in milliseconds
	public long timecodeStart = 0;
	public long timecodeDuration = 0;

	// video samples to read (inclusive), -1: the chunk has no video
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;

	// start and end as the fragment based streamers give them (samples of the track read, stop sample exclusive; -1: to the end)
	public long startTimecode = 0;
	public long endTimecode = -1;
	public long lastTimecode = -1;
	public long startSample = -1;
	public long endSample = -1;

	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
	/**
	 * When set, fillChunk drops audio and data entirely and skips every video frame that is not a
	 * key frame.
	 */
	public boolean keyFrameOnly = false;

	public int chunkDurationTarget = 10000;
	public int bitrate = 0;

	// results
	public boolean successful = true;
	/**
	 * Packets can be partly filled even when successful is false, because a failed frame read does
	 * not stop the walk.
	 */
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
