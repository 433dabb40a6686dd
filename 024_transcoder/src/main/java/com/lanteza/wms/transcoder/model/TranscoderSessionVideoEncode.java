/*
 * Per-destination encode state, written during setup and by the frame-skip logic and read by the
 * encoder, all under a lock that setLock can replace with a shared one. The skip fields are plain
 * values here, and how skipFrameCount, keyFramesOnly and framesSkipped combine is left to their
 * callers. Frame listeners are kept per encode and labelled with the encode name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One destination's video encode in a transcoder session: the size and frame rate the encoder was
 * set up with, the codec info of what it produces, and the frame skipping the behind filter asks for.
 */
public class TranscoderSessionVideoEncode
{
	/**
	 * Replaced through setLock; each accessor synchronizes on whichever lock is current when it is
	 * called.
	 */
	private Object lock = new Object();
	private String name = null;

	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private MediaCodecInfoVideo codecInfo = null;

	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;

	private TranscoderFrameListeners<ITranscoderVideoEncoderNotify> frameListeners = null;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
		// Built in the constructor rather than at the field, so the name is already set for the
		// label.
		this.frameListeners = new TranscoderFrameListeners<ITranscoderVideoEncoderNotify>(TranscoderSessionVideoEncode.class, "[" + name + "]");
	}

	/**
	 * Taking this lock around getFramesSkipped and setFramesSkipped makes the read and write one
	 * step, since each accessor alone locks only its own access and the lock is reentrant.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized, because it swaps the lock itself; other threads must not be inside an
	 * accessor while it runs.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * Frames to skip after each encoded frame, on top of the destination's own setting.
	 */
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	/**
	 * Accepts any int, with no range check here.
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	/**
	 * Only callers change this count; nothing in this class resets or advances it.
	 */
	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		frameListeners.add(listener);
	}

	public void removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		frameListeners.remove(listener);
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		// Listeners receive this encode, the destination and the frame count.
		frameListeners.notifyListeners("notifyOnBeforeEncodeFrame", listener -> listener.onBeforeEncodeFrame(this, destinationVideo, frameCount));
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		frameListeners.notifyListeners("notifyOnAfterEncodeFrame", listener -> listener.onAfterEncodeFrame(this, destinationVideo, frameCount));
	}
}
