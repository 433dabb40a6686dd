/*
 * Converts FLV-style audio, video and ID3 data packets into MPEG transport stream bytes and raw
 * audio segment bodies. Codec configuration is ingested first and kept in shared state: the AAC
 * config frame and the video frame context. Later frames are then wrapped through per-PID contexts
 * that carry PTS/DTS/PCR and continuity across calls. An optional encryptor can alter payloads and
 * PID contexts, and it supplies ECM packets. Every conversion method catches its own exceptions,
 * logs them and returns whatever result it had built, usually null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

// Media Packetizer
public class CupertinoPacketizerLive
{
	/**
	 * Default elementary stream PIDs used in the PMT and in each wrapped PES; the setters override
	 * them, and should do so before the first getTSHeader so the PMT and the PES packets agree.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Passed to fillPAT and fillPMT and advanced once per getTSHeader call, so each PAT/PMT pair
	 * is written with the next count; resetCounters sets it back to zero.
	 */
	private long packetCount = 0;

	private boolean forceH264BaselineProfile = false;
	/**
	 * A negative value leaves the AAC profile as decoded; zero or more is written into the shared
	 * config frame before every ADTS header is built, and it stays changed.
	 */
	private int forceAACProfile = -1;
	/**
	 * Last decoded AAC codec config, shared by the AAC and TS audio paths and
	 * audioCodecConfigIngest; AAC frames that arrive while it is null produce no output.
	 */
	private AACFrame aacConfigFrame = null;
	
	private boolean enableDataEvents = true;
	/**
	 * Copied into the video PID context on each video frame only; audio, data and ECM PES always
	 * turn it off.
	 */
	private boolean alwaysSendZeroPacketLen = false;
	
	/**
	 * Used by every packetizing path except getECMPESBytes, which takes its encryptor as a
	 * parameter.
	 */
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Holds the H.264/H.265 config parts stored by videoCodecConfigIngest, which prepareVideoFrame
	 * needs to build each frame's fragments.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * One context per PID so continuity state carries over from one call to the next for that
	 * stream.
	 */
	private CupertinoTransportStreamPIDContext videoPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext ecmPidContext = new CupertinoTransportStreamPIDContext();
	
	public CupertinoPacketizerLive()
	{
	}

	/**
	 * Resets continuity on the video, audio and data contexts together with the PAT/PMT counter;
	 * the ECM context is left as it is.
	 */
	public void resetCounters()
	{
		this.packetCount = 0;
		this.videoPidContext.resetContinuity();
		this.audioPidContext.resetContinuity();
		this.dataPidContext.resetContinuity();
	}
	
	/**
	 * Builds ECM packets from the given encryptor, wrapping each returned fragment in its own TS
	 * payload; returns null when the encryptor yields null or an empty list.
	 */
	public List<PacketFragment> getECMPESBytes(ICupertinoEncryptor encryptor)
	{
		List<PacketFragment> ecmPackets = null;
		ecmPidContext.isMediaData = false;
		ecmPidContext.sendZeroLengthPES = false;
		ecmPidContext.pts = -1;
		ecmPidContext.dts = -1;
		ecmPidContext.pcr = -1; 
		ecmPidContext.pid = ecmPID;
		ecmPidContext.streamId = (byte)0xf0;
		ecmPidContext.signalSyncFrame = true;
		ecmPidContext.signalDiscontinuity = false;

		// The encryptor receives all four PIDs so it can produce its ECM data for this program
		// layout.
		List<PacketFragment> frags=encryptor.getECMPESBytes(ecmPidContext, videoPID, audioPID, dataPID, ecmPID);
		if(frags != null)
		{
			List<PacketFragment> pendingFrags = new ArrayList<PacketFragment>();
			for(PacketFragment frag : frags)
			{
				pendingFrags.add(frag);
				// Each fragment is wrapped on its own with its own length, so one ECM fragment
				// gives exactly one entry in the result.
				byte[] pkt = CupertinoTransportStreamUtils.tsWrap(ecmPidContext, pendingFrags, frag.getLen());
				if(ecmPackets == null)
					ecmPackets = new ArrayList<PacketFragment>();
				ecmPackets.add(new PacketFragment(pkt, 0, pkt.length));
				// Clearing keeps the next wrap from including fragments that were already emitted.
				pendingFrags.clear();
			}
		}
		
		return ecmPackets;
	}

	/*
	 * Creates an ID3 tag header that contains the time in 90khz ticks
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		
		// Pure delegation; it touches no instance state, which is why it can be static.
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodec, audioCodecInfo, encryptor);
	}


	/*
	 * Create a TS header with PAT and PMT tags
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// Convenience form without codec info or encryptor; the PMT is built with nulls for those.
		return getTSHeader(videoCodec, null, audioCodec, null, null);
	}

	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		byte[] tsHeader = null;
		try
		{
			// Two 188-byte TS packets: the PAT at offset 0 and the PMT at offset 188.
			tsHeader = new byte[376];

			int offset = 0;

			TransportStreamUtils.fillPAT(tsHeader, offset, this.packetCount);

			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);

			offset += 188;
			// When data events are disabled, -1 is passed in place of the data PID; the ECM PID is
			// always passed.
			TransportStreamUtils.fillPMT(tsHeader, offset, this.packetCount, false, this.videoPID, this.audioPID, this.enableDataEvents?this.dataPID:-1, this.ecmPID, videoStreamType, audioStreamType, videoCodecInfo, audioCodecInfo, encryptor);
			
			this.packetCount++;
		}
		catch (Exception e)
		{
			// The array is assigned before filling, so a failure part way through still returns
			// the allocated buffer, possibly only partly filled.
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(25 * 57, ""), e);
		}

		return tsHeader;
	}

	/*
	 * Serialize ID3 data packets
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			// Null or empty ID3 frames give a null result rather than an empty array.
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				buf = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(276/40, ""), e);
		}

		return buf;
	}

	/*
	 * Create an mp3 audio stream segment
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] buf = null;
		try
		{
			int bufSize = 0;
			// First pass sizes the buffer: each packet contributes its size minus the one leading
			// FLV audio header byte, e.g. packets of 418 and 419 bytes give 835.
			for (CupertinoPacketHolder audioPacket : audioPackets)
			{
				bufSize += audioPacket.getPacket().getSize() - 1;
			}

			// An empty list, or only one-byte packets, yields null.
			if (bufSize > 0)
			{
				buf = new byte[bufSize];

				int bufOffset = 0;
				for (CupertinoPacketHolder audioPacketHolder : audioPackets)
				{
					AMFPacket audioPacket = audioPacketHolder.getPacket();

					int bodySize = audioPacket.getSize();
					// Skips byte 0 of each packet, so only the raw audio bytes are concatenated,
					// in list order.
					System.arraycopy(audioPacket.getData(), 1, buf, bufOffset, bodySize - 1);
					bufOffset += (bodySize - 1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(7 * 27, ""), e);
		}

		return buf;
	}

	/*
	 * Serialize ID3 data packets
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				buf = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", 565/150), e);
		}

		return buf;
	}

	/*
	 * Serialize ID3 data packets
	 */
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				buf = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", 7*3), e);
		}

		return buf;
	}

	/*
	 * Create an AC3 audio stream segment
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] buf = null;
		try
		{
			int bufSize = 0;
			for (CupertinoPacketHolder audioPacket : audioPackets)
			{
				// Same sizing as the MP3 path: one header byte is dropped per packet.
				bufSize += audioPacket.getPacket().getSize() - 1;
			}

			if (bufSize > 0)
			{
				buf = new byte[bufSize];

				int bufOffset = 0;
				for (CupertinoPacketHolder audioPacketHolder : audioPackets)
				{
					AMFPacket audioPacket = audioPacketHolder.getPacket();

					int bodySize = audioPacket.getSize();
					System.arraycopy(audioPacket.getData(), 1, buf, bufOffset, bodySize - 1);
					bufOffset += (bodySize - 1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", 29*45), e);
		}

		return buf;
	}

	/*
	 * Encrypt and provide AAC frame bytes for an AAC audio stream segment
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> audioPackets)
	{
		// Produces a raw AAC stream as ADTS-headed frames with no TS wrapping, using the same
		// frame rules as audioPacketsToTS but dropping non-AAC packets.
		byte[] buf = null;

		try
		{
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			// build AAC frames with ADTS header
			for (CupertinoPacketHolder audioPacketHolder : audioPackets)
			{
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				long timecode90 = audioPacketHolder.getTimecode90();
				
				int fb = audioPacket.getFirstByte();
				int sb = audioPacket.getSecondByte();
				byte[] data = audioPacket.getData();
				int size = audioPacket.getSize();

				int audioCodec = FLVUtils.getAudioCodec(fb);
				// For AAC, second byte 0 carries codec config and 1 carries a raw frame; any other
				// value is skipped, and config seen here replaces the shared config frame.
				if (audioCodec == 10 && sb != 1)
				{
					if (sb == 0)
						aacConfigFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
				else if (audioCodec == 10 && aacConfigFrame != null)
				{
					// The frame length written into the header is payload plus the 7-byte header:
					// a 300-byte packet has a 298-byte payload after the 2 FLV bytes, so 305.
					aacConfigFrame.setSize(size - 2 + 7);
					byte[] headerData = new byte[7];
					int headerOffset = 0;
					int headerSize = headerData.length;

					if(forceAACProfile >= 0)
						aacConfigFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacConfigFrame, headerData, 0);

					byte[] payloadData = data;
					int payloadOffset = 2;
					int payloadSize = size - 2;
					
					if(encryptor != null)
					{
						// The encryptor is told the header length so it can account for the ADTS
						// header that will precede its output.
						byte[] encryptedAudioData = encryptor.encryptAudioFrame(audioCodec, payloadData, payloadOffset, payloadSize, headerData.length);
						// A null result from the encryptor means the clear payload is used
						// unchanged.
						if(encryptedAudioData != null)
						{
							payloadData = encryptedAudioData;
							payloadOffset = 0;
							payloadSize = payloadData.length;
						}
					}
					
					// Header fragment then payload fragment, so the concatenation below
					// interleaves header and body for each frame.
					waitingAudio.fragments.add(new PacketFragment(headerData, headerOffset, headerSize));
					waitingAudio.size += headerSize;
					waitingAudio.fragments.add(new PacketFragment(payloadData, payloadOffset, payloadSize));
					waitingAudio.size += payloadSize;
					waitingAudio.codec = audioCodec;
					waitingAudio.count++;
					// Keeps the first frame's timecode; this path never reads it, but the TS path
					// uses it as the PES PTS.
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode90;
					waitingAudio.lastTimecode = timecode90;
				}
			}

			if (waitingAudio.size > 0)
			{
				// Buffer size is the sum of all fragment lengths, so the copy loop fills it
				// exactly.
				buf = new byte[waitingAudio.size];

				int bufOffset = 0;
				for (PacketFragment fragment : waitingAudio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, bufOffset, fragment.getLen());
					bufOffset += fragment.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", -57 - 55), e);
		}

		return buf;
	}

	/*
	 * Use the ID3 raw packet data to prepare the data payload TS data
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long pts)
	{
		byte[] tsPayload = null;

		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				byte[] id3TagData = id3Frames.serialize(true, false, 0);
				if (id3TagData != null)
				{
					List<PacketFragment> pendingFrags = new ArrayList<PacketFragment>();
					pendingFrags.add(new PacketFragment(id3TagData, 0, id3TagData.length));
	
					this.dataPidContext.sendZeroLengthPES=false;
					// No DTS or PCR is set for data, so timing rests only on the given PTS.
					this.dataPidContext.pts = pts;
					this.dataPidContext.dts = -1;
					this.dataPidContext.pcr = -1;
					this.dataPidContext.pid = dataPID;
					this.dataPidContext.streamId = (byte) 0xbd; // private stream 1
					this.dataPidContext.signalSyncFrame = true;
					
					if(encryptor != null)
						encryptor.setupPIDContextForEncryption(dataPidContext, 18);
	
					// Continuity for the data PID continues from whatever earlier calls left in
					// dataPidContext.
					tsPayload = CupertinoTransportStreamUtils.tsWrap(this.dataPidContext, pendingFrags, id3TagData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(-34 - -13, ""), e);
		}

		return tsPayload;
	}

	/*
	 * Use the raw packet data to prepare the audio TS data
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] tsPayload = null;
		// Ends up holding the codec of the last packet in the list, which is what the batch
		// encryption call below receives.
		int audioCodec = -1;

		try
		{
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			int frameCount = 1;

			for (CupertinoPacketHolder audioPacketHolder : audioPackets)
			{
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				long timecode90 = audioPacketHolder.getTimecode90();
				
				int fb = audioPacket.getFirstByte();
				int sb = audioPacket.getSecondByte();
				byte[] data = audioPacket.getData();
				int size = audioPacket.getSize();

				audioCodec = FLVUtils.getAudioCodec(fb);

				if (audioCodec == 10 && sb != 1)
				{
					if (sb == 0)
						this.aacConfigFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
				else if (audioCodec == 10 && this.aacConfigFrame == null)
				{
					continue;
				}
				else if (audioCodec == 10)
				{
					// Same length rule as the raw AAC path: for size 300 the header records 305.
					this.aacConfigFrame.setSize(size - 2 + 7);
					byte[] headerData = new byte[7];
					int headerOffset = 0;
					int headerSize = headerData.length;

					if(forceAACProfile >= 0)
						this.aacConfigFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(this.aacConfigFrame, headerData, 0);

					byte[] payloadData = data;
					int payloadOffset = 2;
					int payloadSize = size - 2;
					
					if(encryptor != null)
					{
						byte[] encryptedAudioData = encryptor.encryptAudioFrame(audioCodec, payloadData, payloadOffset, payloadSize, headerData.length);
						if(encryptedAudioData != null)
						{
							payloadData = encryptedAudioData;
							payloadOffset = 0;
							payloadSize = payloadData.length;
						}
					}
					
					waitingAudio.fragments.add(new PacketFragment(headerData, headerOffset, headerSize));
					waitingAudio.size += headerSize;
					waitingAudio.fragments.add(new PacketFragment(payloadData, payloadOffset, payloadSize));
					waitingAudio.size += payloadSize;
					waitingAudio.codec = audioCodec;
					waitingAudio.count++;
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode90;
					waitingAudio.lastTimecode = timecode90;
				}
				else if (audioCodec == 2 || audioCodec == 1)
				{
					byte[] payloadData = data;
					int payloadOffset = 1;
					int payloadSize = size - 1;

					if(encryptor != null)
					{
						// Zero header length is passed because nothing is prepended to these
						// frames.
						byte[] encryptedAudioData = encryptor.encryptAudioFrame(audioCodec, payloadData, payloadOffset, payloadSize, 0);
						if(encryptedAudioData != null)
						{
							payloadData = encryptedAudioData;
							payloadOffset = 0;
							payloadSize = payloadData.length;
						}
					}

					waitingAudio.fragments.add(new PacketFragment(payloadData, payloadOffset, payloadSize));
					waitingAudio.size += payloadSize;
					waitingAudio.codec = audioCodec;
					waitingAudio.count++;
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode90;
					waitingAudio.lastTimecode = timecode90;
				}

				frameCount++;
			}

			// If every packet was config or was skipped, nothing is wrapped and null is returned.
			if (waitingAudio.size > 0)
			{
				this.audioPidContext.sendZeroLengthPES = false;

				// 90 kHz timecode of the first emitted frame; later frames in the batch share this
				// one PES timestamp.
				this.audioPidContext.pts = waitingAudio.timecode;
				this.audioPidContext.dts = -1;
				this.audioPidContext.pcr = -1;
				this.audioPidContext.pid = audioPID;
				this.audioPidContext.streamId = (byte) 0xc0;
				this.audioPidContext.signalSyncFrame = true;

				// Encryption here runs in two steps: first on each frame as it is collected, then
				// over the whole fragment list after the PID context is set up.
				if(encryptor != null)
				{
					// set up the PID context for encryption
					encryptor.setupPIDContextForEncryption(this.audioPidContext, 8);
					
					// encrypt the audio frame fragments
					encryptor.encryptAudioFrames(audioCodec, this.audioPidContext.pts, waitingAudio.fragments);
				}
				
				tsPayload = CupertinoTransportStreamUtils.tsWrap(this.audioPidContext, waitingAudio.fragments, waitingAudio.size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", 120 + 124), e);
		}

		return tsPayload;
	}

	/*
	 * Use the raw packet data to prepare the video TS data
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte[] retb = null;

		try
		{
			AMFPacket videoPacket = packetHolder.getPacket();
			if (videoPacket.getSize() < 5)
				return null;

			int fb = videoPacket.getFirstByte();
			int sb = videoPacket.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(fb);
			if (videoCodec != FLVUtils.CODEC_VIDEO_H264)
				return null;

			// Only second byte 1 passes, so config packets must go through videoCodecConfigIngest
			// instead.
			if (videoCodec == FLVUtils.CODEC_VIDEO_H264 && sb != 1)
				return null;

			byte[] videoData = videoPacket.getData();
			
			long dts = packetHolder.getTimecode90();
			boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(videoPacket);

			// The composition offset is in milliseconds and is scaled to 90 kHz: a 40 ms offset
			// gives 3600 ticks, so DTS 900000 yields PTS 903600.
			int ctsOffset = FLVUtils.getVideoTimecodeOffset(videoData);
			ctsOffset *= 90;
			long pts = dts+ctsOffset;

			// Per-frame settings are copied into the shared frame context before prepareVideoFrame
			// reads them.
			this.videoFrameContext.forceH264BaselineProfile = this.forceH264BaselineProfile;
			this.videoFrameContext.encryptor = encryptor;
			
			CupertinoTransportStreamVideoFrameResult frameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, videoPacket);

			// A null result or zero fragments emits nothing, e.g. when no codec config has been
			// ingested.
			if (frameResult != null && frameResult.fragCount > 0)
			{
                this.videoPidContext.sendZeroLengthPES=this.alwaysSendZeroPacketLen;
				this.videoPidContext.pts = pts;
				this.videoPidContext.dts = dts;
				// PCR is carried on the video PID and taken from the frame's DTS.
				this.videoPidContext.pcr = dts;
				this.videoPidContext.pid = videoPID;
				this.videoPidContext.streamId = (byte) 0xe0;
				// Key frames mark the PES as a sync point; other frames do not.
				this.videoPidContext.signalSyncFrame = videoKeyFrame;
				
				if(videoFrameContext.encryptor != null)
				{
					// The fragments are encrypted before the PID context is set up for encryption,
					// which is the reverse of the order used for audio.
					videoFrameContext.encryptor.encryptVideoFrame(videoCodec, this.videoPidContext.pts, this.videoPidContext.dts, frameResult.pendingFragments);
				}

				if(this.encryptor != null)
				{
					this.encryptor.setupPIDContextForEncryption(this.videoPidContext, 9);
				}

				retb = CupertinoTransportStreamUtils.tsWrap(this.videoPidContext, frameResult.pendingFragments, frameResult.fragSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.substring("", -24-26), e);
		}

		return retb;
	}

	/*
	 * Read and process codec info
	 */
	public void audioCodecConfigIngest(AMFPacket inPacket)
	{
		try
		{
			// At least the two header bytes must be present before they are read.
			if (inPacket.getSize() >= 2)
			{
				int fb = inPacket.getFirstByte();
				int sb = inPacket.getSecondByte();

				int audioCodec = FLVUtils.getAudioCodec(fb);
				byte[] inData = inPacket.getData();
				int inSize = inPacket.getSize();

				if (audioCodec == 10 && sb != 1)
				{
					if (sb == 0)
						this.aacConfigFrame = AACUtils.decodeAACCodecConfig(inData, 2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(90 + 106, ""), e);
		}
	}
	
	/*
	 * Read and process video codec header
	 */
	public void videoCodecConfigIngest(AMFPacket inPacket)
	{
		try
		{
			if (inPacket.getSize() >= 2)
			{
				int fb = inPacket.getFirstByte();
				int sb = inPacket.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(fb);
				byte[] inData = inPacket.getData();
				int inSize = inPacket.getSize();

				if (FLVUtils.isVideoCodecConfig(fb, sb))
				{
					switch (videoCodec)
					{
						case FLVUtils.CODEC_VIDEO_H264:
							// Both parsers start at offset 5, past the FLV video header, so they
							// read inSize - 5 bytes of AVCC/HVCC data.
							videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(inData, 5, inSize - 5);
							// Both codec branches write h26xCodecConfigInfo, so the most recent
							// config ingested wins whichever codec it came from.
							videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(inData, 5, inSize - 5);
							break;
						case FLVUtils.CODEC_VIDEO_H265:
							videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(inData, 5, inSize - 5);
							videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(inData, 5, inSize - 5);
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.regionMatches(63 - -27, ""), e);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}
	
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;		
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;		
	}
	
	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;		
	}
	
	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;		
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen) {
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
	
	public boolean getAlwaysSendZeroPacketLen() {
		return this.alwaysSendZeroPacketLen;
	}
}
