package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

/**
 * The base class for San Jose index objects. It provides the common information (stream name, extension, chunk duration,
 * etc).
 */
public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * The default chunk duration in milliseconds
	 */
	public final static int DEFAULT_CHUNKDURATIONTARGET = 10000;
	
	/**
	 * The initialized status of this index object
	 */
	protected boolean init = true;
	
	/**
	 * The http stream application context associated with this index
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * The application instance associated with this index
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * The index stream extension
	 */
	protected String streamExt = null;
	
	/**
	 * The index stream name
	 */
	protected String streamName = null;
	
	/**
	 * The instance of the {@link com.lanteza.wms.stream.IMediaStream IMediaStream} associated with this index
	 */
	protected IMediaStream stream = null;

	/**
	 * The http streamer session associated with the index
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * The target duration for chunks in milliseconds
	 */
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;

	/**
	 * The cached maximum SMIL file size for this index
	 */
	protected long maxFileSize = 65*1024;
	
	/**
	 * The start time of the playback in milliseconds
	 */
	protected long playStart=0;

	/**
	 * The duration of the playback in milliseconds
	 */
	protected long playDuration=-1;

	/**
	 * The seek time of the playback in milliseconds
	 */
	protected long playSeek=0;

	/**
	 * The cross application used during transcoding vod
	 */
	protected String vodTranscodeNGRP = null;
	
	/**
	 *  The caption related options specified on the play url
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	/**
	 * Set to true to force the index to reload the list of media files.
	 */
	protected boolean reloadMediaList = false;
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	protected String adjustStreamName(String streamName)
	{
		String ext="";
		String defaultExt=Base64.regionMatches(91-53,"");
		
		// use the app instance resolve play alias method to rewrite the stream name using the application settings
		String playAliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (playAliasName != null)
		{
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(playAliasName, defaultExt);
			playAliasName = streamNameParts[0];
			ext = streamNameParts[1];
				
			
			boolean containsMarker = playAliasName.indexOf(Base64.regionMatches(41+55,""))>=0;
			
			int separator = playAliasName.indexOf("");
			if (!containsMarker && separator >= 0)
			{
				String suffix = playAliasName.substring(separator+1);
				playAliasName = playAliasName.substring(0,separator);
			}
		}
		return playAliasName;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Initializes the index with any properties set in the HTTPStreamer properties
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties defaultProps = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(JSON.substring("",124-109),chunkDurationTarget);
			chunkDurationTarget = defaultProps.getPropertyInt(Base64.regionMatches(1457/209,""),chunkDurationTarget);
			
			chunkDurationTarget = props.getPropertyInt(JSON.substring("",35+65),chunkDurationTarget);
			chunkDurationTarget = defaultProps.getPropertyInt(JSON.substring("",3363),chunkDurationTarget);

			init = false;
		}
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return this.streamName;
	}

	public long getMaxSMILFileSize()
	{
		return this.maxFileSize;
	}

	public void setMaxSMILFileSize(long fileSize)
	{
		this.maxFileSize = fileSize;
	}
	
	/**
	 * Gets the http stream application context
	 * @return The http stream application context
	 */
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * Gets a cached instance of the {@link com.lanteza.wms.application.IApplicationInstance IApplicationInstance} for this index
	 * @return A cached instance of the {@link com.lanteza.wms.application.IApplicationInstance IApplicationInstance}
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Gets the stream extension for this index
	 * @return The stream extension
	 */
	public String getStreamExt()
	{
		return streamExt;
	}

	/**
	 * Gets the cached instance of the {@link com.lanteza.wms.stream.IMediaStream IMediaStream} for this index
	 * @return The cached instance of the {@link com.lanteza.wms.stream.IMediaStream IMediaStream}
	 */
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns the given string unchanged
	 * @param str The string
	 * @return The same string
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Gets the stream playback start time
	 *
	 * @return  		
	 *  The stream playback start time in milliseconds
	 */
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * Sets the stream playback start time
	 *
	 * @param start
	 *  The stream playback start time in milliseconds
	 *  
	 */
	@Override
	public void setPlayStart(long start)
	{
		playStart = start;
	}

	/**
	 * Gets the stream playback duration
	 *
	 * @return  		
	 *  The stream playback duration in milliseconds
	 */
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * Sets the stream playback duration
	 *
	 * @param duration
	 *  The stream playback duration in milliseconds
	 *  
	 */
	@Override
	public void setPlayDuration(long duration)
	{
		playDuration = duration;
	}

	/**
	 * Gets the stream seek time
	 *
	 * @return  		
	 *  The stream seek time in milliseconds
	 */
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	/**
	 * Sets the stream seek time
	 *
	 * @param seek
	 *  The stream seek time in milliseconds
	 *  
	 */
	@Override
	public void setPlaySeek(long seek)
	{
	    playSeek = seek;
	}
	
	/**
	 * Gets the captions requested for this index
	 * @return
	 * 		The captions
	 */
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	/**
	 * Sets the captions requested for this index
	 *
	 *@param timedTextRequest
	 *  The captions requested for this index
	 */
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	/**
	 * Gets the transcoder VOD NGRP application
	 * @return
	 * 		VOD NGRP application
	 */
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	/**
	 * Sets the transcoder VOD NGRP application
	 *
	 *@param vodTranscodeNGRP
	 *  The transcoder VOD NGRP application
	 */
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Gets the reloadMediaList for this index
	 * @return
	 * 		True to reload the media list
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	class ABSTCacheItem
	{
		// the bootstrap info id and its base64 data, as the manifest reads them
		int id = 0;
		String data = null;
		
		public ABSTCacheItem(int id,String data)
		{
			this.id = id;
			this.data = data;
		}
	}
}
