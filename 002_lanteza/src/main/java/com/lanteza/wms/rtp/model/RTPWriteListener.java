/*
 * Counts the bytes and packets of one response as its buffers pass through the MINA write queue. A
 * caller first gets the current tracker from getPendingTracker. Each queued write then adds its
 * size to that tracker and is mapped by its write id, later writes subtract the bytes sent, and
 * completion of the last packet stamps a finish time. onResponseWriteStop detaches the pending
 * tracker, so the next response starts a new one. All methods share this state under the object's
 * lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{

	private RTPSession session = null;

	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Links each queued write id to the tracker it counts toward; an entry is removed when its
	 * write completes.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();

	private boolean writeActive = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	// WriteListener
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending aren't tracked at all.
		if (pendingTracker != null)
		{
			boolean hasSize = true;
			int messageSize = 0;
			Object message = writeRequest.getMessage();
			// Only ByteBuffer messages add bytes; any other message is logged and still counted as
			// a packet of size 0.
			if (message instanceof ByteBuffer)
			{
				messageSize = ((ByteBuffer) message).limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 13 * 47));
			}

			if (hasSize)
			{
				long totalSize = pendingTracker.incTotalSize(messageSize);
				pendingTracker.incPacketCount();

				// A running total equal to this message's size means no bytes were counted
				// earlier, so this write starts the send clock.
				if (totalSize == messageSize)
					pendingTracker.setSendTime(System.currentTimeMillis());

				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids are never tracked, so they are skipped.
		if (writeId < 0)
			return;

		RTPResponseTracker thisTracker = trackersByWriteId.get(new Long(writeId));
		if (thisTracker != null)
		{
			thisTracker.decRemaingSize(writeSize);
			// The tracker that most recently had bytes written becomes the one getLastTracker
			// returns.
			lastTracker = thisTracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker thisTracker = trackersByWriteId.remove(new Long(writeId));
		if (thisTracker != null)
		{
			thisTracker.decPacketCount();
			// When the tracker's final packet completes, any amount still reported by getRemaining
			// is passed to decRemaingSize before the completion time is set.
			if (thisTracker.getPacketCount() == 0)
			{
				long remain = thisTracker.getRemaining();
				if (remain != 0)
				{
					thisTracker.decRemaingSize(remain);
				}
				thisTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	// ResponseListener
	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		// Created lazily; the same tracker is returned until onResponseWriteStop or unhook clears
		// it.
		if (pendingTracker == null)
		{
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}

}
