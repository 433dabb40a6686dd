/*
 * Keeps one destination's audio encode state, and every read and write is taken under a single
 * lock object. setLock swaps that object, so the swap has to happen before other threads call the
 * accessors; a thread still inside the old lock would not exclude one using the new.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * One destination's audio encode in a transcoder session: the channels and sample rate the encoder
 * was initialized with, its codec private data (headers) and the codec info of what it produces.
 */
public class TranscoderSessionAudioEncode
{
	/**
	 * Private by default; setLock replaces it so this state can share a lock with other session
	 * objects.
	 */
	private Object lock = new Object();
	private String name = null;

	private boolean setup = false;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private byte[] audioPrivateData = null;
	private MediaCodecInfoAudio codecInfo = null;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		// Not synchronized, because the field being changed is the lock itself.
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setEncoderAudioInfo(int encoderChannels, int encoderSampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = encoderChannels;
			this.encoderSampleRate = encoderSampleRate;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}
