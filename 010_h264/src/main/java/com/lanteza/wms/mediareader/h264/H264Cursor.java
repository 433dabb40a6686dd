/*
 * Merges up to three per-track QTMediaCursors into one stream of samples. getCurrentType picks the
 * available track whose cursor comes first by file offset or time (last when stepping backward),
 * and caches that choice until a move or setter clears it. Moves advance only the chosen track's
 * cursor. Positions are saved and restored with H264CursorPosition, and the per-track end flags
 * let a caller stop one track without moving its cursor.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data samples of an MP4 file together, one sample at a time: with cursor type 1 in file order,
 * otherwise in decode time order. The current sample is of type 9 (video), 8 (audio) or 18 (data). Each track can be set to
 * its end (then it gives no more samples) and back.
 */
public class H264Cursor
{
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_DATA = 18;

	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	/**
	 * A cursor is null when its track is absent; every accessor checks for that and returns -1 or
	 * 0.
	 */
	public QTMediaCursor vCursor = null;
	public QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;
	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	protected int cursorType = CURSORTYPE_TIMEORDER;
	protected boolean videoAtEnd = false;
	protected boolean audioAtEnd = false;
	protected boolean dataAtEnd = false;
	/**
	 * 1 means forward and -1 backward; it decides whether the smallest or the largest key wins.
	 */
	protected int direction = 1;

	private int currentType = -1;
	/**
	 * Anything that moves a cursor or changes a flag must clear this, or getCurrentType returns a
	 * stale track.
	 */
	protected boolean currentTypeValid = false;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrak;
		this.audioTrackAtom = audioTrak;
		this.dataTrackAtom = dataTrak;

		if (videoTrak != null)
			vCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			aCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dCursor = new QTMediaCursor(dataTrak);
	}

	/**
	 * Afterwards the contains methods all return false and getCurrentType returns -1.
	 */
	public void close()
	{
		vCursor = null;
		aCursor = null;
		dCursor = null;
		videoTrackAtom = null;
		audioTrackAtom = null;
		dataTrackAtom = null;
		currentTypeValid = false;
	}

	// ---- which sample is current

	private boolean isVideoAvailable()
	{
		// A track is available only if it exists, is not flagged at its end, and its cursor has
		// not run out.
		return vCursor != null && !videoAtEnd && !vCursor.isAtEnd();
	}

	private boolean isAudioAvailable()
	{
		return aCursor != null && !audioAtEnd && !aCursor.isAtEnd();
	}

	private boolean isDataAvailable()
	{
		return dCursor != null && !dataAtEnd && !dCursor.isAtEnd();
	}

	private long orderKey(QTMediaCursor c)
	{
		// In file order the key is the sample's byte offset; otherwise it is its time in
		// milliseconds.
		return cursorType == CURSORTYPE_FILEORDER ? c.getFileLoc() : c.getTimeMillis();
	}

	private boolean isBefore(long key, long bestKey)
	{
		// Example: with keys 33 and 40, 33 wins going forward and 40 wins going backward. Equal
		// keys never count as before, so the track checked earlier keeps a tie.
		return direction >= 0 ? key < bestKey : key > bestKey;
	}

	/**
	 * Type of the current sample (9 video, 8 audio, 18 data); -1 at the end.
	 */
	public int getCurrentType()
	{
		if (currentTypeValid)
			return currentType;

		int type = -1;
		long bestKey = 0;
		// on equal keys data comes first, then video, then audio
		if (isDataAvailable())
		{
			type = TYPE_DATA;
			bestKey = orderKey(dCursor);
		}
		if (isVideoAvailable())
		{
			long key = orderKey(vCursor);
			// Example, going forward: data at 1000 ms, video at 1000 and audio at 980 give audio.
			// Going backward, data keeps its tie with video and audio's smaller key loses.
			if (type == -1 || isBefore(key, bestKey))
			{
				type = TYPE_VIDEO;
				bestKey = key;
			}
		}
		if (isAudioAvailable())
		{
			long key = orderKey(aCursor);
			if (type == -1 || isBefore(key, bestKey))
			{
				type = TYPE_AUDIO;
				bestKey = key;
			}
		}

		// The result is cached even when it is -1, so the end state holds until something clears
		// the flag.
		currentType = type;
		currentTypeValid = true;
		return type;
	}

	protected QTMediaCursor getCurrentCursor()
	{
		switch (getCurrentType())
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
		}
		return null;
	}

	public boolean isAtEnd()
	{
		return getCurrentType() == -1;
	}

	public long getSample()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null ? c.getSample() : -1;
	}

	public long getTimeMillis()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null ? c.getTimeMillis() : 0;
	}

	public long getFileLoc()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null ? c.getFileLoc() : -1;
	}

	public long getSize()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null ? c.getSize() : 0;
	}

	/**
	 * Sample description of the current sample (0 based).
	 */
	public long getSampleDesc()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null ? c.getSampleDesc() : 0;
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor c = getCurrentCursor();
		return c != null && c.isKeyFrame();
	}

	/**
	 * Composition time offset (milliseconds) of the current sample; 0 but for video.
	 */
	public int getCTTSMillis()
	{
		// A video type implies vCursor is set. The offset is cast to int.
		if (getCurrentType() != TYPE_VIDEO)
			return 0;
		return (int)vCursor.getCTTSMillis();
	}

	public void moveNextSample()
	{
		// Turning around clears the cache first, so the track to move is chosen by the new
		// ordering. Example: after going backward, this advances the track with the smallest key.
		if (direction < 0)
		{
			direction = 1;
			currentTypeValid = false;
		}
		QTMediaCursor c = getCurrentCursor();
		if (c != null)
			c.moveNextSample();
		// The moved track's key has changed, so the choice must be made again.
		currentTypeValid = false;
	}

	/**
	 * Steps back: the sample before the current one, in reverse order.
	 */
	public void movePrevSample()
	{
		if (direction > 0)
		{
			direction = -1;
			currentTypeValid = false;
		}
		QTMediaCursor c = getCurrentCursor();
		if (c != null)
			c.movePrevSample();
		currentTypeValid = false;
	}

	// ---- saved positions

	public H264CursorPosition getCurrentPosition()
	{
		// The position stores the current samples, the end flags and the direction.
		return new H264CursorPosition(getAudioSample(), getVideoSample(), getDataSample(), audioAtEnd, videoAtEnd, dataAtEnd, direction);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// Moves the cursors directly; the end flags and direction are then taken from the
		// position, overriding the dataAtEnd reset that setDataSample makes.
		if (aCursor != null)
			aCursor.moveToSample(position.audioSample);
		if (vCursor != null)
			vCursor.moveToSample(position.videoSample);
		setDataSample(position.dataSample); // through the overridable setter: a subclass may have its own data timeline
		audioAtEnd = position.audioAtEnd;
		videoAtEnd = position.videoAtEnd;
		dataAtEnd = position.dataAtEnd;
		direction = position.direction;
		currentTypeValid = false;
	}

	// ---- tracks

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	public long getVideoSampleCount()
	{
		return vCursor != null ? vCursor.getSampleCount() : 0;
	}

	public long getAudioSampleCount()
	{
		return aCursor != null ? aCursor.getSampleCount() : 0;
	}

	public long getDataSampleCount()
	{
		return dCursor != null ? dCursor.getSampleCount() : 0;
	}

	public long getVideoSample()
	{
		return vCursor != null ? vCursor.getSample() : -1;
	}

	public long getAudioSample()
	{
		return aCursor != null ? aCursor.getSample() : -1;
	}

	public long getDataSample()
	{
		return dCursor != null ? dCursor.getSample() : -1;
	}

	/**
	 * Positioning a track also clears its end flag; with no cursor, only the flags change.
	 */
	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample(sample);
		videoAtEnd = false;
		currentTypeValid = false;
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample(sample);
		audioAtEnd = false;
		currentTypeValid = false;
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample(sample);
		dataAtEnd = false;
		currentTypeValid = false;
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	/**
	 * Ends the data track: it gives no more samples until it is set or reset.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
		currentTypeValid = false;
	}

	/**
	 * Also true when there is no data track or its cursor has run out.
	 */
	public boolean isAtDataEnd()
	{
		return !isDataAvailable();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = false;
		currentTypeValid = false;
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = false;
		currentTypeValid = false;
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
		currentTypeValid = false;
	}

	// ---- time conversions (timecodes are in the track's timescale)

	public long videoTimeMillisToTimecode(long millis)
	{
		// The time conversions return -1 when the track is absent.
		return vCursor != null ? vCursor.timeMillisToTimecode(millis) : -1;
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor != null ? vCursor.timecodeToSample(timecode) : -1;
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor != null ? vCursor.sampleToTimecode(sample) : -1;
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor != null ? vCursor.timecodeToTimeMillis(timecode) : -1;
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor != null ? vCursor.timecodeToTimeSL(timecode) : -1;
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return aCursor != null ? aCursor.timeMillisToTimecode(millis) : -1;
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor != null ? aCursor.timecodeToSample(timecode) : -1;
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor != null ? aCursor.sampleToTimecode(sample) : -1;
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor != null ? aCursor.timecodeToTimeMillis(timecode) : -1;
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor != null ? aCursor.timecodeToTimeSL(timecode) : -1;
	}

	public long getAudioTimescale()
	{
		return aCursor != null ? aCursor.getTimescale() : -1;
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return dCursor != null ? dCursor.timeMillisToTimecode(millis) : -1;
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor != null ? dCursor.timecodeToSample(timecode) : -1;
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor != null ? dCursor.sampleToTimecode(sample) : -1;
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor != null ? dCursor.timecodeToTimeMillis(timecode) : -1;
	}

	// ---- key frames and sizes

	/**
	 * The key frame to start at for video sample: seekType 1 the one at or before it, 2 the one at or after it, 3 the nearer.
	 */
	public long videoFindKeySample(long sample, int seekType)
	{
		// Returns -1 without a video track.
		return vCursor != null ? vCursor.findKeySample(sample, seekType) : -1;
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor != null ? vCursor.getKeyFrameCount() : 0;
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor != null ? vCursor.getKeyFrameSample(index) : -1;
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor != null ? vCursor.getTotalTrackSize() : 0;
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor != null ? aCursor.getTotalTrackSize() : 0;
	}

	/**
	 * The size of the video track (of the audio track without video) and the largest size of any windowSamples consecutive samples.
	 */
	public long[] getTotalTrackSizeAndPeakSize(int windowSamples)
	{
		// Video is preferred; null when there is neither video nor audio.
		QTMediaCursor c = vCursor != null ? vCursor : aCursor;
		if (c == null)
			return null;
		return c.getTotalTrackSizeAndPeakSize(windowSamples);
	}
}
