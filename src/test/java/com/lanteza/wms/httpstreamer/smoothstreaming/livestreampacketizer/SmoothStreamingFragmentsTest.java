/*
 * Checks the live Smooth Streaming fragment store: how trim balances a target buffer duration
 * against a minimum fragment count, and how a fragment request matches a start time within a
 * tolerance. The fixture holds five back-to-back 2 s fragments, each split into a header piece and
 * a 100-byte sample piece.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import org.junit.Test;

/**
 * The live Smooth Streaming fragment store the manifest and Fragments(...) requests rest on (the
 * packetizer itself cannot be built: SmoothStreamingPacketHandler.audioAdjFactor parses a hidden string).
 */
public class SmoothStreamingFragmentsTest
{
	static final long SECOND = 10000000L; // 100ns units

	/**
	 * Fragment i starts at 2i s and stops at 2(i + 1) s, and it is keyed by its start timecode.
	 * Its header piece is 20 + i bytes, so the fragments can be told apart by length.
	 */
	static SmoothStreamingFragments fragments()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		for (int i = 0; i < 5; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 2 * SECOND);
			fragment.setStopTimecode((i + 1) * 2 * SECOND);
			fragment.setDuration(2 * SECOND);
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[20 + i], 0, 20 + i)); // moof + mdat header
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[100], 0, 100)); // samples
			fragments.addFragment(fragment.getStartTimecode(), fragment);
		}
		return fragments;
	}

	@Test
	public void trimKeepsTheBufferTargetAndTheMinimumCount()
	{
		SmoothStreamingFragments fragments = fragments();
		fragments.setSmoothBufferTargetDuration(5000);
		fragments.setSmoothBufferMinFragmentCount(2);
		// The store starts with 10 s; with a 5000 target and a minimum of 2, only the first
		// fragment can go.
		fragments.trim(-1);
		assertEquals(4, fragments.size()); // 2s..8s still spans 6s >= 5s; 4s..8s would not
		// After the trim the first fragment left starts at 2 s and the last one stops at 10 s.
		assertArrayEquals(new long[] {2 * SECOND, 10 * SECOND, 4 * SECOND}, fragments.getStartStopTimecodes(2));
		// Four fragments of 2 s each give 8 s.
		assertEquals(8 * SECOND, fragments.getDuration());

		// With no duration target, only the minimum count of 2 holds fragments back.
		fragments.setSmoothBufferTargetDuration(0);
		fragments.trim(-1);
		assertEquals(2, fragments.size());
	}

	@Test
	public void fragmentRequestFindsTheStartWithinToleranceAndInfoIsTheHeaderOnly()
	{
		SmoothStreamingFragments fragments = fragments();
		// 1000 units past a start finds nothing without a tolerance; the extra argument 1 widens
		// the match to the fragment at 2 s.
		assertNull(fragments.getFragmentBytes(2 * SECOND + 1000, false));
		PacketFragmentList near = fragments.getFragmentBytes(2 * SECOND + 1000, false, 1);
		assertEquals(2 * SECOND, near.getStartTime());
		// Fragment 1 holds a 21-byte header piece and 100 sample bytes: 121.
		assertEquals(121, near.getFragments().get(0).getLen() + near.getFragments().get(1).getLen());
		PacketFragmentList info = fragments.getFragmentBytes(4 * SECOND, true);
		assertEquals(1, info.getFragments().size());
		// An info request returns only the header piece of the fragment at 4 s (22 bytes), with 8
		// bytes fewer.
		assertEquals(22 - 8, info.getFragments().get(0).getLen());
		// A time past every fragment gives null even with the tolerance.
		assertNull(fragments.getFragmentBytes(99 * SECOND, false, 1));
	}
}
