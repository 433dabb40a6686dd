/*
 * Drives the multi-bitrate DVR alignment resolvers with IDvrMbrPlaylistAlignment and
 * IDvrStreamStore fakes built by FakeInterfaces from maps of method name to answer. One test runs
 * DvrMbrAlignmentResolver over a single store whose manifest is empty. The other lists a bitrate
 * with no store and checks that DvrMbrSimpleAlignmentResolver adds an entry only for the bitrate
 * that has one.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;
import static com.lanteza.wms.util.FakeInterfaces.fake;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.Test;

public class DvrMbrResolverTest
{
	/** a store whose manifest has no entries at all */
	static IDvrStreamStore emptyStore()
	{
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getStreamName", "s");
		store.put("getContextStr", "");
		store.put("getManifest", fake(IDvrManifest.class, new HashMap<String, Object>()));
		return fake(IDvrStreamStore.class, store);
	}

	/**
	 * Answers for an alignment fake. getStore and add are given as functions of the call's
	 * arguments, so getStore looks the bitrate up in stores and add records each entry in added.
	 */
	static Map<String, Object> alignment(TreeSet<Long> bitrates, Map<Long, IDvrStreamStore> stores, List<DvrPlaylistAlignmentEntry> added)
	{
		Map<String, Object> alignment = new HashMap<String, Object>();
		alignment.put("getProperties", new WMSProperties());
		alignment.put("getAlignmentType", 9);
		alignment.put("getTimeScale", IDvrConstants.DvrTimeScale.PACKET_TIME);
		alignment.put("getMinimumGapSize", 100);
		alignment.put("getBitRates", bitrates);
		alignment.put("getStore", (Function<Object[], Object>)args -> stores.get(args[0]));
		alignment.put("add", (Function<Object[], Object>)args -> {
			added.add((DvrPlaylistAlignmentEntry)args[0]);
			return null;
		});
		return alignment;
	}

	@Test
	public void updateWithAnEmptyManifestGivesNoSpans()
	{
		IDvrStreamStore store = emptyStore();
		Map<Long, IDvrStreamStore> stores = new HashMap<Long, IDvrStreamStore>();
		stores.put(500L, store);
		Map<String, Object> answers = alignment(new TreeSet<Long>(stores.keySet()), stores, new ArrayList<DvrPlaylistAlignmentEntry>());
		IDvrMbrPlaylistAlignment alignment = fake(IDvrMbrPlaylistAlignment.class, answers);
		// Put in after the fake exists because the entry takes that fake as its alignment; it is
		// the same answers map that is changed, not a copy.
		answers.put("getAlignmentByBitrate", new DvrPlaylistAlignmentEntry(alignment, store, 500));

		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
		DvrChunkSpans[] spans = resolver.getStoreSpansUpdate();
		// One span set for the one bitrate, holding nothing because the manifest is empty.
		assertEquals(1, spans.length);
		assertEquals(0, spans[0].size());
		resolver.updateAlignment();
	}

	@Test
	public void simpleAlignmentSkipsABitrateWithoutStore()
	{
		Map<Long, IDvrStreamStore> stores = new HashMap<Long, IDvrStreamStore>();
		stores.put(500L, emptyStore());
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();
		TreeSet<Long> bitrates = new TreeSet<Long>(stores.keySet());
		// The bitrates are 300 and 500, but only 500 has a store, so getStore(300) answers null
		// from the HashMap.
		bitrates.add(300L);

		new DvrMbrSimpleAlignmentResolver(fake(IDvrMbrPlaylistAlignment.class, alignment(bitrates, stores, added))).createAlignment();

		assertEquals(1, added.size());
		assertEquals(Long.valueOf(500), added.get(0).getBitRate());
	}
}
