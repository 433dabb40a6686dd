/*
 * Holds what is shared while one MP4 file is written: the output path, the temp file, the tracks,
 * the brands and creation time for the header boxes, and the append bookkeeping. Tracks are made
 * on demand by type, and each keeps a reference back here for the movie timescale and append
 * state. The box start offsets form a stack, so pushes and pops must nest like the boxes they
 * mark. flush hands every track's pending samples to the output file at the end.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * State of an MP4 file being written (or appended to): its tracks, the temp file their sample tables are kept in, the start
 * positions of the boxes still open and, when appending, where the existing mdat and moov boxes stand.
 */
public class QTWriterContext
{
	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	public static final long DEFAULT_TIMESCALE = 1000;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private byte[] workBuffer = new byte[64];
	/**
	 * Used as a stack through pushStartLoc and popStartLoc.
	 */
	private List<Long> startLocs = new ArrayList<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = new String[] {"isom", "iso2", "avc1", "mp41"};

	/**
	 * Seconds since the Unix epoch plus the offset give MP4 epoch seconds; the value is taken
	 * once, when the context is built, and is not refreshed.
	 */
	private long time = (System.currentTimeMillis() / 1000L) + MP4_EPOCH_OFFSET;
	private long timescale = DEFAULT_TIMESCALE;
	private int highestAtomVersion = 0;

	private long mdatLocation = -1;
	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	/**
	 * The temp file the sample tables are spooled to.
	 */
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	/**
	 * A scratch buffer for box headers (16 bytes or more).
	 */
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.add(startLoc);
	}

	public long popStartLoc()
	{
		// Returns the most recently pushed offset; popping with nothing pushed throws
		// IndexOutOfBoundsException.
		return startLocs.remove(startLocs.size() - 1);
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	/**
	 * Creation time in seconds since 1904-01-01.
	 */
	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Duration of the movie in the movie timescale: that of its longest track.
	 */
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() <= 0)
				continue;
			// Each track converts its own media duration into the movie timescale, and the longest
			// value wins: 900000 units of a 90000 video track become 10000 at the default 1000.
			// Tracks with no samples are left out, such as an empty data track made by
			// getDataTrack.
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return duration;
	}

	/**
	 * Notes the version of a box written (1 for 64-bit times and durations).
	 */
	public void updateHighestAtomVersion(int version)
	{
		// The value only rises, so after one version-1 box this returns 1 for the rest of the
		// write.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	/**
	 * next_track_ID of the mvhd box: one more than the number of tracks written.
	 */
	public int getNextTrackId()
	{
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			// Empty tracks are not counted, matching getDuration: video and audio with samples
			// plus an empty data track give 3.
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}


	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	private QTWriterContextTrack getTrack(int trackType)
	{
		// The first track of the type wins; when none is found a new one is made and added, so
		// asking for a type always leaves a track of it in the list.
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}

		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	/**
	 * The video track (track type 0), created when there is none yet.
	 */
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	/**
	 * The audio track (track type 1), created when there is none yet.
	 */
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	/**
	 * The data track (track type 2), created when there is none yet.
	 */
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	/**
	 * Writes the samples the tracks still hold and closes their sample tables.
	 */
	public void flush(RandomAccessFile outFile)
	{
		for (QTWriterContextTrack track : tracks)
		{
			// A failing track is logged and the remaining tracks are still flushed; the exception
			// goes no further.
			try
			{
				track.flush(outFile);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContext.class).error("QTWriterContext.flush[" + outPath + "]: ", e);
			}
		}
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	/**
	 * Duration (movie timescale) of the file appended to.
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		if (!isAppend || timescale <= 0)
			return 0;
		// Multiplying before dividing keeps whole units: 3000 at a timescale of 600 gives 5000 ms.
		return appendDuration * 1000L / timescale;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * Whether the moov box of the file appended to stands before its mdat box (then the file can't be appended to).
	 */
	public boolean isMoovAboveMDat()
	{
		// -1 marks an offset not yet known, and then the answer is false.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	/**
	 * Where the copy of the moov box of the file appended to stands in the temp file.
	 */
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
