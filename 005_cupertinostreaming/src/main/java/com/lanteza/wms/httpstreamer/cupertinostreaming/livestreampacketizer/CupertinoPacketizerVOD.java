/*
 * Extends the live packetizer to build one on-demand chunk in a single pass. It writes a header
 * (TS tables plus ECM packets, or an ID3 tag for packed audio), then optional metadata, then the
 * media packets in list order. If asked, it encrypts the whole chunk last. Audio is batched into
 * TS writes of audioGroupCount packets, while packed audio keeps every audio packet for one write
 * at the end. Video and codec config only ever go into TS. The setter values and the base-class
 * counters that resetCounters clears persist on the instance between calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Packetizes the packets of one on-demand chunk, read from a file, into an HLS chunk: an MPEG-TS
 * segment (stream mode 1) or a packed audio segment (2 MP3, 3 AAC, 4 AC-3).
 */
public class CupertinoPacketizerVOD extends CupertinoPacketizerLive
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final long TSOFFSET90 = 900000L;	// 10 seconds: added to all timestamps when addTSOffset is on

	/**
	 * Number of audio packets per TS audio write; setAudioGroupCount raises anything below 1 to 1,
	 * so 0 or -5 become 1.
	 */
	private int audioGroupCount = 3;
	/**
	 * When true, every TS chunk begins with resetCounters, so the counters start fresh instead of
	 * running on from the previous fillChunk.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * Forces mode 1 and writes it back to the chunk, so even an audio-only chunk comes out as
	 * MPEG-TS.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;

	public CupertinoPacketizerVOD()
	{
	}

	/**
	 * Clears the base-class counters once. fillChunk clears them again for each TS chunk while
	 * onChunkStartResetCounter is true.
	 */
	public void init()
	{
		resetCounters();
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount < 1 ? 1 : audioGroupCount;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Skips null and empty blocks, so the segment helpers may return null without every caller
		// checking.
		if (block != null && block.length > 0)
			chunk.addBlock(block, 0, block.length);
	}

	private byte[] audioToSegment(int streamMode, List<CupertinoPacketHolder> audioPackets)
	{
		// Any mode other than 2, 3 or 4 falls through to TS.
		switch (streamMode)
		{
			case STREAMMODE_MP3:
				return audioPacketsToMP3(audioPackets);
			case STREAMMODE_AAC:
				return audioPacketsToAAC(audioPackets);
			case STREAMMODE_AC3:
				return audioPacketsToAC3(audioPackets);
			default:
				return audioPacketsToTS(audioPackets);
		}
	}

	private byte[] dataToSegment(int streamMode, ID3Frames id3Frames, long timecode90)
	{
		// No frames means no block: null is returned and addBlock skips it. Only the TS form uses
		// the timecode.
		if (id3Frames == null || id3Frames.getSize() <= 0)
			return null;
		switch (streamMode)
		{
			case STREAMMODE_MP3:
				return dataPacketsToMP3(id3Frames);
			case STREAMMODE_AAC:
				return dataPacketsToAAC(id3Frames);
			case STREAMMODE_AC3:
				return dataPacketsToAC3(id3Frames);
			default:
				return dataPacketsToTS(id3Frames, timecode90);
		}
	}

	/**
	 * Fills the chunk from the packets (in time order; each holder carries its packet and 90kHz time).
	 * A videoCodec or audioCodec of -1 leaves that track out. A chunk encryptor encrypts the whole
	 * chunk at the end, a sample encryptor the samples as they are packetized.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerCupertinoIndexItem indexItem,
			CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
			ID3Frames timedMetadata, ID3Frames metadata, ICupertinoEncryptor encryptor, boolean isTSEncryptionIV32bits)
	{
		if (appContext != null)
			appContext.notifyVODListenerOnFillChunkStart(streamIndex, indexItem, chunk, rendition);

		try
		{
			// A chunk encryptor is kept away from the base packetizer and is used only after every
			// block is in. setEncryptor runs on every fill, with null when there is no sample
			// encryptor.
			ICupertinoEncryptor sampleEncryptor = (encryptor != null && encryptor.isSampleEncryptor()) ? encryptor : null;
			setEncryptor(sampleEncryptor);

			// The resolved mode is stored on the chunk so it records the format actually written.
			int streamMode = packetizeAllStreamsAsTS ? STREAMMODE_TS : chunk.getStreamMode();
			chunk.setStreamMode(streamMode);

			long tsOffset90 = addTSOffset ? TSOFFSET90 : 0L;
			// A negative start counts as 0 and is scaled by 90. For example, a start of 2000 with
			// the offset on gives 2000*90+900000 = 1080000.
			long chunkStart90 = (chunk.getStartTimecode() < 0 ? 0 : chunk.getStartTimecode()) * 90L + tsOffset90;

			// Codec info is fetched only for tracks in use. It is set only when non-null, so info
			// already on the chunk is never replaced by null.
			MediaCodecInfoVideo codecInfoVideo = (videoCodec >= 0 && streamIndex != null) ? streamIndex.getCodecInfoVideo() : null;
			MediaCodecInfoAudio codecInfoAudio = (audioCodec >= 0 && streamIndex != null) ? streamIndex.getCodecInfoAudio() : null;
			if (codecInfoVideo != null)
				chunk.setCodecInfoVideo(codecInfoVideo);
			if (codecInfoAudio != null)
				chunk.setCodecInfoAudio(codecInfoAudio);

			// chunk header
			if (streamMode == STREAMMODE_TS)
			{
				// The reset applies to TS only; packed audio has no TS header to restart.
				if (onChunkStartResetCounter)
					resetCounters();

				addBlock(chunk, getTSHeader(videoCodec, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncryptor));

				// ECM packets directly follow the TS header, and only for sample encryption.
				if (sampleEncryptor != null)
				{
					List<PacketFragment> ecmPackets = getECMPESBytes(sampleEncryptor);
					if (ecmPackets != null)
					{
						for (PacketFragment ecmPacket : ecmPackets)
							chunk.addBlock(ecmPacket.getBuffer(), ecmPacket.getOffset(), ecmPacket.getLen());
					}
				}
			}
			else
				addBlock(chunk, CupertinoTransportStreamUtils.getAudioID3TagHeader(chunkStart90, audioCodec, codecInfoAudio, sampleEncryptor));

			// Both metadata sets go in before any media and carry the chunk start time: plain
			// metadata first, then timed metadata.
			if (isEnableDataEvents())
			{
				addBlock(chunk, dataToSegment(streamMode, metadata, chunkStart90));
				addBlock(chunk, dataToSegment(streamMode, timedMetadata, chunkStart90));
			}

			// media
			List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
			// A holder with a null packet is skipped without effect.
			for (CupertinoPacketHolder holder : packets)
			{
				AMFPacket packet = holder.getPacket();
				if (packet == null)
					continue;

				// The shift is made on the caller's holders in place, so filling the same list
				// again adds the offset a second time.
				if (tsOffset90 != 0)
					holder.setTimecode90(holder.getTimecode90() + tsOffset90);

				int type = packet.getType();
				if (type == AMFPacket.AMFDATA_TYPE_AUDIO)
				{
					// An audio codec of -1 drops every audio packet, so no audio is counted
					// either.
					if (audioCodec < 0)
						continue;

					audioGroup.add(holder);
					// Every audio packet joins the group, but some are left out of the audio
					// count, timecode and data size. These are packets of two bytes or less and
					// AAC sequence headers (FLV audio codec 10 with second byte 0).
					if (packet.getSize() > 2 && !(FLVUtils.getAudioCodec(packet.getFirstByte()) == 10 && packet.getSecondByte() == 0))
					{
						chunk.incAudioCount();
						chunk.newAudioTimecode(packet.getAbsTimecode());
						chunk.incDataSize(packet.getSize());
					}

					// Only TS flushes a group early, once it reaches audioGroupCount. For example,
					// with a count of 3 and 7 audio packets, writes of 3, 3 and then 1 happen
					// after the loop.
					if (streamMode == STREAMMODE_TS && audioGroup.size() >= audioGroupCount)
					{
						addBlock(chunk, audioToSegment(streamMode, audioGroup));
						audioGroup.clear();
					}
				}
				else if (type == AMFPacket.AMFDATA_TYPE_VIDEO)
				{
					// Video is dropped when the video codec is -1 or the mode is not TS. Packets
					// under two bytes are dropped too, since the next check reads the first two
					// bytes.
					if (videoCodec < 0 || streamMode != STREAMMODE_TS || packet.getSize() < 2)
						continue;

					// Codec config packets go to the base class and are neither written nor
					// counted.
					if (FLVUtils.isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte()))
					{
						videoCodecConfigIngest(packet);
						continue;
					}

					byte[] block = videoPacketToTS(holder);
					// Counts and data size change only when the packet produced a TS block.
					if (block != null)
					{
						addBlock(chunk, block);
						chunk.incVideoCount();
						if (FLVUtils.isVideoKeyFrame(packet))
							chunk.incVideoKeyCount();
						chunk.newVideoTimecode(packet.getAbsTimecode());
						chunk.incDataSize(packet.getSize());
					}
				}
				else if (type == 18 || type == 15)
				{
					// Packets of type 18 or 15 are skipped unless data events are enabled.
					// Otherwise each one gets a fresh ID3Frames for the listener. Whatever frames
					// it then holds are written at the packet's own 90 kHz time, already shifted
					// by the offset.
					if (!isEnableDataEvents())
						continue;

					ID3Frames id3Frames = new ID3Frames();
					if (appContext != null)
						appContext.notifyVODListenerOnFillChunkDataPacket(streamIndex, indexItem, chunk, rendition, packet, id3Frames);
					addBlock(chunk, dataToSegment(streamMode, id3Frames, holder.getTimecode90()));
				}
			}

			// Flushes the remainder; for packed audio this is the only audio write.
			if (audioGroup.size() > 0)
				addBlock(chunk, audioToSegment(streamMode, audioGroup));

			// Encryption covers the whole chunk, header and metadata included, so it must stay
			// after every addBlock.
			if (encryptor != null && encryptor.isChunkEncryptor())
				LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}
		catch (Exception e)
		{
			// Any failure marks the chunk unsuccessful. The blocks already added stay, and the end
			// notification below still runs.
			WMSLoggerFactory.getLogger(CupertinoPacketizerVOD.class).error("CupertinoPacketizerVOD.fillChunk[" + chunk.getChunkIndex() + "]: ", e);
			chunk.setFillSuccessful(false);
		}

		// Runs after success or failure alike, so every start notification is matched by an end.
		if (appContext != null)
			appContext.notifyVODListenerOnFillChunkEnd(streamIndex, indexItem, chunk, rendition);
	}
}
