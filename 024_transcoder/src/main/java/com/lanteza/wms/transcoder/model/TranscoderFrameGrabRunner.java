/*
 * Built with one request and one frame; run passes that frame to the request's receiver.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to its requester on a pool thread, away from the transcoder's workers.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame frame)
	{
		this.grabHolder = grabHolder;
		this.frame = frame;
	}

	@Override
	public void run()
	{
		try
		{
			// A null receiver skips delivery; an exception thrown by the receiver is logged and
			// does not escape run.
			if (grabHolder.grabResult != null)
				grabHolder.grabResult.onGrabFrame(frame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: ", e);
		}
	}
}
