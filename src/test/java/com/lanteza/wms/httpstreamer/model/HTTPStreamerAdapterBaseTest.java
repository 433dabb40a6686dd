/*
 * Checks that a range of 4 bytes from zero over a 10-byte body makes setResponseBody send 4 bytes
 * with status 206.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.List;

import org.junit.Test;

public class HTTPStreamerAdapterBaseTest
{
	@Test
	public void rangeFromZeroCoveringPartOfBodyIsPartialContent() throws Exception
	{
		RtmpResponseMessage res = new RtmpResponseMessage("v");
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeLen(4);
		int sent = new HTTPStreamerAdapterDvrChunkStreamer().setResponseBody(List.of(new PacketFragment(new byte[10])), range, new HTTPStreamerResponse(res));

		// Fewer bytes than the body's 10 are sent, so the response is partial content.
		assertEquals(4, sent);
		assertEquals(206, res.getResponseCode());
	}
}
