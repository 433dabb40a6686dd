/*
 * Keeps a stack of box start offsets so that nested boxes can be opened and then closed in reverse
 * order.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment being written: the start positions of the boxes still open, so that a box's size can be written
 * when it closes.
 */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		// Last in, first out: the innermost open box closes first. Popping with no box open throws
		// IndexOutOfBoundsException.
		return startLocs.remove(startLocs.size() - 1);
	}
}
