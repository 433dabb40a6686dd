/*
 * Defines a live stream file recorder that is driven from several sides. Callers start and stop
 * it. LiveStreamRecorderWorker calls work() every 50 ms and then workStop().
 * LiveStreamRecordActionNotifier forwards publish and unpublish, and
 * LiveStreamRecordCronEventWorker calls splitRecordingNow() when a schedule fires. Listeners hear
 * of segment starts and ends, and a file version delegate names the files.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * A recorder that writes a live stream to a file (FLV or MP4), as a whole or in segments split
 * by size, duration or schedule.
 */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);

	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);

	// recording
	public void startRecording(IMediaStream stream, boolean append);

	public void startRecording(IMediaStream stream, String baseFilePath, boolean append);

	public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String, Object> metaData);

	/**
	 * The longest form adds start metadata and a split setting for timecode discontinuities; the
	 * shorter forms leave these out in turn.
	 */
	public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String, Object> metaData, int splitOnTcDiscontinuity);

	public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> metaData, long segmentSize);

	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> metaData, long segmentDuration);

	/**
	 * The expression is a schedule for the CrontabEvent that getSegmentSchedule returns.
	 */
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> metaData, String scheduleExpression);

	public void stopRecording();

	/**
	 * LiveStreamRecordCronEventWorker calls this each time the segment schedule fires.
	 */
	public void splitRecordingNow();

	// the stream's publish state and the worker
	public void onPublish();

	/**
	 * LiveStreamRecordActionNotifier calls onPublish and onUnPublish when the stream it is
	 * attached to publishes or unpublishes.
	 */
	public void onUnPublish();

	/**
	 * LiveStreamRecorderWorker calls work every 50 ms until it quits; it then calls workStop once,
	 * unless work threw.
	 */
	public void work();

	public void workStop();

	// settings
	public int getSplitType();

	public long getSegmentSize();

	public void setSegmentSize(long segmentSize);

	public long getSegmentDuration();

	public void setSegmentDuration(long segmentDuration);

	public CrontabEvent getSegmentSchedule();

	public boolean isStartOnKeyFrame();

	public void setStartOnKeyFrame(boolean startOnKeyFrame);

	public boolean isRecordData();

	public void setRecordData(boolean recordData);

	public boolean isVersionFile();

	public void setVersionFile(boolean versionFile);

	public boolean isAppendFile();

	public boolean isSplitOnTcDiscontinuity();

	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);

	public boolean isMoveFirstVideoFrameToZero();

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);

	public void setDebug(boolean debug);

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();

	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);

	// state
	public String getStreamName();

	public String getFilePath();

	public String getBaseFilePath();

	public String getCurrentFile();

	public long getCurrentSize();

	public long getCurrentDuration();

	public int getSegmentNumber();

	public DateTime getStartTime();

	public int getRecorderState();

	public String getErrorString();

	public Object getWriteLock();

	// listeners
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);

	public boolean removeListener(ILiveStreamRecordNotify listener);
}
