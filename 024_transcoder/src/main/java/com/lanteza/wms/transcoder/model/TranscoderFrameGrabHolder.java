/*
 * Plain request record built by the two constructors; the one-argument form leaves width and
 * height at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab request: who gets the frame and the size it is wanted at
 * (0 by 0 means the size of the stage it is grabbed from).
 */
public class TranscoderFrameGrabHolder
{
	/**
	 * May be null; the runner then hands the frame to no one.
	 */
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
