/*
 * Each addPacket call turns one sample into table entries at once and appends its bytes to an
 * in-memory chunk. Those entries are the duration of the sample before it, the size, the
 * composition offset and the sync flag. When the next sample would break the chunk, writeChunk
 * writes it out and records its offset and layout. flush must come last: it writes the final chunk
 * and gives the last sample a duration no later sample can supply. The context sums getDuration
 * and getTotalSampleCount into the movie's duration and next track id.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written. Its samples are gathered into chunks (about a second of media each) that are written
 * to the end of the file, while its sample tables (stts, ctts, stsc, stsz, stco, stss) are spooled to the context's temp file
 * until the moov box is written. When appending, the tables of the existing track are taken over and the new samples follow.
 *
 * Track types: 0 video, 1 audio, 2 data. Sample types: 0 H.264, 1 AAC, 2 MP3, 3 and 4 data, 5 Speex, 6 H.265.
 */
public class QTWriterContextTrack
{
	public static final long DEFAULT_TIMESCALE_VIDEO = 90000;
	public static final long DEFAULT_TIMESCALE_DATA = 1000;

	// a chunk closes once it holds this much media (in seconds) or data (in bytes)
	public static final long CHUNK_MAX_DURATION_SECONDS = 1;
	public static final int CHUNK_MAX_SIZE = 1024 * 1024;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 0;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * Index into codecConfigs, -1 when none is chosen; samples record it plus one as their sample
	 * description number.
	 */
	private int currentCodecConfig = -1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;

	// what the file appended to already holds
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	// the samples added here
	private long sampleCount = 0;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long durationTotal = 0;
	/**
	 * -1 until setLastSTTSAdded is called; flush only uses it when it lies after the last
	 * timecode.
	 */
	private long lastSTTSAdded = -1;
	/**
	 * Makes flush run once, so a second call writes no chunk and adds no duration.
	 */
	private boolean flushed = false;

	// the chunk being gathered and the chunks written
	private ByteArrayOutputStream chunkData = new ByteArrayOutputStream();
	private int chunkSamples = 0;
	private long chunkStartTimecode = 0;
	private int chunkSampleDescription = 1;
	private long chunkCount = 0;
	/**
	 * Values of the last stsc entry written; starting at -1 makes the first chunk always get an
	 * entry.
	 */
	private long lastSTSCSamplesPerChunk = -1;
	private int lastSTSCSampleDescription = -1;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;

		stts = new QTWriterContextTrackSTTS(this);
		ctts = new QTWriterContextTrackCTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	/**
	 * The media timescale. Unless set (data tracks, or the track of a file appended to), it is fixed on first use: 90000 for
	 * video, the sample rate for audio, 1000 for data.
	 */
	public long getTimescale()
	{
		if (timescale <= 0)
		{
			if (trackType == 0)
				timescale = DEFAULT_TIMESCALE_VIDEO;
			else if (trackType == 1)
			{
				QTWriterTrackCodecConfig codecConfig = getCurrentCodecConfig();
				int sampleRate = codecConfig instanceof QTWriterTrackCodecConfigAudio ? ((QTWriterTrackCodecConfigAudio)codecConfig).getAudioSampleRate() : 0;
				// An audio track with a 44100 config gets 44100. One asked before any audio config
				// is added is fixed at 1000 for good, since later configs are not looked at once
				// timescale is set.
				timescale = sampleRate > 0 ? sampleRate : DEFAULT_TIMESCALE_DATA;
			}
			else
				timescale = DEFAULT_TIMESCALE_DATA;
		}
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// Rounds to the nearest unit: 1500 ms is 135000 at 90000 and 66150 at 44100, while 1 ms at
		// 44100 (44.1) becomes 44.
		return Math.round(millis * (double)getTimescale() / 1000.0);
	}

	public int getWidth()
	{
		if (width <= 0)
		{
			// The width from the current video config is returned but not stored, so it follows a
			// later config change.
			QTWriterTrackCodecConfig codecConfig = getCurrentCodecConfig();
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
				return ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth();
		}
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		if (height <= 0)
		{
			QTWriterTrackCodecConfig codecConfig = getCurrentCodecConfig();
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
				return ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight();
		}
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	private QTWriterTrackCodecConfig getCurrentCodecConfig()
	{
		// An index out of range falls back to the last config added, and an empty list gives null.
		if (currentCodecConfig >= 0 && currentCodecConfig < codecConfigs.size())
			return codecConfigs.get(currentCodecConfig);
		return codecConfigs.isEmpty() ? null : codecConfigs.get(codecConfigs.size() - 1);
	}

	/**
	 * Adds a sample description. With makeCurrent the samples added from now on use it; an equal description already held is
	 * used instead of adding a second one.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean makeCurrent)
	{
		if (makeCurrent)
		{
			// indexOf uses equals, so a config equal by value to one already held reuses that
			// entry and its sample description number.
			int index = codecConfigs.indexOf(codecConfig);
			if (index < 0)
			{
				codecConfigs.add(codecConfig);
				index = codecConfigs.size() - 1;
			}
			currentCodecConfig = index;
		}
		else
		{
			// Appended even when an equal one is held; it becomes current only when none was.
			codecConfigs.add(codecConfig);
			if (currentCodecConfig < 0)
				currentCodecConfig = codecConfigs.size() - 1;
		}
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
		if (currentCodecConfig >= codecConfigs.size())
			currentCodecConfig = codecConfigs.size() - 1;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	/**
	 * Duration (media timescale) of the track of the file appended to.
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	/**
	 * Number of chunks the track of the file appended to holds.
	 */
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	/**
	 * The time (media timescale) at which the last sample ends, which gives the duration of the last sample.
	 */
	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		this.lastSTTSAdded = lastSTTSAdded;
	}

	/**
	 * Duration in the media timescale: that of the track appended to (stretched to the movie's length, as the stts box is) and
	 * that of the samples added.
	 */
	public long getDuration()
	{
		long duration = durationTotal;
		if (context.isAppend() && appendSampleCount > 0)
		{
			// The movie-level append duration is converted into this track's timescale: 10000 at
			// 1000 becomes 900000 at 90000. If the track's own appended duration is 891000, the
			// larger 900000 counts. Before flush, the last new sample's duration is not yet in
			// durationTotal.
			long sourceDuration = context.getTimescale() > 0 ? context.getAppendDuration() * getTimescale() / context.getTimescale() : 0;
			duration += Math.max(appendDuration, sourceDuration);
		}
		return duration;
	}

	/**
	 * Duration in the given timescale (the movie's).
	 */
	public long getDuration(long otherTimescale)
	{
		// Multiplies first: 900000 * 1000 / 90000 = 10000; parts below one unit of the target
		// timescale are dropped.
		return getDuration() * otherTimescale / getTimescale();
	}

	public MediaWriterStatus addPacket(RandomAccessFile outFile, byte[] buffer, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(outFile, buffer, offset, len, isKeyFrame, timecode, 0);
	}

	/**
	 * Adds a sample: timecode and its composition time offset are in the media timescale. The sample goes into the chunk being
	 * gathered; a full chunk is written to the end of outFile.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile outFile, byte[] buffer, int offset, int len, boolean isKeyFrame, long timecode, long timecodeOffset)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			if (len < 0)
				len = 0;

			if (lastTimecode >= 0)
			{
				// A sample's duration is only known when the next one arrives. Timecodes 0, 3000,
				// 6000 give stts entries of 3000 and 3000 here, and the third sample's duration
				// comes from flush. A timecode going backwards gives 0.
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = 0;
				stts.addDuration(duration);
				durationTotal += duration;
				lastDuration = duration;
			}
			lastTimecode = timecode;
			sampleCount++;

			stsz.addSize(len);
			ctts.addOffset(timecodeOffset);
			// Sync sample numbers are 1-based and count the appended track's samples: with 100
			// existing samples, the first new key frame is 101.
			if (isKeyFrame)
				stss.addSyncSample(appendSampleCount + sampleCount);

			// Description numbers are 1-based, so index 0 becomes 1; with no config at all, 1 is
			// used.
			int sampleDescription = currentCodecConfig >= 0 ? currentCodecConfig + 1 : 1;
			if (chunkSamples > 0)
			{
				// The open chunk is closed before this sample joins it in three cases: the
				// description changes, the chunk already spans a second of media, or this sample
				// would pass the size limit. At 90000, a chunk begun at 0 closes when a sample at
				// 90000 comes. A single sample over the limit still forms a chunk of its own, as
				// the check only runs on a non-empty chunk.
				boolean chunkFull = sampleDescription != chunkSampleDescription
					|| (timecode - chunkStartTimecode) >= getTimescale() * CHUNK_MAX_DURATION_SECONDS
					|| chunkData.size() + len > CHUNK_MAX_SIZE;
				if (chunkFull)
					writeChunk(outFile);
			}

			if (chunkSamples == 0)
			{
				chunkStartTimecode = timecode;
				chunkSampleDescription = sampleDescription;
			}
			chunkData.write(buffer, offset, len);
			chunkSamples++;

			status.setSuccess(true);
		}
		catch (Exception e)
		{
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	/**
	 * Writes the chunk being gathered to the end of outFile and notes it in the stco and stsc tables.
	 */
	private void writeChunk(RandomAccessFile outFile) throws Exception
	{
		if (chunkSamples <= 0)
			return;

		// Each chunk goes at the current end of the file, wherever the file pointer was, and stco
		// records that absolute offset.
		long chunkOffset = outFile.length();
		outFile.seek(chunkOffset);
		outFile.write(chunkData.toByteArray());
		stco.addOffset(chunkOffset);

		chunkCount++;
		// stsc is run-length coded, with a new entry only when samples per chunk or description
		// change: chunks of 30, 30, 30, 12 samples give entries for chunks 1 and 4. Chunk numbers
		// count on from the appended track's chunks, so with 20 existing chunks the first new one
		// is 21.
		if (chunkSamples != lastSTSCSamplesPerChunk || chunkSampleDescription != lastSTSCSampleDescription)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, chunkSampleDescription);
			lastSTSCSamplesPerChunk = chunkSamples;
			lastSTSCSampleDescription = chunkSampleDescription;
		}

		chunkData.reset();
		chunkSamples = 0;
	}

	/**
	 * Writes the samples still gathered and closes the sample tables; the last sample lasts until the time set with
	 * setLastSTTSAdded, or as long as the one before it.
	 */
	public void flush(RandomAccessFile outFile) throws Exception
	{
		if (flushed)
			return;
		flushed = true;

		// Writes the last, partly filled chunk; with no samples gathered it does nothing.
		writeChunk(outFile);

		if (sampleCount > 0)
		{
			// With a last timecode of 6000, setLastSTTSAdded(6040) gives 40. Without it, the
			// previous sample's 3000 is repeated, and a track with a single sample gets 0.
			long duration = lastSTTSAdded > lastTimecode ? lastSTTSAdded - lastTimecode : lastDuration;
			stts.addDuration(duration);
			durationTotal += duration;
			// Only stts and ctts are flushed here, and only when samples were added; stsc, stsz,
			// stco and stss are not flushed by this method.
			stts.flush();
			ctts.flush();
		}
	}

	/**
	 * An AMF onTimeCoordInfo data message that ties a media time (milliseconds) of the data track to the wall clock.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onTimeCoordInfo"));
		AMFDataObj info = new AMFDataObj();
		info.put("timecode", new AMFDataItem(timecode));
		info.put("systemTime", new AMFDataItem((double)System.currentTimeMillis()));
		// The context time is turned back from MP4 epoch seconds into milliseconds since the Unix
		// epoch, the same scale as systemTime.
		info.put("creationTime", new AMFDataItem((double)((context.getTime() - QTWriterContext.MP4_EPOCH_OFFSET) * 1000L)));
		dataList.add(info);
		return dataList.serialize();
	}
}
