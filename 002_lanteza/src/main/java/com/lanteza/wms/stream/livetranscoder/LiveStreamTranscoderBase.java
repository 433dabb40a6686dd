/*
 * init stores every argument in a protected field and builds the properties in two passes: first
 * the definition's properties, then the application instance's transcoder properties. A key
 * present in both therefore ends up with the application instance's value. For example, if the
 * definition sets a key to 1 and the instance sets it to 2, getProperties returns 2.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What every live stream transcoder keeps: the stream it transcodes, its name, its definition and
 * its properties (the definition's, overridden by the application instance's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IMediaStream sourceStream = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created once per object and only added to, so calling init twice merges both calls'
	 * properties without clearing the first.
	 */
	protected WMSProperties properties = new WMSProperties();

	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.sourceStream = stream;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		// A null item or a null instance skips its pass, leaving only what the other pass added.
		if (liveStreamTranscoderItem != null)
			this.properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null)
			this.properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
}
