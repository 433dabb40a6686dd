/*
 * Converts FLV-style audio and video AMF packets into 188-byte MPEG transport stream packets,
 * groups them into blocks of mpegtsPacketsPerBlock packets, optionally behind a 12-byte RTP
 * header, and sends each block through the transport track. handleAMFPacket is the entry point: on
 * its first call it reads settings from the stream properties, rewrites PAT and PMT whenever
 * patInterval milliseconds of wall clock have passed, then either queues audio frames until a
 * group is full or rebuilds a video frame as start-code NAL units and writes it as PES packets.
 * prepareBlock, sendBlock and flushBlock share the block buffer and its pcount/pptr cursor. Codec
 * config packets fill aacFrame and the H.264/H.265 config fields that later frames need, and
 * extractStreamInfo sets the codec ids used for PMT stream types and for choosing which track
 * carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all packetizing state between calls, so one instance serves one outgoing stream and its
 * calls must come in media order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default milliseconds between PAT/PMT rewrites, compared against System.currentTimeMillis
	 * rather than media time.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;
	/**
	 * Size of every transport stream packet; each slot in block is exactly this long.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes reserved at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * First byte of every transport stream packet.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default packets per block: 7 * 188 = 1316 bytes of payload per send.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected before they are written together as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Queue of audio frames waiting to be written as one PES packet; AAC frames contribute two
	 * fragments (ADTS header, payload) and MP3/ADPCM frames one.
	 */
	class WaitingAAC
	{
		/**
		 * startTimecode is in milliseconds, startPcr the same instant in 90 kHz ticks; both are
		 * taken from the first frame of the group.
		 */
		long startTimecode = -1;
		long startPcr = -1;
		long endTimecode = -1;
		long endPcr = -1;
		
		int packetCount = 0;
		int byteCount = 0;
		
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Called once a group has been written; startPcr and endPcr are not reset, but they are
		 * overwritten together with startTimecode when the next group starts.
		 */
		public void clear()
		{
			startTimecode = -1;
			endTimecode = -1;
			packetCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	/**
	 * Track looked up by name from the RTP stream on first use; all TS output goes through it
	 * rather than the rtpTrack argument, and while it is null no audio or video is written.
	 */
	protected RTPTrack transportTrack = null;
	
	/**
	 * Wall-clock time of the last PAT/PMT write; -1 forces tables before the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	
	/**
	 * Passed to fillPMT when the tables are written.
	 */
	protected boolean disablePCRPID = false;

	/**
	 * Block currently being filled; pcount is how many 188-byte slots are in use and pptr the
	 * offset of the slot being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	/**
	 * Default video PID; videoStreamID -32 is the byte 0xE0 written as the PES stream id.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = -32;
	/**
	 * Stays -1 until extractStreamInfo runs; while -1, audio packets carry the PCR and the PCR
	 * follows audio time.
	 */
	protected int videoCodec = -1;
	
	/**
	 * audioStreamID -64 is the byte 0xC0 written as the PES stream id; dataPID is not written by
	 * any shown path.
	 */
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = -64;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters start at -1 so the first packet gets 1; only the low four bits are
	 * written, so they wrap every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by PAT and PMT in one table write and incremented once afterwards.
	 */
	protected long patCCounter = 0;
	
	/**
	 * Decoded from the AAC sequence header; raw AAC frames are dropped until it is set, and it is
	 * reused as the ADTS header template with its size changed per frame.
	 */
	protected AACFrame aacFrame = null;
	
	/**
	 * Parts supply SPS/PPS arrays to insert into key frames; info supplies the NAL length field
	 * size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * H.265 counterparts, adding VPS to the parameter sets inserted into key frames.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	/**
	 * Millisecond timecodes; computePCRTimecode reads the video one when a video codec is known,
	 * otherwise the audio one.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Each flag marks the first TS packet of its kind so the adaptation field can set the
	 * discontinuity bit 0x80 once.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds the PCR is set behind the media time of the latest packet.
	 */
	protected int pcrBufferTime = 750;
	
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * lastAACTimecode counts samples at lastAACSampleRate, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean debugAACTimecodes = false;
	
	/**
	 * When set, AAC timestamps follow a running sample count instead of the rounded millisecond
	 * timecodes of incoming packets.
	 */
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * A value of zero or more overrides the PMT stream type derived from the codec id.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
	private boolean debugLogging = false;
	private String logPrefix = null;

	/**
	 * 33 is the static RTP payload type for MPEG-2 transport streams.
	 */
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 33;
	}
	
	/**
	 * Moves the cursor to the next free 188-byte slot so the caller can fill
	 * block[pptr..pptr+187]. A full block is only sent when the next slot is requested, so the
	 * last packets stay buffered until a later call or flushBlock. Example with RTP and 7 packets:
	 * the array is 12 + 1316 = 1328 bytes and slots start at 12, 200, ..., 1140.
	 */
	private final void prepareBlock(OutputStream os, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(os, rtpTrack, false, timecode, false);
			// A fresh array per block keeps a sent block from being overwritten by later packets.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + TS_PACKETLEN * mpegtsPacketsPerBlock];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}
	
	/**
	 * Sends a partly filled block and drops it, so the next prepareBlock starts a new one.
	 */
	private final void flushBlock(OutputStream os, RTPTrack rtpTrack, boolean stats, long timecode, boolean isVideo)
	{
		if (block != null)
			sendBlock(os, rtpTrack, stats, timecode, isVideo);
		block = null;
	}

	/**
	 * The RTP header takes the timecode given, which is that of the packet being prepared when
	 * called from prepareBlock, and each sent block uses the next sequence number.
	 */
	private final void sendBlock(OutputStream os, RTPTrack rtpTrack, boolean stats, long timecode, boolean isVideo)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
        		long rtpuid = rtpTrack.getSSRC();
				fillHeader(block, isVideo, sequence, timecode, rtpuid, sdpTypeId);
				sequence++;
			}
			
			// Only used slots are sent, so a flushed block of 3 packets sends 12 + 564 bytes when
			// wrapped.
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
			rtpTrack.sendRTPMessage(os, block, 0, len);
		}
	}

	
	/**
	 * Writes the PAT into one slot and the PMT into the next, both with the current patCCounter,
	 * using stream types derived from the codec ids unless properties override them.
	 */
	private final int writeTables(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int len = 0;
		
		prepareBlock(os, transportTrack, timecode);
		len += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		len += TS_PACKETLEN;
		
		int mstvCodec = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int mstaCodec = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		if (audioStreamType >= 0)
			mstaCodec = audioStreamType;
		if (videoStreamType >= 0)
			mstvCodec = videoStreamType;

		if (debugLogging)
		{
			logInfo(JSON.substring("", 1486 / 219) + (mstvCodec&0xff) + Base64.regionMatches(53 * 27, "") + (mstaCodec&0xff));
		}
		
		prepareBlock(os, transportTrack, timecode);
		len += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, -1, -1, mstvCodec, mstaCodec);
		
		len += TS_PACKETLEN;
		
		patCCounter++;
		
		return len;
	}
	
	/**
	 * Chooses the clock that drives the PCR and sets it pcrBufferTime milliseconds behind it.
	 * Example: last video at 2000 ms with 750 buffer gives 1250; at 300 ms it gives 95443717 - 450
	 * = 95443267 instead of going negative. The result is also stored in lastPCRTimecode.
	 */
	private final long computePCRTimecode()
	{
		long timecode;
	
		if (videoCodec != -1)
			timecode = lastVideoTimecode;
		else
			timecode = lastAudioTimecode;
		if (timecode < 0)
			timecode = 0;
		if (timecode >= pcrBufferTime)
			timecode = timecode - pcrBufferTime;
		else
		{
			timecode = 95443717L - (pcrBufferTime - timecode);
		}
		
		lastPCRTimecode = timecode;
		
		return timecode;
	}
	
	/**
	 * Writes one AMF packet as TS packets and returns 188 for each slot prepared during this call.
	 * ntimecode is in milliseconds; multiplying by 90 gives 90 kHz ticks, so 1000 ms becomes
	 * 90000.
	 */
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long ntimecode)
	{
		int len = 0;
		long timecode = ntimecode * 90;
		// timecode of the last prepared block, used when flushing
		long lastWriteTimecode = timecode;
		
		// Settings are read once; inited is set even when no stream or properties are found, so
		// they are never retried.
		if (!inited)
		{
		    if (stream == null)
		    	stream = rtpTrack.getRTPStream().getStream();
		    if (stream != null)
		    {
		        WMSProperties props = stream.getProperties();
		        if (props != null)
		        {
					// Two property keys feed pcrBufferTime; the second overrides the first when
					// both are set.
					pcrBufferTime = props.getPropertyInt(JSON.substring("", 862 / 191), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.substring("", 13 * 63), pcrBufferTime);

					mpegtsPacketsPerBlock = props.getPropertyInt(JSON.substring("", 211 / 66), mpegtsPacketsPerBlock);
		        	mpegtsAudioGroupCount = props.getPropertyInt(Base64.regionMatches(406 / 127, ""), mpegtsAudioGroupCount);
		        	mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.regionMatches(11 * 63, ""), mpegtsFlushEveryPacket);
		        	debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches(45 - -41, ""), debugAACTimecodes);
		        	mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.regionMatches(83 - 37, ""), mpegtsAlwaysSendZeroPacketLen);
		        	moreAccurateTimecodes = props.getPropertyBoolean(JSON.substring("", 60 + 99), moreAccurateTimecodes);

					// video and audio params
					videoPID = props.getPropertyInt(Base64.regionMatches(789 / 134, ""), videoPID);
					// Stream ids are masked to one byte because the PES header holds a single
					// byte.
					videoStreamID = (byte)(props.getPropertyInt(Base64.regionMatches(25 - -19, ""), videoStreamID)&0xff);
					videoStreamType = props.getPropertyInt(Base64.regionMatches(-9 - -48, ""), videoStreamType);
					
					audioPID = props.getPropertyInt(Base64.regionMatches(150 / 41, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.regionMatches(57 * 15, ""), audioStreamID)&0xff);
					audioStreamType = props.getPropertyInt(JSON.substring("", -20 - -17), audioStreamType);
					
					patInterval = props.getPropertyInt(JSON.substring("", 64 + 14), patInterval);
					disablePCRPID = props.getPropertyBoolean(Base64.regionMatches(53 - 19, ""), disablePCRPID);

		        	debugLogging = props.getPropertyBoolean(JSON.substring("", 390 / 56), debugLogging);
		        	
		        	if (debugLogging)
		        		logInfo(Base64.regionMatches(25 - -1, ""));
		        	if (mpegtsFlushEveryPacket)
		        		logInfo(JSON.substring("", 474 / 100) + mpegtsFlushEveryPacket);
		        }
		    }
			inited = true;
		}
		
		// Tables are timed by wall clock, so a stalled source still gets a PAT/PMT on its next
		// packet, written ahead of that packet's data.
		long systemTime = System.currentTimeMillis();
		
		if (lastPAT == -1 || systemTime - lastPAT > patInterval)
		{
			lastPAT = systemTime;
			len += writeTables(os, stream, rtpTrack, timecode);
		}
		
		int type = packet.getType();
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.substring("", -12 - -16));
		// Every break processPacket skips the rest of the packet but still reaches the optional
		// flush at the end.
		processPacket:
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();
			// Both the FLV tag header byte and the packet type byte are needed below.
			if (packet.getSize() < 2)
				break processPacket;
			
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			
			// Type 8 is an FLV audio tag; codec id 10 is AAC, 2 MP3 and 1 ADPCM.
			if (type == 8)
			{
				byte[] b = packet.getData();
				int size = packet.getSize();
				
				int codecId = FLVUtils.getAudioCodec((int) firstByte);
				
				// The second byte of an AAC tag is 0 for the sequence header and 1 for raw data;
				// only raw data is queued, and a sequence header replaces aacFrame.
				if (codecId == 10 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(b, 2);
						if (debugLogging && aacFrame != null)
		        			logInfo(Base64.regionMatches(27 * 27, "") + aacFrame.toString());
					}
					break processPacket;
				}
				else if (codecId == 10 && aacFrame == null)
				{
					break processPacket;
				}

				if (codecId == 10)
				{
					if (moreAccurateTimecodes)
					{
						// Predicts this frame's start as previous start plus samples per frame and
						// keeps it when it is within 1 ms of the incoming time. Example at 44100
						// Hz, 1024 samples: previous 44100 gives 45124 samples = 1023 ms; incoming
						// 1023 matches, so the timecode becomes round(45124 * 90000 / 44100) =
						// 92090 instead of 1023 * 90 = 92070.
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							long lastTime = lastAACTimecode + aacFrame.getSampleCount();
							long lastTimeMs = Math.round(lastTime*1000.0/lastAACSampleRate);
							int timeDiff = (int)Math.abs(lastTimeMs - ntimecode);
							if (debugAACTimecodes)
							{
								logInfo(Base64.regionMatches(35 * 57, "") + timeDiff + Base64.regionMatches(82 - 24, "") + lastTimeMs + "" + ntimecode + "" + lastAACSampleRate);
							}
							if (timeDiff <= 1)
							{
								timecode = Math.round((double)(lastTime * 90000L)/lastAACSampleRate);
								lastAACTimecode = lastTime;
							}
							else
							{
								// off by too much, restart clock
								lastAACTimecode = Math.round(ntimecode * lastAACSampleRate/1000.0);
								if (debugAACTimecodes)
								{
									logInfo(JSON.substring("", 11 * 3) + timeDiff + Base64.regionMatches(-3 - -43, "") + lastAACTimecode);
								}
							}
						}
						else
						{
							// First frame or a sample-rate change restarts the sample clock from
							// the incoming millisecond time; this frame keeps ntimecode * 90.
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(ntimecode * lastAACSampleRate/1000.0);
						}
					}
					
					// AAC
					aacFrame.setSize(size - 2 + 7);
					// A new header array per frame is needed because the queued fragment keeps
					// pointing at it until the group is written.
					byte[] dtsFrame = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, dtsFrame, 0);
					
					waitingAAC.fragments.add(new PacketFragment(dtsFrame, 0, dtsFrame.length));
					waitingAAC.byteCount += dtsFrame.length;
					
					waitingAAC.fragments.add(new PacketFragment(b, 2, size - 2));
					waitingAAC.byteCount += size - 2;
					
					waitingAAC.packetCount++;
					
					// Start values come only from the first frame of a group, so the group's PES
					// PTS is that frame's time; end values follow each frame.
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = ntimecode;
						waitingAAC.startPcr = timecode;
					}
					
					waitingAAC.endTimecode = ntimecode;
					waitingAAC.endPcr = timecode;
				}
				else if (codecId == 2 || codecId == 1)
				{
					// MP3 / ADPCM
					waitingAAC.fragments.add(new PacketFragment(b, 1, size - 1));
					waitingAAC.byteCount += size - 1;
					
					waitingAAC.packetCount++;
					
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = ntimecode;
						waitingAAC.startPcr = timecode;
					}
					
					waitingAAC.endTimecode = ntimecode;
					waitingAAC.endPcr = timecode;
				}
				else
				{
					// Any other audio codec is dropped.
					break processPacket;
				}				
				
				// Default group of 3 frames: all queued bytes go into one PES packet, spread over
				// as many TS packets as needed.
				if (waitingAAC.packetCount >= mpegtsAudioGroupCount)
				{
					// Audio PCR timing uses the start of the group, not its last frame.
					lastAudioTimecode = waitingAAC.startTimecode;
					
					boolean startOfBlock = true;

					int byteCount = waitingAAC.byteCount;
					int byteCountSent = 0; 

					long writeTimecode = waitingAAC.startPcr;
					long pesPTS = writeTimecode;
					// Audio is always written with a PTS only; the DTS branches below stay off on
					// this path.
					boolean usePESDTS = false;
					
					// The fragment list is consumed from the front as bytes are copied.
					PacketFragment pf = waitingAAC.fragments.remove(0);
					int pfPtr = 0;
					int pfBufferOffset = pf.getOffset();
					int pfBufferLen = pf.getLen();
					byte[] pfBuffer = pf.getBuffer();
					
					// without video the audio packets carry the PCR
					boolean writePCR = false;
					long lastPCRTimecode = writeTimecode;
					// Only without a video codec does audio carry the PCR, and then only in the
					// first TS packet of the group.
					if (videoCodec == -1)
					{
						lastPCRTimecode = computePCRTimecode();
						writePCR = true;
					}
					
					// One TS packet per pass until every queued byte is written.
					do
					{
						int pHeaderLen = 0;
						
						lastWriteTimecode = writeTimecode;
						prepareBlock(os, transportTrack, lastWriteTimecode);
						len += TS_PACKETLEN;
						
						block[pptr + pHeaderLen++] = TS_SYNCBYTE; // packet start
						// 0x40 is the payload unit start flag on the first packet of the PES; PID
						// 257 gives 0x41 0x01 on the first packet and 0x01 0x01 afterwards.
						block[pptr + pHeaderLen++] = (byte)(((startOfBlock?0x40:0x00)+((audioPID>>8)&0x1f)) & 0xff);
						block[pptr + pHeaderLen++] = (byte)(audioPID&0xff);
						
						if (audioCCounter == -1)
							audioCCounter = 0x01;
						else
							audioCCounter++;
	
						// 0x10 marks payload only; adding 0x20 later turns on the adaptation
						// field.
						block[pptr + pHeaderLen++] = (byte)(0x10 + (audioCCounter&0x0f));
						
						int ptsLen = 0;
						// The first packet also holds the 9-byte PES header plus a 5-byte PTS,
						// leaving 188 - 4 - 14 = 170 bytes of payload.
						if (startOfBlock)
						{
							ptsLen = 9;
							
							if (usePESDTS)
								ptsLen = ptsLen + 10;
							else
								ptsLen = ptsLen + 5;
						}
						
						int spaceAvailable = TS_PACKETLEN - pHeaderLen - ptsLen;
						int copyLen = spaceAvailable;
						if (copyLen > (byteCount - byteCountSent))
							copyLen = byteCount - byteCountSent;
						
						// The adaptation field holds a length byte, a flags byte and 6 PCR bytes,
						// plus stuffing so the payload ends at byte 188. Example with 100 bytes
						// queued: pLen = 162 capped to 100, fillLen = 188 - (4 + 100 + 14 + 8) =
						// 62, length byte 7 + 62 = 69.
						if (writePCR)
						{
							// adaptation field carrying the PCR
							block[pptr + 3] |= 0x20;
							
							int pcrLen = 8;
							int pLen = TS_PACKETLEN - pHeaderLen - ptsLen - pcrLen;
							if (pLen > (byteCount - byteCountSent))
								pLen = byteCount - byteCountSent;
							
							int fillLen = TS_PACKETLEN - (pHeaderLen + pLen + ptsLen + pcrLen);
							if (fillLen < 0)
								fillLen = 0;
							
							block[pptr + pHeaderLen++] = (byte)(((pcrLen-1) + fillLen)&0xff); // adaptation field length									
							// 0x10 is the PCR flag; 0x80 adds the discontinuity indicator on the
							// very first audio packet.
							block[pptr + pHeaderLen++] = (byte)((isFirstAudioPacket?0x90:0x10)); // adaptation field flags
							
							// The PCR base is the millisecond PCR time in 90 kHz ticks.
							long ametricPCR = lastPCRTimecode * 90;
							if (debugLogging)
								logInfo(Base64.regionMatches(219 / 45, "") + ametricPCR);
							
							// PCR base with reserved bits, extension left zero
							byte[] rtpTSbarray = BufferUtils.longToByteArray(ametricPCR<<7);
							block[pptr + pHeaderLen + 4] = (byte)((rtpTSbarray[7] & 0x80) + 0x7e);							
							block[pptr + pHeaderLen + 3] = (byte)(rtpTSbarray[6]&0xff);							
							block[pptr + pHeaderLen + 2] = (byte)(rtpTSbarray[5]&0xff);							
							block[pptr + pHeaderLen + 1] = (byte)(rtpTSbarray[4]&0xff);							
							block[pptr + pHeaderLen + 0] = (byte)(rtpTSbarray[3]&0xff);
							pHeaderLen += 6;
							
							if (fillLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pHeaderLen, fillLen);
								pHeaderLen += fillLen;
							}
							
							// Payload size is recomputed after the adaptation field, since
							// stuffing already took up the slack.
							copyLen = TS_PACKETLEN - pHeaderLen - ptsLen;
							if (copyLen > (byteCount - byteCountSent))
								copyLen = byteCount - byteCountSent;
						}
						else if (pHeaderLen + copyLen + ptsLen < TS_PACKETLEN)
						{
							// need to add adaptation field
							int adaptationFieldLen = TS_PACKETLEN - (pHeaderLen + copyLen + ptsLen);
							block[pptr + 3] |= 0x20;
							if (adaptationFieldLen > 1)
							{
								adaptationFieldLen--;
								block[pptr + pHeaderLen++] = (byte)(adaptationFieldLen&0xff); // adaptation field len
								block[pptr + pHeaderLen++] = 0x00; // adaptation field flags
								
								adaptationFieldLen--;
								if (adaptationFieldLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pHeaderLen, adaptationFieldLen);
									pHeaderLen += adaptationFieldLen;
								}
							}
							else
								block[pptr + pHeaderLen++] = 0x00; // adaptation field len
						}
						
						writePCR = false;
						
						// PES header: start code 00 00 01, stream id, 16-bit length, two flag
						// bytes and the header data length.
						if (startOfBlock)
						{
		            		block[pptr + pHeaderLen++] = (byte)0x00;
		            		block[pptr + pHeaderLen++] = (byte)0x00;
		            		block[pptr + pHeaderLen++] = (byte)0x01;
		            		
		            		block[pptr + pHeaderLen++] = (byte)audioStreamID;
		            		
		            		final int ptsDTSLen = (usePESDTS?10:5);
		            		// The length counts everything after the length field: payload plus 5
		            		// PTS bytes plus 3 header bytes, so 915 queued bytes give 923; the
		            		// zero-length option writes 0 instead.
		            		int packetLen = byteCount + ptsDTSLen + 3;
		            		
		              		if (mpegtsAlwaysSendZeroPacketLen)
		            			packetLen = 0;
		            		
		            		BufferUtils.intToByteArray(packetLen, block, pptr + pHeaderLen, 2);
		            		pHeaderLen += 2;
		            		
		            		block[pptr + pHeaderLen++] = (byte)0x80;
		            		// 0x80 in the first flag byte is the fixed '10' marker; in the second,
		            		// 0x80 means PTS only and 0xc0 PTS and DTS.
		            		block[pptr + pHeaderLen++] = (byte)((usePESDTS?0xc0:0x80));
		            		block[pptr + pHeaderLen++] = (byte)ptsDTSLen;
		            		
							if (debugLogging)
								logInfo(JSON.substring("", 91 + 58) + pesPTS);
							
		            		// The 33-bit PTS is spread over 5 bytes from the last one backwards:
		            		// 15 low bits, 15 middle bits and the top 3 bits, each group ending in
		            		// a marker 1; the first byte's prefix 0x20 or 0x30 says PTS only or
		            		// PTS before DTS.
		            		block[pptr + pHeaderLen + 4] = (byte)(((pesPTS &0x7f)<<1) + 0x01);
		            		long sPTS3 = pesPTS>>7;
		            		block[pptr + pHeaderLen + 3] = (byte)(sPTS3 & 0xffL);
		            		sPTS3 = sPTS3>>8;
		            		block[pptr + pHeaderLen + 2] = (byte)(((sPTS3 &0x7f)<<1) + 0x01);
		            		sPTS3 = sPTS3>>7;
		            		block[pptr + pHeaderLen + 1] = (byte)(sPTS3 & 0xffL);
		            		block[pptr + pHeaderLen + 0] = (byte)((((sPTS3>>8)&0x7)<<1) + 0x01 + (usePESDTS?0x30:0x20));
		            		pHeaderLen += 5;
		            		
		            		if (usePESDTS)
		            		{
		            			// The DTS uses the same layout with prefix 0x10.
		            			block[pptr + pHeaderLen + 4] = (byte)(((writeTimecode &0x7f)<<1) + 0x01);
		            			sPTS3 = writeTimecode>>7;
		            			block[pptr + pHeaderLen + 3] = (byte)(sPTS3 & 0xffL);
		            			sPTS3 = sPTS3>>8;
		            			block[pptr + pHeaderLen + 2] = (byte)(((sPTS3 &0x7f)<<1) + 0x01);
		            			sPTS3 = sPTS3>>7;
		            			block[pptr + pHeaderLen + 1] = (byte)(sPTS3 & 0xffL);
		            			block[pptr + pHeaderLen + 0] = (byte)((((sPTS3>>8)&0x7)<<1) + 0x01 + (usePESDTS?0x10:0x20));
		            			pHeaderLen += 5;
		            		}
						}
						
						// Copies across fragment boundaries until the packet is full or the group
						// is exhausted, moving to the next fragment whenever one runs out.
						do
						{
							int bytesToCopy = copyLen;
							if (bytesToCopy > (pfBufferLen - pfPtr))
								bytesToCopy = (pfBufferLen - pfPtr);
							
							System.arraycopy(pfBuffer, pfBufferOffset + pfPtr, block, pptr + pHeaderLen, bytesToCopy);
							pfPtr += bytesToCopy;
							pHeaderLen += bytesToCopy;
							byteCountSent += bytesToCopy;
							copyLen -= bytesToCopy;
							
							if (pfPtr >= pfBufferLen)
							{
								pfPtr = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									pf = waitingAAC.fragments.remove(0);
									pfBufferOffset = pf.getOffset();
									pfBufferLen = pf.getLen();
									pfBuffer = pf.getBuffer();
								}
							}
						}
						while(pHeaderLen < TS_PACKETLEN && byteCountSent < byteCount);
						
						startOfBlock = false;
						isFirstAudioPacket = false;
					}
					while (byteCountSent < byteCount);		
	
					// Resets the queue so the next audio frame starts a new group.
					waitingAAC.clear();
				}
			}
			
			if (type == 9)
			{
				// Set for every video tag, config included, before parsing, so the next PCR
				// follows the newest video time.
				lastVideoTimecode = ntimecode;
				
				int frameType = firstByte;
				// The low nibble of the first byte is the codec id; 7 is handled as H.264 and 12
				// as H.265, matching the config parsing below.
				int videoCodecId = FLVUtils.getVideoCodec(frameType);
				byte[] b = packet.getData();
				int size = packet.getSize();
				
				if (!FLVUtils.isVideoCodecConfig((int) frameType, secondByte))
				{
					// Composition offset in ms. Example: ntimecode 1000, offset 80 gives DTS 90000
					// and PTS 97200; a DTS is written only when the offset is nonzero.
					int offsetTime = FLVUtils.getVideoTimecodeOffset(b);
					
					long dts = ntimecode * 90;
					long pts = dts;
					
					if (offsetTime != 0)
						pts = (ntimecode + offsetTime)*90;
					
					boolean usePESDTS = offsetTime != 0;
					
					// Each NAL unit is rebuilt as a 4-byte 00 00 00 01 start code followed by its
					// body; the same start-code array is shared by all entries.
					List<PacketFragment> pfList = new ArrayList<PacketFragment>();
					byte[] naluLenBuffer = new byte[4];
					naluLenBuffer[3] = 0x01;
					
					// Length field size comes from the last config, 4 if none has been seen.
					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
					else if (h265CodecConfigInfo != null)
						nalUnitLen = h265CodecConfigInfo.getNALUnitLen();
					
					int byteCount = 0;
					int naluCount = 0;
					// Skips the FLV video header: frame/codec byte, packet type byte and 3
					// composition time bytes.
					int i = 5;
					
					boolean hasVPS = false;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;
	
					while (i+nalUnitLen <= size)
					{
						int naluLen = BufferUtils.byteArrayToInt(b, i, nalUnitLen);
						i += nalUnitLen;
						
						// Parsing stops at a nonpositive length or one that runs past the packet,
						// and keeps only the NAL units already read.
						if (naluLen <= 0)
							break;
						if (i+naluLen > size)
							break;
						
						switch (videoCodecId)
						{
							case 7:
							{
								// H.264 NAL type sits in the low 5 bits: 7 SPS, 8 PPS, 9 access
								// unit delimiter.
								int nalType = b[i] & 0x1f;
								if (nalType == 7)
								{
									hasSPS = true;
								}
								else if (nalType == 8)
								{
									hasPPS = true;
								}
								else if (nalType == 9)
								{
									hasAUD = true;
								}
								break;
							}
							case 12:
							{
								// H.265 NAL type sits in bits 1 to 6 of the first byte: 32 VPS, 33
								// SPS, 34 PPS, 35 access unit delimiter.
								int nalType = (b[i]>>1)&0x3f;								
								if (nalType == 32)
								{
									hasVPS = true;
								}
								else if (nalType == 33)
								{
									hasSPS = true;
								}
								else if (nalType == 34)
								{
									hasPPS = true;
								}
								else if(nalType == 35)
								{
									hasAUD = true;
								}
								break;
							}
							default:
								break;
						}
						
						pfList.add(new PacketFragment(naluLenBuffer, 0, naluLenBuffer.length));
						pfList.add(new PacketFragment(b, i, naluLen));
						byteCount += naluLen + naluLenBuffer.length;
						i += naluLen;
	
						naluCount++;
						if (i >= size)
							break;
					}
					
					// FLV frame type 1 is a key frame and 3 a disposable inter frame.
					int frameTypeValue = FLVUtils.getFrameType(frameType);
					// position in pfList where missing NAL units are inserted
					int insertPos = 0;
					
					if (!hasAUD)
					{
						// prepend an access unit delimiter
						byte[] audNal = null;
						switch (videoCodecId)
						{
							case 7:
								// H.264 delimiter: start code, NAL type 9, then primary_pic_type
								// in the top three bits plus the stop bit: 0 for key frames, 2 for
								// disposable frames, 1 otherwise.
								audNal = new byte[6];
								audNal[3] = 1;
								audNal[4] = 9;
								if (frameTypeValue == 1)
									audNal[5] = 0x10;
								else if (frameTypeValue == 3)
									audNal[5] = 0x50;
								else
									audNal[5] = 0x30;
								break;
							case 12:
								// H.265 delimiter: two header bytes for NAL type 35 (70, 1) then
								// pic_type with the stop bit, chosen as for H.264.
								audNal = new byte[7];
								audNal[3] = 1;
								audNal[4] = 70;
								audNal[5] = 1;
								if (frameTypeValue == 1)
									audNal[6] = 0x10;
								else if (frameTypeValue == 3)
									audNal[6] = 0x50;
								else
									audNal[6] = 0x30;
								break;
							default:
								break;
						}
						if (audNal != null)
						{
							// The delimiter goes at index 0 so it is the first unit of the access
							// unit.
							pfList.add(insertPos, new PacketFragment(audNal, 0, audNal.length));
							insertPos++;
							byteCount += audNal.length;
							naluCount++;
						}
					}
					else
						insertPos += 2;
					
					switch (videoCodecId)
					{
						case 7:
						{
		            		// Only key frames get parameter sets; each present set is skipped over
		            		// and each missing one is taken from the last config with a fresh
		            		// start code.
		            		if (frameTypeValue == 1 && (!hasSPS || !hasPPS))
		            		{
		            			// insert SPS and PPS from the codec config if the key frame lacks them
		            			if (frameTypeValue == 1)
		            			{
			            			if (hasSPS)
		            					insertPos += 2;
		            				else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
		            				{
		            					byte[] startCode = new byte[4];
		            					startCode[3] = 1;
		            					pfList.add(insertPos, new PacketFragment(startCode, 0, startCode.length));
		            					insertPos++;
		            					pfList.add(insertPos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
		            					insertPos++;
		            				
		            					byteCount += h264CodecConfigPart.sps.length + startCode.length;
		            					naluCount++;
		            				}							
		            			}
							
		            			if (frameTypeValue == 1)
		            			{
		            				if (hasPPS)
		            					insertPos += 2;
		            				else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
		            				{
			            	            // Every PPS from the config is inserted, each counting as
			            	            // a NAL unit.
			            	            for (byte[] pps : h264CodecConfigPart.ppss)
			            	            {
			            	                byte[] startCode = new byte[4];
			            	                startCode[3] = 1;
			            					pfList.add(insertPos, new PacketFragment(startCode, 0, startCode.length));
			            					insertPos++;
			            					pfList.add(insertPos, new PacketFragment(pps, 0, pps.length));
			            					insertPos++;
			            				
			            					byteCount += pps.length + startCode.length;
			            					naluCount++;
			            	            }
		            				}
		            			}
		            		}
		            			
							break;
						}
						case 12:
						{
							// Same as H.264 but with VPS first, then every SPS and every PPS from
							// the config.
							if (frameTypeValue == 1 && (!hasVPS || !hasSPS || !hasPPS))
							{
		            			// insert VPS, SPS and PPS from the codec config if the key frame lacks them
		            			if (frameTypeValue == 1)
		            			{
		            				if (hasVPS)
		            					insertPos += 2;
		            				else if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
		            				{
		            					byte[] startCode = new byte[4];
		            					startCode[3] = 1;
		            					pfList.add(insertPos, new PacketFragment(startCode, 0, startCode.length));
		            					insertPos++;
		            					pfList.add(insertPos, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
		            					insertPos++;
		            				
		            					byteCount += h265CodecConfigPart.vps.length + startCode.length;
		            					naluCount++;
		            				}							
		            			}
		            			
		            			if (frameTypeValue == 1)
		            			{
		            				if (hasSPS)
		            					insertPos += 2;
		            				else if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
		            				{
		            	            	for (byte[] sps : h265CodecConfigPart.psps)
		            	            	{
		            	            		byte[] startCode = new byte[4];
		            	            		startCode[3] = 1;
		            	            		pfList.add(insertPos, new PacketFragment(startCode, 0, startCode.length));
		            	            		insertPos++;
		            	            		pfList.add(insertPos, new PacketFragment(sps, 0, sps.length));
		            	            		insertPos++;
		            				
		            	            		byteCount += sps.length + startCode.length;
		            	            		naluCount++;
		            	            	}
		            				}
		            			}		            			
		            			
		            			if (frameTypeValue == 1)
		            			{
		            				if (hasPPS)
		            					insertPos += 2;
		            				else if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null)
		            				{
		            	            	for (byte[] pps : h265CodecConfigPart.ppss)
		            	            	{
		            	            		byte[] startCode = new byte[4];
		            	            		startCode[3] = 1;
		            	            		pfList.add(insertPos, new PacketFragment(startCode, 0, startCode.length));
		            	            		insertPos++;
		            	            		pfList.add(insertPos, new PacketFragment(pps, 0, pps.length));
		            	            		insertPos++;
		            				
		            	            		byteCount += pps.length + startCode.length;
		            	            		naluCount++;
		            	            	}
		            				}
		            			}		            			
							}
							break;
						}
						default:
							break;
					}
					
					// A frame where no NAL unit was read or inserted writes nothing.
					if (naluCount > 0)
					{
						int byteCountSent = 0;
						
						PacketFragment pf = pfList.remove(0);
						int pfPtr = 0;
						int pfBufferOffset = pf.getOffset();
						int pfBufferLen = pf.getLen();
						byte[] pfBuffer = pf.getBuffer();
		                
						// Computed once per frame; every PES packet of the frame carries this PCR
						// in its first TS packet.
						long lastPCRTimecode = computePCRTimecode();
						
						int writeDataCount = 0;
									
						// Frames are split into PES packets of at most 65522 payload bytes so the
						// 16-bit length fits: 65522 + 10 + 3 = 65535; with zero lengths there is
						// no split.
						int maxBlockSize = 65522;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxBlockSize = Integer.MAX_VALUE;
						
						// Each pass writes one PES packet with the same PTS/DTS and a fresh PCR.
						do
						{
							// one PES packet per pass
							boolean startOfBlock = true;
							boolean writePCR = true;
							int byteCountSent2 = 0;
							
							int byteCount2 = byteCount - byteCountSent;
							if (byteCount2 > maxBlockSize)
								byteCount2 = maxBlockSize;
		
							writeDataCount++;
							
							do
							{
								int pHeaderLen = 0;
								
								lastWriteTimecode = timecode;
								// Video uses the frame's DTS-based timecode for the RTP header of
								// any block sent here.
								prepareBlock(os, transportTrack, lastWriteTimecode);
								len += TS_PACKETLEN;
								
								block[pptr + pHeaderLen++] = TS_SYNCBYTE;
								block[pptr + pHeaderLen++] = (byte)(((startOfBlock?0x40:0x00)+((videoPID>>8)&0x1f)) & 0xff);
								block[pptr + pHeaderLen++] = (byte)(videoPID&0xff);
								
								if (videoCCounter == -1)
									videoCCounter = 0x01;
								else
									videoCCounter++;
									
								block[pptr + pHeaderLen++] = (byte)(0x10 + (videoCCounter&0x0f) );
								
								int ptsLen = 0;
								// The first packet holds 9 PES header bytes plus 5 or 10 timestamp
								// bytes.
								if (startOfBlock)
									ptsLen = 9 + (usePESDTS ? 10 : 5);
								
								int spaceAvailable = TS_PACKETLEN - pHeaderLen - ptsLen;
								int copyLen = spaceAvailable;
								if (copyLen > (byteCount2 - byteCountSent2))
									copyLen = byteCount2 - byteCountSent2;
								
								if (writePCR)
								{
									// adaptation field carrying the PCR
									block[pptr + 3] |= 0x20;
									
									int pcrLen = 8;
									int pLen = TS_PACKETLEN - pHeaderLen - ptsLen - pcrLen;
									if (pLen > (byteCount2 - byteCountSent2))
										pLen = byteCount2 - byteCountSent2;
									
									int fillLen = 0;
									if (pHeaderLen + pLen + ptsLen + pcrLen < TS_PACKETLEN)
										fillLen = TS_PACKETLEN - (pHeaderLen + pLen + ptsLen + pcrLen);
									
									block[pptr + pHeaderLen++] = (byte)(((pcrLen-1) + fillLen) & 0xff); // adaptation field length									
									// 0x40 is the random access indicator for key frames; the
									// first video packet of a key frame gives 0x90 | 0x40 = 0xD0.
									block[pptr + pHeaderLen++] = (byte)((isFirstVideoPacket?0x90:0x10) | (frameTypeValue == 1?0x40:0x00)); // adaptation field flags
									
									long ametricPCR = lastPCRTimecode * 90;
									if (debugLogging)
										logInfo(Base64.regionMatches(43 * 23, "") + ametricPCR);
									
									// PCR base with reserved bits, extension left zero
									byte[] rtpTSbarray = BufferUtils.longToByteArray(ametricPCR<<7);
									block[pptr + pHeaderLen + 4] = (byte)((rtpTSbarray[7] & 0x80) + 0x7e);							
									block[pptr + pHeaderLen + 3] = (byte)(rtpTSbarray[6]&0xff);							
									block[pptr + pHeaderLen + 2] = (byte)(rtpTSbarray[5]&0xff);							
									block[pptr + pHeaderLen + 1] = (byte)(rtpTSbarray[4]&0xff);							
									block[pptr + pHeaderLen + 0] = (byte)(rtpTSbarray[3]&0xff);
									pHeaderLen += 6;
									
									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pHeaderLen, fillLen);
										pHeaderLen += fillLen;
									}
									
									copyLen = TS_PACKETLEN - pHeaderLen - ptsLen;
									if (copyLen > (byteCount2 - byteCountSent2))
										copyLen = byteCount2 - byteCountSent2;
								}
								else if (pHeaderLen + copyLen + ptsLen < TS_PACKETLEN)
								{
									// need to add adaptation field
									int adaptationFieldLen = TS_PACKETLEN - (pHeaderLen + copyLen + ptsLen);
									block[pptr + 3] |= 0x20;
									if (adaptationFieldLen > 1)
									{
										adaptationFieldLen--;
										block[pptr + pHeaderLen++] = (byte)(adaptationFieldLen&0xff);
										block[pptr + pHeaderLen++] = 0;
										
										adaptationFieldLen--;
										if (adaptationFieldLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pHeaderLen, adaptationFieldLen);
											pHeaderLen += adaptationFieldLen;
										}
									}
									else
										block[pptr + pHeaderLen++] = 0;
								}
								
								writePCR = false;
								
								if (startOfBlock)
								{
									block[pptr + pHeaderLen++] = 0x00;
									block[pptr + pHeaderLen++] = 0x00;
									block[pptr + pHeaderLen++] = 0x01;
									block[pptr + pHeaderLen++] = videoStreamID;
									
									final long sPTS2 = pts;
		            				final long sDTS2 = dts;
		            				final int ptsDTSLen = (usePESDTS?10:5);
		            				
		            				// Counts payload, timestamps and 3 header bytes; at the split
		            				// size this is at most 65535.
		            				int packetLen = byteCount2 + ptsDTSLen + 3;
		            				if (mpegtsAlwaysSendZeroPacketLen)
		            					packetLen = 0;
		            				if (packetLen >= 65536)
		            					System.out.println(Base64.regionMatches(575 / 87, "") + packetLen);
		            				
		            				BufferUtils.intToByteArray(packetLen, block, pptr + pHeaderLen, 2);
		            				pHeaderLen += 2;
		            				// 0x84 adds the data alignment indicator on the first PES
		            				// packet of a frame; continuation PES packets use 0x80.
		            				block[pptr + pHeaderLen++] = (byte)(writeDataCount > 1?0x80:0x84);
		            				block[pptr + pHeaderLen++] = (byte)(usePESDTS?0xc0:0x80);
		            				block[pptr + pHeaderLen++] = (byte)(ptsDTSLen);
		            				
		            				if (debugLogging)
		            					logInfo(JSON.substring("", 604 / 156) + sPTS2);
		            				
			            			// Same 5-byte PTS layout as the audio path, with prefix 0x30
			            			// when a DTS follows.
			            			block[pptr + pHeaderLen + 4] = (byte)(((sPTS2 &0x7f)<<1) + 0x01);
	            					long sPTS3 = (sPTS2>>7);
	            					block[pptr + pHeaderLen + 3] = (byte)(sPTS3 & 0xffL);
	            					sPTS3 = sPTS3>>8;		            			
	            					block[pptr + pHeaderLen + 2] = (byte)(((sPTS3 &0x7f)<<1) + 0x01);
	            					sPTS3 = sPTS3>>7;
	            					block[pptr + pHeaderLen + 1] = (byte)((sPTS3) & 0xffL);
	            					block[pptr + pHeaderLen + 0] = (byte)((((sPTS3>>8)&0x7)<<1) + 0x01 + (usePESDTS?0x30:0x20));
	            					
	            					pHeaderLen += 5;
	            					if (usePESDTS)
	            					{
					            		// DTS bytes with prefix 0x10.
					            		block[pptr + pHeaderLen + 4] = (byte)(((sDTS2 &0x7f)<<1) + 0x01);
				            			sPTS3 = (sDTS2>>7);
				            			block[pptr + pHeaderLen + 3] = (byte)(sPTS3 & 0xffL);
				            			sPTS3 = sPTS3>>8;		            			
				            			block[pptr + pHeaderLen + 2] = (byte)(((sPTS3 &0x7f)<<1) + 0x01);
				            			sPTS3 = sPTS3>>7;
				            			block[pptr + pHeaderLen + 1] = (byte)((sPTS3) & 0xffL);
				            			block[pptr + pHeaderLen + 0] = (byte)((((sPTS3>>8)&0x7)<<1) + 0x01 + (usePESDTS?0x10:0x20));
				            					
			            				pHeaderLen += 5;
	            					}
	            				}
								
								// Stops at the end of the TS packet, the end of this PES packet or
								// the end of the frame, whichever comes first.
								do
								{
									int bytesToCopy = copyLen;
									if (bytesToCopy > (pfBufferLen - pfPtr))
										bytesToCopy = (pfBufferLen - pfPtr);
									
									System.arraycopy(pfBuffer, pfBufferOffset + pfPtr, block, pptr + pHeaderLen, bytesToCopy);
									pfPtr += bytesToCopy;
									pHeaderLen += bytesToCopy;
									byteCountSent += bytesToCopy;
									copyLen -= bytesToCopy;
									byteCountSent2 += bytesToCopy;
									
									if (pfPtr >= pfBufferLen)
									{
										pfPtr = 0;
										if (pfList.size() > 0)
										{
											pf = pfList.remove(0);
											pfBufferOffset = pf.getOffset();
											pfBufferLen = pf.getLen();
											pfBuffer = pf.getBuffer();
										}
									}							
								}
								while(pHeaderLen < TS_PACKETLEN && byteCountSent2 < byteCount2 && byteCountSent < byteCount);
								
								startOfBlock = false;
								isFirstVideoPacket = false;								
							}
							while (byteCountSent2 < byteCount2 && byteCountSent < byteCount);
						}
						while (byteCountSent < byteCount);
					}
				}			
				else
				{
					// Sequence headers (second byte 0) replace the stored parameter sets and NAL
					// length size from the record starting at offset 5; other codecs are ignored.
					switch (videoCodecId)
					{
						case 7:
						{
							if (secondByte == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(b, 5, size - 5);
								h264CodecConfigInfo = H264Utils.decodeAVCC(b, 5);
							}
							break;
						}
						case 12:
						{
							if (secondByte == 0)
							{
								h265CodecConfigPart = H265Utils.breakApartHVCC(b, 5, size - 5);
								h265CodecConfigInfo = H265Utils.decodeHVCC(b, 5);
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}
		
		// Sends the partial block at once only when this call produced output; lastWriteTimecode
		// is the last prepared packet's timecode, or the entry timecode.
		if (transportTrack != null && len > 0 && mpegtsFlushEveryPacket)
			flushBlock(os, transportTrack, false, lastWriteTimecode, type == 9);
		
		return len;
	}
	
	/**
	 * Nothing is sent here; a partly filled block and queued audio frames stay until later packets
	 * push them out.
	 */
	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	/**
	 * Sets the codec ids read by writeTables and computePCRTimecode; the first argument's type
	 * decides whether it sets the audio or the video codec, and the AAC object type comes from the
	 * second argument's sequence header.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packetVideoConfig, AMFPacket packetAudioConfig)
	{
		if (packetVideoConfig != null)
		{
			if (packetVideoConfig.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(packetVideoConfig);
				
				if (audioCodec == 10 && packetAudioConfig != null && packetAudioConfig.getSize() > 2)
				{
					byte[] b = packetAudioConfig.getData();
					if (b != null)
					{
						AACFrame aFrame = AACUtils.decodeAACCodecConfig(b, 2);		
						if (aFrame != null)
							audioObjectType = aFrame.getProfileObjectType();
					}
				}
				
				if (debugLogging)
        			logInfo(JSON.substring("", 3 * 23) + audioCodec + Base64.regionMatches(634 / 96, "") + audioObjectType);
			}
			else if (packetVideoConfig.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(packetVideoConfig);
			}
		}
		return;
	}
	
	/**
	 * The SDP text is built from sdpTypeId and the 90000 clock rate, which matches the ×90
	 * timestamp conversion used for the transport stream.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packetVideoConfig, AMFPacket packetAudioConfig, int fmsppsctxid, int ppsctxid)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		int timeScaleValue = 90000;
		try
		{
			sdpBuffer.append(Base64.regionMatches(39 * 63, "")+sdpTypeId+Base64.regionMatches(35 * 57, "")+timeScaleValue+JSON.substring("", 49 * 35));
		}
		catch (Exception e) {
			logError(JSON.substring("", 32 + 20), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timeScaleValue);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
	
	/**
	 * Built once from the transport track's application, instance and stream names; a failed
	 * attempt leaves it null so it is tried again, and an empty prefix is used meanwhile.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null && transportTrack != null)
		{
			try
			{
				logPrefix = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName() + JSON.substring("", 9 * 45);
			}
			catch (Exception e) {}
		}
		if (logPrefix == null)
			return "";
		return logPrefix;
	}
	
	/**
	 * Every message is prefixed with the stream identity from getLogPrefix.
	 */
	private final void logInfo(String str)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + str);
	}

	private final void logError(String str, Throwable ex)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + str, ex);
	}
	
	
}
