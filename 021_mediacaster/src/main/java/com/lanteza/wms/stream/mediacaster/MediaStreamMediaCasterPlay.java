/*
 * A live-play handler that ties playback of a stream to a media caster. init looks up the caster
 * definition from a stream property and from the app instance's caster stream map. startPlay and
 * switchPlay register the player with that map before delegating to the live-play parent, and
 * close unregisters it after the parent closes. Both play overloads find the stream by a caster id
 * built from its name, packetizer and repeater, and play nothing when no stream matches.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; init replaces it with the matching stream property when the stream has
	 * properties.
	 */
	protected String mediaCasterType = JSON.substring("", 216);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties wmsProps = this.getParent().getProperties(); 
		if (wmsProps != null)
			this.mediaCasterType = wmsProps.getPropertyStr(JSON.substring("", 209), this.mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Stays null when no definition matches the type; the error below is logged, but init
		// still returns normally and the null definition is what later registration calls pass.
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
		
		if (this.mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.substring("", 108) + this.mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.substring("", -67));
		
		// Registration happens only when the parent stream reports caster play, and it comes
		// before super.startPlay.
		if (this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.substring("", 105));

		if (this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);

		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.substring("", 621));
		
		super.close();
		
		// Unregistering comes after super.close and uses the same caster definition that startPlay
		// and switchPlay registered with.
		if (this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
	}
	
	public int play(OutputStream outBuf, AMFObj requestObj, AMFObj locationTransform, AMFObj streamsTransform, long[] seekRange)
	{
		IMediaStream stream = this.getParent();
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream foundStream = this.getParent().getStreams().getStream(streamName);
		
		// Returns 0 without calling the parent when no stream is registered under the caster id.
		if (foundStream == null)
			return 0;
		
		return super.play(foundStream, outBuf, requestObj, locationTransform, streamsTransform, seekRange);
	}

	public boolean play()
	{
		IMediaStream stream = this.getParent();
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream foundStream = this.getParent().getStreams().getStream(streamName);
		
		if (foundStream == null)
			return false;
		
		return super.play(foundStream);
	}
}
