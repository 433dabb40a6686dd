/*
 * Keeps named stream name groups keyed by name and starts each one once its inputs are ready. init
 * copies the groups under the lock and initializes each one. It sends at once every non-empty
 * group whose readiness check is complete, and passes the rest to a daemon DelayStart thread. That
 * thread polls, sends groups as they complete, and after a timeout also sends groups that at least
 * have a bitrate. shutdown clears the thread's running flag and then shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	class DelayStart extends Thread
	{
		/**
		 * Set by init before start; the thread removes each group it sends and exits once the list
		 * is empty.
		 */
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int pollIntervalMillis = 75;
		/**
		 * Default only; init replaces it with the transcoder's stream name group delay start
		 * timeout.
		 */
		long delayTimeoutMillis = 5000L;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown; checked after each group and at the end of each pass, so the thread
		 * stops within one send or one poll interval.
		 */
		boolean running = true;

		public void run()
		{
			// A value of -1 means the timeout clock has not started yet.
			long waitIdleStartTimes = -1L;
			do
			{
				long ct = System.currentTimeMillis();

				// the timeout starts once the session has processed some audio and video
				if (waitIdleStartTimes < 0)
				{
					TranscoderSession ts = transcoder.getTranscodingSession();
					if (ts != null)
					{
						// Either test starts the clock: more than 2 audio and more than 2 video
						// packets, or more than 15 of either kind. An audio-only stream with 16
						// audio packets and 0 video starts it by the second test.
						if (ts.getMediaPacketsAudioProcessed() > 2 && ts.getMediaPacketsVideoProcessed() > 2)
						{
							waitIdleStartTimes = ct;
						}
						else if (ts.getMediaPacketsAudioProcessed() > 15 || ts.getMediaPacketsVideoProcessed() > 15)
						{
							waitIdleStartTimes = ct;
						}
					}
				}

				// The loop iterates over a copy so that removing sent groups from pendingGroups
				// does not break the iteration.
				List<TranscoderStreamNameGroup> pendingGroupsCopy = new ArrayList<TranscoderStreamNameGroup>();
				pendingGroupsCopy.addAll(pendingGroups);

				for (TranscoderStreamNameGroup streamNameGroup : pendingGroupsCopy)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					streamNameGroup.checkRediness(rediness);

					// With a 5000 ms timeout and the clock started at t=1000, an incomplete group
					// that has a bitrate is sent on the first pass after t=6000.
					if (rediness.isComplete() || (waitIdleStartTimes >= 0 && ct - waitIdleStartTimes > delayTimeoutMillis && rediness.hasBitrate()))
					{
						streamNameGroup.send(transcoder);
						pendingGroups.remove(streamNameGroup);
					}

					if (!running)
						break;
				}

				// Once timed out, the groups still pending (those without a bitrate) are logged
				// with their readiness and the thread ends without sending them.
				if (waitIdleStartTimes >= 0 && ct - waitIdleStartTimes > delayTimeoutMillis)
				{
					for (TranscoderStreamNameGroup streamNameGroup : pendingGroups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						streamNameGroup.checkRediness(rediness);

						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(-23 - 47, "") + transcoder.getContextStr() + JSON.substring("", 47 * 47) + streamNameGroup.getName() + Base64.regionMatches(41 * 23, "") + rediness + "");

					}
					break;
				}

				if (pendingGroups.size() <= 0 || !running)
					break;

				try
				{
					// Any exception from sleep is ignored and polling continues.
					Thread.sleep(pollIntervalMillis);
				}
				catch (Exception e)
				{
				}

			} while (running);

			delayStart = null;
		}
	};

	/**
	 * Shared with every added group through setLock, so groups and this container synchronize on
	 * one object.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();

	protected DelayStart delayStart = null;

	public TranscoderStreamNameGroups()
	{
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream source)
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			list.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> delayList = new ArrayList<TranscoderStreamNameGroup>();
		for (TranscoderStreamNameGroup sng : list)
		{
			sng.init(transcoder, source);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			sng.checkRediness(rediness);

			// Groups with no members are neither sent nor handed to the delay thread.
			if (sng.getMemberCount() > 0)
			{
				if (rediness.isComplete())
				{
					sng.send(transcoder);
				}
				else
				{
					delayList.add(sng);
				}
			}
		}

		if (delayList.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.regionMatches(22 + 24, "") + transcoder.getContextStr() + "");
			// Daemon, so the polling thread does not keep the JVM alive.
			delayStart.setDaemon(true);
			delayStart.pendingGroups = delayList;
			delayStart.delayTimeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			list.addAll(members.values());
		}
		
		for (TranscoderStreamNameGroup sg : list)
			sg.shutdown(transcoder);
	}

	/**
	 * A group with the same name replaces the earlier entry.
	 */
	public void addNameGroup(TranscoderStreamNameGroup newNG)
	{
		synchronized (lock)
		{
			members.put(newNG.getName(), newNG);
			newNG.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup oldNG)
	{
		synchronized (lock)
		{
			return members.remove(oldNG.getName());
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(String oldName)
	{
		synchronized (lock)
		{
			return members.remove(oldName);
		}
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized (lock)
		{
			return members.get(name);
		}
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> list = new HashSet<String>();
		synchronized (lock)
		{
			list.addAll(members.keySet());
		}
		return list;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate without holding the lock.
	 */
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			list.addAll(members.values());
		}
		return list;
	}

}
