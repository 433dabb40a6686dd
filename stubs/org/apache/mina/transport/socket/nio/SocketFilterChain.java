// Stub: replacement of MINA 1.1.7's SocketFilterChain with the addition the project needs (a buffer whose extra is a FastMinaMessage is written as the buffers that message gathers).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.util.Queue;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.AbstractIoFilterChain;

/**
 * The filter chain of a socket session: its last step queues each buffer for the session's I/O
 * processor. A buffer that carries a FastMinaMessage as its extra stands for that message's buffers:
 * they are gathered into it before it is queued, so the processor writes them in one go and the
 * request (with its future and the message the filters above hear as sent) stays the same.
 */
class SocketFilterChain extends AbstractIoFilterChain
{
	SocketFilterChain(IoSession parent)
	{
		super(parent);
	}

	protected void doWrite(IoSession session, WriteRequest writeRequest)
	{
		SocketSessionImpl s = (SocketSessionImpl)session;
		Queue<WriteRequest> writeRequestQueue = s.getWriteRequestQueue();
		ByteBuffer buffer = (ByteBuffer)writeRequest.getMessage();

		Object extra = buffer.getExtra();
		if (extra instanceof FastMinaMessage)
			gather(buffer, (FastMinaMessage)extra);

		// the processor rewinds to the mark once the buffer is out
		buffer.mark();
		int remaining = buffer.remaining();
		if (remaining == 0)
			s.increaseScheduledWriteRequests();
		else
			s.increaseScheduledWriteBytes(remaining);

		writeRequestQueue.add(writeRequest);

		if (session.getTrafficMask().isWritable())
			s.getIoProcessor().flush(s);
	}

	protected void doClose(IoSession session) throws IOException
	{
		SocketSessionImpl s = (SocketSessionImpl)session;
		s.getIoProcessor().remove(s);
	}

	// replaces the buffer's content by the message's buffers (each from its position to its limit, left as they are)
	private static void gather(ByteBuffer buffer, FastMinaMessage message)
	{
		buffer.setExtra(null);
		buffer.clear();
		boolean autoExpand = buffer.isAutoExpand();
		buffer.setAutoExpand(true);
		if (buffer.capacity() < message.getSize())
			buffer.expand(message.getSize());
		if (message.getBuffers() != null)
		{
			for (ByteBuffer part : message.getBuffers())
			{
				if (part != null)
					buffer.put(part.buf().duplicate());
			}
		}
		buffer.setAutoExpand(autoExpand);
		buffer.flip();
	}
}
