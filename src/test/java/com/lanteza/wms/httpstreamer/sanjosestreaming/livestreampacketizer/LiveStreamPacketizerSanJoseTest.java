/*
 * Builds the F4M multi-bitrate playlist for one 800000 bps stream whose packetizer is new and
 * holds no chunk, and checks that the result names the stream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;
import static com.lanteza.wms.util.FakeInterfaces.fake;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	@Test
	public void multibitrateManifestIsBuiltWhileAStreamHasNoChunkYet()
	{
		IHTTPStreamerSanJoseIndex index = fake(IHTTPStreamerSanJoseIndex.class, Map.of("getBitrates", Arrays.asList(800000L)));
		Map<String, LiveStreamPacketizerSanJose> streams = new HashMap<String, LiveStreamPacketizerSanJose>();
		streams.put("myStream_800", new LiveStreamPacketizerSanJose());

		String f4m = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("myStream", index, Arrays.asList("myStream_800"), streams);
		// The playlist text is the failure message, so a failed check prints it.
		assertTrue(f4m, f4m.contains("myStream"));
	}
}
