/*
 * Builds a live-stream DVR recorder from a DvrRecorderItem by loading the class named by its base
 * class and constructing it through the no-argument constructor. Each step is wrapped in one try
 * block. Any exception is logged, and the method then returns whatever instance exists at that
 * point: null if construction failed, or the constructed recorder if a later step threw.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory {
	
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem recorderItem) {
		ILiveStreamDvrRecorder instance = null;
		try {
			String streamName = stream.getName();
			String name = recorderItem.getName();
			String baseClass = recorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> recorderClass = Class.forName(baseClass);
			if (recorderClass == null) {
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 19 + 106) + baseClass);
				return null;
			}
			instance = (ILiveStreamDvrRecorder) recorderClass.newInstance();			
			if (instance == null) {
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 25 * 39) + baseClass);
				return null;
			}
			// The create notification runs before init and the init notification after it, so
			// listeners see the recorder both before and after it receives its stream name, item
			// and application instance.
			appInstance.notifyLiveStreamDvrRecorderCreate(instance, streamName);
			instance.init(streamName, name, appInstance, recorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(instance, streamName);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 61 * 55), e);
		}
		return instance;
	}
}
