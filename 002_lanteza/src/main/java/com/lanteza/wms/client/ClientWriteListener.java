/*
 * Measures how many bytes and packets of one response reach a client's session. getPendingTracker
 * creates the tracker that onQueWriteRequest charges each queued write request to, keyed by write
 * id. onWriteWriteRequest passes write progress to that tracker. onCompleteWriteRequest drops the
 * entry and, once the tracker's packet count reaches zero, zeroes any remainder and stamps the
 * completion time. onResponseWriteStop detaches the pending tracker, so requests queued afterwards
 * are ignored until getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();	
	/**
	 * Makes sure a mismatch between message and listener client ids is logged at most once per
	 * listener.
	 */
	private boolean loggedForeignClient = false;

	public ClientWriteListener(IClient clientIn)
	{
		client = clientIn;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// With no pending tracker there is no response to measure, so the request is ignored.
		if (pendingTracker == null)
			return;

		boolean trackRequest = true;
		int totalSize = 0;

		Object msg = request.getMessage();
		if (msg instanceof ByteBuffer)
		{
			ByteBuffer buff = (ByteBuffer)msg;
			// Size is the buffer limit, unless the buffer carries a FastMinaMessage extra, whose
			// own size then takes precedence.
			totalSize = buff.limit();
			Object attach = buff.getExtra();
			if (attach != null && attach instanceof FastMinaMessage)
				totalSize = ((FastMinaMessage)attach).getSize();
		}
		else if (msg instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage respMsgIn = (RtmpResponseMessage)msg;

			// Size is the value returned by outputHeader plus the body length.
			totalSize = RtmpResponseEncoder.outputHeader(respMsgIn,
					null) + respMsgIn.getBodyLength();

			// Stamping the client id onto the request lets the write and completion callbacks skip
			// requests of other clients. Messages for another client are not counted at all.
			if (respMsgIn.getClientId() == client.getClientId())
				request.setClientId(client.getClientId());
			else
			{
				trackRequest = false;
				if (!loggedForeignClient)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.substring("", 1235/178) + respMsgIn.getClientId() + JSON.substring("", 817/204) + client.getClientId()+ JSON.substring("", 4+103)+client.getProtocol());
					loggedForeignClient = true;
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(JSON.substring("", 714/116));

		if (trackRequest)
		{
			long remaining = pendingTracker.incTotalSize(totalSize);
			pendingTracker.incPacketCount();
			// A returned remaining equal to this request's own size means nothing else was
			// outstanding, so this request starts the send clock. For example, a first 500-byte
			// request returns 500 and stamps the time; a following 300-byte one returns 800 and
			// does not.
			if (remaining == totalSize)
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long remaining)
	{
		long requestId = request.getWriteId();
		if (requestId < 0)
			return;

		int clientId = request.getClientId();
		// A client id below zero means the request was never stamped, so it is still matched by
		// write id.
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = (ClientResponseTracker)trackersByWriteId.get(new Long(requestId));
		if (tracker != null)
		{
			tracker.decRemaingSize(remaining);
			// Remembers the tracker that most recently received write progress, for
			// getLastTracker.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long requestId = request.getWriteId();
		if (requestId < 0)
			return;

		int clientId = request.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		// Removing the entry means each write id can complete against its tracker only once.
		ClientResponseTracker tracker = (ClientResponseTracker)trackersByWriteId.remove(new Long(requestId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			if (tracker.getPacketCount() == 0)
			{
				// When the response's last packet completes, any leftover remaining is subtracted
				// so the tracker ends at zero.
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{

	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		// Created lazily, so each response stopped by onResponseWriteStop gets a new tracker on
		// the next call.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();

		return pendingTracker;
	}

}
