package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its nDVR recorders on the handler thread pool, in the order
 * they arrive.
 */
public class LiveStreamDvrRunner implements Runnable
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
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		synchronized(lock)
		{
			dvrRecorders.clear();
			dvrRecorders.putAll(liveStreamDvrs);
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
			List<ILiveStreamDvrRecorder> recorders = null;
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
					recorders = new ArrayList<ILiveStreamDvrRecorder>(dvrRecorders.values());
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
				for (ILiveStreamDvrRecorder recorder : recorders)
				{
					if (recorder == null)
						continue;

					if (recorder.getAndSetStartStream(stream) != stream)
						recorder.startStream(stream);

					if (holder.type == COMMAND_PACKET)
					{
						recorder.touch(System.currentTimeMillis());
						recorder.handlePacket(stream, holder.packet);
					}
					else if (holder.type == COMMAND_RESETSTREAM)
					{
						recorder.resetStream(stream);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run["+stream.getContextStr()+"]: ", e);
			}
		}
	}
}
