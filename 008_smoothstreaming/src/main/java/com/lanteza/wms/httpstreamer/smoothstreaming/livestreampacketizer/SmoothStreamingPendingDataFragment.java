/*
 * Collects the timing and text of one live data fragment until it is turned into a full fragment
 * with a header.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A live data track fragment waiting for its header: its start and duration (100ns units) and its
 * text payload.
 */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
