/*
 * Gives a live play a player that starts as a NullLivePlayer placeholder and, when repeating is
 * set up, is swapped for one built by reflection. initLiveStreamRepeating reaches the application
 * instance through the parent stream's map, then the vhost, its packetizer list and the definition
 * keyed by the playback secret. From that definition it reads the repeater player class name. A
 * missing application instance, vhost or list returns silently, and a missing definition, class
 * name or instance is logged before returning. Each of these cases keeps the placeholder.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
	
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before the base init so player is never null, even if repeating is never set up or
		// fails.
		super.player = new NullLivePlayer();
		super.init(stream, streams);
		
		
	}
	
	@Override
	public void initLiveStreamRepeating(String hashEncodingType, String playbackSecret)
	{
		super.initLiveStreamRepeating(hashEncodingType, playbackSecret);
		
		try
		{
			
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			
			if (appInstance == null)
				return;
			

			IVHost vhost = appInstance.getVHost();
			
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
			if (lspl == null)
				return;
			
			// The playback secret passed in is the lookup key for the packetizer definition.
			LiveStreamPacketizerItem item = lspl.getLiveStreamPacketizerDef(playbackSecret);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches(948 / 233, "") + super.contextStr + Base64.regionMatches(17 * 37, "") + playbackSecret);
				return;
			}
				
			String strClass = item.getLiveRepeaterPlayerClass();
			if (strClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches(57 * 13, "") + super.contextStr + JSON.substring("", 45 * 15) + strClass);
				return;
				
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.regionMatches(95 - 21, "") + super.contextStr + JSON.substring("", 57 * 39) + strClass);
			
			
			ILivePlayer lo = null;
			
			try
			{
				Class<?> lc = Class.forName(strClass);
				if (lc == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.substring("", 38 - -11) + super.contextStr + JSON.substring("", 35 - -5) + strClass);
					return;
				}
				// Needs a public no-argument constructor. A class that cannot be found or built,
				// or is not an ILivePlayer, throws into the catch below and leaves lo null.
				lo = (ILivePlayer)lc.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.regionMatches(-5 + 66, "") + super.contextStr + JSON.substring("", 5 * 45), e);
			}
			
			if (lo == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches(392 / 122, "") + super.contextStr + Base64.regionMatches(22 + 8, "") + strClass);
				return;
			}
			else
			{
				// The field is set before lo.init runs, so a throwing init is logged by the outer
				// catch yet the new player stays assigned. lo.init receives the parent stream and
				// stream map, not this object.
				super.player = lo;
				lo.init(this.parent, this.streams);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.regionMatches(9 + 79, "") + super.contextStr + JSON.substring("", 610 / 167), e);
		}
		
	}
	
}
