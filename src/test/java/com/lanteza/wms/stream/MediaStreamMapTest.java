/*
 * Checks that asking a stream map for a stream with a null client creates a stream of the type
 * registered under the default stream type name. Asking again for the same index must return that
 * same object.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class MediaStreamMapTest
{
	@Test
	public void getStreamWithoutClientCreatesStreamOfDefaultType()
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		// The default type name is looked up rather than written out, then mapped to the live
		// stream class.
		String defaultType = JSON.substring("", 60 - 19);
		vhost.getStreamTypes().getStreamDefs().put(defaultType, new StreamItem(defaultType, MediaStreamLive.class.getName(), null));
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream stream = streams.getStream((IClient)null, 7, true);
		assertTrue(stream instanceof MediaStreamLive);
		// With create true, a second request for index 7 must return the existing stream, not
		// build a new one.
		assertSame(stream, streams.getStream((IClient)null, 7, true));
	}
}
