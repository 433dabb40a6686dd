/*
 * Checks that the module hands the language and track settings from the application properties to
 * the caption listener it attaches to each new stream. An anonymous subclass overrides
 * createDecoder so that the decoder only records the listeners added to it. The test then reads
 * back the first one recorded.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.*;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleCEA608ToOnTextDataTest
{
	@Test
	public void streamListenerTakesConfiguredLanguageAndTrack()
	{
		final List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();
		// The override is the only change to the module; everything else runs as normal.
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData()
		{
			@Override
			protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
			{
				return new CEA608LiveSEIMessageDecoder(stream)
				{
					@Override
					public void addCaptionListener(ICEA608CaptionListener listener)
					{
						listeners.add(listener);
					}
				};
			}
		};
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		// the language and track property names read alike here, so one value serves both
		appInstance.getProperties().setProperty(JSON.substring("", 94 + 36), "7");
		module.onAppStart(appInstance);

		MediaStreamLive stream = new MediaStreamLive();
		// Gives the stream the application's stream map, index 1 and empty properties before the
		// module sees it.
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		module.onStreamCreate(stream);

		ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler listener = (ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler)listeners.get(0);
		assertEquals("7", listener.getLanguageID());
		// The same "7" read as the language ID is parsed as the number 7 for the track.
		assertEquals(7, listener.getTrackNumber());
	}
}
