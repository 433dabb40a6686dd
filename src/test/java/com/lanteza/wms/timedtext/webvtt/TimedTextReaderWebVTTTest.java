/*
 * Checks that init with a null application instance returns normally, after which the reader
 * reports the item's "vtt" file extension.
 */
package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.stream.MediaReaderItem;

public class TimedTextReaderWebVTTTest
{
	@Test
	public void initWithoutApplicationInstanceCompletes()
	{
		MediaReaderItem item = new MediaReaderItem("webvtt", TimedTextReaderWebVTT.class.getName());
		item.setFileExtension("vtt");
		TimedTextReaderWebVTT reader = new TimedTextReaderWebVTT();
		reader.setMediaReaderItem(item);

		reader.init(null, null, "webvtt", "content", "captions.vtt");

		assertEquals("vtt", reader.getMediaExtension());
	}
}
