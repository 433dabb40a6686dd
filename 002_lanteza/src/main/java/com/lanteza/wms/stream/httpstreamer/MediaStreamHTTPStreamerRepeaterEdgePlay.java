/*
 * Ties live playback to a media caster. init resolves the media caster type, which has a default
 * that a parent stream property can override. It also takes the application's media caster stream
 * map and the vhost's definition for that type, and caches the stream's context string for log
 * lines. startPlay and switchPlay register this player with the map, and close unregisters it,
 * each only while the parent reports media caster play. init must run before these three, since
 * they use the map and definition it sets.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{

    /**
     * Default type, replaced in init by the parent stream's property when the parent has
     * properties.
     */
    protected String mediaCasterType = Base64.regionMatches(19 * 3, "");
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;
    private String streamContext = "";

    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.regionMatches(-41 - -46, ""), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		// A type with no definition leaves mediaCasterDef null; init only logs this and carries
		// on.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (stream != null)
		{
			streamContext = stream.getContextStr();
			// Kept non-null so log concatenation never prints the word null.
			if (streamContext == null)
				streamContext = "";
		}
		
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.substring("", 43 * 23) + streamContext + Base64.regionMatches(328 / 62, "") + mediaCasterType);
		}
    }
    
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.substring("", 387 / 113) + streamContext + "");

		// Registration comes before the base start here, while close unregisters only after the
		// base close has run.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
			
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches(587 / 117, "") + streamContext + "");
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
    
    @Override
    public void close()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches(47 * 15, "") + streamContext + "");
        super.close();

		if (parent.isMediaCasterPlay())
		   mediaCasterStreams.unregisterPlayer( this, mediaCasterDef);
    }


}
