package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its live stream packetizers (HLS, HDS, DASH, Smooth) on the
 * handler thread pool, in the order they arrive.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	static public final int COMMAND_PACKET = 1;
	static public final int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		AMFPacket packet = null;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
	}

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * @param liveStreamPacketizers the packetizer names (keys) to feed; each packetizer is looked up
	 * (and created) in the stream map when packets come
	 */
	public void setLiveStreamPacketizers(Map<String, ?> liveStreamPacketizers)
	{
		synchronized(lock)
		{
			packetizerNames.clear();
			packetizerNames.addAll(liveStreamPacketizers.keySet());
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		addCommand(new PacketHolder(packet));
	}

	public void resetTimecodes()
	{
		addCommand(new PacketHolder(COMMAND_RESETSTREAM));
	}

	private final void addCommand(PacketHolder holder)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(holder);
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			List<String> names = null;
			boolean resched = false;
			boolean exit = false;
			synchronized(lock)
			{
				cycleCount++;
				if (cycleCount > maxCycleCount || packets.size() == 0)
					exit = true;
				else
				{
					holder = packets.remove(0);
					names = new ArrayList<String>(packetizerNames);
				}

				if (exit)
				{
					running = false;
					if (packets.size() > 0)
					{
						running = true;
						resched = true;
					}
				}
			}
			if (resched)
				threadPool.execute(this);
			if (exit)
				break;

			try
			{
				String streamName = stream.getName();
				MediaStreamMap streams = stream.getStreams();
				for (String name : names)
				{
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, name, true);
					if (packetizer == null)
						continue;

					if (packetizer.getAndSetStartStream(stream) != stream)
						packetizer.startStream(stream);

					if (holder.type == COMMAND_PACKET)
					{
						packetizer.touch(System.currentTimeMillis());
						packetizer.handlePacket(stream, holder.packet);
					}
					else if (holder.type == COMMAND_RESETSTREAM)
					{
						packetizer.resetStream(stream);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run["+stream.getContextStr()+"]: ", e);
			}
		}
	}
}
