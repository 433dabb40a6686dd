/*
 * Records a stream's audio, video and data packets into a QuickTime-style file: samples go into
 * the stream file, a sibling temporary file is handed to the writer context, a header is written
 * when a fresh file starts and the moov atom is written on close. writePackets delegates to
 * writePacketsInternal and then empties the caller's lists. On a new file the internal method
 * decides whether to append to, version or delete the existing file; on the first usable packets
 * it sets up each track's codec configuration; then it interleaves the batch and adds each packet
 * to its track with a timecode relative to the first packet written. Codec types, header lengths,
 * base timecode and the various flags live in fields and persist across calls, so one instance
 * must receive batches in stream order, with newFile on the first and closeFile on the last.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	
	/**
	 * Source of the output file, append flag, properties and client; writePacketsInternal
	 * dereferences it without a null check, so setParent must be called before any write.
	 */
	private IMediaStream stream = null; 
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData with AMFData values keyed by name.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * Consulted only when a batch starts a new file; writePacketsInternal copies it into a local
	 * of the same name.
	 */
	private boolean versionFile = false;
	/**
	 * Force the first written sample of the audio track and of the video track to timecode 0.
	 */
	private boolean firstAudioPacket = true, firstVideoPacket = true;
	/**
	 * Detected once from the first packet of each kind and left at -1 until then.
	 */
	private int audioCodecType = -1, videoCodecType = -1;
	/**
	 * Bytes stripped from the front of each FLV payload before it is handed to a track: 1 by
	 * default, 5 for H.264/H.265 video, 2 for AAC audio.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private int dataHeaderLength = 1;
	/**
	 * Owns the tracks, the output path and the append state; tracks are fetched from it lazily
	 * when codec info is first found.
	 */
	private QTWriterContext qtContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * The same array is passed to FLVUtils.interleavePackets on every call, so whatever it holds
	 * carries over from batch to batch.
	 */
	private long[] interleaveTimes = new long[3]; // audio; video; data
	/**
	 * Each unsupported-codec warning is logged at most once per writer instance.
	 */
	private boolean warnAudioUnsupported = true;
	private boolean warnVideoUnsupported = true;
	/**
	 * With waitForVideoKeyFrame set, non-key video frames are dropped until keyFrameFound becomes
	 * true; keyFrameFound is never reset, so the wait happens once per instance.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first packet written of any kind; subtracted from every later
	 * packet, with negative results clamped to 0.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet= false;
	private double unusedDouble = 0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	private boolean debugLog = false;	// turn on for debugging
	/**
	 * Length of the existing file reported by the context after a successful append load; added
	 * only to onCuePoint timecodes.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	/**
	 * Set again on each new file and cleared after the write-complete notification, so each file
	 * is reported once.
	 */
	protected boolean notifyWriteComplete = true;
	
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	public static final boolean DEFAULT_RECORDDATA = true;
	
	// stream properties are read once, on the first write
	private boolean loadProperties = true;
	
	/**
	 * Each flag is cleared once its track has been configured; if the first packet of a batch is
	 * empty the flag stays set and detection is retried on the next batch.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecInfo = true;
	private boolean needTimeCoordInfo = true;
	
	public MediaWriterH264()
	{
		super();
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(61 * 11, ""));

	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaWriter#setMediaWriterItem(com.lanteza.wms.stream.MediaWriterItem)
	 */
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.substring("", 1484 / 216)+logPrefix()+JSON.substring("", 76 - 48)+mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;	
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaWriter#setParent(com.lanteza.wms.stream.IMediaStream)
	 */
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
	
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-14 - -18, "")+logPrefix()+JSON.substring("", 63 * 49)+stream);
	}
	
	/**
	 * The lists are cleared even when writing fails, because writePacketsInternal logs exceptions
	 * instead of throwing; otherPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean newFile, boolean closeFile)
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(913 / 149, "")+logPrefix()+Base64.regionMatches(27 + 27, "")+newFile+Base64.regionMatches(43 + 107, "")+newFile);
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, otherPackets, newFile, closeFile);
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(otherPackets != null)
			otherPackets.clear();
	}
	
	/**
	 * Returns the client id of the parent stream's client, or a fixed default when there is no
	 * stream or client.
	 */
	private final String logPrefix()
	{
		String clientId = Base64.regionMatches(60 - -22, "");
		if(this.stream != null)
		{
			IClient client = this.stream.getClient();
			if(client != null)
			{
				clientId = client.getClientId()+"";
			}
		}
		return clientId;
	}
	
	@SuppressWarnings("unchecked")
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List otherPackets, boolean newFile, boolean closeFile)
	{		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(305 / 97, "")+logPrefix()+Base64.regionMatches(9 - 7, "")+newFile+Base64.regionMatches(31 * 25, "")+newFile+Base64.regionMatches(51 * 21, "")+this.stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.substring("", 228 / 38)+newFile+Base64.regionMatches(93 + 21, "")+closeFile+JSON.substring("", 739 / 130)+audioPackets.size()+JSON.substring("", -22 - 7)+videoPackets.size()+Base64.regionMatches(11 - 26, "")+dataPackets.size());

		File streamFile = this.stream.getStreamFileForWrite();
		// The temporary file sits beside the stream file, named by appending a suffix to its
		// absolute path.
		File tmpFile = new File(streamFile.getAbsolutePath()+JSON.substring("", 1031 / 208));
		
		// Stream properties override recordData and recordOnMetaData once; the current values
		// serve as defaults, so setters called before the first write act as fallbacks.
		if(loadProperties)
		{
			if(stream != null)
			{
				WMSProperties streamProperties = stream.getProperties();
				
				recordData = streamProperties.getPropertyBoolean(JSON.substring("", 25 - -38), recordData);
				recordOnMetaData = streamProperties.getPropertyBoolean(Base64.regionMatches(174 / 53, ""), recordOnMetaData);
			}
			
			loadProperties = false;
		}
		
		// Stay false unless this batch starts a new file, so the header and old-file handling only
		// happen then.
		boolean versionFile = false;
		boolean canAppend = false;
		
		if(newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.substring("", 95 + 65)+streamFile.getAbsolutePath()+JSON.substring("", 47 * 63)+tmpFile.getAbsolutePath());
			
			versionFile = this.versionFile;
			canAppend = this.stream.isAppend();
			notifyWriteComplete = true;
			
			qtContext.setOutPath(streamFile.getAbsolutePath());			
			
			// A leftover temporary file from an earlier recording is removed before the new one is
			// opened.
			if(tmpFile.exists())
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(995 / 170, "")+logPrefix()+Base64.regionMatches(213 / 69, ""));
				try{tmpFile.delete();}catch(Exception e) {}
			}
			
			if(streamFile.exists())
			{
				// Both files are opened for the append load; if QTWriterUtils.loadForAppend
				// returns false, the writer falls back to versioning the existing file whatever
				// versionFile is set to.
				if(canAppend)
				{
					RandomAccessFile streamRaf = null;
					RandomAccessFile tmpRaf = null;
					
					try{streamRaf = new WowzaRandomAccessFile(streamFile, Base64.regionMatches(203 / 40, ""));}catch(Exception e) {}
					if(streamRaf != null)
					{
						try{tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.substring("", 11 * 35));}catch(Exception e) {}
						if(tmpRaf != null)
						{						
							if(!QTWriterUtils.loadForAppend(streamRaf, tmpRaf, qtContext))
							{
								canAppend = false;
								versionFile = true;
							}
							appendDurationMillis = qtContext.getAppendDurationMillis();
						}
					}
					
					if(tmpRaf != null)
					{
						try{tmpRaf.close();}catch(Exception e) {}
						tmpRaf = null;
					}
					if(streamRaf != null)
					{
						try{streamRaf.close();}catch(Exception e) {}
						streamRaf = null;
					}
				}
				
				// When not appending, the existing file is either passed to FileUtils.versionFile
				// or deleted, so writing starts from an empty file.
				if(!canAppend)
				{
					if(versionFile)
					{
						FileUtils.versionFile(streamFile);
					}
					else
					{
						try{streamFile.delete();}catch(Exception e) {}
					}
				}
			}
			else
			{
				// With no existing file there is nothing to append to, which makes the header be
				// written below.
				canAppend = false;
			}
			
		}
		
		// Searches the batch for an AAC sequence header (codec 10 with second byte 0) and wraps it
		// as an audio AMFPacket at timecode 0; aacPacket stays null if the batch has none.
		if(needAudioCodecInfo && audioPackets.size() > 0)
		{
			AMFPacket aacPacket = null;
			for(int i=0,len=audioPackets.size(); i<len; i++)
			{
				ByteBuffer audioBuffer = (ByteBuffer)audioPackets.get(i);
				
				if(audioBuffer.limit() < 2)
					continue;
				
				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);
				
				if(FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0)
				{
					aacPacket = new AMFPacket();
					aacPacket.setType(8);
					aacPacket.setTimecode(0);
					aacPacket.setAbsTimecode(0);
					aacPacket.setDataBuffer(audioBuffer);
					break;
				}
			}
						
			long timecode = audioTimecodes.get(0);
			ByteBuffer audioBuffer = (ByteBuffer)audioPackets.get(0);
			if (audioBuffer.limit() > 0)
			{
				int audioByte = audioBuffer.get(0);
				
				// The codec sits in the upper nibble of the first tag byte, e.g. 0xAF gives 0xA,
				// which is 10 (AAC).
				audioCodecType = (audioByte >> 4) & 0x0F;
				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.regionMatches(58 - -43, "")+timecode+Base64.regionMatches(61 * 33, "") + Integer.toHexString(audioCodecType) +Base64.regionMatches(807 / 229, "")+audioCodecName+JSON.substring("", 489 / 162) + audioHeaderLength);
				// Only AAC raises the header length to 2 for its packet-type byte; MP3 and Speex
				// keep 1.
				if (audioCodecType == 10) // aac
				{
					audioHeaderLength = 2;
					if (this.audioTrack == null)
						this.audioTrack = qtContext.getAudioTrack();
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, this.audioTrack, timecode, aacPacket);
				}
				else if (audioCodecType == 2) // mp3
				{
					// Passes the whole backing array of the first packet, not just its remaining
					// bytes.
					byte[] audioData = ((ByteBuffer) audioPackets.get(0)).array();
					if (this.audioTrack == null)
						this.audioTrack = qtContext.getAudioTrack();
					
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audioData, this.audioTrack);
				}
				else if (audioCodecType == 11) // speex
				{
					byte[] audioData = ((ByteBuffer) audioPackets.get(0)).array();
					if (this.audioTrack == null)
						this.audioTrack = qtContext.getAudioTrack();
					
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(audioData, this.audioTrack);
				}
				else if(warnAudioUnsupported)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.substring("", 1314 / 230)+audioCodecName);
   					warnAudioUnsupported = false;
				}
				// Cleared even for an unsupported codec, so detection is not retried on later
				// batches or later files.
				needAudioCodecInfo = false;
			}
		}
		
		// Searches for a sequence header of H.264 (7) or H.265 (12) with second byte 0 to hand to
		// the codec-config extractor.
		if(needVideoCodecInfo && videoPackets.size() > 0)
		{
			AMFPacket h264Packet = null;
			for(int i=0,len=videoPackets.size(); i<len; i++)
			{
				ByteBuffer videoBuffer = (ByteBuffer)videoPackets.get(i);
				
				if(videoBuffer.limit() < 2)
					continue;
				
				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);
				int videoCodec = FLVUtils.getVideoCodec(firstByte);				
				if((videoCodec == 7 || videoCodec == 12) && secondByte == 0)
				{
					h264Packet = new AMFPacket();
					h264Packet.setType(9);
					h264Packet.setTimecode(0);
					h264Packet.setAbsTimecode(0);
					h264Packet.setDataBuffer(videoBuffer);
					break;
				}
			}
						
			long timecode = videoTimecodes.get(0);
			ByteBuffer videoBuffer = (ByteBuffer)videoPackets.get(0);
			if (videoBuffer.limit() > 0)
			{
				// The codec sits in the lower nibble, e.g. 0x17 gives 7 (H.264).
				videoCodecType = (int)videoBuffer.get(0) & 0x0F;
				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.substring("", 22 + 63) + timecode + JSON.substring("", 124 + 102) + Integer.toHexString(videoCodecType) +JSON.substring("", 13 * 21)+videoCodecName+Base64.regionMatches(111 - 105, "") + videoHeaderLength);
				if (videoCodecType == 7) // h264
				{
					// Five header bytes: frame/codec byte, packet-type byte and a three-byte
					// composition time offset.
					this.videoHeaderLength = 5;
					if (this.videoTrack == null)
						this.videoTrack = qtContext.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, h264Packet);
				}
				else if (videoCodecType == 12) // h265
				{
					this.videoHeaderLength = 5;
					if (this.videoTrack == null)
						this.videoTrack = qtContext.getVideoTrack();
					QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, timecode, h264Packet);
				}
				else if(warnVideoUnsupported)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.substring("", 888 / 210)+videoCodecName);
   					warnVideoUnsupported = false;
				}
				needVideoCodecInfo = false;
			}
		}
		
		// The data track gets a config with two data types, sample type 3 and a timescale of 1000;
		// if the context returns no data track, the flag stays set and the setup is retried next
		// batch.
		if(needDataCodecInfo && dataPackets.size() > 0)
		{
			if(dataTrack == null)
				dataTrack = qtContext.getDataTrack();
			if(dataTrack != null)
			{
				QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
				codecConfigData.addDataType(Base64.regionMatches(203 / 43, ""));
				codecConfigData.addDataType(Base64.regionMatches(30 + 101, ""));
				dataTrack.addCodecConfig(codecConfigData, true);			
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				needDataCodecInfo = false;
			}
		}
		
		// When waiting for a key frame, audio is held back on a new file whose first batch has
		// more than two video packets, e.g. three; it is released once a key frame arrives.
		if(newFile && waitForVideoKeyFrame)
			skipAudio = videoPackets.size() > 2;
		
		RandomAccessFile streamRaf = null;
		RandomAccessFile tmpRaf = null;
		
		try
		{
			// Both files are positioned at their end, so new samples follow any existing data or
			// appended content.
			streamRaf = new WowzaRandomAccessFile(streamFile, JSON.substring("", 29 - 14));
			streamRaf.seek(streamRaf.length());	
			
			tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.substring("", -7 - -44));
			tmpRaf.seek(tmpRaf.length());
			
			qtContext.setTmpOut(tmpRaf);			

			// A header is written only for a fresh file; an appended file already has one.
			if(newFile && !canAppend)
				QTWriterUtils.writeNewFileHeader(streamRaf, qtContext);
								
			List<AMFPacket> interleavedPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, otherPackets, interleaveTimes);
			
			for(int i=0,len=interleavedPackets.size(); i<len; i++)
			{
				AMFPacket packet = interleavedPackets.get(i);
				// Example: absolute 5040 with base 5000 gives 40; before the base is set the base
				// is 0, so the absolute value passes through until the block below zeroes it.
				long timecode = packet.getAbsTimecode() - baseTimecode;
				if(timecode < 0)
					timecode = 0;
				
				int packetType = packet.getType();
				
				// data packets are recorded only if recordData is set, onMetaData packets only if recordOnMetaData is set too
				if(packetType == 18 || packetType == 15)
				{
					if(recordData)		// skip all Data packets if not saving 
					{
						if(recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))
						{
							// process data packet below					
						}
						else
						{
							continue;
						}
					}
					else
					{
						continue;
					}
				}

				byte[] packetData = packet.getData();
				int packetSize = packet.getSize();
				
				// Empty packets are skipped before their first byte is read.
				if(packetSize <= 0)
					continue;
	
				int codecByte = packet.getFirstByte();
				
				if(packetType == 18 || packetType == 15)
				{
					if(!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}
					
					// A time-coordinate packet is written once at timecode 0, ahead of the first
					// data sample.
					if(needTimeCoordInfo)
					{
						byte[] timecodeCallbackPacket = dataTrack.getOnTimeCoordInfoPacket(0);
						if(timecodeCallbackPacket != null)
							dataTrack.addPacket(streamRaf, timecodeCallbackPacket, 0, timecodeCallbackPacket.length, false, dataTrack.millisToTimecode(0));
						needTimeCoordInfo = false;
					}
					
					// update timecode in onCuePoint packets
					AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if(onCuePointPacket != null)
					{
						packet = onCuePointPacket;
						packetData = packet.getData();
						packetSize = packet.getSize();
					}

					dataTrack.addPacket(streamRaf, packetData, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					if(timecode > duration)
						duration = timecode;
				}
				else
				{
					if(packetType == 8)
					{
						int audioCodec = FLVUtils.getAudioCodec(codecByte);	
						
						// For AAC only raw frames (second byte 1) are written; sequence headers
						// are dropped. MP3 and Speex packets are written as they come.
						if(audioCodec == 10 || audioCodec == 2 || audioCodec == 11)
						{	
								if(packetSize >= 2)
								{
									int aacPacketType = packet.getSecondByte();
									if(audioCodec == 10)
									{										
										if(aacPacketType != 1)
											continue;
									}
								}
								
								if(skipAudio)
									continue;
								
								if(!baseTimecodeSet)
								{
									baseTimecode = timecode;
									timecode = 0;
									baseTimecodeSet = true;
								}
								
								// The first audio sample is forced to 0 even when a video packet
								// already set the base, e.g. audio first seen at relative 20 is
								// written at 0.
								if(firstAudioPacket)
								{
									timecode = 0;
									firstAudioPacket = false;
								}
									
		
								// The FLV header bytes are stripped: data starts at
								// audioHeaderLength and its length shrinks by the same amount.
								audioTrack.addPacket(streamRaf, packetData, audioHeaderLength, packetSize-audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
								if(timecode > duration)
									duration = timecode;
	
						}
						else if(warnAudioUnsupported)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.substring("", 63 - 48)+audioCodecName);
							warnAudioUnsupported = false;
						}
					}
					else if(packetType == 9)
					{
						int videoCodec = FLVUtils.getVideoCodec(codecByte);
						if(videoCodec == 7 || videoCodec == 12)
						{	
							boolean saveVideo = true;
							
							if(packetSize >= 2)
							{
								int h264ConfigByte = packet.getSecondByte();
								// Two-byte packets whose first byte has both 0x50 bits set and
								// whose second byte is 0 or 1 carry no frame data, and codec
								// configuration packets were already used for setup, so neither is
								// stored as a sample.
								if(packetSize == 2 && (codecByte & 0x50) == 0x50 && (h264ConfigByte == 0 || h264ConfigByte == 1))
								{
									saveVideo = false;
								}
								else if(FLVUtils.isVideoCodecConfig(codecByte, h264ConfigByte))
								{
									saveVideo = false;
								}
							}
							
							if(saveVideo)
							{
								// FLV frame type 1 marks a key frame.
								boolean isKeyFrame = FLVUtils.getFrameType(codecByte) == 1;
								
								if(waitForVideoKeyFrame && !keyFrameFound)
								{
									if(isKeyFrame)
									{
										keyFrameFound = true;
										skipAudio = false;	// we can save audio now
									}
									else
									{
										continue;	// skip the packet and wait for key frame
									}
								}
								
								if(!baseTimecodeSet)
								{
									baseTimecode = timecode;
									timecode = 0;
									baseTimecodeSet = true;
								}
								
								if(firstVideoPacket)
								{
									timecode = 0;
									firstVideoPacket = false;
								}
								
								// The composition offset is converted to track units as the
								// difference of two converted times, e.g. millisToTimecode(1066) -
								// millisToTimecode(1000) for timecode 1000 and offset 66, so it
								// matches how both times are rounded.
								long timecodeOffset = 0;
								if((videoCodec == 7 || videoCodec == 12) && packetSize>5)
								{
									timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
									if (timecodeOffset != 0)
									{
										long displayTimecode = timecode + timecodeOffset;
										timecodeOffset = videoTrack.millisToTimecode(displayTimecode) - videoTrack.millisToTimecode(timecode);
									}
								}

								videoTrack.addPacket(streamRaf, packetData, videoHeaderLength, packetSize-videoHeaderLength, isKeyFrame, videoTrack.millisToTimecode(timecode), timecodeOffset);
								if(timecode > duration)
									duration = timecode;						
							}
						}
						else if(warnVideoUnsupported)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.substring("", 49 * 15)+videoCodecName);
							warnVideoUnsupported = false;
	   					}
					}
				}
			}
			
			// On close, buffered data is flushed from the temporary file before the moov atom is
			// written.
			if (closeFile) 
			{
				QTWriterUtils.flush(streamRaf, tmpRaf, qtContext);
				QTWriterUtils.writeMOOVAtom(streamRaf, qtContext);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown; the files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.substring("", 171 / 50)+streamFile.getPath()+"", e);
		}
		
		if(streamRaf != null)
		{
			try{streamRaf.close();}catch(Exception e) {}
			streamRaf = null;
		}
		if(tmpRaf != null)
		{
			try{tmpRaf.close();}catch(Exception e) {}
			tmpRaf = null;
		}
		
		// The temporary file is deleted and the application instance is notified at most once per
		// file.
		if(closeFile)
		{
			try{if(tmpFile.exists()) tmpFile.delete();}catch(Exception e) {}
			if(this.stream != null && notifyWriteComplete)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * Returns the map that holds the extra meta-data
	 */
	public Map getExtraMetadata()
	{
		// Returns the live map, so changes by the caller affect this writer.
		return extraMetadata;
	}
	
	/**
	 * Sets the map that holds the extra meta-data
	 */
	public void setExtraMetadata(Map map)
	{
		this.extraMetadata = map;
	}
	
	/**
	 * In the case where the file to be written already exists and isn't appended to, specifies if the
	 * old file should be versioned.  If false, the old file will be deleted and overwritten.
	 */
	public boolean isVersionFile()
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-57 - -30, "")+logPrefix()+"");
		// Read only when a batch starts a new file.
		return versionFile;
	}

	/**
	 * In the case where the file to be written already exists and isn't appended to, specifies if the
	 * old file should be versioned.  If false, the old file will be deleted and overwritten.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(65 - 57, "")+logPrefix()+Base64.regionMatches(26 + 117, "")+versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds a meta-data value to the extra meta-data map
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	/**
	 * If true, video packets will be ignored until a key frame is found
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	/**
	 * Takes effect for skipAudio at the next new file; the key-frame wait itself happens only once
	 * per instance.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	public long getDuration()
	{
		// In milliseconds, relative to the first written packet.
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		// Can be overridden by the stream property read on the first write.
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean saveOnMetaData)
	{
		// Can be overridden by the stream property read on the first write.
		this.recordOnMetaData = saveOnMetaData;
	}
	

	
}
