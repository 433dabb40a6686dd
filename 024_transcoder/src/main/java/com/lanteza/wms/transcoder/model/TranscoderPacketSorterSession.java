/*
 * Producers call the add*SubmitTimecode methods as input reaches each track and the add*Packet
 * methods as output is ready, and both take the same lock as the run loop. run wakes every
 * flushInterval, takes from each destination queue the longest leading run of packets that are in
 * order or overdue, and passes them to each holder's sender outside the lock. After shutdown,
 * addPacket sends at once, and run drains every queue one last time before it ends. Data packets
 * are queued and ordered, but they never hold other packets back.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the output packets of each destination of a transcoder session back in timecode order
 * before they are published: the audio, video and data workers of a destination finish their
 * packets at different times, so each destination's packets are held until every track still
 * being fed to it has produced output up to their timecode. A packet is never held longer than
 * the buffer size (milliseconds); the thread flushes every flush interval (milliseconds).
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Index into the per-track arrays; data has no slot and is passed as -1.
	 */
	private static final int TRACK_AUDIO = 0;
	private static final int TRACK_VIDEO = 1;

	/**
	 * Per-destination state: holders kept sorted by timecode, the last output timecode per track,
	 * and which encoders the destination has, fixed when the queue is first created.
	 */
	class DestinationQueue
	{
		String name = null;
		List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
		/**
		 * -1 until the destination's first packet on that track.
		 */
		long[] lastOutputTimecode = new long[]{-1, -1};
		/**
		 * Filled once from the session when the queue is created, so an encoder added later is not
		 * seen.
		 */
		boolean[] hasEncoder = new boolean[]{false, false};
	}

	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	private boolean running = true;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = "";

	private Map<String, DestinationQueue> destinationQueues = new HashMap<String, DestinationQueue>();
	/**
	 * Latest input timecode submitted per track, -1 before any arrives; takeReleasable uses it to
	 * tell which tracks are still being fed.
	 */
	private long[] lastSubmitTimecode = new long[]{-1, -1};
	private long lastDataSubmitTimecode = -1;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		synchronized(lock)
		{
			this.bufferSize = bufferSize;
		}
	}

	public void setFlushInterval(int flushInterval)
	{
		synchronized(lock)
		{
			this.flushInterval = flushInterval;
		}
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			// Plain assignment, so a smaller timecode replaces a larger one.
			lastSubmitTimecode[TRACK_AUDIO] = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastSubmitTimecode[TRACK_VIDEO] = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastDataSubmitTimecode = timecode;
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder, TRACK_AUDIO);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder, TRACK_VIDEO);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder, -1);
	}

	private final void addPacket(String destinationName, TranscoderPacketSorterHolder holder, int track)
	{
		// The decision is made under the lock but carried out after it, so a sender is never
		// called while the lock is held.
		boolean sendNow = false;
		synchronized(lock)
		{
			if (!running)
				sendNow = true;
			else
			{
				DestinationQueue queue = getDestinationQueue(destinationName);
				// Only audio and video move the destination's release bound; a data packet with a
				// later timecode does not.
				if (track >= 0)
					queue.lastOutputTimecode[track] = holder.packetTimecode;

				// keep the queue sorted by timecode, equal timecodes in arrival order
				int index = queue.holders.size();
				// Scans back from the end, so a packet that arrives in order costs one comparison.
				// For example, [10, 20, 30] plus 20 stops at index 2 and gives [10, 20, 20, 30].
				while (index > 0 && queue.holders.get(index - 1).packetTimecode > holder.packetTimecode)
					index--;
				queue.holders.add(index, holder);
			}
		}

		// once the sorter has stopped, packets go straight on
		if (sendNow)
			send(holder);
	}

	/**
	 * Called only with the lock held, from addPacket. It creates the queue on the first packet for
	 * a name and asks the session once which encoders that name has.
	 */
	private final DestinationQueue getDestinationQueue(String destinationName)
	{
		DestinationQueue queue = destinationQueues.get(destinationName);
		if (queue == null)
		{
			queue = new DestinationQueue();
			queue.name = destinationName;
			queue.hasEncoder[TRACK_VIDEO] = transcoderSession.getVideoEncoderWorker(destinationName) != null;
			// The destination counts as encoding audio if any audio encoder worker carries its
			// name.
			for (TranscoderWorkerAudioEncoder audioEncoder : transcoderSession.getAudioEncoderWorkers())
			{
				if (destinationName.equals(audioEncoder.getName()))
					queue.hasEncoder[TRACK_AUDIO] = true;
			}
			destinationQueues.put(destinationName, queue);
		}
		return queue;
	}

	/**
	 * Takes from each destination queue the packets that can go out, in order. With flushAll every
	 * held packet is taken.
	 */
	private final List<TranscoderPacketSorterHolder> takeReleasable(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> released = new ArrayList<TranscoderPacketSorterHolder>();
		// Read once before locking, so every holder's age is measured against the same moment.
		long now = System.currentTimeMillis();

		synchronized(lock)
		{
			// Newest input across all tracks, data included; a track that lags this by more than
			// bufferSize is treated as no longer fed.
			long latestSubmit = Math.max(lastDataSubmitTimecode, Math.max(lastSubmitTimecode[TRACK_AUDIO], lastSubmitTimecode[TRACK_VIDEO]));

			for (DestinationQueue queue : destinationQueues.values())
			{
				int count = queue.holders.size();
				if (count <= 0)
					continue;

				int releaseCount = 0;
				if (flushAll)
					releaseCount = count;
				else
				{
					// wait only for tracks this destination encodes and the source still feeds
					long bound = Long.MAX_VALUE;
					// bound becomes the smallest last output timecode among the tracks waited for.
					// If no track qualifies it stays Long.MAX_VALUE and everything queued goes
					// out.
					for (int track = 0; track < 2; track++)
					{
						// A track with no encoder for this destination, or with no input yet,
						// cannot hold the destination back.
						if (!queue.hasEncoder[track] || lastSubmitTimecode[track] < 0)
							continue;
						// For example, with bufferSize 750, latest submit 5000 and audio last
						// submitted at 4000, the gap of 1000 exceeds 750, so audio is skipped.
						if (latestSubmit - lastSubmitTimecode[track] > bufferSize)
							continue;
						bound = Math.min(bound, queue.lastOutputTimecode[track]);
					}

					// releaseCount ends one past the last qualifying holder, so an overdue packet
					// also releases earlier ones above the bound. For example, bound 100 with [90,
					// 120, 130], where only 130 is overdue, releases all three.
					for (int i = 0; i < count; i++)
					{
						TranscoderPacketSorterHolder holder = queue.holders.get(i);
						// packets up to the bound are in order; a packet held too long goes out with all before it
						if (holder.packetTimecode <= bound || now - holder.systime >= bufferSize)
							releaseCount = i + 1;
					}
				}

				// Taking from the head makes the order kept by addPacket the send order.
				for (int i = 0; i < releaseCount; i++)
					released.add(queue.holders.remove(0));
			}
		}

		return released;
	}

	private final void send(TranscoderPacketSorterHolder holder)
	{
		if (holder.sender != null)
			holder.sender.addSorterPacket(holder);
	}

	private final void flush(boolean flushAll)
	{
		// The list was built under the lock and the senders run after it is released, so producers
		// can keep adding packets meanwhile.
		for (TranscoderPacketSorterHolder holder : takeReleasable(flushAll))
			send(holder);
	}

	/**
	 * Wakes run at once. Packets added after this call are sent directly by addPacket, and run
	 * flushes whatever is still queued.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				synchronized(lock)
				{
					if (!running)
						break;
					// wait(0) would block until notified and a negative value throws, so 1 ms is
					// used in their place.
					lock.wait(flushInterval > 0 ? flushInterval : 1);
					// Checked again after waking, so a shutdown during the wait skips the ordinary
					// flush and goes straight to the final one.
					if (!running)
						break;
				}

				flush(false);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop the same way shutdown does, and the final flush still
				// runs.
				break;
			}
			catch (Exception e)
			{
				// Any other failure is logged and the loop goes on to its next wait.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: ", e);
			}
		}

		try
		{
			// Sends everything still held, with no regard to the bound or the packets' age.
			flush(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: ", e);
		}
	}
}
