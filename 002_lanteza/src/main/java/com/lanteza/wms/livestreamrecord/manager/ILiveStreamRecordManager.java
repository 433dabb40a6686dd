/*
 * Starts, stops, splits and looks up live stream recordings for a vhost, keyed by application
 * instance and stream name. init hands over the vhost first.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;

import java.util.List;
import java.util.Map;

/**
 * The stream recorders of a vhost, by application instance and stream name.
 */
public interface ILiveStreamRecordManager
{
	public void init(VHost vhost);

	/**
	 * In LiveStreamRecordManager, a second start under the same name replaces the first recorder.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params);

	public void stopRecording(IApplicationInstance appInstance, String streamName);

	public void splitRecording(IApplicationInstance appInstance, String streamName);

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);

	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
}
