/*
 * Registers a callback on a clientless stream and checks that send and sendAMF3 both reach it. The
 * function type tells the AMF0 data message apart from the AMF3 one. The stream comes from a
 * "plain" type mapped to the live stream class, at the next free index.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	@Test
	public void sendReachesCallbackAsDataMessage()
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put("plain", new StreamItem("plain", MediaStreamLive.class.getName(), null));
		MediaStreamMap streams = appInstance.getStreams();
		MediaStream stream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), "plain");

		final List<Integer> types = new ArrayList<Integer>();
		stream.registerCallback("onText", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				types.add(function.getType());
			}
		});
		// The order of these two calls fixes the order of the types in the list.
		stream.send("onText", "a");
		stream.sendAMF3("onText", "b");

		// AMF0 data message (18), then AMF3 data message (15)
		assertEquals("[18, 15]", types.toString());
	}
}
