/*
 * Holds the state a file player and its media reader share for one play. Callers set the write
 * control and seek fields and read the write results; as packets go out, the last timecodes,
 * packet counts and codec configs are updated here. enterReader and leaveReader must bracket each
 * reader call, because an interrupt request only takes effect while a call is active and is
 * dropped when the last call leaves. Only seeking and interruptPlay are volatile, and nothing else
 * here is synchronized.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play position and state of a file player between the player and its media reader: the last
 * timecodes written per track (file timecodes; the start timecode offset turns them into stream
 * timecodes), whether the next packet of a track goes out with an absolute timecode, the seek
 * state, the codec configs sent, and the write control and results of the current write call.
 * A write loop in the reader stops (isBreakLoop) while a seek is pending or once the play was
 * interrupted.
 */
public class PlaylistCursor
{
	/**
	 * One instance for the cursor's whole life: getWriteControl always returns it, and reset does
	 * not touch it.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Reused across write calls; getWriteResults clears it, so a results object kept from an
	 * earlier call is emptied by the next get.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	// interrupt and seek state, set from other threads
	private volatile boolean seeking = false;
	private volatile boolean interruptPlay = false;
	/**
	 * Depth of enterReader calls not yet matched by leaveReader; an interrupt request is kept only
	 * while it is above zero.
	 */
	private int readerCount = 0;

	private int seekType = 0;
	/**
	 * Collects seek types until clearSeekTypes is called; reset does not empty it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	/**
	 * Both seek targets keep their values through reset.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;

	/**
	 * Kept through reset, so it changes only through setFirstStream.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;

	/**
	 * All three are true after reset, so the first packet of each track after an item change is
	 * flagged to carry an absolute timecode.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	private long startTC = 0;
	private long endTC = -1;
	/**
	 * Unlike the other timecodes, reset leaves this offset in place; it changes only through
	 * setStartTCOffset.
	 */
	private long startTCOffset = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * Each of the three track setters overwrites this, so it holds the timecode written most
	 * recently, not the largest one.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 until a timecode is set, and reset returns it to -1.
	 */
	private long forceVideoTC = -1;
	private boolean lastAudioWasZero = false;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	/**
	 * -1 until set; resetSampleDesc and reset both return the two values to -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Null means no config has been recorded, so the next compare call reports a change.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	/**
	 * Clears the play state for a new item (or the end of the playlist). The seek targets, the
	 * first stream flag, the last node played, the interrupt state and the write control and
	 * results of the current write call stay.
	 */
	public void reset()
	{
		fastPlaySettings = null;
		seekVideoStreamPos = null;
		seekStartStreamPos = null;
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		startTC = 0;
		endTC = -1;
		realStartTC = 0;
		realStartTime = 0;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		lastAudioWasZero = false;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		// These two helpers also run on their own, so reset calls them instead of clearing those
		// fields itself.
		resetPacketCounts();
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		videoCanPFrame = true;
		videoCanDFrame = true;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * @return the results object, cleared for the write call about to run
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Clearing here, before the caller fills the object, keeps counts and timecodes from the
		// previous write call out of this one.
		writeResults.reset();
		return writeResults;
	}

	// reader entry and interrupts

	public void enterReader()
	{
		// Each call needs a matching leaveReader; interruptPlay is cleared only when the count
		// drops back to zero.
		readerCount++;
	}

	public void leaveReader()
	{
		// An unmatched leave cannot push the count below zero.
		if (readerCount > 0)
			readerCount--;
		// When no reader call is active the interrupt is dropped, so it never carries over into
		// the next reader call.
		if (readerCount == 0)
			interruptPlay = false;
	}

	/**
	 * Makes a write loop running in the reader stop.
	 */
	public void setInterruptPlay()
	{
		// With no reader call active the request is dropped, not saved: calling setInterruptPlay
		// and then enterReader leaves isBreakLoop false.
		if (readerCount > 0)
			interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		// Unlike interruptPlay, seeking is not cleared by leaveReader; it stays set until
		// setSeeking(false).
		return seeking || interruptPlay;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	// seek state

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public List<Integer> getSeekTypes()
	{
		// Returns the cursor's own list, so a change the caller makes to it changes the cursor
		// too.
		return seekTypes;
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	// play state

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	// timecodes

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	/**
	 * @return the file timecode of the last packet written, of any track
	 */
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	/**
	 * @return the last timecode on the play time line: in fast play the file time since the start
	 * divided by the speed multiplier
	 */
	public long getLastTCAdj()
	{
		// E.g. fast play start 10000, multiplier 4, lastTC 14000 give 10000 + round(4000 / 4) =
		// 11000. Because of Math.abs, a lastTC below the start is mirrored, so 6000 also gives
		// 11000.
		if (fastPlaySettings == null)
			return lastTC;
		long base = fastPlaySettings.getStartTC();
		return base + Math.round(Math.abs(lastTC - base) / fastPlaySettings.getMultiplier());
	}

	/**
	 * @param timecode a stream timecode (start timecode offset included)
	 * @return the timecode on the play time line: in fast play the distance from the fast play start
	 * divided by the speed multiplier
	 */
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null)
			return timecode;
		// The base adds the fast play offset because the input already includes it: start 10000,
		// offset 500, multiplier 2 and timecode 12500 give 10500 + round(2000 / 2) = 11500.
		long base = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		return base + Math.round(Math.abs(timecode - base) / fastPlaySettings.getMultiplier());
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Each track setter also moves lastTC: setLastVideoTC(5000) followed by
		// setLastAudioTC(4980) leaves getLastTC at 4980.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		// Kept apart from lastTC: setting or incrementing this value never changes getLastTC.
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	// send pacing

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	// packet counts

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	// codec configs

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		// Stores the config without comparing; a following compare call with equal bytes returns
		// true.
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * @return true if this audio codec config is the one sent last (nothing to send); else it becomes
	 * the last one and false is returned
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Null on either side never counts as a match. Arrays.equals compares contents, so passing
		// bytes {1,2} twice, even in two different arrays, returns false and then true; passing
		// null returns false and forgets the stored config.
		if (codecConfig != null && lastAudioCodecConfig != null && Arrays.equals(codecConfig, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	/**
	 * @return true if this video codec config is the one sent last (nothing to send); else it becomes
	 * the last one and false is returned
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as for audio, checked against the last video config.
		if (codecConfig != null && lastVideoCodecConfig != null && Arrays.equals(codecConfig, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}
}
