/*
 * Drives a recorder on its own thread: work() then a 50 ms sleep, repeated until quit() or an
 * interrupt, followed by one workStop().
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread that keeps a live stream recorder writing: it calls the recorder's work() until
 * quit() and then its workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
		setName("LiveStreamRecorderWorker-" + getId());
	}

	@Override
	public synchronized void start()
	{
		// running is set before the thread starts, so running() is already true when start()
		// returns.
		running = true;
		super.start();
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				// Checking quit again skips the sleep when quit() was called during work().
				if (quit)
					break;
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the loop just as quit does, and workStop still runs.
					break;
				}
			}
			recorder.workStop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: ", e);
		}
		finally
		{
			running = false;
		}
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}
}
