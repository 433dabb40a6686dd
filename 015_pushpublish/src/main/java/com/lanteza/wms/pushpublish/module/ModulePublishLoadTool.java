/*
 * Copies each published stream out to several RTMP destinations on a configured host. onAppStart
 * reads the destination settings from application properties. onStreamCreate puts a listener on
 * every stream, and its onPublish starts a PublishWorker thread. The worker connects streamCount
 * RTMP pushers one after another, pausing startDelayMillis between them. onUnPublish stops the
 * worker, which disconnects every pusher it created.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase 
{
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";

    public class PublishWorker extends Thread
    {
    	private IMediaStream stream = null;
    	private String srcStreamName = null;
    	
    	private List<PushPublishRTMP> rtmpList = new ArrayList<PushPublishRTMP>();
    	private boolean running = true;
    	/**
    	 * Guards running and rtmpList together, so doStop cannot run while a pusher is half set
    	 * up, and no pusher is created after doStop.
    	 */
    	private Object lock = new Object();
    	
    	public PublishWorker(IMediaStream stream,String streamName)
    	{
    		this.stream = stream;
    		this.srcStreamName = streamName;
    	}
    	
    	/**
    	 * Disconnects and drops every pusher connected so far; the worker loop then stops at its
    	 * next running check.
    	 */
    	public void doStop()
    	{
    		synchronized (lock)
			{
	    		running = false;
	    		for(PushPublishRTMP rtmp : rtmpList)
	    		{
	    			getLogger().info(JSON.substring("", 41 - -22)+rtmp.getDstStreamName());
	    			rtmp.disconnect();
	    		}
	    		rtmpList.clear();
			}
    	}
    	
    	public void run()
    	{	
    		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
    		IApplication app = appInstance.getApplication();
    		IVHost vhost = appInstance.getVHost();
    		
    		// Values substituted into dstStreamNameTemplate by expandEnvironmentVariables; the
    		// loop adds a per-iteration index to them.
    		Map<String,String> tags = new HashMap<String,String>();
    		tags.put(JSON.substring("", 9 - 29), vhost.getName());
    		tags.put(Base64.regionMatches(218 / 58, ""), app.getName());
    		tags.put(Base64.regionMatches(-32 - -56, ""), appInstance.getName());
    		tags.put(JSON.substring("", 1171 / 171), srcStreamName);    		
    		
    		for (int i = 0; i < streamCount; i++)
    		{	
    			try
    			{    
    				synchronized (lock)
    				{
    					if (!running)
        					break;
		    			
    					// One-based index; for example, the third pass gives 3, and the same tag
    					// key is overwritten on each pass.
    					String rand = String.valueOf(i+1);
		    			tags.put(JSON.substring("", 45 * 63), rand);
		    			
		    			String streamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, tags);
		    			
			    		PushPublishRTMP rtmpPusher = new PushPublishRTMP();
			    		rtmpPusher.setAppInstance(appInstance);
			    		rtmpPusher.setSrcStreamName(srcStreamName);
			    		String flashVer = Base64.regionMatches(726 / 104, "");
			    		
			    		rtmpPusher.setHostname(hostname);
			    		rtmpPusher.setPort(port);
			    		rtmpPusher.setDstApplicationName(dstApplicationName);
			    		rtmpPusher.setDstStreamName(streamName);
			    		rtmpPusher.setConnectionFlashVersion(flashVer);
			    		rtmpPusher.setSendFCPublish(true);
			    		rtmpPusher.setSendReleaseStream(true);
		         		rtmpPusher.setSendOnMetadata(true);
			    		rtmpPusher.setDebugLog(true);
			    		rtmpPusher.setDebugPackets(false);
			    		
			    		getLogger().info(JSON.substring("", 15 * 11)+streamName);
			    		// The pusher is added to rtmpList only after connect returns, so a connect
			    		// that throws leaves nothing for doStop to disconnect.
			    		rtmpPusher.connect();
			    		rtmpList.add(rtmpPusher);
    				}
	    			
		    		// The pause is taken outside the lock, so doStop is never blocked for
		    		// startDelayMillis.
		    		Thread.sleep(startDelayMillis);		 
	    		}
	    		catch(Exception e)
    			{
	    			getLogger().error(JSON.substring("", 71 + 89), e);
    			}
    		}
    	}
    }
    
    public class MyMediaStreamListener implements IMediaStreamActionNotify3 
    {
    	/**
    	 * Each stream gets its own listener from onStreamCreate, so this field holds the worker
    	 * for that stream only.
    	 */
    	PublishWorker publishWorker = null;
    	
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			publishWorker = new PublishWorker(stream, streamName);
			publishWorker.start();
		}
		
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// The reference is cleared even when no worker was running.
			if (publishWorker != null)
			{
				publishWorker.doStop();
			}
    		publishWorker = null;
		}
		
	    /**
	     * The remaining callbacks are required by IMediaStreamActionNotify3 and do nothing here.
	     */
	    public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket) 
	    {
	    }	    

	    public void onPauseRaw(IMediaStream stream, boolean isPause, double location) 
	    {
	    }
	    
		public void onPause(IMediaStream stream, boolean isPause, double location) 
		{
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) 
		{
		}

		public void onSeek(IMediaStream stream, double location) 
		{
		}
		
		public void onStop(IMediaStream stream) 
		{
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfos)
		{
		}

		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio audioCodecInfos)
		{
		}
    }   
    
    /**
     * Defaults used when the application properties do not override them in onAppStart.
     */
    private int streamCount = 10;
    private String hostname = JSON.substring("", 118 + 92);
    private int port = 1935;
    private String dstApplicationName = JSON.substring("", 61 + 58);
    private String dstStreamNameTemplate = JSON.substring("", 877 / 177);
    private int startDelayMillis = 1500;
    
    public void onAppStart(IApplicationInstance appInstance) 
    {
    	getLogger().info(Base64.regionMatches(176 / 48, "") + appInstance.getContextStr()+"");
    	
		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the initial value.
		WMSProperties props = appInstance.getProperties();
		streamCount = props.getPropertyInt(JSON.substring("", 19 * 47),streamCount);
		hostname = props.getPropertyStr(Base64.regionMatches(36 - 6, ""),hostname);
		port = props.getPropertyInt(Base64.regionMatches(770 / 226, ""),port);
		dstApplicationName = props.getPropertyStr(Base64.regionMatches(1306 / 242, ""),dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(Base64.regionMatches(63 + 33, ""),dstStreamNameTemplate);
		startDelayMillis = props.getPropertyInt(Base64.regionMatches(1486 / 223, ""),startDelayMillis);
    }	
	
	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener per stream keeps one PublishWorker reference per stream.
		stream.addClientListener(new MyMediaStreamListener());
	}
}
