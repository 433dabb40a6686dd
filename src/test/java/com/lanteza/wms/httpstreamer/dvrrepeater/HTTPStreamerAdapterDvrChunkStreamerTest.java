/*
 * Calls the private collectChunks by reflection against a stream manager fake whose store answers
 * getDvrChunkByIndex with one empty DvrChunk. It then checks that the gathered blocks keep the
 * requested types in order.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;
import static com.lanteza.wms.util.FakeInterfaces.fake;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void chunkBlocksKeepTheirContentType() throws Exception
	{
		IDvrStreamStore store = fake(IDvrStreamStore.class, Map.of("getDvrChunkByIndex", new DvrChunk()));
		IDvrStreamManager streamMgr = fake(IDvrStreamManager.class, Map.of("getStreamStore", store));

		// The parameter types given to getDeclaredMethod must match the private method's signature
		// exactly, and setAccessible allows invoking it.
		Method collectChunks = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collectChunks.setAccessible(true);
		// Types 9 then 8 are requested, with both int arguments 3; the second block's index is
		// checked as 3.
		DvrRawChunksHolder holder = (DvrRawChunksHolder)collectChunks.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), streamMgr, "s", new ArrayList<Integer>(Arrays.asList(9, 8)), 3, 3);

		assertEquals(2, holder.getBlockList().size());
		assertEquals(9, holder.getBlockList().get(0).getType());
		assertEquals(8, holder.getBlockList().get(1).getType());
		assertEquals(3, holder.getBlockList().get(1).getIndex());
	}
}
