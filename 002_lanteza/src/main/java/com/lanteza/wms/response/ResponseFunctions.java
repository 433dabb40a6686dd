package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to a client or over a net connection, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	/**
	 * Writes the waiting messages (up to and including one marked doBreak); returns the number
	 * of bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized (this)
		{
			while (!functions.isEmpty())
			{
				ResponseFunction function = functions.remove(0);
				toSend.add(function);
				if (function.doBreak)
					break;
			}
		}

		int ret = 0;
		for (ResponseFunction function : toSend)
			ret += function.write(out, chunkSize);
		return ret;
	}
}
