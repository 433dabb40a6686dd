/*
 * Holds the settings that a transcoder destination's audio, video or data encoder share, plus a
 * once-only flag for logging the encoder's stop. The setters only store values, and isPassThrough
 * and isDisable compare the codec field with the two sentinel ids. A new instance starts as
 * pass-through, with the default implementation, a bitrate of 0 and GPU id -1.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination have in common: the codec
 * (TranscoderStream.TRANSCODING_PASSTHROUGH or TRANSCODING_DISABLE instead of a codec id), the
 * encoder implementation, the bitrate (or its placeholder text) and the GPU to use.
 */
public class TranscoderStreamDestinationBase
{
	/**
	 * Set by init and null until then; nothing here checks it.
	 */
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the bitrate as configured when it is not a number (a placeholder), else null
	 */
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	/**
	 * @return true once the encoder's start has been logged, so its stop is logged at shutdown
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * @return whether the start was logged before; marks it logged
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// The read and the write happen under one monitor, so among concurrent callers only the
		// very first ever gets false, and every later call returns true.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
