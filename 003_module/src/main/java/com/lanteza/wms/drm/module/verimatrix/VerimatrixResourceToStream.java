/*
 * A public mutable record built field by field; -1 marks positionCount and keyRotateInterval as
 * not yet set, and the chunks per key start at 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The Verimatrix resource of a stream: its source id (b), how many key positions it rotates
 * through and how often, the key ids and positions of the positions where the map names them,
 * and the chunks per key that ModuleDRMVerimatrix works out from the rotation interval.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String b = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	/**
	 * Both lists start empty, so callers can add to them without a null check.
	 */
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();

	public VerimatrixResourceToStream()
	{
	}

	@Override
	public String toString()
	{
		// Prints b as sourceId and only the number of key ids, not the ids themselves.
		return "{VerimatrixResourceToStream: streamName: " + streamName + " sourceId: " + b + " positionCount: " + positionCount + " keyRotateInterval: " + keyRotateInterval
				+ " liveChunksPerKey: " + liveChunksPerKey + " vodChunksPerKey: " + vodChunksPerKey + " keyIds: " + keyIds.size() + "}";
	}
}
