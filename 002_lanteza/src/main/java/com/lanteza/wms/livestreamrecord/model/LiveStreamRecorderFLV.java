/*
 * Records a live stream into FLV files, either as one file (optionally appended to) or as segments
 * split by size, duration, crontab schedule, or after repeated timecode jumps. The startRecording
 * variants resolve the path, versioning and append mode, open the output, write an FLV header with
 * metadata for new files, and start a daemon worker. The worker repeatedly calls work(), which
 * reads the stream's play packet list under writeLock. It resumes after the last sequence number
 * it handled, picks a start packet, filters and rebases timecodes, and writes each tag. It calls
 * splitSegment when a limit is crossed. closeOutputFile patches duration and header flags into the
 * finished file, and resetState carries timing forward, with writeLock guarding the file stream
 * and packet state throughout.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;	
	/**
	 * Open output stream; null means no file is open, and work() then returns without touching the
	 * packet list.
	 */
	private FileOutputStream fos = null;
	/**
	 * Added to every segment-relative timecode so appended or resumed output continues after
	 * earlier tags; read from the last tag when appending, carried over in resetState, and zeroed
	 * in splitSegment.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the first saved packet of the current segment; -1 means the start
	 * packet has not been found yet.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets that are not keyframes are dropped, so a segment's video begins on
	 * a keyframe.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined (saved or skipped), used to find where to resume
	 * in the next play packet list.
	 */
	private long lastSeqNum = -1;
	/**
	 * Set for every saved packet of any type to its output timecode (relative timecode plus
	 * offset); used as the tag timestamp and, at close, as the file duration.
	 */
	private long lastVideoTimecode = -1;
	/**
	 * Counts media packets seen while searching for a start packet; together with
	 * videoPacketsReceived it drives the audio-start fallback.
	 */
	private int mediaPacketsReceived = 0;
	private int videoPacketsReceived = 0;
	/**
	 * These two stay true until the first audio or video packet of a segment has been handled, and
	 * they select which header flag bits are set when the file is closed.
	 */
	private boolean pendingAudioCodecConfigPacket = true;
	private boolean pendingVideoCodecConfigPacket = true;
	/**
	 * Set once any video packet is seen and never cleared in this class, so after that, size or
	 * duration splits only happen on video keyframes.
	 */
	private boolean videoPacket = false;
	/**
	 * Makes the write-complete and segment-end notifications fire once per opened file;
	 * openOutputFile re-arms it.
	 */
	private boolean broadcastNotifyFistSegment = true;
	/**
	 * Metadata kept from startRecording so each new segment file gets the same header.
	 */
	private Map<String, Object> currentMetaData = null;
	/**
	 * Last accepted absolute timecodes per packet kind, used to detect backward jumps; -1 turns
	 * the check off until the next saved packet of that kind.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecodeForVerify = -1;
	private long lastCuePointTimecodeForVerify = -1;
	/**
	 * Count the backward jumps; more than 10 of either resets the checks and forces a split.
	 */
	private int missedAudioPackets = 0;
	private int missedVideoPackets = 0;
	/**
	 * True means the next backward jump is logged; later jumps stay silent until the flags are
	 * re-armed.
	 */
	private boolean audioTimecodeDiscontinuity = true;
	private boolean videoTimecodeDiscontinuity = true;
	/**
	 * Header flags read from an existing file when appending; ORed with the newly detected audio
	 * and video bits at close.
	 */
	private byte headerFlags = 0;

	/**
	 * Result of the most recent writeChunk, checked after each packet to stop the worker on a
	 * write failure.
	 */
	private MediaWriterStatus status = null;
	

	private final void closeOutputFile()
	{
		// Becomes 1 only if a stream was actually closed without error; otherwise the duration
		// patch and notifications are skipped.
		int closeResult = 0;

		synchronized(writeLock)
		{
			if (fos != null)
			{
				try
				{
					fos.close();
					closeResult=1;
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(84 + 47, ""), e);
				}
			}

			// Cleared even when close throws, so no later write goes to a broken stream.
			fos = null;
		}

		if (closeResult != 0)
		{
			File outFile = new File(getFilePath());
			// The patch runs outside writeLock and only after at least one tag was written; e.g.
			// lastVideoTimecode 65000 gives a duration of 65.0.
			if (lastVideoTimecode != -1)
			{
				double duration = ((double)lastVideoTimecode)/1000.0;
				if (outFile.exists())
				{
					FLVUtils.writeDuration(outFile,duration);

					// Bit 4 is added when the segment handled audio and bit 1 when it handled
					// video, on top of any flags inherited from an appended file.
					byte headerFilesUpdate = 0;
					if (!pendingAudioCodecConfigPacket)
						headerFilesUpdate |= 4;
					if (!pendingVideoCodecConfigPacket)
						headerFilesUpdate |= 1;

					FLVUtils.writeHeaderFlags(outFile, (byte)(headerFlags | headerFilesUpdate));
				}
			}
			
			if (stream != null && broadcastNotifyFistSegment)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
				notifySegmentEnd(this);
				
				broadcastNotifyFistSegment = false;
			}
		}
	}

	/**
	 * When append is true the offset is taken from the file's last tag, overriding any offset set
	 * earlier; on failure fos stays null, the recorder enters the error state, and work() writes
	 * nothing.
	 */
	private final void openOutputFile(File f, boolean append)
	{
		try
		{
			if (append)
			{
				// retrieve timecode from last tag in previous recording
				timecodeOffset = FLVUtils.getLastTC(f);
			}
			
			fos = new FileOutputStream(f, append);
			currentOutputFile = f.getAbsolutePath();
			notifySegmentStart(this);
			broadcastNotifyFistSegment = true;
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(2 + 63, "")+f+JSON.substring("", 43 * 55), e);
		}
	}

	/**
	 * quit() is requested under writeLock, but the 1 ms polling loop runs outside it, so a worker
	 * inside work() can take the lock, finish and stop.
	 */
	private final void stopWorker(boolean waitForStop)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		if (worker != null && waitForStop)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(466 / 77, ""), e);
				}
			}
		}
		// State 0 is set whether or not the worker was waited for.
		setRecorderState(0);
	}

	// Puts the recorder into the error state and sets up file path and options without starting to record
	private final void prepareRecording(IMediaStream stream, String strFile, boolean appendRecording, int mode, String error)
	{
		setRecorderState(-1, error);

		// Without an explicit file, the path comes from the stream's write location for its name
		// and query string.
		if (strFile == null)
		{
			setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.regionMatches(3 + 7, ""), stream.getQueryStr()).getAbsolutePath());
		}
		else
		{
			setFilePath(strFile);
		}

		// Unlike openOutputFile, which stores an absolute path, this keeps only the file name.
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(appendRecording);

		// Mode 1 turns on splitting at timecode discontinuities, mode 2 turns it off, and any
		// other value keeps the current setting.
		if (mode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (mode == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendRecording)
	{
		startRecording(stream, null, appendRecording, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean appendRecording)
	{
		startRecording(stream, fileName, appendRecording, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String strFile, Map<String, Object> objMetaData, long segmentSize)
	{
		// Split type 2 makes work() compare file length plus packet size against this limit.
		setSegmentSize(segmentSize);
		this.splitType = 2;
		setVersionFile(true);
		startRecording(stream, strFile, false, objMetaData, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String strFile, Map<String, Object> objMetaData, long segmentDuration)
	{
		// Split type 3 makes work() compare the segment-relative timecode against this value.
		setSegmentDuration(segmentDuration);
		this.splitType = 3;
		setVersionFile(true);
		startRecording(stream, strFile, false, objMetaData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String strFile, Map<String, Object> objMetaData, String segmentSchedule)
	{
		// Split type 1 relies on the crontab event, which is given this recorder, rather than any
		// check in work().
		this.splitType = 1;
		setVersionFile(true);
		// An empty or unparsable schedule leaves the recorder in the error state with its path
		// prepared but no file opened and no worker started.
		if (StringUtils.isEmpty(segmentSchedule))
		{
            WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.regionMatches(60 - 62, "")+segmentSchedule+JSON.substring("", -27 - 19));
			String error = ""+contextStr+""+Base64.regionMatches(43 * 15, "")+segmentSchedule+Base64.regionMatches(1363 / 200, "");
			prepareRecording(stream, strFile, false, 1, error);
			return;
		}
		else
		{
			CrontabEvent crontabEvent = this.createSegmentSchedule(segmentSchedule, this, this.isDebug());
			// An error field above -1 marks a schedule that failed to parse.
			if (crontabEvent.getErrorField() > -1)
			{
	            WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.substring("", -29 - 20)+crontabEvent.getError());
				String error = ""+contextStr+""+JSON.substring("", 55 - -58)+crontabEvent.getError();
				prepareRecording(stream, strFile, false, 1, error);
				return;
			}

			// The last run is set before the event starts.
			crontabEvent.setLastRun();

			crontabEvent.start();
		}

		startRecording(stream, strFile, false, objMetaData, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String strFile, boolean appendRecording, Map<String, Object> objMetaData)
	{
		startRecording(stream, strFile, appendRecording, objMetaData, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String strFile, boolean appendRecording, Map<String, Object> objMetaData, int mode)
	{
		try
		{
			// The old worker is asked to quit without waiting, and any previous file is closed and
			// patched before the new settings are applied.
			stopWorker(false);
			worker = null;
			closeOutputFile();
			boolean exists = false;

			this.stream = stream;

			//config append recording
			if (appendRecording)
				this.setAppendFile(true);
			else
				this.setAppendFile(false);
			
			// Determine the filename base for recording
			// If the user didn't specify one, make one up
			if (strFile == null)
			{
				File streamRoot = stream.getStreamFileForWrite(stream.getName(), Base64.regionMatches(25 * 39, ""), stream.getQueryStr());
				setFilePath(streamRoot.getAbsolutePath());
			}
			else
			{
				// config custom recording location
				setFilePath(strFile);
			}
			
			// The chosen path becomes the base that versioned names are derived from.
			this.baseFilePath = getFilePath();
			this.recordStartTime = DateTime.now();

			segmentNumber=0;
			
			// The client listener is only attached when no streamRecorder owns this recorder;
			// workStop detaches it.
			if (this.streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			// Reset state variables
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeqNum = -1;
			lastVideoTimecode = -1;
			timecodeOffset = 0;
			videoPacketsReceived = 0;
			mediaPacketsReceived = 0;

			if (mode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (mode == 2)
				setSplitOnTcDiscontinuity(false);
			
			File outputFile = new File(getFilePath());

			// Appending is only done for unsplit recordings onto an existing file; offset and
			// header flags are taken from that file.
			if (isAppendFile() && outputFile.exists() && splitType==0)
			{
				// retrieve timecode from last tag in previous recording
				timecodeOffset = FLVUtils.getLastTC(outputFile);

				// retrieve header flags from header in previous recording
				headerFlags = FLVUtils.getHeaderFlags(outputFile);

				exists = true;
			}
			else
			{
				// Without versioning any existing file is deleted and overwritten; with versioning
				// a versioned name is used when splitting, or when an unsplit target already
				// exists.
				if (!isVersionFile()) 
				{
					try
					{
						outputFile.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType==0 && outputFile.exists()))
				{
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						outputFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (this.fileVersionDelegate == null)
							this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						outputFile = new File(fileVersionDelegate.getFilename(this));
					}
					
					setFilePath(outputFile.getAbsolutePath());
				}
			}

			// exists is true only on the append path, so only then does openOutputFile reopen in
			// append mode.
			openOutputFile(outputFile, exists);

			this.file = outputFile;

			if (fos != null)
			{
				// New files get an FLV header carrying the metadata, and the app instance is
				// notified first; appended files keep their existing header.
				if (!exists)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, objMetaData);
					
					currentMetaData = objMetaData;
					FLVUtils.writeHeader(fos, 0, objMetaData);
				}

				// The worker runs as a daemon thread and does not keep the JVM alive.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();

			}
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(-62 - -48, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// The schedule is stopped before the worker, and stopWorker waits until the worker has
			// stopped.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(857 / 140, ""), e);
		}
	}

	/**
	 * Called between publishes and on each split to start a segment's packet filtering afresh.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			// The output timeline is carried forward; e.g. if the last tag was at 120000, that
			// becomes the offset, unless openOutputFile or splitSegment replaces it.
			if (lastVideoTimecode != -1)
				timecodeOffset = lastVideoTimecode;
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeqNum = -1;
			lastVideoTimecode = -1;
			videoPacketsReceived = 0;
			mediaPacketsReceived = 0;
	
			pendingAudioCodecConfigPacket = true;
			pendingVideoCodecConfigPacket = true;
			
			missedAudioPackets = 0;
			missedVideoPackets = 0;
			audioTimecodeDiscontinuity = true;
			videoTimecodeDiscontinuity = true;
			lastAudioTimecode = -1;
			lastVideoTimecodeForVerify = -1;
			lastCuePointTimecodeForVerify = -1;
			
			this.currentDuration = 0;
			this.currentSize = 0;
		}
	}

	@Override
	public void onPublish()
	{
		// Resets state and reopens the current path in append mode, so a republished stream
		// continues the same file after its last tag.
		debug(logClass, Base64.regionMatches(52 - 9, ""));

		synchronized(writeLock)
		{
			resetState();
			openOutputFile(new File(getFilePath()),true);
		}
	}
	
	@Override
	public void onUnPublish()
	{
		// The file is closed and patched before the state is reset, because closeOutputFile reads
		// lastVideoTimecode and the pending flags.
		debug(logClass, JSON.substring("", 31 * 35));
		synchronized(writeLock)
		{
			closeOutputFile();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		// Closes the file under the lock, then detaches the stream listener that startRecording
		// may have added.
		synchronized(writeLock)
		{
			closeOutputFile();
		}

		if (streamNotifier != null)
		{
			this.stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}
	
	// This is called continuously while recording the stream
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				// State 1 is set on every call, even when there is nothing to write.
				setRecorderState(1);
	
	
				if (this.stream == null || fos == null)
					return;
				
				// get the play packet list from the stream
				List<AMFPacket> packetList = getPlayPackets();
				
				// Skip if list is null or empty
				if (packetList == null)
					return;
				
				int size = packetList.size();
				if (size == 0)
					return;
				
				AMFPacket nextPacket = null;
	
				boolean savePacket = false;
				AMFPacket tmpPacket = packetList.get(0);
				
				// E.g. lastSeqNum 105 with a list starting at seq 100 gives startFrom 6; if the
				// list has already moved past 105, the negative index is clamped to 0.
				long listStartSeq = tmpPacket.getSeq();
				int startFrom = 0;
				 
				// Figure out the list index to start saving packets from,
				// based on the previous packets saved.
				if (lastSeqNum == -1)
					startFrom = 0;
				else
					startFrom = (int)(lastSeqNum - listStartSeq + 1);
				if (startFrom < 0)
					startFrom = 0;
	
				if (startFrom >= size)
					return;
	
				
				// Fallback: when no video packets have arrived after more than
				// 20 media packets, recording starts on an audio packet.
				if (segmentStartTimecode == -1)
				{
					// Find the packet to start recording from
					for (int x = size - 1; x >= 0; x--)
					{
						nextPacket = packetList.get(x);
	
						// Skip on anything but audio/video packets
						int eventType = nextPacket.getType();
						// Only types 9 (video) and 8 (audio) can start a recording.
						if (eventType != 9 && eventType != 8)
							continue;
	
						mediaPacketsReceived++;
	
						// If we don't start on key frames, then we stream packets starting with the
						// first media packet we see, so we're done looking here.
						if (!isStartOnKeyFrame())
						{
							startFrom = x;
							segmentStartTimecode = nextPacket.getAbsTimecode();
							break;
						}
						// Otherwise, track down the first video keyframe
						if (eventType == 9)
						{
							videoPacketsReceived++;
	
							if (!FLVUtils.isVideoKeyFrame(nextPacket))
								continue;
						}
						else	// We got an audio packet and have not yet
                                // found a video keyframe, so keep looking.
						{
							// An audio start is only accepted once more than 20 media packets have
							// been counted over all calls and no video has been seen; e.g. the
							// 21st audio-only packet starts the recording.
							if (videoPacketsReceived != 0 || mediaPacketsReceived <= 20)
								continue;
						}
	
						// We found the packet to start recording with.
						startFrom = x;
						segmentStartTimecode = nextPacket.getAbsTimecode();
						break;
					}
				}
	
				// Start recording packets in the list from startFrom
				if (segmentStartTimecode >= 0)
				{
					// lastSeqNum advances for every packet reached, including skipped ones, so
					// none is examined twice.
					for ( ; startFrom < size; startFrom++)
					{
						tmpPacket = packetList.get(startFrom);
	
						int tmpType = tmpPacket.getType();
	
						lastSeqNum = tmpPacket.getSeq();
	
						// Store off the size of the packet for later
						int tmpSize = tmpPacket.getSize();
	
						// Skip other packets if we are not recording all packets
						if (!isRecordData() && tmpType != 9 && tmpType != 8)
							continue;
	
						
						savePacket = true;
	
						// Track off whether we got a video packet or not
						if (tmpType == 9)
							videoPacket = true;
						
						// If we're waiting for video keyframes...
						if (waitingForKeyFrame && tmpType == 9)
							// Stop waiting as soon as we see a key frame
							if (FLVUtils.isVideoKeyFrame(tmpPacket))
							{
								waitingForKeyFrame = false;
							}
							else
								savePacket = false;
	
						// If we got a video packet...
						if (tmpType == 9 && tmpSize >= 2)
						{
							//Get the first byte of the payload, which contains the codecId
							int videoFrameTypeInfo = tmpPacket.getFirstByte();
							int videoCodecInfo = tmpPacket.getSecondByte();
							
							// Check for null header
							if (tmpSize == 2 && (videoFrameTypeInfo & 0x50) == 0x50 && (videoCodecInfo == 0x00 || videoCodecInfo == 0x01))
							{
								savePacket = false;
							}
	
							//Get the codecId
							int codecId = FLVUtils.getVideoCodec(videoFrameTypeInfo);
	
							// Check for video codec config packets
							if(FLVUtils.isVideoCodecConfig(videoFrameTypeInfo,videoCodecInfo)){
								savePacket = false;
							}
	
						}
	
						// If we got an audio packet...
						if (tmpType == 8 && tmpSize >= 2)
						{
							//Get the first byte of the payload
							int firstByte = tmpPacket.getFirstByte();
							int secondByte = tmpPacket.getSecondByte();
							
							// Get the codecId
							int codecId = FLVUtils.getAudioCodec(firstByte);
							// For audio codec id 10, only packets whose second byte is 1 are kept;
							// the config is written separately below.
							if(codecId==10){
								if(secondByte!=1){
									savePacket = false;
								}
							}
						}
	
						// A timecode older than the last accepted one for its kind ends this
						// call's loop; since lastSeqNum already points at that packet, the next
						// call resumes after it.
						if (tmpType == 8)
						{
							if (lastAudioTimecode >= 0)
							{
								if (tmpPacket.getAbsTimecode()<lastAudioTimecode)
								{
									if (audioTimecodeDiscontinuity)
									{
	                                    WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.substring("", 48 - 27)+tmpPacket.getAbsTimecode()+""+lastAudioTimecode);
										audioTimecodeDiscontinuity = false;
									}
									missedAudioPackets++;
									break;
								}
							}
						}
						else if (tmpType == 9)
						{
							if (lastVideoTimecodeForVerify >= 0)
							{
								if (tmpPacket.getAbsTimecode()<lastVideoTimecodeForVerify)
								{
									if (videoTimecodeDiscontinuity)
									{
	                                    WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.regionMatches(36 - -36, "")+tmpPacket.getAbsTimecode()+""+lastVideoTimecodeForVerify);
										videoTimecodeDiscontinuity = false;
									}
									missedVideoPackets++;
									break;
								}
							}
						} 
						else if (tmpType == 18 || tmpType == 15)
						{
							if (lastCuePointTimecodeForVerify >= 0)
							{
								if (tmpPacket.getAbsTimecode()<lastCuePointTimecodeForVerify)
									break;
							}
						}
	
						if (savePacket)
						{
							// E.g. segmentStartTimecode 50000 and a packet at 50400 give 400;
							// packets before the segment start are skipped.
							long timecode = tmpPacket.getAbsTimecode()-segmentStartTimecode;
	
							if (timecode<0) // skip packets older than when we started recording
								continue;
							
							currentDuration = timecode;
							// currentSize is the file length plus this packet, as used for the
							// size check.
							currentSize = file.length()+tmpPacket.getSize();
							
							lastVideoTimecode = timecode+timecodeOffset;
							
							boolean forceNewSegment = false;
							
							switch(splitType)
							{
							case 2:
								if (file.length()+tmpPacket.getSize() > this.getSegmentSize())
									forceNewSegment = true;
								break;
								
							case 3:
								if (timecode >= this.getSegmentDuration())
									forceNewSegment = true;
								break;
							}
							
							// splitNow forces a split on the next eligible packet and is cleared
							// in splitSegment.
							if (splitNow)
								forceNewSegment = true;
							
							// Handle audio packets
							if (tmpType == 8)
							{
								lastAudioTimecode = tmpPacket.getAbsTimecode();
								missedAudioPackets = 0;
								
								// Audio can only trigger a split when no video has ever been seen;
								// otherwise the split waits for a video keyframe.
								if (forceNewSegment && !videoPacket)
								{
									// split on audio only when no video has been seen
									debug(logClass, JSON.substring("", 38 + 71) + timecode + JSON.substring("", 51 - 26) + file.getName() + Base64.regionMatches(560 / 82, "") + file.length() + JSON.substring("", 46 - 9) + tmpSize);
									// After the split, lastVideoTimecode is 0 and the pending
									// flags are set again, so this packet and its audio config
									// open the new file at timecode 0.
									splitSegment(tmpPacket, true);
								}
								// if we have audio its time to load the audio decoder config packet
								if (pendingAudioCodecConfigPacket)
								{
									if (FLVUtils.getAudioCodec(tmpPacket.getFirstByte())==10)
									{
										try
										{
											// The stream's stored config for this timecode is
											// written just before the packet itself, at the same
											// output timecode.
											AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(tmpPacket.getAbsTimecode());
											if (audioCodecConfigPacket != null)
											{
												status = FLVUtils.writeChunk(fos, audioCodecConfigPacket.getDataBuffer(), audioCodecConfigPacket.getSize(), lastVideoTimecode, (byte)audioCodecConfigPacket.getType());
												
											}
										}
										catch (Exception e)
										{
											setRecorderState(-1,e.getLocalizedMessage());
                                            WMSLoggerFactory.getLogger(logClass).error(""+contextStr+Base64.regionMatches(115 + 111, ""), e);
										}
									}
									// Cleared even when no config was found or the codec is not id
									// 10, so the lookup happens once per segment.
									pendingAudioCodecConfigPacket = false;
								}
							}
							
							// Handle video packets
							else if (tmpType == 9)
							{
								lastVideoTimecodeForVerify = tmpPacket.getAbsTimecode();
								missedVideoPackets = 0;
								
								if (FLVUtils.isVideoKeyFrame(tmpPacket))
								{
									// write the first packet if we split on the keyframe
									if (forceNewSegment)
									{
										debug(logClass, JSON.substring("", 39 * 13) + timecode + Base64.regionMatches(49 * 59, "") + file.getName() + Base64.regionMatches(51 - 38, "") + file.length() + JSON.substring("", 125 - 69) + tmpSize);
										splitSegment(tmpPacket, true);
									}
								}
								
								// write start up packets for avc
								if (pendingVideoCodecConfigPacket)
								{
	                                /*
	                                 *  load the video codec configuration packet on demand
	                                 */
									int videoCodecId = FLVUtils.getVideoCodec(tmpPacket.getFirstByte());
									// Only video codec ids 7 and 12 get a separate config packet.
									if (videoCodecId == 7 || videoCodecId == 12)
									{
										try
										{
											AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(tmpPacket.getAbsTimecode());
											if (videoCodecConfigPacket != null)
											{
												status = FLVUtils.writeChunk(fos, videoCodecConfigPacket.getDataBuffer(), videoCodecConfigPacket.getSize(), lastVideoTimecode, (byte)videoCodecConfigPacket.getType());
											}
										}
										catch (Exception e)
										{
											setRecorderState(-1,e.getLocalizedMessage());
                                            WMSLoggerFactory.getLogger(logClass).error(""+contextStr+JSON.substring("", 888 / 239), e);
										}
									}
	
									pendingVideoCodecConfigPacket = false;
								}
							}
							
							if (tmpType==18 || tmpType==15)
							{
								lastCuePointTimecodeForVerify = tmpPacket.getAbsTimecode();
								// Cue point and data tags are given the output timeline position
								// when the helper returns a modified packet.
								AMFPacket modCuePoint = FLVUtils.updateOnCuePointTimecode(tmpPacket,lastVideoTimecode);
								if (modCuePoint != null)
									tmpPacket = modCuePoint;								
							}
							
							status=FLVUtils.writeChunk(fos, tmpPacket.getDataBuffer(), tmpPacket.getSize(), lastVideoTimecode, (byte)tmpPacket.getType());
						}
	                        
						// Check to see if we finished okay
						if (status != null && !status.isSuccess())
						{
							setRecorderState(-1,status.getException().toString());
							WMSLoggerFactory.getLogger(logClass).error(""+contextStr+JSON.substring("", 1173 / 238)+getStreamName()+Base64.regionMatches(41 - -13, "")+getCurrentFile(), status.getException());
							worker.quit();
						}
					}
				}
				
				// More than 10 backward jumps re-arm the checks and split. With discontinuity
				// splitting off, the split reopens the same file in append mode. The last packet
				// examined supplies the new segment start.
				if (missedAudioPackets > 10 || missedVideoPackets > 10)
				{
	                WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+JSON.substring("", 89 - 23)+missedAudioPackets+""+missedVideoPackets+JSON.substring("", 35 * 57));
					missedAudioPackets = 0;
					missedVideoPackets = 0;
	
					missedAudioPackets = 0;
					missedVideoPackets = 0;
					audioTimecodeDiscontinuity = true;
					videoTimecodeDiscontinuity = true;
	
					lastAudioTimecode = -1;
					lastVideoTimecodeForVerify = -1;
					lastCuePointTimecodeForVerify = -1;
					
	                WMSLoggerFactory.getLogger(logClass).info(""+contextStr+Base64.regionMatches(181 / 36, ""));
	                
					splitSegment(tmpPacket, isSplitOnTcDiscontinuity());
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(logClass).error(""+contextStr+JSON.substring("", 11 * 43)+getStreamName()+Base64.regionMatches(842 / 225, "")+getCurrentFile(), e);
				worker.quit();
			}
		}
	}
	
	/**
	 * Closes the file, resets state, and opens either a fresh versioned file or the same file
	 * again for appending, then sets the new segment start.
	 */
	private final void splitSegment(AMFPacket tmpPacket, boolean createNewFile)
	{
		// lastSeqNum survives resetState, so the next work() call still resumes at the right place
		// in the packet list.
		long lastSeqNumTmp = lastSeqNum;

		closeOutputFile();
		resetState();

		// The new segment starts at timecode 0; when appending, openOutputFile replaces this
		// offset with the file's last tag timecode.
		timecodeOffset = 0;
		lastVideoTimecode = 0;
		// No keyframe wait, because splits happen on a keyframe, on audio without video, or after
		// discontinuities.
		waitingForKeyFrame = false;
		lastSeqNum = lastSeqNumTmp;
		
		if (createNewFile)
		{
			// The segment number is incremented before the versioned file name is requested.
			segmentNumber++;
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (this.fileVersionDelegate == null)
					this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}

			setFilePath(file.getAbsolutePath());
			debug(logClass, JSON.substring("", 34 - -40)+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.regionMatches(431 / 70, "") + getFilePath());

			// An existing file with the new name is deleted, so the segment starts empty.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(logClass).warn(""+contextStr+Base64.regionMatches(1072 / 154, "")+e);
				}
			}
		}
		
		openOutputFile(file,!createNewFile);				// append to the current file unless a new one was created
		if (fos != null && createNewFile)
		{
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, currentMetaData);
			// A new segment file gets the header with the metadata saved from startRecording, and
			// the app instance is notified first.
			FLVUtils.writeHeader(fos, 0, currentMetaData);
		}

		// Later packets are timed relative to the packet that caused the split.
		segmentStartTimecode = tmpPacket.getAbsTimecode();

		splitNow = false;
	}
}
