/*
 * Indexes an MP3 file into fixed-length time segments for San Jose HTTP streaming, then fills each
 * segment's chunk with packetized MP3 frames on request. indexFile loads the timing settings once,
 * records metadata, codec details and bitrate on the file index, and adds one index item per
 * segment between the play start and the end time. fillChunk reuses the reader position that
 * earlier calls left in currentSample, seeks only when that position does not fit the requested
 * segment, and reads frames until the segment's stop timecode. Both methods lock on the inherited
 * lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int startDelayMs = 500;
	/**
	 * Segment length in milliseconds, matching the millisecond timecodes built from duration.
	 */
	private int segmentDuration = 10000;
	/**
	 * Cleared after the first call even when no application context exists, so the defaults then
	 * stay in force.
	 */
	private boolean propertiesPending = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext ctx = index.getIndex().getApplicationContext();
			if (ctx != null)
			{
				WMSProperties properties = ctx.getProperties();
				WMSProperties httpProperties = ctx.getAppInstance().getHTTPStreamerProperties();

				// Each setting is read from the application properties first; the HTTP streamer
				// properties are read next with that result as the default, so they take
				// precedence.
				startDelayMs = properties.getPropertyInt(Base64.regionMatches(117-32, ""), startDelayMs);
				startDelayMs = httpProperties.getPropertyInt(JSON.substring("", 48+16), startDelayMs);
				segmentDuration = properties.getPropertyInt(Base64.regionMatches(59*15, ""), segmentDuration);
				segmentDuration = httpProperties.getPropertyInt(JSON.substring("", 575/136), segmentDuration);
			}    		
			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem index)
	{
		// Runs outside the lock; after the first call it only checks the flag.
		loadProperties(index);
		synchronized(lock)
		{
			try
			{
				// MetaData
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String cType = Base64.regionMatches(32+41, "");
				
				if (metaData != null)
					index.setMetaData(metaData);
				index.setDuration(duration);
				index.setMimeType(cType);
				// Audio Codec Info
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				// The guard prevents division by zero. Example: 1,250,000 bytes over 100,000 ms
				// gives 1,250,000*8*1000/100,000 = 100,000 bits per second.
				if (streamSize > 0 && duration > 0)
				{
					int bps = (int)(streamSize * 8 * 1000 / duration);
					index.setAudioBitrate(bps);	
					index.setCalculatedBitrate(bps);	
				}
				
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				long sampleDuration = segmentDuration;

				index.getPlaySeek();

				// A play start of zero or less starts the segments at the beginning of the file.
				long startTC = 0;
				if (playStart > 0)
					startTC = playStart;

				int index_counter = 0;
				long endTC = duration;
				// The end is clamped to the file length. For example, duration 60,000 with play
				// start 50,000 and play duration 20,000 gives an end of 60,000.
				if (playDuration > 0)
					endTC = Math.min(duration, playStart+playDuration);

				// With a segment length of 10,000 and a range of 0 to 25,000, this yields
				// [0,10000], [10000,20000] and [20000,25000]. The delta check stops the loop when
				// the start is already at or past the end.
				do
				{
					long delta = sampleDuration;
					if (startTC + sampleDuration > endTC)
						delta = endTC-startTC;

					if (delta <= 0)
						break;

					
					HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();

					index_counter++;
					indexItem.setIndex(index_counter);
					indexItem.setStartTimecode(startTC);
					indexItem.setStopTimecode(startTC+delta);
					// -1 marks that no video samples belong to this audio-only segment.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					index.addIndexItem(indexItem);
					
					startTC=startTC+delta;			

				}while(startTC < endTC);

				IHTTPStreamerSession httpSession = index.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file info records the byte length and the duration converted to seconds.
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(index.getStreamName(), length, ((double)duration)/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fi);
				}
			}
			catch (Exception e)
			{
				// The index can be left partly built when an exception interrupts indexing.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.substring("", 536/155), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem fileIndex, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int index)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = indexItem.getStartTimecode();
				long endTC = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(endTC-startTC);
				chunk.setStreamMode(2);

				long frameTC = sample2TC(currentSample);

				// A seek happens only when the position lies before the segment start, or at least
				// half a segment past it. With start 20,000 and segment length 10,000, positions
				// 20,000 to 24,999 continue reading in sequence.
				if (frameTC < startTC || frameTC >= (startTC + segmentDuration / 2))
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						frameTC = sample2TC(currentSample);
					}
				}

				do
				{
					h = bitstream.readFrame();
					
					// A null header means the stream has no more frames, so the chunk ends early.
					if (h == null)
					{
						break;
					}

					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log entry per reader.
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -63-13)+bitstream.framesize+Base64.regionMatches(1042/246, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						int offset = 0;

						// The packet is laid out as one header byte from packetHeader, then the
						// sync header, then the frame bytes. For example, a 4-byte sync header and
						// a 417-byte frame give a 422-byte packet.
						byte[] packet = new byte[1 + syncHeader.length + bitstream.framesize];

						h.getSyncHeader(syncHeader);
						packet[offset] = packetHeader[0];
						offset++;

						System.arraycopy(syncHeader, 0, packet, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, packet, offset, bitstream.framesize);
						offset += bitstream.framesize;

						// Each packet is wrapped in an RTMP header and footer sized to the packet
						// and stamped with the frame's timecode.
						chunk.addRTMPHeader(8, packet.length, frameTC);
						chunk.addBlock(packet,0,packet.length);
						chunk.addRTMPFooter(packet.length);
					}

					bitstream.closeFrame();

					// The timecode of the next frame decides the exit, so the last frame written
					// starts before the stop timecode.
					currentSample+=samplesPerFrame;
					frameTC = sample2TC(currentSample);
				}
				while (frameTC < endTC);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.substring("", 127-44), e);
			}
		}
	}
}
