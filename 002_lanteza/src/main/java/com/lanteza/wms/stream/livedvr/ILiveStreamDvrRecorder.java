/*
 * Declares a recorder that init ties to a stream name, a recorder name, an application instance
 * and a DvrRecorderItem, and that receives the live stream's packets through handlePacket.
 * getAndSetStartStream takes a stream and returns an IMediaStream, and touch takes a last-update
 * time. Separate switches choose whether audio, video and data are recorded. startRecording
 * returns an IDvrStreamManager, while stopRecording, pauseRecording and resumeRecording each
 * return a boolean.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into the DVR store of its application instance (nDVR), through a DVR stream manager.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void shutdown();

	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public boolean isActive();
	public void touch(long lastStreamUpdate);

	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);

	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public String getRecordingName();
	public void setRecordingName(String recordingName);

	public IDvrStreamManager startRecording();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
}
