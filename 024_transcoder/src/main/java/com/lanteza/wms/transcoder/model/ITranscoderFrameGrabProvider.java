/*
 * A grab can be requested with or without a target size, and getAndClearPendingFrameGrabs hands
 * back the waiting requests as TranscoderFrameGrabHolder items.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A video stage (source or destination) that can hand out its next frame to a grab request.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
