/*
 * Common control of a worker: its log context, whether it runs, a frame counter that can also be
 * set, an encoder-in-use check, and destroy.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoder, scaler, encoder or sorter worker of a transcoder session.
 */
public interface ITranscoderWorker
{
	public String getContextStr();
	public boolean isRunning();
	public void destroy();
	public long getFrameCount();
	public void setFrameCount(long frameCount);
	public boolean isEncoderInUse();
}
