/*
 * Builds a live stream transcoder from a configuration item. The item's base class name is loaded
 * by reflection and instantiated through its no-argument constructor. The new instance is tagged
 * with a transcoder type, then initialized with the stream's name, the stream, the item name, the
 * stream's application instance and the item itself. Any exception is logged, and the method
 * returns whatever was assigned so far, which is null when loading or instantiation fails.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		// Defaults the transcoder type to 1 for callers that do not choose one.
		return createInstance(stream, transcoderItem, 1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTrancoderItem, int transcoderType)
	{
		ILiveStreamTranscoder liveStreamTrancoder = null;
		try
		{
			String streamName = stream.getName();
			String streamTranscoderName = liveStreamTrancoderItem.getName();
			String streamTranscoderBaseClass = liveStreamTrancoderItem.getBaseClass();
	        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> trancoderCls = Class.forName(streamTranscoderBaseClass);
			if (trancoderCls == null)
	        {
	            WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 798 / 217) + streamTranscoderBaseClass);
	        }
	        else
	        {
	        	liveStreamTrancoder = (ILiveStreamTranscoder)trancoderCls.newInstance();
	            if (liveStreamTrancoder == null)
	                WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-39 - -9, "") + streamTranscoderBaseClass);
	            else
	            {
	            	// The type is set first so the instance already carries it when listeners and
	            	// init run.
	            	liveStreamTrancoder.setTranscoderType(transcoderType);
	            	// Listeners hear of creation before init runs and of initialization after it
	            	// returns; an exception thrown by init skips the second notification.
	            	appInstance.notifyLiveStreamTranscoderCreate(liveStreamTrancoder, stream);
	            	liveStreamTrancoder.init(streamName, stream, streamTranscoderName, appInstance, liveStreamTrancoderItem);
	            	appInstance.notifyLiveStreamTranscoderInit(liveStreamTrancoder, stream);
	            }
	        }
			
		}
		catch (Exception e)
		{
			// Licensing failures get their own message with the stream's context string spliced
			// in; every other exception is logged with a generic message.
			if(e instanceof LicensingException) 
			{
				String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(171)); 
				errStr = errStr.replace(JSON.substring("", -14 - -61), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(errStr, e);
			}
			else
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(105 - 7, ""), e);
		}

        return liveStreamTrancoder;
	}
}
