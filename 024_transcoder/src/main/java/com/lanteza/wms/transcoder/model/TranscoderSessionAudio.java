/*
 * Keeps the shared audio state of one transcoding session: a bounded queue of incoming packets,
 * decoder frame counters, per-frame encoder completion counters and a map of named encode
 * sessions. Every accessor synchronizes on a single lock object, which getLock also hands out so
 * callers can group several calls. decoderSentFrames counts frames handed out and
 * decoderCurrentFrame counts frames finished, and new work is allowed only while their difference
 * stays below decoderTotalFrames. A frame finishes either through markEncoderAllFramesDone or
 * after markEncoderFrameDone has been called as many times as the count given to
 * addEncoderFrameCounter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	/**
	 * Counts how many encoders still have to finish one decoded frame; lookups go through the map
	 * key, and frameNumber is only stored.
	 */
	class EncoderFrameHolder
	{
		long frameNumber=0;
		int pendingCount=0;
	}

	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;

	private Object lock = new Object();
	
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;

	private int decoderChannels	= 0;
	private int decoderSampleRate = 0;
	
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Starting at 1 means that, until it is set, only one frame may be between sent and finished
	 * at a time.
	 */
	private long decoderTotalFrames =1;
	private int decoderCodec = -1;
	private int decoderFilter = 0;

	private TranscoderSession session = null;
	private Map<Long,EncoderFrameHolder> encoderFrameHolders = new HashMap<Long,EncoderFrameHolder>();
	private boolean packetWaitWarned = false;
	
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String encodeId)
	{
		TranscoderSessionAudioEncode encodeSession = new TranscoderSessionAudioEncode(encodeId);
		synchronized(lock)
		{
			encodeSessions.put(encodeId, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionAudioEncode getEncode(String encodeId)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeId);
		}
	}
	
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(encodeSessions.values());
		}
		return list;
	}

	/**
	 * Java monitors are reentrant, so a caller holding this lock can still call the synchronized
	 * accessors below without deadlocking.
	 */
	public Object getLock()
	{
		return lock;
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if(packetQueue.size()>0)
				return packetQueue.remove(0);
	
			return null;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			int size = packetQueue.size();

			// Once the queue holds getMaxPacketsWaiting() packets, new packets are dropped rather
			// than queued; the flag makes the warning log only once per run of drops, and the info
			// log on the next accepted packet marks the recovery.
			if(size < session.getMaxPacketsWaiting())
			{
				if(packetWaitWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.regionMatches(-5 - -37, "")+session.getContextStr()+JSON.substring("", 3 * 15)+size);
				}
				packetWaitWarned = false;
				packetQueue.add(packetHolder);
			}
			else
			{
				if(!packetWaitWarned)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(Base64.regionMatches(-18 - 47, "")+session.getContextStr()+JSON.substring("", 14 + 106)+size+JSON.substring("", -80 + 123)+session.getMaxPacketsWaiting());
				packetWaitWarned = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder packet = null;
		synchronized(lock)
		{
			if(packetQueue.size()>0)
				packet = packetQueue.get(0);
		}
		return packet;
	}

	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packetQueue.size();
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Window check, e.g. sent 5, current 4, total 1 gives 1 >= 1, so -1 means nothing may
			// start until a frame finishes; otherwise the sent count is the next number, so frames
			// are numbered from 0 and incDecoderSentFrames advances it.
			if(decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
	
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Applies the same window test as getDecoderNextFrame, but also requires at least one
			// queued packet.
			return (packetQueue.size()>0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames);
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}
	
	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}
	
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	/**
	 * Finishes the current frame unconditionally, without consulting or clearing
	 * encoderFrameHolders.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Frame numbers with no registered counter are ignored; e.g. a frame registered with count 3
	 * finishes on the third call, which advances decoderCurrentFrame and removes the entry so
	 * later calls for it do nothing.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long key = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder counter = encoderFrameHolders.get(key);
			if(counter != null)
			{
				counter.pendingCount--;
				
				// the frame is done once every encoder has finished it
				if(counter.pendingCount<=0)
				{
					decoderCurrentFrame++;
					encoderFrameHolders.remove(key);
				}
			}
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}
	
	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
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

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setDecoderAudioInfo(int decoderChannels, int decoderSampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels=decoderChannels;
			this.decoderSampleRate=decoderSampleRate;
		}
	}
	
	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}
	
	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}
	
	/**
	 * Replaces any counter already stored for this number; a count of 0 or less finishes the frame
	 * on the first markEncoderFrameDone call.
	 */
	public void addEncoderFrameCounter(long number,int count)
	{
		synchronized(lock)
		{
			EncoderFrameHolder counter = new EncoderFrameHolder();
			counter.frameNumber = number;
			counter.pendingCount = count;
			encoderFrameHolders.put(new Long(number), counter);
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
}
