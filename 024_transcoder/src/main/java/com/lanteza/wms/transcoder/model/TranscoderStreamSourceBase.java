/*
 * Stores the decoder implementation choice and a stop-logging flag for the audio, video or data
 * part of a source, once init has tied it to its transcoder and stream. The flag has a plain
 * synchronized setter, so calling isLogStop and then setLogStop is two separate steps, not one
 * atomic test-and-set as on the destination side.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder source have in common: the decoder
 * implementation and whether the decoder's start was logged (so its stop is logged at shutdown).
 */
public class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcoderStream = null;
	protected int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	protected boolean logStop = false;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
