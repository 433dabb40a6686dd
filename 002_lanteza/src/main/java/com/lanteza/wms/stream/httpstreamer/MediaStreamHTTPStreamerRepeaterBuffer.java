/*
 * Gives a live stream a receiver that starts as a NullLiveReceiver placeholder and, when repeating
 * is set up, is swapped for one built by reflection. initLiveStreamRepeating walks from the
 * application instance to its vhost, its packetizer list and the packetizer definition, then reads
 * the repeater receiver class name from that definition. Any missing step stops the setup and
 * keeps the placeholder. The new receiver is stored in the inherited liveReceiver field and then
 * given this stream through its init.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{

	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}
	
	@Override
	public void init(MediaStreamMap streams, int streamid, WMSProperties props)
	{
		// Assigned before the base init so liveReceiver is never null, even when repeating is
		// never set up or its setup fails.
		super.liveReceiver = new NullLiveReceiver();
		super.init(streams, streamid, props);
	}

	@Override
	public void initLiveStreamRepeating(String hashEncodingType, String playbackSecret)
	{
		super.initLiveStreamRepeating(hashEncodingType, playbackSecret);

		
		try
		{
			
			IApplicationInstance appInstance = getStreams().getAppInstance();
			
			// A missing application instance, vhost or packetizer list returns without logging
			// anything, unlike the later steps.
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
			if (lspl == null)
				return;
			
			// The playback secret passed in is the key used to find the packetizer definition.
			LiveStreamPacketizerItem item = lspl.getLiveStreamPacketizerDef(playbackSecret);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(33 * 19, "") + getContextStr() + JSON.substring("", 122 - 30) + playbackSecret);
				return;
			}

			String strClass = item.getLiveRepeaterReceiverClass();
			if (strClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.substring("", 49 - 46) + getContextStr() + JSON.substring("", 51 - 50) + strClass);
				return;
				
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.regionMatches(37 * 27, "") + getContextStr() + JSON.substring("", 108 - 32) + strClass);

			ILiveReceiver lr = null;
			
			try
			{
				Class<?> lc = Class.forName(strClass);
				if (lc == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(-53 - -3, "") + getContextStr() + Base64.regionMatches(18 - -15, "") + strClass);
					return;
				}
				// Needs a public no-argument constructor. A class that cannot be found or built,
				// or is not an ILiveReceiver, throws into the catch below, which leaves lr null so
				// the next check logs and returns.
				lr = (ILiveReceiver)lc.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.regionMatches(31 * 21, "") + getContextStr() + JSON.substring("", 11 * 11), e);
			}
			
			if (lr == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(3 * 27, "") + getContextStr() + JSON.substring("", 124 - 122) + strClass);
				return;
			}
			else
			{
				// The field is set before lr.init runs, so if init throws, the outer catch logs it
				// but the new receiver stays in place.
				super.liveReceiver = lr;
				lr.init(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.regionMatches(52 - 51, "") + getContextStr() + Base64.regionMatches(7 * 49, ""), e);
		}
		
	}

}
