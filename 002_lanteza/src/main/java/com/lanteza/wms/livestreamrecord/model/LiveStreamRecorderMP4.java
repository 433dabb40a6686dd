/*
 * Records a live stream into an MP4-style file by pulling packets from the stream's play-packet
 * list and appending them to audio, video and data tracks of a QTWriterContext. openFile creates
 * the output file plus a sibling temporary file and either writes a new header or loads an
 * existing file for appending. closeFiles flushes the temporary data into the output, writes the
 * moov atom, deletes the temporary file and reports the segment as complete. work() resumes after
 * the last sequence number it handled, picks a start packet, filters and timestamps packets
 * relative to the segment start, and calls splitSegment to roll to a new file when the inherited
 * splitNow flag is raised or timecodes keep going backwards. File handles and recording state are
 * guarded by the shared writeLock, and startRecording opens the file and starts the worker that
 * drives work().
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase {
	/**
	 * Logger key for every message this recorder writes.
	 */
	private static final Class<LiveStreamRecorderMP4> recorderClass = LiveStreamRecorderMP4.class;

	/**
	 * Final output file; isFileOpen requires both this handle and tmpAccessFile.
	 */
	private RandomAccessFile outputAccessFile = null;
	/**
	 * Scratch file handed to the writer context; closeFiles merges it into the output before
	 * deleting it.
	 */
	private RandomAccessFile tmpAccessFile = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode of the packet that starts the current segment. The value -1 means no start
	 * has been chosen yet. work() subtracts it from each packet's timecode to get the track time.
	 */
	private long segmentStartTimecode = -1L;
	/**
	 * While true, video packets are dropped until a keyframe arrives, so every file begins with a
	 * decodable frame.
	 */
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet examined. work() resumes at index lastPacketSeq -
	 * firstSeq + 1: if the list starts at seq 100 and 104 was the last handled, work starts at
	 * index 5.
	 */
	private long lastPacketSeq = -1L;
	/**
	 * Counters used only while choosing a start packet; they keep growing across passes until a
	 * start is found.
	 */
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
    
    /**
     * Writer state for the open file; a new context is created by openFile and nulled by
     * resetRecordingState.
     */
    private QTWriterContext writerContext = null;
    /**
     * Tracks are fetched lazily from writerContext the first time a packet of that media type is
     * written.
     */
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;

    
    /**
     * One-shot flags: codec configs, start offsets and the data track's time-coordinate packet are
     * each handled once per segment.
     */
    private boolean audioConfigPending = true;
    private boolean videoConfigPending = true;
    private boolean dataConfigPending = true;
    private boolean audioStartPending = true;
    private boolean videoStartPending = true;
    private boolean timeCoordPending = true;
    
    /**
     * Set by the first video packet and not cleared by resetRecordingState, so splits on audio
     * packets happen only for streams that have never carried video.
     */
    private boolean videoSeen = false;
    /**
     * True means the unsupported-codec warning has not yet been logged; it is cleared after the
     * first warning so it appears once.
     */
    private boolean audioCodecWarned = true;
    private boolean videoCodecWarned = true;
    /**
     * Bytes of FLV tag header skipped before the payload is written: 1 by default, 2 for AAC, 5
     * for H.264/H.265.
     */
    private int videoHeaderLength = 1;
    private int audioHeaderLength = 1;
    
    /**
     * Duration already in a file loaded for appending; added to cue-point timecodes so they match
     * their position in the combined file.
     */
    private long appendDurationMillis = 0;
    /**
     * True while a segment is open and its completion has not been reported, so the write-complete
     * and segment-end notifications fire once.
     */
    private boolean segmentActive = true;
    private boolean recordOnMetaData = false;
    
    /**
     * Type of the packet chosen as the segment start; audio is placed at time zero only when this
     * is an audio packet.
     */
    private int lastPacketType;
    
	/**
	 * Last written timecode per packet type, or -1 when none; a packet older than this ends the
	 * current pass.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Count of regressed audio/video packets; once either exceeds 10, work() resets the timecode
	 * tracking and splits the file.
	 */
	private int audioDiscardCount = 0;
	private int videoDiscardCount = 0;
	/**
	 * True means the regression warning may still be logged; it is cleared after one warning.
	 */
	private boolean audioDiscardWarned = true;
	private boolean videoDiscardWarned = true;
	
    /**
     * Reused buffers for parsing the 4-byte MP3 frame header when calculated audio timecodes are
     * enabled.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;
	private AACFrame aacFrame = null;

    /**
     * Sample-rate clocks for calculated timecodes: the rate last seen and the running sample
     * position, -1 until seeded from a real timecode.
     */
    private int aacSampleRate = -1;
    private long aacNextTimecode = -1;

    private int mp3SampleRate = -1;
    private long mp3NextTimecode = -1;

    private boolean aacDebug = false;
    private boolean mp3Debug = false;
	/**
	 * Status of the most recent addPacket call; checked after each write to stop the worker on
	 * failure.
	 */
	private MediaWriterStatus writeStatus = null;

	private final boolean isFileOpen() {
    	return outputAccessFile != null && tmpAccessFile != null;
    }
	
	/**
	 * Order matters: the temporary data is flushed and the moov atom written while both handles
	 * are open, because the output is unreadable as MP4 without that index. A close failure on the
	 * output sets state -1; failures on the temporary file are only warned about.
	 */
	private final void closeFiles() {
		synchronized (writeLock) {
	    	// Skipped when no context exists, so calling this before anything was opened only
	    	// clears and notifies.
	    	if(writerContext != null && outputAccessFile != null && tmpAccessFile != null) {
		        QTWriterUtils.flush(outputAccessFile, tmpAccessFile, writerContext);
		        QTWriterUtils.writeMOOVAtom(outputAccessFile, writerContext);
	    	}
        	if(outputAccessFile != null) {
        		try {
        			outputAccessFile.close();
        		}
        		catch (Exception e) {
        			setRecorderState(-1, e.getLocalizedMessage());
        			WMSLoggerFactory.getLogger(recorderClass).error(contextStr + JSON.substring("", 5 * 5), e);
        		}
        	}
        	outputAccessFile = null;
        	if(tmpAccessFile != null) {
        		try {
        			tmpAccessFile.close();
        		}
        		catch (Exception e) {
        			WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", 61 * 21), e);
        		}
        	}
        	tmpAccessFile = null;
        	if(tmpFile != null && tmpFile.exists()) {
            	try {
            		tmpFile.delete();
            	}
            	catch (Exception e) {
            		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + Base64.regionMatches(-61 - -8, ""), e);
            	}
        	}
        	tmpFile = null;
        	// segmentActive is cleared after notifying, so a second call (for example onUnPublish
        	// after workStop) does not report the same file twice.
        	if(stream != null && segmentActive) {
        		stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
    			notifySegmentEnd(this);
    			segmentActive = false;
            }
		}
    }
    
    /**
     * Opens the output and its temporary companion, then positions both at their ends so later
     * addPacket calls append. The append flag is honoured only when the file exists and
     * loadForAppend accepts it; otherwise the output is truncated and a fresh header written.
     * Exceptions are logged and set state -1, so callers check isFileOpen.
     */
    private final void openFile(File file, boolean append) {

        try	{
        	if(append) {
        		// Appending to a missing file falls back to creating a new one.
        		append = file.exists();
        	}

        	segmentActive = true;
        	writerContext = new QTWriterContext();
        	writerContext.setOutPath(file.getAbsolutePath());
        	tmpFile = new File(file.getAbsolutePath() + Base64.regionMatches(685 / 110, ""));
        	// A leftover temporary file would otherwise mix stale samples into the flush.
        	if(tmpFile.exists()) {
        		try {
            		tmpFile.delete();
            	}
            	catch (Exception e) {
            		
            	}
        	}
        	outputAccessFile = new WowzaRandomAccessFile(file, Base64.regionMatches(3 * 13, ""));
        	tmpAccessFile = new WowzaRandomAccessFile(tmpFile, JSON.substring("", 116 - 13));
        	writerContext.setTmpOut(tmpAccessFile);

        	notifySegmentStart(this);

        	if(outputAccessFile != null && tmpAccessFile != null){
	            if(append) {
	            	// If the existing file cannot be parsed for appending, it is emptied and
	            	// rewritten from scratch.
	            	if(!QTWriterUtils.loadForAppend(outputAccessFile, tmpAccessFile, writerContext)) {
	            		append = false;
	            		try {
	            			outputAccessFile.setLength(0);
	            		}
	            		catch (Exception e) {}
	            	}
	            	else {
	            		appendDurationMillis = writerContext.getAppendDurationMillis();
	            	}
	            }
	            
	            // The context, not the local flag, decides whether a header is needed, since
	            // loadForAppend sets its append state.
	            if(!writerContext.isAppend()) {
	            	QTWriterUtils.writeNewFileHeader(outputAccessFile, writerContext);
	            }
	            
	            outputAccessFile.seek(outputAccessFile.length());
	            tmpAccessFile.seek(tmpAccessFile.length());
        	}
        	currentOutputFile = file.getAbsolutePath();
        }
        catch(Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(recorderClass).error(contextStr + JSON.substring("", -4 - 34) + file + JSON.substring("", 237 / 51), e);
        }
    }
    
    @Override
    public void onPublish() {	 
    	// Starts a fresh recording state and reopens baseFilePath in append mode, so a republish
    	// continues the same file when possible.
    	debug(recorderClass, Base64.regionMatches(1373 / 200, ""));
    	synchronized (writeLock) {
    		resetRecordingState();
        	openFile(new File(baseFilePath), true);
    	}
    }
    
    @Override
    public void onUnPublish() {	    	
    	debug(recorderClass, Base64.regionMatches(42 + 122, ""));    	
		synchronized (writeLock) {
	    	// closeFiles must run before resetRecordingState, because the reset nulls
	    	// writerContext, which closeFiles needs to write the moov atom.
	    	closeFiles();
	    	resetRecordingState();
		}
    }
    
    /**
     * Asks the worker to quit under writeLock, then optionally waits outside the lock, polling
     * every millisecond. Waiting outside the lock lets a work() call already holding writeLock
     * finish. The recorder state is set to 0 whether or not a worker existed.
     */
    private final void stopWorker(boolean synchronous) {
		synchronized (writeLock) {
	    	 if (worker != null)
				 worker.quit();
		}
		
		if (worker != null) {
			if (synchronous) {
				while(worker.running()) {
					try {
						Thread.sleep(1);
					}
		    		catch (Exception e) {
		    			setRecorderState(-1, e.getLocalizedMessage());
		    			WMSLoggerFactory.getLogger(recorderClass).error(contextStr + Base64.regionMatches(12 - 34, ""), e);
		    		}
				}
			}
		}
		
		setRecorderState(0);
    }
    
    /**
     * Records the target path and split settings without opening a file or starting a worker; used
     * when a schedule cannot be built. The state is set to -1 with the given message.
     * splitOnTcDiscontinuity 1 enables splitting, 2 disables it, any other value leaves the
     * setting unchanged.
     */
    private final void prepareRecording(IMediaStream stream, String recordingFilePath, boolean appendFile, int splitOnTcDiscontinuity, String statusMessage) {
		setRecorderState(-1,statusMessage);
		if (recordingFilePath == null) {
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.substring("", 483 / 142), stream.getQueryStr()).getAbsolutePath());
		}
		else 
			setFilePath(recordingFilePath);
		// Only the file name, without directories, is kept as the base path here.
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;

		setVersionFile(true);
		setAppendFile(appendFile);
		if(splitOnTcDiscontinuity == 1)
			setSplitOnTcDiscontinuity(true);
		else if(splitOnTcDiscontinuity == 2)
			setSplitOnTcDiscontinuity(false);
    }

    @Override
    public void startRecording(IMediaStream stream, boolean append) {
		startRecording(stream,  (String)null, append, (Map<String, Object>)null);
	}

    @Override
    public void startRecording(IMediaStream stream, String recordingFilePath, boolean append) {
		startRecording(stream, recordingFilePath, append, (Map<String, Object>)null);
	}

    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String recordingFilePath, Map<String, Object> customParams, long segmentSize) {
		// Split by size; work() raises splitNow once file length plus the next packet exceeds
		// segmentSize.
		splitType = 2; 
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream, recordingFilePath, false, customParams, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingFilePath, Map<String, Object> customParams, long segmentDuration) {
		// Split by duration; work() raises splitNow once a packet lies segmentDuration or more
		// after the segment start.
		splitType = 3; 
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream, recordingFilePath, false, customParams, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingFilePath, Map<String, Object> customParams, String format) {
		// Schedule-driven splitting; a blank format or a crontab parse error leaves the recorder
		// unstarted, in an error state.
		splitType = 1;
		setVersionFile(true);
		if (StringUtils.isEmpty(format)) {
			WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", -32 + 61) + format + Base64.regionMatches(11 * 19, ""));
			prepareRecording(stream, recordingFilePath, false, 1,  contextStr + JSON.substring("", 46 + 79) + format + JSON.substring("", 363 / 120));
		}
		else {
			CrontabEvent event = createSegmentSchedule(format, this, isDebug());
			// An error field above -1 marks a format that could not be parsed.
			if(event.getErrorField() > -1) {
				WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", 1157 / 230) + event.getError());
				prepareRecording(stream, recordingFilePath, false, 1,  contextStr + Base64.regionMatches(83 - 73, "") + event.getError());
			}
			else {
				event.setLastRun();
				event.start();
				startRecording(stream, recordingFilePath, false, customParams, 1);
			}
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, String recordingFilePath, boolean append, Map<String, Object> customParams) {
		startRecording(stream, recordingFilePath, append, customParams, 0);
    }
    
	@Override
	public void startRecording(IMediaStream stream, String recordingFilePath, boolean append, Map<String, Object> customParams, int splitOnTcDiscontinuity) {
    	try {
    		// The old worker is not waited for; closeFiles below takes writeLock, so it cannot run
    		// while a work() pass holds it.
    		stopWorker(false);
    		worker = null;
    		closeFiles();
	    			
    		this.stream = stream;
    		setAppendFile(append);
    		if (recordingFilePath == null) {
    			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.substring("", 111 - 99), stream.getQueryStr()).getAbsolutePath());
    		}
    		else
    			setFilePath(recordingFilePath);

    		debug(recorderClass, Base64.regionMatches(57 - 52, "") + getFilePath());

    		setBaseFilePath(getFilePath());
    		
    		recordStartTime = DateTime.now();
    		segmentNumber = 0;
    		
    		// A client listener is added only for standalone use, when no streamRecorder owns this
    		// recorder.
    		if(streamRecorder == null) {
    			streamNotifier = new LiveStreamRecordActionNotifier(this);
    			this.stream.addClientListener(streamNotifier);
    		}
    		
    		// Fresh start: the next work() pass picks a new start packet and waits for a keyframe.
    		segmentStartTimecode = -1;
    		awaitingKeyFrame = true;
    		lastPacketSeq = -1;    		
    		videoPacketCount = 0;
    		mediaPacketCount = 0;

    		if(splitOnTcDiscontinuity == 1)
    			setSplitOnTcDiscontinuity(true);
    		else if(splitOnTcDiscontinuity == 2)
    			setSplitOnTcDiscontinuity(false);
    		
    		boolean append1 = false;
    		File file = new File(getFilePath());        		
			// Appending applies only to unsegmented recordings (splitType 0) whose file already
			// exists.
			if (isAppendFile() && file.exists() && splitType == 0)
				append1 = true;

    		if(!append1) {  
        		// Without versioning the old file is deleted and overwritten; with versioning a
        		// new name comes from the version delegate, always for segmented recordings and
        		// for unsegmented ones only when the file exists.
        		if(!isVersionFile()) {
        			try{file.delete();}catch(Exception ex){}
        		}
        		else if((isVersionFile() && splitType != 0) || (splitType == 0 && file.exists())) {
        			if (streamRecorder != null && !useSimpleFileVersionNaming) {
    					file =  new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));	
    				}
    				else {
    					if(fileVersionDelegate == null)
        					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    					file =  new File(fileVersionDelegate.getFilename(this));	
    				}
    				setFilePath(file.getAbsolutePath());
    			}
    		}

    		openFile(file, append1);
    		this.file = file;

    		// The worker is started only when both files opened, so a failed open leaves the
    		// recorder idle.
    		if(isFileOpen()) {
	    		worker = new LiveStreamRecorderWorker(this);  
	    		worker.setDaemon(true);
	    		worker.start();
    		}
    	}
    	catch(Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(recorderClass).error(contextStr + Base64.regionMatches(-53 + 124, ""), e);
    	}
    }

    @Override
    public void stopRecording() {
    	try {	    		
    		debug(recorderClass, JSON.substring("", 25 * 39) + getFilePath());

	   		if(getSegmentSchedule() != null) {
				getSegmentSchedule().stop();
			}
    		stopWorker(true);
    		worker = null;

    	}
    	catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(recorderClass).error(contextStr + JSON.substring("", 11 * 53), e);
    	}
    }
    
    /**
     * Restores every per-segment flag, counter and clock to its initial value under writeLock. It
     * nulls writerContext and the tracks, so it must follow closeFiles and precede openFile.
     */
    private final void resetRecordingState() {

		synchronized (writeLock) {

			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastPacketSeq = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;

	    	audioConfigPending = true;
	    	videoConfigPending = true;
	    	dataConfigPending = true;
	    	audioStartPending = true;
	    	videoStartPending = true;
	    	timeCoordPending = true;
	    	writerContext = null;
	        audioTrack = null;
	        videoTrack = null;
	        dataTrack = null;
	        audioCodecWarned = true;
	        videoCodecWarned = true;
	        appendDurationMillis = 0;
	    	
	        this.audioDiscardCount = 0;
            this.videoDiscardCount = 0;
            this.audioDiscardWarned = true;
            this.videoDiscardWarned = true;
            this.lastAudioTimecode = -1;
            this.lastVideoTimecode = -1;
            this.lastDataTimecode = -1;
            this.currentDuration = 0;
            this.currentSize = 0;
            this.mp3HeaderBytes = null;
            this.mp3HeaderData = null;
            this.aacFrame = null;
            this.aacSampleRate = -1;
            this.aacNextTimecode = -1;
            this.mp3SampleRate = -1;
            this.mp3NextTimecode = -1;

            writeStatus = null;
		}
		
    }
    
	@Override
	public void workStop() {
		synchronized (writeLock) {
	    	closeFiles();
    		
    		if(streamNotifier != null) {
    			stream.removeClientListener(streamNotifier);
    			streamNotifier = null;
    		}
		}
	}
	
	protected List<AMFPacket> getPlayPackets() {
		return stream.getPlayPackets();
	}

	@Override
	public void work() {
		synchronized (writeLock) {
			try {
		    	setRecorderState(1);
		    	if(stream == null || !isFileOpen())
		    		return;

		    	List<AMFPacket> playPackets = this.getPlayPackets();
		    	if(playPackets == null)
		    		return;
		    	
		        int playPacketsSize = playPackets.size();
		        if(playPacketsSize == 0)
			    	return;
		        
		        AMFPacket packet = playPackets.get(0);
		        final long firstSeq = packet.getSeq();

		        // Resume just after the last examined packet; a negative index means it has
		        // already left the list, so the whole list is scanned.
		        int startPacketndx = lastPacketSeq == -1 ? 0 : (int)(lastPacketSeq - firstSeq + 1);
		        if(startPacketndx < 0)
		        	startPacketndx = 0;

		        if(startPacketndx >= playPacketsSize)
			    	return;
		        
		        // Chooses the start by scanning backwards from the newest packet, considering only
		        // audio (8) and video (9). Without start-on-keyframe the newest media packet wins;
		        // with it, the newest video keyframe. For an audio-only stream, once more than 20
		        // media packets have been counted with no video seen, the current audio packet
		        // becomes the start.
		        if(segmentStartTimecode == -1) {
			            int lastMediaTypeIdx = playPacketsSize-1;
			            for(int i=lastMediaTypeIdx; i >= 0; i--) {
			            	packet = playPackets.get(i);
			                int packetType = packet.getType();
			                if (packetType != 9 && packetType != 8)
			                	continue;
	
		                	mediaPacketCount++;
			                
			                if(!isStartOnKeyFrame()) {
			                	startPacketndx = i;

			                    segmentStartTimecode = packet.getAbsTimecode();
		
				                lastPacketType = packet.getType();
				                break;
			                }
			                else if(packetType == 9) {
			                	videoPacketCount++; 	
				                if(FLVUtils.isVideoKeyFrame(packet)) {
				                	startPacketndx = i;

				                    segmentStartTimecode = packet.getAbsTimecode();
			
					                lastPacketType = packet.getType();
					                break;
				                }
			                } else {
			                	if (videoPacketCount == 0 && mediaPacketCount > 20) {
			                		startPacketndx = i;
				                    segmentStartTimecode = packet.getAbsTimecode();
				                    
					                lastPacketType = packet.getType();
					                break;
			                	}
			                }
			            }
		        }

		        // Nothing is written until a start packet has been chosen.
		        if(segmentStartTimecode >= 0) {
		        for(int i=startPacketndx; i<playPacketsSize; i++) {
		        	packet = playPackets.get(i);
		            int packetType = packet.getType();
		        	
		        	// Advanced before any filtering, so skipped or rejected packets are never
		        	// examined again.
		        	lastPacketSeq = packet.getSeq();
	
		            byte[] inBuf = packet.getData();
		            int inBufLen = packet.getSize();
	
		            if(packetType == 9)
		        		videoSeen = true;
	
		        	// Data packets (types 18 and 15) are dropped unless data recording is enabled.
		        	if((packetType == 18 || packetType == 15) && !isRecordData()) {
		        		continue;
		        	}
	
		        	if(inBufLen <= 0)
		        		continue;

		        	boolean bWriteData = true;
		            int firstByte = packet.getFirstByte();
		            
		            if(awaitingKeyFrame && packetType == 9) {
		            	bWriteData = false;
		            	if(FLVUtils.isVideoKeyFrame(packet)) {
		            		bWriteData = true;
		            		awaitingKeyFrame = false;
		            	}
		            }            

		            if(packetType == 9 && inBufLen >= 2) {
		            	int nextByte = packet.getSecondByte();
		            	// filter out empty video frames
		            	if(inBufLen == 2 && (firstByte & 0x50) == 0x50) {
		            		if(nextByte == 0 || nextByte == 1)
		            			bWriteData = false;
		            	}
		            	FLVUtils.getVideoCodec(firstByte);
		            	// Codec configuration packets are not written as samples; the track's
		            	// config is taken from the stream when the first frame arrives.
		            	if(FLVUtils.isVideoCodecConfig(firstByte, nextByte))
		            		bWriteData = false;
		            }

		            if(packetType == 8 && inBufLen >= 2) {
		            	int nextByte = packet.getSecondByte();
		            	// For AAC (codec 10) only raw frames, second byte 1, are written; the
		            	// sequence header is dropped.
		            	if(FLVUtils.getAudioCodec(firstByte) == 10) {
		            		if(nextByte != 1) {
		            			bWriteData = false;
		            		}
		            	}
		            }
		            
	                // A packet older than the last written one of its type ends the whole pass
	                // with break, not continue. Because lastPacketSeq already points at it, the
	                // next pass starts after it, so each regression costs one packet and bumps the
	                // discard count.
	                if(packetType == 8) {
		                if(lastAudioTimecode >= 0) {
			                if(packet.getAbsTimecode() < lastAudioTimecode) {
			                	if(audioDiscardWarned) {
			                		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", 1 + 74) + packet.getAbsTimecode() + "" + lastAudioTimecode);
			                		audioDiscardWarned = false;
			                	}
			                	audioDiscardCount++;
			                	break;
			                }
		                }
	          
	                }
	                else if(packetType == 9) {
		                if(lastVideoTimecode >= 0) {
			                if(packet.getAbsTimecode() < lastVideoTimecode) {
			                	if(videoDiscardWarned) {
			                		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", 713 / 125) + packet.getAbsTimecode() + "" + lastVideoTimecode);
			                		videoDiscardWarned = false;
			                	}
			                	videoDiscardCount++;
			                	break;
			                }
		                }
	                }
	                else if(packetType == 18 || packetType == 15) {
		                if(lastDataTimecode >= 0) {
			                if(packet.getAbsTimecode() < lastDataTimecode)
			                	break;
		                }
	                }
	                
	                if(!bWriteData)
	                	continue;

	                // Track time relative to the segment start; packets from before the start are
	                // skipped.
	                long duration = packet.getAbsTimecode() - segmentStartTimecode;
	                if(duration < 0)
		                continue;
		            
		            currentDuration = duration;
		            currentSize = file.length() + packet.getSize();
		            // Raises splitNow once per segment. Example: with a 60000 ms segment duration,
		            // a packet 60010 ms after the start sets it; the split itself waits for a
		            // suitable packet below.
		            if(!splitNow) {
			            switch(splitType) {
				            case 2:
			            		if((file.length() + packet.getSize()) > getSegmentSize()) {
			            			splitNow = true;
			            		}
			            		break;
				            case 3:
				            	if(duration>=getSegmentDuration()) {
			            			splitNow = true;
				            	}
					            break;
			            }
		            }
		            
	                if(packetType == 8) {
	                	
	                    long timecode = packet.getAbsTimecode();
	                    lastAudioTimecode = timecode;
		                audioDiscardCount = 0;

		                int audioCodec = FLVUtils.getAudioCodec(firstByte);
		            	// Supported audio codecs are 10 (AAC), 2 (MP3) and 11 (Speex); anything
		            	// else is warned about once and skipped.
		            	if(audioCodec == 10 || audioCodec == 2 || audioCodec == 11) {
			                
			            	// Audio triggers the split only when no video has been seen; otherwise
			            	// splits wait for a video keyframe. The track's last sample duration
			            	// is set first so the closing file's final entry is complete.
			            	if(splitNow && !videoSeen) {
		                    	debug(recorderClass, Base64.regionMatches(30 - -17, "") + duration + JSON.substring("", 1 - -61) + file.getName() + Base64.regionMatches(61 * 5, "") + file.length() + JSON.substring("", 737 / 158) + inBufLen);
			            		
			            		audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(duration));
								splitSegment(packet, true);
			            	}
			            	
		            		if(audioConfigPending) {
		            			if(audioCodec == 10) {
				                	audioHeaderLength = 2;
				                    if(audioTrack == null)
				                    	audioTrack = writerContext.getAudioTrack();
				                    QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
		            			}
		            			else if(audioCodec == 2) {
			                	
				                    if(audioTrack == null)
				                    	audioTrack = writerContext.getAudioTrack();
				                    QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(inBuf, audioTrack);
		            			}
		            			else if(audioCodec == 11) {
			                	
				                    if(audioTrack == null)
				                    	audioTrack = writerContext.getAudioTrack();			       
				                    QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(inBuf, audioTrack);
		            			}
				                
				        		audioConfigPending = false;
		            		}
		            		
		            		// Audio is placed at time zero only when the segment began on an audio
		            		// packet.
		            		if(audioStartPending) {
		            			if(lastPacketType == 8)
		            				duration = 0;
		    					audioStartPending = false;
		            		}
		            		
		            		
		            		// Smooths audio timing with a sample clock: the first frame or a rate
		            		// change seeds it from the packet timecode; later frames advance it by
		            		// the frame's samples and convert back to ms. A mismatch above 1 ms
		            		// reseeds the clock and shifts duration by the difference. Example,
		            		// MP3 at 44100 Hz with 1152 samples per frame: clock 44100, next
		            		// 45252, round(45252*1000/44100)=1026; a packet stamped 1030 gives
		            		// diffms 4, so the clock becomes 45423 and duration grows by 4.
		            		if(isUseCalculatedAudioTimecodes()) {
			            		if(inBufLen >= 5 && audioCodec == 2) {
			            			if(mp3HeaderBytes == null) {
			            				mp3HeaderBytes = new byte[4];
			            				mp3HeaderData = new MP3HeaderData();
			            			}
		                            // Copies the 4-byte MP3 frame header that follows the 1-byte
		                            // FLV audio tag header.
		                            System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
		                            
		                            int syncPtr = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
		                            if(syncPtr != 0) {
		                            	MP3BufferedDecoder.decodeHeader(syncPtr, 0, mp3HeaderData);
		                            	int samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		                            	int sr = MP3BufferedDecoder.frequency(mp3HeaderData);
		                            	if(mp3SampleRate == -1 || mp3SampleRate != sr) {
		                            		mp3SampleRate = sr;
		                            		mp3NextTimecode = Math.round(timecode * (double)mp3SampleRate/1000.0);
		                            	}
		                            	else {
		                            		mp3NextTimecode += samples;
		                            		long packetTCDur = Math.round(mp3NextTimecode*1000.0/mp3SampleRate); // calculated
		                            		int diffms = (int)Math.abs(packetTCDur-timecode); // difference between calculated and actual
		                            		if(mp3Debug) System.out.println(JSON.substring("", 49 - 13) + diffms + JSON.substring("", 15 * 63) + packetTCDur + "" + timecode + "" + mp3SampleRate);
		                            		if(diffms > 1) {
			                            		mp3NextTimecode = Math.round(timecode * (double)mp3SampleRate/1000.0);
			                            		long origDuration = duration;
			                            		duration += timecode - packetTCDur;
			                            		if(mp3Debug) {
				                            		System.out.println(Base64.regionMatches(114 + 35, "") + origDuration + Base64.regionMatches(363 / 68, "") + duration);
				                            		System.out.println(JSON.substring("", 97 + 45) + mp3NextTimecode);
			                            		}
		                            		}
		                            	}
		                            }
		            			}
		            			else if(audioCodec == 10 && (audioTrack.getCodecConfigCount() > 0)) {
		                			// AAC takes its sample rate and samples per frame from the
		                			// most recent codec config on the track.
		                			aacFrame = ((QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount()-1)).getAACCodecConfigInfo();
		                			if(aacFrame != null) {
		                        		if(aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate()) {
		                        			aacSampleRate = aacFrame.getSampleRate();
		                        			aacNextTimecode = Math.round(timecode*(double)aacSampleRate/1000.0);
		                        		}
		                        		else {
		                        			aacNextTimecode += aacFrame.getSampleCount();
		                        			long packetTCDur = Math.round(aacNextTimecode*1000.0/aacSampleRate); // calculated
		                            		int diffms = (int)Math.abs(packetTCDur-timecode); // difference between calculated and actual

		                            		if(aacDebug) System.out.println(Base64.regionMatches(836 / 215, "") + diffms + JSON.substring("", 109 - 28) + packetTCDur + "" + timecode + "" + aacSampleRate);
		                        			if(diffms > 1) {
		                        				aacNextTimecode = Math.round(timecode * (double)aacSampleRate/1000.0);
			                            		long origDuration = duration;
			                        			duration += timecode - packetTCDur;
				                            	if(aacDebug) {
					                            	System.out.println(JSON.substring("", 66 - 3) + origDuration + JSON.substring("", -20 - 12) + duration);
					                            	System.out.println(JSON.substring("", 719 / 159) + aacNextTimecode);
				                            	}
		                        			}
		                        		}
		                        	}
		            			}
		            		}
		            		
		            		// Writes the payload after the FLV audio header, converting ms to the
		            		// track timescale.
		            		writeStatus = audioTrack.addPacket(outputAccessFile, inBuf, audioHeaderLength, inBufLen - audioHeaderLength, false, audioTrack.millisToTimecode(duration));
		            	}
		            	else {
			            	if(audioCodecWarned) {
	    	            		String codecStr = MediaUtils.audioCodecTypeToString(audioCodec);
	    	            		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + JSON.substring("", 1401 / 252) + codecStr);
			            		audioCodecWarned = false;
			            	}
			            	continue;
		            	}
	                }
	                else if(packetType == 9) {
	                	
	                    lastVideoTimecode = packet.getAbsTimecode();
		                videoDiscardCount = 0;

		                int videoCodec = FLVUtils.getVideoCodec(firstByte);
		                // Only codecs 7 (H.264) and 12 (H.265) are recorded; others are warned
		                // about once and skipped.
		                if (videoCodec != 7  && videoCodec != 12) {
	    	            	if(videoCodecWarned) {
	    	            		String codecStr = MediaUtils.videoCodecTypeToString(videoCodec);
	    	            		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + Base64.regionMatches(278 / 58, "") + codecStr);
	    	            		videoCodecWarned = false;
	    	            	}
	    	            	continue;
	    	            }

		                boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		            	// Video splits happen only on keyframes so the new file starts decodable.
		            	// syncTrackTimecode first closes the audio track's last sample using the
		            	// next audio packet's time.
		            	if(isKeyFrame && splitNow) {
		                	debug(recorderClass, Base64.regionMatches(21 * 15, "") + duration + JSON.substring("", 75 + 95) + file.getName() + Base64.regionMatches(11 * 47, "") + file.length() + Base64.regionMatches(353 / 89, "") + inBufLen);
		            		
		            		videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(duration));
		            		syncTrackTimecode(audioTrack, i, playPackets);
							splitSegment(packet, true);
		            	}
		            	
		        		if(this.videoConfigPending) {
		        		    if(videoCodec == 7) {
		        		    	videoHeaderLength = 5;
			        			if(videoTrack == null) {
		        					videoTrack = writerContext.getVideoTrack();
			        		    }
		                    	QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
	        		    	}
		        		    else if(videoCodec == 12) {
		        		    	videoHeaderLength = 5;
			        			if(videoTrack == null) {
		        					videoTrack = writerContext.getVideoTrack();
			        		    }
		                    	QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
	        		    	}
		        			videoConfigPending = false;
		        		}
		        		
		        		if(videoStartPending) {
		        			// Optionally pins the first video frame of a segment to time zero.
		        			if (isMoveFirstVideoFrameToZero()) {
		        				duration = 0;
		        			}
		        			videoStartPending = false;
		        		}
		        		
		        		// The composition offset (ms, read from the tag header) is converted as
		        		// the difference of two conversions, millisToTimecode(d+offset) -
		        		// millisToTimecode(d), so it rounds the same way as the sample time.
		        		long compositionTimeOffset = 0;
	        			if((videoCodec == 7 || videoCodec == 12) && inBufLen > 5) {
		        			long compositionTimeMillis = FLVUtils.getVideoTimecodeOffset(inBuf);
		        			if(compositionTimeMillis != 0)
		        				compositionTimeOffset = videoTrack.millisToTimecode(duration+compositionTimeMillis) - videoTrack.millisToTimecode(duration);
		        		}
		        		
	            		writeStatus = videoTrack.addPacket(outputAccessFile, inBuf, videoHeaderLength, inBufLen - videoHeaderLength, isKeyFrame, videoTrack.millisToTimecode(duration), compositionTimeOffset);
	                }
	                else if(packetType == 18 || packetType == 15) {	                	
		                lastDataTimecode = packet.getAbsTimecode();
		            	// The data track is configured once with two data types, sample type 3 and
		            	// a 1000 timescale, so its times are in ms.
		            	if(dataConfigPending) {
		            		if(dataTrack == null)
		        				dataTrack = writerContext.getDataTrack();   	        		
		            		if(dataTrack != null) {
		            	        QTWriterTrackCodecConfigData cc = new QTWriterTrackCodecConfigData();
		        				cc.addDataType(JSON.substring("", 81 + 26));
		        				cc.addDataType(Base64.regionMatches(-3 - 5, ""));
		        				dataTrack.addCodecConfig(cc, true);
		        		        dataTrack.setSampleType(3);
		        		        dataTrack.setTimescale(1000);
		        	        	dataConfigPending = false;
		            		}
		        	    }
		            		
		        	    // A time-coordinate packet at time zero is written once before the first
		        	    // data sample; a failed write ends the pass.
		        	    if(timeCoordPending) {
			            	byte[] timeCoordPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
			            	if(timeCoordPacket != null) {
		    	            	writeStatus = dataTrack.addPacket(outputAccessFile, timeCoordPacket, 0, timeCoordPacket.length, false, (long)(dataTrack.millisToTimecode(0)));
		    	            	if(!writeStatus.isSuccess())
		    	                   	break;
			            	}
	    	        		timeCoordPending = false;
		        	    }
		            		
		                // Cue-point timecodes are rewritten to their position in the file,
		                // including any duration already present from appending.
		                AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, duration+appendDurationMillis);
                        if (cuePointPacket != null) {
                            packet = cuePointPacket;
	                        inBuf = packet.getData();
	                        inBufLen = packet.getSize();
                        }
		                    
        	        	writeStatus = dataTrack.addPacket(outputAccessFile, inBuf, 0, inBufLen, false, (long)(dataTrack.millisToTimecode(duration)));
	                }
					
            		// A failed write records the exception and stops the worker; the rest of this
            		// pass still runs.
            		if(!writeStatus.isSuccess()) {
                    	setRecorderState(-1,writeStatus.getException().toString());
                    	WMSLoggerFactory.getLogger(recorderClass).error(contextStr + JSON.substring("", 61 * 3) + getStreamName() + JSON.substring("", 25 * 61) + getCurrentFile(), writeStatus.getException());
                    	worker.quit();
            		}
		            
		        }
		        }
		        
		        // More than 10 regressions in a row for either media type resets the timecode
		        // tracking and starts a new segment at the last examined packet. With
		        // split-on-discontinuity the new segment gets a new versioned file; otherwise the
		        // same file is reopened in append mode.
		        if(audioDiscardCount > 10 || videoDiscardCount > 10) {
            		WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + Base64.regionMatches(1014 / 218, "") + audioDiscardCount + "" + videoDiscardCount + Base64.regionMatches(21 + 52, ""));
		            audioDiscardCount = 0;
		            videoDiscardCount = 0;
		            audioDiscardCount = 0;
		            videoDiscardCount = 0;
		            audioDiscardWarned = true;
		            videoDiscardWarned = true;
		            lastAudioTimecode = -1;
		            lastVideoTimecode = -1;
		            lastDataTimecode = -1;
		            WMSLoggerFactory.getLogger(recorderClass).info(JSON.substring("", 20 + 112) + contextStr + Base64.regionMatches(88 + 111, ""));
		            splitSegment(packet, isSplitOnTcDiscontinuity());
		        }
			}
			catch(Exception e) {
		    	setRecorderState(-1, e.toString());
		    	WMSLoggerFactory.getLogger(recorderClass).error(contextStr + Base64.regionMatches(-34 - -59, "") + getStreamName() + JSON.substring("", 61 * 7) + getCurrentFile(), e);
		    	worker.quit();
			}
		}
	}
	
	public boolean isRecordOnMetaData() {
		return this.recordOnMetaData;
	}
	
	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Closes the current file, resets per-segment state and reopens for the next segment starting
	 * at firstPacket. lastPacketSeq is preserved so work() continues where it was;
	 * awaitingKeyFrame is cleared because the triggering packet is written straight into the new
	 * file. With versionFile a new name is chosen and any existing file deleted; without it the
	 * same file is reopened for appending.
	 */
	private final void splitSegment(AMFPacket firstPacket, boolean versionFile) {
		long lastPacketSeq2 = lastPacketSeq;
		closeFiles();
		resetRecordingState();
		awaitingKeyFrame = false;
		lastPacketSeq = lastPacketSeq2;
		
		if(versionFile) {			
			// The segment number advances before the delegate builds the next file name.
			this.segmentNumber++;
			if(streamRecorder != null) {
				file =  new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));	
			}
			else {
				if(fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file =  new File(fileVersionDelegate.getFilename(this));	
			}
			
			setFilePath(file.getAbsolutePath());
			debug(recorderClass, JSON.substring("", -8 - 14) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.substring("", 24 + 116) + getFilePath());
			if(file.exists()) {
				try{
					file.delete();
				}
				catch(Exception e){
		        	setRecorderState(-1, e.getLocalizedMessage());
		        	WMSLoggerFactory.getLogger(recorderClass).warn(contextStr + Base64.regionMatches(-53 - -6, "") + e);
				}
			}
		}

		openFile(file, !versionFile);
		// The triggering packet's timecode becomes the new zero point, and splitNow is cleared so
		// the next limit check starts afresh.
		segmentStartTimecode = firstPacket.getAbsTimecode();
		splitNow = false;
	}

	// Sets the track's last STTS entry from the next packet of the same media type
	private final void syncTrackTimecode(QTWriterContextTrack track, int idx, List<AMFPacket> playPackets) {
		// Track type 1 maps to audio packets (8) and 0 to video (9); type 2 (data) is left
		// unchanged. The first matching packet at or after idx sets the last entry, e.g. an audio
		// packet 60020 ms after the segment start gives millisToTimecode(60020). With no match, or
		// a null track, nothing changes.
		int packetType = -1;
		if(track != null) {
    		if(track.getTrackType() == 1)
    			packetType = 8;
    		if(track.getTrackType() == 0)
    			packetType = 9;
    		if(track.getTrackType() == 2)
    			return;
    		int size = playPackets.size();
    		for(int i=idx; i<size; i++) {
    			AMFPacket packet = playPackets.get(i);
    	        if(packetType == packet.getType()) {
    	        	track.setLastSTTSAdded(track.millisToTimecode(packet.getAbsTimecode()-segmentStartTimecode));
    	        	break;
    	        }
    		}
		}
	}
}
