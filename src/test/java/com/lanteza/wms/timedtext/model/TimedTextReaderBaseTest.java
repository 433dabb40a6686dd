/*
 * Calls init with "WebVTT" as the type and expects both the reader type and extension fields to
 * read lowercase "webvtt". That matches the name of the media reader item set beforehand. The fake
 * application instance answers only getContextStr and getTimedTextProperties.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.webvtt.TimedTextReaderWebVTT;
import com.lanteza.wms.util.FakeInterfaces;

public class TimedTextReaderBaseTest
{
	@Test
	public void initKeepsThePassedReaderType()
	{
		TimedTextReaderWebVTT reader = new TimedTextReaderWebVTT();
		reader.setMediaReaderItem(new MediaReaderItem("webvtt", TimedTextReaderWebVTT.class.getName()));
		// Map.of supplies the two answers; calls to any other method get no answer from the fake.
		IApplicationInstance appInstance = FakeInterfaces.fake(IApplicationInstance.class, Map.of("getContextStr", "app/", "getTimedTextProperties", new WMSProperties()));

		reader.init(appInstance, null, "WebVTT", "content", "captions.vtt");

		assertEquals("webvtt", reader.mediaReaderType);
		assertEquals("webvtt", reader.mediaReaderExt);
	}
}
