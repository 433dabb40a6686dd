/*
 * Runs on its own thread to wait until the source stream is ready, then starts an RTP pull to the
 * given destination and passes the session back to the PushPublishRTP that created it. Readiness
 * is polled every 100 ms; after rtpStreamWaitTimeout the check is relaxed to whichever media have
 * a codec, and if the stream is still not ready the thread logs a warning and ends without a
 * session.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{

	
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream=null;
	RTPDestination destination=null;
	IApplicationInstance appInstance=null;
	PushPublishRTP pushPublish=null;
	
	// The amount of time to wait for a live stream to begin publishing and be ready.
	long rtpStreamWaitTimeout = 5000;
	
	
	public PushPublishRTPRunner (PushPublishRTP pushPublish, RTPDestination destination)
	{
		// Prefers the publisher's stream object and falls back to a lookup by source name in the
		// application instance.
		IMediaStream srcStream = pushPublish.getSrcStream();
		this.appInstance = pushPublish.getAppInstance();
		
		if(srcStream==null)
		{
			srcStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());
		}

		this.destination = destination;
		this.srcStream = srcStream;
		
		this.pushPublish = pushPublish;
		
		// The timeout is copied once at construction; later changes on the publisher are not seen
		// by this thread.
		rtpStreamWaitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}
	
	@Override
	public void run() 
	{
		// Until the timeout both audio and video are required for readiness.
		boolean streamReady = false, audioReady = true, videoReady = true;
		
		long init = System.currentTimeMillis();
		boolean streamTimedout = false;
		while (true) 
		{
			long now = System.currentTimeMillis();
			
			streamReady = srcStream.isPublishStreamReady(audioReady, videoReady);

			// Example: with 5000 ms, a check at 5100 ms marks any medium whose codec id is still
			// -1 as not required, so an audio-only stream can then start.
			streamTimedout = now - init > rtpStreamWaitTimeout;
			if(streamTimedout)
			{
				if(srcStream.getPublishAudioCodecId()==-1)
					audioReady = false;
				if(srcStream.getPublishVideoCodecId()==-1)
					videoReady = false;
				
				// If one set continue otherwise log.
				if(audioReady || videoReady)
					streamReady = srcStream.isPublishStreamReady(audioReady, videoReady);
			}
			
			if (streamReady) 
			{
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
				// set session 
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(appInstance, srcStream.getName(), destination));
				break;
			}
			else if(streamTimedout)
			{
				// Reached when neither medium has a codec or the relaxed check still fails;
				// setRTPPushPublishSession() is never called, so the publisher keeps no session.
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(90 + 117, "") + srcStream.getName() + Base64.regionMatches(5 * 37, "") + videoReady + Base64.regionMatches(21 * 37, "") + audioReady + "");
				break;
			}
			
			try 
			{
				// Polls every 100 ms until ready or timed out.
				Thread.sleep(100);
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 590 / 169),e);
			}
		}
	
	}
	
	
	
}
