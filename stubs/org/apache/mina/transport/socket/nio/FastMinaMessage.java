// Stub: replacement for the extended mina build's gathered message: the buffers of one response and their total size, carried as a ByteBuffer's extra.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
