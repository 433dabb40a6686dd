/*
 * Shared state for the video pipeline, with every field read and written under one lock so the
 * decoder, scaler and encoder workers can run on separate threads. Both buffer rings are counted,
 * not indexed: a sent counter rises when a buffer is handed out and a current counter when one is
 * freed. Their difference must stay below the ring total, which is how getDecoderNextFrame,
 * getEncoderNextFrame and the is*WorkWaiting checks hold producers back. Encoder sets are freed
 * through a pending count set by addEncoderFrameCounter and run down by markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoder session: the source packets waiting for the decoder, the ring of
 * decoder frame buffers (decoderTotalFrames of them), the decoded frames waiting for the scaler,
 * the ring of encoder buffer sets (encoderTotalFrames) the scaler fills for the encoders, and the
 * per-destination encodes. A decoder buffer is free again once the scaler has copied it; an
 * encoder buffer set once every encoder has taken its frame.
 */
public class TranscoderSessionVideo
{
	/**
	 * Counts how many encoders still have to take one encoder buffer set; frameNumber repeats the
	 * map key.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}

	/**
	 * Guards every field below. getLock exposes it so that related objects can be set to share it.
	 */
	private Object lock = new Object();
	private TranscoderSession session = null;

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	/**
	 * A LinkedList, so the remove(0) in popPacket does not shift the remaining entries.
	 */
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Set while packets are being dropped, so the warning is logged once per run of drops and the
	 * info message once when room returns.
	 */
	private boolean packetWaitWarned = false;
	private boolean packetInProcess = false;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	private int decoderFilter = 0;

	/**
	 * Decoder ring counters: sent minus current is the number of buffers in use, and another
	 * buffer is handed out only while that is below decoderTotalFrames. The default total of 1
	 * means a single buffer.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;

	/**
	 * Decoded frames in arrival order; nothing here caps the length, so only the decoder ring
	 * limits how many pile up.
	 */
	private List<TranscoderDecodedFrame> scalerQueue = new LinkedList<TranscoderDecodedFrame>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	/**
	 * Keyed by encoder set number; an entry lives from addEncoderFrameCounter until the last
	 * markEncoderFrameDone for that number.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();

	/**
	 * One holder per added frame size, in the order they were added.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	private TranscoderFrameListeners<ITranscoderVideoDecoderNotify> frameListeners = new TranscoderFrameListeners<ITranscoderVideoDecoderNotify>(TranscoderSessionVideo.class, "");

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	// encodes

	public TranscoderSessionVideoEncode addEncodeSession(String encodeId)
	{
		// Built outside the lock; an encodeId already present is replaced in the map.
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(encodeId);
		synchronized(lock)
		{
			encodeSessions.put(encodeId, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String encodeId)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeId);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		// The returned list is a snapshot, so later additions do not show up in it and callers can
		// iterate without the lock.
		List<TranscoderSessionVideoEncode> list = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			list.addAll(encodeSessions.values());
		}
		return list;
	}

	// encoder frame sizes: one encoder buffer per frame size

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		// Each call adds a holder even for a size already listed, and getEncoderFrameSize then
		// returns the first match.
		synchronized(lock)
		{
			encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Compares by identity, not equals, so only the very same TranscoderVideoFrameSize
				// object finds its holder; the method returns null when none matches.
				if (holder.getVideoFrameSize() == frameSize)
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> list = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			list.addAll(encoderFrameSizes);
		}
		return list;
	}

	// source packets waiting for the decoder

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		addPacket(packetHolder, -1);
	}

	/**
	 * Queues a packet for the decoder, at the given index, or at the end for an index below 0.
	 */
	public void addPacket(TranscoderAMFPacketHolder packetHolder, int index)
	{
		synchronized(lock)
		{
			// The cap comes from session.getMaxPacketsWaiting(); once the queue reaches it, new
			// packets are dropped, not queued.
			int size = packetQueue.size();
			if (size < session.getMaxPacketsWaiting())
			{
				// Logged only on the first packet accepted after a run of drops.
				if (packetWaitWarned)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: video packets accepted again, waiting: " + size);
				packetWaitWarned = false;
				// An index from 0 to size inserts at that position, and anything else appends. For
				// example, with size 3, index 0 puts the packet first and index 5 appends it.
				if (index >= 0 && index <= size)
					packetQueue.add(index, packetHolder);
				else
					packetQueue.add(packetHolder);
			}
			else
			{
				// Warned only once until a packet is accepted again.
				if (!packetWaitWarned)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: video packets dropped, waiting: " + size + " max: " + session.getMaxPacketsWaiting());
				packetWaitWarned = true;
			}
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null when the queue is empty; peekPacket returns the same head without
			// removing it.
			if (packetQueue.size() > 0)
				return packetQueue.remove(0);
			return null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.get(0);
			return null;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	/**
	 * Set while the decoder still holds output for the last packet fed to it: the decoder is then
	 * polled again before it is given the next packet.
	 */
	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	/**
	 * 0 decodes every frame, 1 key frames only, 255 none.
	 */
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	// decoder frame buffers

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	/**
	 * @return the decoder buffer (count) the next frame goes to, or -1 while every buffer is in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// The value returned is a running count, not a slot. For example, with total 3, sent 5
			// and current 2, three buffers are in use, so the result is -1; after
			// incDecoderCurrentFrame, current is 3 and the result is 5.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// True only when there is input (a queued packet, or a decoder still holding output)
			// and a free decoder buffer.
			return (packetQueue.size() > 0 || packetInProcess) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			// Returns the new count, one past the value getDecoderNextFrame gave out.
			return ++decoderSentFrames;
		}
	}

	/**
	 * A decoder buffer is free again.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	/**
	 * The packet just counted as sent went to pass-through encoders only, so its decoder buffer is free at once.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Has the same effect as incDecoderCurrentFrame but does not return the count.
			decoderCurrentFrame++;
		}
	}

	// decoded frames waiting for the scaler, encoder buffer sets

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			// No cap here; how many decoded frames can wait depends on the decoder ring.
			scalerQueue.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			if (scalerQueue.size() > 0)
				return scalerQueue.remove(0);
			return null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// The scaler runs only when a decoded frame waits and an encoder set is free. For
			// example, with total 2, sent 4 and current 2, it waits until markEncoderFrameDone
			// frees a set.
			return scalerQueue.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	/**
	 * @return the encoder buffer set (count) the next scaled frame goes to, or -1 while every set is in use
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++encoderSentFrames;
		}
	}

	/**
	 * The encoder buffer set of frame number is handed to count encoders.
	 */
	public void addEncoderFrameCounter(long number, int count)
	{
		synchronized(lock)
		{
			// A second call for the same number replaces the first counter. A count of 0 or less
			// still needs one markEncoderFrameDone call, which frees the set at once.
			EncoderFrameHolder counter = new EncoderFrameHolder();
			counter.frameNumber = number;
			counter.pendingCount = count;
			encoderFrameHolders.put(new Long(number), counter);
		}
	}

	/**
	 * One encoder is done with the encoder buffer set of frame number; when all are, the set is free.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long key = new Long(frameNumber);
		synchronized(lock)
		{
			// An unknown number, whether never counted or already freed, is ignored, so extra
			// calls do not advance encoderCurrentFrame.
			EncoderFrameHolder counter = encoderFrameHolders.get(key);
			if (counter != null)
			{
				counter.pendingCount--;
				// For example, with a count of 3, the third call reaches 0, advances
				// encoderCurrentFrame and removes the entry. Sets may reach 0 in any order, yet
				// each adds just one, so the ring tracks how many sets are in use, not which ones.
				if (counter.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameHolders.remove(key);
				}
			}
		}
	}

	// source description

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
	 * The decoded codec configuration of the source (H.264, H.265, MPEG-4 or MPEG-2 config info).
	 */
	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	// frame listeners

	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		frameListeners.add(listener);
	}

	public void removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		frameListeners.remove(listener);
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		// Each notify passes this session, the source and the frame count to every listener; the
		// string names the event for TranscoderFrameListeners.
		frameListeners.notifyListeners("notifyOnBeforeDecodeFrame", listener -> listener.onBeforeDecodeFrame(this, sourceVideo, frameCount));
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		frameListeners.notifyListeners("notifyOnAfterDecodeFrame", listener -> listener.onAfterDecodeFrame(this, sourceVideo, frameCount));
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		frameListeners.notifyListeners("notifyOnBeforeScaleFrame", listener -> listener.onBeforeScaleFrame(this, sourceVideo, frameCount));
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		frameListeners.notifyListeners("notifyOnAfterScaleFrame", listener -> listener.onAfterScaleFrame(this, sourceVideo, frameCount));
	}
}
