/*
 * Ordered list of nodes in which every method locks the playlist, so an add or clear from one
 * thread never shows half-done in another.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items (nodes) a file play stream plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * @return the node at the index, or null if there is none there
	 */
	public synchronized PlaylistNode get(int index)
	{
		// An index out of range, including a negative one, returns null instead of throwing.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
