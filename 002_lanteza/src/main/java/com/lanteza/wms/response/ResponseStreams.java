package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The client's playing streams that have media to send: output lets each one's player write
 * it on the stream's audio, video and data chunk streams.
 */
public class ResponseStreams
{
	private Set<IMediaStream> streams = new LinkedHashSet<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	/**
	 * Writes the pending streams' media; returns the number of bytes written.
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> toSend = null;
		synchronized (this)
		{
			toSend = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int ret = 0;
		for (IMediaStream stream : toSend)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				// bytes and messages written: audio, video, data
				long[] writeStats = new long[8];
				int size = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), writeStats);
				if (size > 0)
				{
					ret += size;
					client.incrementMediaOutBytes(size, writeStats[1] + writeStats[3] + writeStats[5]);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: ", e);
			}
		}
		return ret;
	}
}
