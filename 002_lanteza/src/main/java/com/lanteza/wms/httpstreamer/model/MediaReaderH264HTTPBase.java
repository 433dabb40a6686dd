/*
 * Extends the MP4 reader so the HTTP streamers can pull the packets of one chunk at a time. open
 * also reads the NAL length size from the video track's codec config. The three fill methods place
 * the shared cursor, by video sample plus time, by video sample only, or by audio sample. They
 * then call readPackets, which walks the samples in the cursor's interleaved order and puts a
 * config packet before each track's first frame. The extract methods fill MediaCodecInfo objects
 * from the sample tables. All cursor work runs under the inherited lock. Exceptions are caught,
 * logged and reported by clearing chunk.successful.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

/**
 * The MP4 reader under the HTTP streamers (HLS, HDS, MPEG-DASH, Smooth): reads the packets of one
 * chunk or fragment (a time span, a range of video samples, or a range of samples of one track)
 * and describes the tracks' codecs.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> logClass = MediaReaderH264HTTPBase.class;

	/**
	 * Cap on packets added per read; only media and data packets count, config packets do not, and
	 * reaching the cap ends the read without marking failure.
	 */
	public static final int MAXCHUNKPACKETS = 100000;

	/**
	 * When true, readPackets turns on the inherited read-ahead cache with this buffer size and
	 * sets the trigger to half of it, so 262144 gives 131072.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 262144;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Stays 4 unless open finds a positive NAL length in the video track's avcC or hvcC config.
	 */
	protected int nalUnitLen = 4;

	public MediaReaderH264HTTPBase()
	{
		super();
	}

	@Override
	public void open(String basePath, String mediaName)
	{
		super.open(basePath, mediaName);

		// NAL unit length size of the video samples, from the video track's codec config
		synchronized(lock)
		{
			QTAtomstbl stbl = getStbl(getVideoTrack());
			if (stbl != null)
			{
				AVCCData avccData = stbl.getAVCCData();
				HVCCData hvccData = stbl.getHVCCData();
				// avcC is checked first; hvcC is only looked at when there are no avcC bytes.
				if (avccData != null && avccData.getCodecSpecificBytes() != null)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avccData.getCodecSpecificBytes());
					if (configInfo != null && configInfo.getNALUnitLen() > 0)
						nalUnitLen = configInfo.getNALUnitLen();
				}
				else if (hvccData != null && hvccData.getCodecSpecificBytes() != null)
				{
					H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(hvccData.getCodecSpecificBytes());
					if (configInfo != null && configInfo.getNALUnitLen() > 0)
						nalUnitLen = configInfo.getNALUnitLen();
				}
			}
		}
	}

	/**
	 * Selected by the inherited trackIndexVideo; returns null when no container or moov atom is
	 * loaded.
	 */
	private QTAtomtrak getVideoTrack()
	{
		QTAtommoov moov = container == null ? null : container.getMoovAtom();
		return moov == null ? null : moov.getVideoTrack(trackIndexVideo);
	}

	private QTAtomtrak getAudioTrack()
	{
		QTAtommoov moov = container == null ? null : container.getMoovAtom();
		return moov == null ? null : moov.getAudioTrack(trackIndexAudio);
	}

	/**
	 * Walks trak, mdia, minf, stbl and returns null at the first missing level, so callers need
	 * only one null check.
	 */
	private static QTAtomstbl getStbl(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return null;
		return trak.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	/**
	 * The track's media timescale in ticks per second, or 0 when unknown; to90k treats 0 as a
	 * signal to fall back to milliseconds.
	 */
	private static long getTimescale(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null)
			return 0;
		return trak.getMdiaAtom().getTimescale();
	}

	/**
	 * Describes the audio track's codec: codec id, and for AAC object type, sample rate, channels, samples per frame and config.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak audioTrak, MediaCodecInfoAudio codecInfoAudio)
	{
		if (audioTrak == null || codecInfoAudio == null)
			return;

		codecInfoAudio.setCodecId(audioCodec);

		QTAtomstbl stbl = getStbl(audioTrak);
		if (stbl != null)
		{
			// The sample entry's rate comes first, then the track timescale, so a track timed in
			// 1/48000 s gives 48000.
			if (stbl.getSampleRate() > 0)
				codecInfoAudio.setAudioSampleFrequency(stbl.getSampleRate());
			else if (getTimescale(audioTrak) > 0)
				codecInfoAudio.setAudioSampleFrequency((int)getTimescale(audioTrak));
			if (stbl.getAudioChannels() > 0)
				codecInfoAudio.setAudioChannels(stbl.getAudioChannels());

			ESDSData esds = stbl.getESDSData();
			// Only codec 10 with at least two config bytes is decoded as AAC; the decoded values
			// override the rate and channels set above.
			if (audioCodec == 10 && esds != null && esds.specData != null && esds.specData.length >= 2)
			{
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(esds.specData, 0);
				if (aacFrame != null)
				{
					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					codecInfoAudio.setAudioChannels(aacFrame.getChannels());
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				}
				// The stored config is a new array, so later changes to esds.specData do not reach
				// codecInfoAudio.
				byte[] config = new byte[esds.specData.length];
				System.arraycopy(esds.specData, 0, config, 0, config.length);
				codecInfoAudio.setCodecConfig(config);
			}
		}
	}

	/**
	 * Describes the video track's codec: codec id, profile, level, frame and display size, frame rate and config.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak videoTrak, MediaCodecInfoVideo codecInfoVideo)
	{
		if (videoTrak == null || codecInfoVideo == null)
			return;

		// Starts as the reader's videoCodec and is replaced by 7 or 12 only when avcC or hvcC
		// decodes successfully.
		codecInfoVideo.setCodecId(videoCodec);

		QTAtomstbl stbl = getStbl(videoTrak);
		if (stbl == null)
			return;

		codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
		codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
		// Display size falls back to the frame size when the entry gives 0, so 1280x720 with no
		// display size gives a 1280x720 display.
		codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth() > 0 ? stbl.getDisplayWidth() : stbl.getFrameWidth());
		codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight() > 0 ? stbl.getDisplayHeight() : stbl.getFrameHeight());
		if (stbl.getFrameRate() > 0.0)
			codecInfoVideo.setFrameRate(stbl.getFrameRate());

		AVCCData avccData = stbl.getAVCCData();
		HVCCData hvccData = stbl.getHVCCData();
		if (avccData != null && avccData.getCodecSpecificBytes() != null)
		{
			byte[] avcC = avccData.getCodecSpecificBytes();
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avcC);
			if (configInfo != null)
			{
				codecInfoVideo.setCodecId(7);
				codecInfoVideo.setVideoProfile(configInfo.profileIDC);
				codecInfoVideo.setVideoLevel(configInfo.levelIDC);
				// Decoded sizes replace the sample-entry values only when both dimensions are
				// positive.
				if (configInfo.width > 0 && configInfo.height > 0)
				{
					codecInfoVideo.setVideoWidth(configInfo.width);
					codecInfoVideo.setVideoHeight(configInfo.height);
				}
				if (configInfo.displayWidth > 0 && configInfo.displayHeight > 0)
				{
					codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
				}
				// The sample entry's frame rate wins; the decoded rate is used only when no
				// positive rate is set yet.
				if (codecInfoVideo.getFrameRate() <= 0.0 && configInfo.frameRate > 0.0)
					codecInfoVideo.setFrameRate(configInfo.frameRate);
			}
			// The raw avcC bytes are stored even when decoding returned null.
			codecInfoVideo.setCodecConfig(avcC);
		}
		else if (hvccData != null && hvccData.getCodecSpecificBytes() != null)
		{
			byte[] hvcC = hvccData.getCodecSpecificBytes();
			H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(hvcC);
			if (configInfo != null)
			{
				codecInfoVideo.setCodecId(12);
				codecInfoVideo.setVideoProfile(configInfo.getProfile());
				codecInfoVideo.setVideoLevel(configInfo.getLevel());
				if (configInfo.getFrameWidth() > 0 && configInfo.getFrameHeight() > 0)
				{
					codecInfoVideo.setVideoWidth(configInfo.getFrameWidth());
					codecInfoVideo.setVideoHeight(configInfo.getFrameHeight());
				}
				if (configInfo.getDisplayWidth() > 0 && configInfo.getDisplayHeight() > 0)
				{
					codecInfoVideo.setDisplayWidth(configInfo.getDisplayWidth());
					codecInfoVideo.setDisplayHeight(configInfo.getDisplayHeight());
				}
				if (codecInfoVideo.getFrameRate() <= 0.0 && configInfo.getFrameRate() > 0.0)
					codecInfoVideo.setFrameRate(configInfo.getFrameRate());
			}
			codecInfoVideo.setCodecConfig(hvcC);
		}
	}

	/**
	 * Hook for readers that carry captions: put caption packets among the chunk's packets.
	 * This reader adds none.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		// Only fillChunk calls this hook, after its read; fillChunkVideo and fillChunkAudio never
		// do. Subclasses override it to add caption packets to the list.
		WMSLoggerFactory.getLogger(logClass).debug("MediaReaderH264HTTPBase.insertCaptions: no captions for " + getContextStr());
	}

	private AMFPacket createVideoConfigPacket(byte[] videoConfig)
	{
		// A type 9 packet made of a flags byte, a zero packet-type byte, three zero
		// composition-offset bytes and then the config; a 40-byte avcC gives a 45-byte packet.
		AMFPacket packet = new AMFPacket(9, 0, 5 + videoConfig.length);
		byte[] data = packet.getData();
		data[0] = (byte)(0x10 | videoCodec);	// key frame
		data[1] = 0;							// codec config
		data[2] = 0;
		data[3] = 0;
		data[4] = 0;
		System.arraycopy(videoConfig, 0, data, 5, videoConfig.length);
		return packet;
	}

	private AMFPacket createAudioConfigPacket(byte[] audioConfig)
	{
		// A type 8 packet made of the reader's audioType byte, a zero byte and then the config; 2
		// config bytes give a 4-byte packet.
		AMFPacket packet = new AMFPacket(8, 0, 2 + audioConfig.length);
		byte[] data = packet.getData();
		data[0] = (byte)audioType;
		data[1] = 0;							// AAC sequence header
		System.arraycopy(audioConfig, 0, data, 2, audioConfig.length);
		return packet;
	}

	private long to90k(long trackTimecode, long timescale, long timeMillis)
	{
		// With no timescale, milliseconds times 90 is used, so 1000 ms gives 90000. Otherwise the
		// track timecode is rescaled and rounded, so 48000 at timescale 48000 also gives 90000.
		if (timescale <= 0)
			return timeMillis * 90L;
		return Math.round(trackTimecode * 90000.0 / timescale);
	}

	private void positionVideo(long videoSample)
	{
		// Every video positioning step pairs setVideoSample with resetVideoAtEnd, so an earlier
		// read that reached the track end does not block this one.
		cursor.setVideoSample(videoSample);
		cursor.resetVideoAtEnd();
	}

	// first audio (data) sample that starts at or after the time
	private void positionAudio(long timeMillis)
	{
		if (!cursor.containsAudio())
			return;
		// Maps the time to the sample that holds it, which may start earlier than the time; a
		// result of -1 leaves the audio cursor where it was.
		long audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timeMillis));
		if (audioSample < 0)
			return;
		// Steps one sample forward when the found sample starts early and a next sample exists.
		// With frames at 990 and 1013 ms and a start of 1000 ms, this picks the frame at 1013 ms.
		if (cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample)) < timeMillis && cursor.getAudioSampleValid(audioSample + 1))
			audioSample++;
		cursor.setAudioSample(audioSample);
		cursor.resetAudioAtEnd();
	}

	private void positionData(long timeMillis)
	{
		if (!cursor.containsData())
			return;
		// Steps forward up to 10 samples to reach one that starts at or after the time. If the
		// track runs out first, or the lookup fails, data is marked at end and none is read. After
		// 10 steps it keeps whatever sample it has reached.
		long dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timeMillis));
		if (dataSample >= 0)
		{
			for (int i = 0; i < 10; i++)
			{
				if (cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(dataSample)) >= timeMillis)
					break;
				if (!cursor.getDataSampleValid(dataSample + 1))
				{
					dataSample = -1;
					break;
				}
				dataSample++;
			}
		}
		if (dataSample >= 0)
		{
			cursor.setDataSample(dataSample);
			cursor.resetDataAtEnd();
		}
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Reads the packets of the chunk's time span [timecodeStart, timecodeStart+timecodeDuration): video from
	 * sampleVideoStart to sampleVideoStop (inclusive, when the chunk has video), audio and data by time.
	 * Each track starts with its codec config packet.
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				// With no open file, the chunk is marked failed and no exception is thrown.
				if (container == null || cursor == null)
				{
					chunk.successful = false;
					return;
				}

				long startTC = chunk.timecodeStart;
				// A duration of 0 or less removes the time limit; a start of 20000 and a duration
				// of 10000 give an endTC of 30000.
				long endTC = chunk.timecodeDuration > 0 ? startTC + chunk.timecodeDuration : Long.MAX_VALUE;
				// A sampleVideoStart of -1 reads the chunk without video, even from a file that
				// has video.
				boolean withVideo = chunk.includeVideo && cursor.containsVideo() && chunk.sampleVideoStart >= 0;
				boolean withAudio = chunk.includeAudio && !chunk.keyFrameOnly && cursor.containsAudio();
				boolean withData = chunk.includeData && !chunk.keyFrameOnly && cursor.containsData();

				if (withVideo)
				{
					positionVideo(chunk.sampleVideoStart);
					// Audio then starts at the real time of the first video sample rather than the
					// requested time. For example, a request at 10000 ms with a key frame at 9960
					// ms starts audio at 9960 ms.
					startTC = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(chunk.sampleVideoStart));
				}
				else if (cursor.containsVideo())
					positionVideo(cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startTC)));
				positionAudio(startTC);
				// Data is positioned by the requested start, not by the video-adjusted startTC.
				positionData(chunk.timecodeStart);

				// An audio stop of -1 means audio ends by endTC alone.
				readPackets(httpSession, chunk, withVideo, withAudio, withData, chunk.sampleVideoStop, -1, endTC);
				insertCaptions(chunk.packets, chunk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunk[" + getContextStr() + "]: ", e);
				chunk.successful = false;
			}
		}
	}

	/**
	 * Reads the video samples startSample up to endSample (exclusive; to the track end when endSample is -1).
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				// Fails without reading when there is no video track or no start sample.
				if (container == null || cursor == null || !cursor.containsVideo() || chunk.startSample < 0)
				{
					chunk.successful = false;
					return;
				}
				positionVideo(chunk.startSample);
				// endSample is exclusive and readPackets' stop is inclusive, so startSample 100
				// and endSample 150 read samples 100 to 149; an endSample of -1 reads to the track
				// end.
				long stopSample = chunk.endSample >= 0 ? chunk.endSample - 1 : Long.MAX_VALUE;
				readPackets(httpSession, chunk, true, false, false, stopSample, -1, Long.MAX_VALUE);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunkVideo[" + getContextStr() + "]: ", e);
				chunk.successful = false;
			}
		}
	}

	/**
	 * Reads the audio samples startSample up to endSample (exclusive; to the track end when endSample is -1).
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				if (container == null || cursor == null || !cursor.containsAudio() || chunk.startSample < 0)
				{
					chunk.successful = false;
					return;
				}
				// Audio is placed directly by sample number and does not go through
				// positionAudio's time lookup.
				cursor.setAudioSample(chunk.startSample);
				cursor.resetAudioAtEnd();
				// Uses the same exclusive-to-inclusive stop conversion as fillChunkVideo; the
				// video stop of -1 has no effect because video is off.
				long stopSample = chunk.endSample >= 0 ? chunk.endSample - 1 : Long.MAX_VALUE;
				readPackets(httpSession, chunk, false, true, false, -1, stopSample, Long.MAX_VALUE);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunkAudio[" + getContextStr() + "]: ", e);
				chunk.successful = false;
			}
		}
	}

	/**
	 * Appends each wanted sample to chunk.packets until every requested track is done, the cursor
	 * ends, or MAXCHUNKPACKETS packets are added. Video stops at its stop sample when one is
	 * given, and otherwise at endTC. Audio stops at whichever of its stop sample and endTC comes
	 * first, and data stops at endTC.
	 */
	private void readPackets(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk, boolean withVideo, boolean withAudio, boolean withData, long videoStopSample, long audioStopSample, long endTC)
	{
		if (optimizeFileReads)
		{
			// These inherited settings are set and never restored, so they stay on for later reads
			// on this reader.
			cacheReadAhead = true;
			if (optimizeFileReadsBufferSize > 0)
			{
				readAheadSize = optimizeFileReadsBufferSize;
				readAheadTrigger = readAheadSize / 2;
			}
		}

		if (videoFileStream != null)
			videoFileStream.setDirecton(1);

		long videoTimescale = getTimescale(getVideoTrack());
		long audioTimescale = getTimescale(getAudioTrack());

		// A track that is not wanted starts as done, so an audio-only read ends once audio passes
		// its stop.
		boolean videoDone = !withVideo;
		boolean audioDone = !withAudio;
		boolean dataDone = !withData;
		// Each track gets at most one config packet per call, placed just before its first
		// accepted frame.
		boolean videoConfigSent = false;
		boolean audioConfigSent = false;
		int count = 0;

		while (!(videoDone && audioDone && dataDone) && count < MAXCHUNKPACKETS)
		{
			// An ended cursor stops the read even if tracks are not done, for example when a chunk
			// reaches past the end of the file.
			if (cursor.isAtEnd())
				break;

			int type = cursor.getCurrentType();
			long sample = cursor.getSample();
			// Keeps only the low 32 bits so the time fits the int slot below; 4294967396 ms
			// becomes 100.
			long tc = cursor.getTimeMillis() & 0x00000000FFFFFFFFL;

			// Inherited scratch array passed to getFramePacket, with slot 0 holding the type, slot
			// 2 the timecode and slot 3 the sample's first byte; it is rewritten for every sample.
			chunkHeaderValues[0] = type;
			chunkHeaderValues[2] = (int)tc;
			chunkHeaderValues[3] = getFirstByte(cursor);

			switch (type)
			{
				case H264Cursor.TYPE_VIDEO:
				{
					if (videoDone)
						break;
					// When a stop sample is given, time is ignored for video, and the first sample
					// past the stop ends video.
					if ((videoStopSample >= 0 && sample > videoStopSample) || (videoStopSample < 0 && tc >= endTC))
					{
						videoDone = true;
						break;
					}
					// A frame counts as key when the frame-type field of its first byte is 1.
					boolean isKey = FLVUtils.getFrameType(chunkHeaderValues[3]) == 1;
					// Skipped non-key frames do not end video, so a key-frame-only read of a span
					// returns just the key frames in it.
					if (chunk.keyFrameOnly && !isKey)
						break;

					long sampleDesc = getSampleDesc(cursor, sample, type);
					long tc90 = to90k(cursor.videoSampleToTimecode(sample), videoTimescale, tc);
					if (!videoConfigSent)
					{
						// The config is tried only once, even if the sample entry has none; the
						// config packet carries the frame's timecode, sample -1 and a key flag.
						byte[] videoConfig = getVideoCodecConfig(sampleDesc);
						if (videoConfig != null)
						{
							AMFPacket configPacket = createVideoConfigPacket(videoConfig);
							configPacket.setAbsTimecode(tc);
							chunk.packets.add(new MediaReaderH264Packet(configPacket, tc90, -1, sampleDesc, true));
						}
						videoConfigSent = true;
					}

					// A frame that cannot be read marks the chunk failed, but the walk continues
					// with the next sample.
					AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
					if (packet != null)
					{
						packet.setAbsTimecode(tc);
						chunk.packets.add(new MediaReaderH264Packet(packet, tc90, sample, sampleDesc, isKey));
						count++;
					}
					else
						chunk.successful = false;
					break;
				}
				case H264Cursor.TYPE_AUDIO:
				{
					if (audioDone)
						break;
					// Audio ends at its stop sample or at endTC, whichever is reached first.
					if ((audioStopSample >= 0 && sample > audioStopSample) || tc >= endTC)
					{
						audioDone = true;
						break;
					}

					long sampleDesc = getSampleDesc(cursor, sample, type);
					long tc90 = to90k(cursor.audioSampleToTimecode(sample), audioTimescale, tc);
					if (!audioConfigSent)
					{
						// Only codec 10 gets a config packet; other audio codecs start directly
						// with their first frame.
						byte[] audioConfig = audioCodec == 10 ? getAudioCodecConfig(sampleDesc) : null;
						if (audioConfig != null)
						{
							AMFPacket configPacket = createAudioConfigPacket(audioConfig);
							configPacket.setAbsTimecode(tc);
							chunk.packets.add(new MediaReaderH264Packet(configPacket, tc90, -1, sampleDesc, false));
						}
						audioConfigSent = true;
					}

					AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
					if (packet != null)
					{
						packet.setAbsTimecode(tc);
						chunk.packets.add(new MediaReaderH264Packet(packet, tc90, sample, sampleDesc, false));
						count++;
						if ((debugAACTimecodes && audioCodec == 10) || (debugMP3Timecodes && audioCodec == 2))
							WMSLoggerFactory.getLogger(logClass).info("MediaReaderH264HTTPBase.readPackets[" + getContextStr() + "]: audio sample " + sample + " tc " + tc + " tc90 " + tc90);
					}
					else
						chunk.successful = false;
					break;
				}
				// Samples of type 15 are read the same way as data samples.
				case 15:
				case H264Cursor.TYPE_DATA:
				{
					if (dataDone)
						break;
					if (tc >= endTC)
					{
						dataDone = true;
						break;
					}
					// The sample at onMetadataSample is skipped and never added.
					if (onMetadataSample >= 0 && sample == onMetadataSample)
						break;

					AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
					if (packet != null)
					{
						packet.setAbsTimecode(tc);
						// Data gets milliseconds times 90 as its 90 kHz time and a sample
						// description of 0; a packet that cannot be read is skipped without
						// marking failure.
						chunk.packets.add(new MediaReaderH264Packet(packet, tc * 90L, sample, 0, false));
						count++;
					}
					break;
				}
				default:
					break;
			}

			// once video is through, the remaining samples of the other tracks lie past the end
			if (videoDone && tc >= endTC)
			{
				// When video is not part of the read, videoDone starts true, so the first sample
				// of any type at or after endTC ends both audio and data.
				audioDone = true;
				dataDone = true;
			}

			// The cursor advances after every sample, whether it was added or skipped.
			cursor.moveNextSample();
		}
	}
}
