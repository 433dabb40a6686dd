/*
 * Serializes the commands of one stream through a queue guarded by lock. handlePacket and
 * resetTimecodes append to it, and the first append while idle sets running and submits this
 * runnable to the pool, so at most one run is active or queued at a time. Each run takes commands
 * in arrival order and hands each one to every target in a snapshot of the target list through
 * handleCommand. After maxCycleCount commands, or on an empty queue, the run stops and submits
 * itself again if commands are still waiting.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands the packets of a live stream to its targets on the handler thread pool, in the order they
 * arrive. A run handles at most maxCycleCount commands and then schedules itself again.
 */
public abstract class LiveStreamRunnerBase<T> implements Runnable
{
	static public final int COMMAND_PACKET = 1;
	static public final int COMMAND_RESETSTREAM = 2;

	/**
	 * A queued command; packet stays null for a reset.
	 */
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
	protected IMediaStream stream = null;
	private List<T> targets = new ArrayList<T>();
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True from the submit of a run until a run ends with the queue empty; kept under lock, it
	 * stops a second run from being submitted for the same stream.
	 */
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	protected LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void setTargets(Collection<T> targets)
	{
		synchronized(lock)
		{
			this.targets.clear();
			this.targets.addAll(targets);
		}
	}

	/**
	 * Hands one command (COMMAND_PACKET with its packet, or COMMAND_RESETSTREAM) to one target.
	 */
	protected abstract void handleCommand(T target, int command, AMFPacket packet);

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
		// The pool is called after the lock is released, so the lock is not held while the task is
		// handed over.
		if (execute)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			List<T> currentTargets = null;
			boolean resched = false;
			boolean exit = false;
			synchronized(lock)
			{
				// Example: with maxCycleCount 20, passes 1 to 20 each handle a command and pass 21
				// exits, so 25 queued commands take two runs, 20 then 5.
				cycleCount++;
				if (cycleCount > maxCycleCount || packets.size() == 0)
					exit = true;
				else
				{
					holder = packets.remove(0);
					// Copied under the lock, so a setTargets during delivery changes only later
					// commands.
					currentTargets = new ArrayList<T>(targets);
				}

				if (exit)
				{
					running = false;
					// Commands can remain here only when the cycle limit ran out; running stays
					// true and a fresh run is submitted, so addCommand will not submit a second
					// one meanwhile.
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

			for (T target : currentTargets)
			{
				try
				{
					// A target that throws is logged and skipped; the other targets and later
					// commands still run.
					handleCommand(target, holder.type, holder.packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName()+".run["+stream.getContextStr()+"]: ", e);
				}
			}
		}
	}
}
