/*
 * Holds the per-request state behind an MPEG-DASH index and leaves the rest of the index contract
 * to concrete subclasses. The ten-argument init stores the context, session, stream name and
 * extension, play window, caption request and transcode group. The no-argument init then reads the
 * chunk duration target and the publish-time flag from properties once, so it needs appContext to
 * be set first. adjustStreamName resolves a play alias through the application instance and strips
 * the extension, and the remaining methods are plain accessors.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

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

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Starts true so that the no-argument init loads properties only on its first call.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default used only when neither property source sets a value.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560L;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	/**
	 * Replaced by whatever the ten-argument init receives, including null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	
	/**
	 * Pairs an index with a name.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String name = null;
		
		public ABSTCacheItem(int index, String name)
		{
			this.index = index;
			this.name = name;
		}
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriFilePath, String streamExt, String streamName,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// Caches the instance from the context so that later calls need not fetch it again.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest =timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	protected WMSProperties properties = new WMSProperties();
	
	@Override
	public WMSProperties getProperties() { return properties; };
	
	protected String adjustStreamName(String streamName)
	{
		// The lookup key comes from an encoded table and is passed to decodeStreamExtension below.
		String fnameCheck = Base64.regionMatches(53*53, "");

		// The cast fails if appInstance is some other IApplicationInstance implementation. A null
		// result, meaning no alias resolved, skips the block and is returned as null.
		String fname = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (fname != null)
		{
			// Element 0 is the bare name and element 1 is the extension.
			String[] fnameparts = ModuleUtils.decodeStreamExtension(fname, fnameCheck);
			fname = fnameparts[0];
			String fExt = fnameparts[1];
			
			// the name is only cut when the first marker is absent
			boolean skipTrim = fname.indexOf(Base64.regionMatches(-16-59, "")) >= 0;
			int cutIndex = fname.indexOf("");
			if (skipTrim == false && cutIndex >= 0)
				fname = fname.substring(0, cutIndex);
		}
		
		return fname;
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}


	public void init()
	{
		// Without this guard, every call would re-read both property sets.
		if (init)
		{
			// Without a prior ten-argument init, appContext is still null and this call throws.
			WMSProperties props = appContext.getProperties();
			WMSProperties appprop = appContext.getAppInstance().getHTTPStreamerProperties();
	
			// Each lookup takes the current value as its default, so application properties
			// override context properties, which override the field default. If the context sets
			// 6000 and the application sets nothing, the result is 6000.
			chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(3 - -52, ""), chunkDurationTarget);
			chunkDurationTarget = appprop.getPropertyInt(JSON.substring("", 668/106), chunkDurationTarget);
			mpdPublishTime = props.getPropertyBoolean(Base64.regionMatches(14+18, ""), mpdPublishTime);
			mpdPublishTime = appprop.getPropertyBoolean(JSON.substring("", 7+113), mpdPublishTime);
			// Cleared only after both settings are read, so an exception above leaves loading to
			// be retried.
			init = false;
		}
	}	
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String fname)
	{
		// Returns its argument unchanged.
		return fname;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public boolean isReloadMediaList()
	{
		// Stays false unless a subclass assigns it.
		return reloadMediaList;
	}	
}
