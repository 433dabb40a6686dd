/*
 * Keeps one recorder per application instance context and stream name, and ties each recorder to
 * the live stream it records. startRecording registers a recorder, attaches a StreamWatcher to the
 * application instance, and starts recording at once if the stream already exists. From then on
 * the watcher starts, switches or stops recorders as streams publish and unpublish. Only
 * stopRecording removes a recorder, so an unpublished stream's recorder stays registered for its
 * next publish. One lock guards the maps, while listener registration and recorder calls happen
 * outside it.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stream recorders of a vhost. A recorder starts at once when its stream is there and
 * otherwise when the stream is published; when the stream is unpublished the recorder stops and
 * waits for it to come back, until the recording is stopped.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> CLASS = LiveStreamRecordManager.class;

	private VHost vhost = null;
	/**
	 * Guards both recorders and watchers; it is never held while a recorder is called or a
	 * listener is added.
	 */
	private final Object lock = new Object();
	// application instance context -> stream name -> recorder
	private final Map<String, Map<String, StreamRecorder>> recorders = new HashMap<String, Map<String, StreamRecorder>>();
	// application instance contexts whose streams are watched
	private final Map<String, StreamWatcher> watchers = new HashMap<String, StreamWatcher>();

	/**
	 * Watches the streams of one application instance for the publish and unpublish of recorded stream names.
	 */
	private class StreamWatcher implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private final IApplicationInstance appInstance;
		/**
		 * The streams this watcher has added itself to as an action listener.
		 */
		private final Set<IMediaStream> streams = new HashSet<IMediaStream>();

		StreamWatcher(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		void watch(IMediaStream stream)
		{
			synchronized (streams)
			{
				// The set makes repeat calls for the same stream, from startRecording and from
				// onMediaStreamCreate, add the listener only once; the listener itself is added
				// outside the set lock.
				if (!streams.add(stream))
					return;
			}
			stream.addClientListener((IMediaStreamActionNotify)this);
		}

		@Override
		public void onMediaStreamCreate(IMediaStream stream)
		{
			watch(stream);
		}

		@Override
		public void onMediaStreamDestroy(IMediaStream stream)
		{
			boolean removed;
			synchronized (streams)
			{
				removed = streams.remove(stream);
			}
			// Removes the listener only from streams this watcher added it to.
			if (removed)
				stream.removeClientListener((IMediaStreamActionNotify)this);
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			StreamRecorder recorder = findRecorder(appInstance, streamName);
			if (recorder == null)
				return;
			IMediaStream current = recorder.getStream();
			// In state 2 with a different current stream, the recorder switches to the newly
			// published one. In state 2 on the same stream, or with no stream, it is left alone.
			// In any other state it takes the stream and starts.
			if (recorder.getRecorderState() == 2 && current != null && current != stream)
				recorder.switchRecorder(stream);
			else if (recorder.getRecorderState() != 2)
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			StreamRecorder recorder = findRecorder(appInstance, streamName);
			// An unpublish of another stream with the same name, such as one the recorder already
			// switched away from, is ignored; the recorder stays registered, so the next publish
			// starts it again.
			if (recorder == null || recorder.getStream() != stream)
				return;
			if (recorder.getRecorderState() == 2)
				recorder.stopRecorder();
		}

		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
			// playback does not concern recording
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
			// playback does not concern recording
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
			// playback does not concern recording
		}

		@Override
		public void onStop(IMediaStream stream)
		{
			// playback does not concern recording
		}
	}

	public LiveStreamRecordManager()
	{
	}

	@Override
	public void init(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Instances are keyed by their context string, so two instances with the same context share
	 * one entry.
	 */
	private static String getKey(IApplicationInstance appInstance)
	{
		return appInstance.getContextStr();
	}

	private StreamRecorder findRecorder(IApplicationInstance appInstance, String streamName)
	{
		if (appInstance == null || streamName == null)
			return null;
		synchronized (lock)
		{
			Map<String, StreamRecorder> map = recorders.get(getKey(appInstance));
			return map == null ? null : map.get(streamName);
		}
	}

	private StreamWatcher getWatcher(IApplicationInstance appInstance)
	{
		StreamWatcher watcher;
		boolean created = false;
		synchronized (lock)
		{
			watcher = watchers.get(getKey(appInstance));
			// A watcher stored for the same context but a different instance object is replaced,
			// so the new instance gets its own listener.
			if (watcher == null || watcher.appInstance != appInstance)
			{
				watcher = new StreamWatcher(appInstance);
				watchers.put(getKey(appInstance), watcher);
				created = true;
			}
		}
		// The listener is added outside the lock, and only for a newly created watcher, so each
		// watcher is registered once.
		if (created)
			appInstance.addMediaStreamListener(watcher);
		return watcher;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		if (appInstance == null || streamName == null)
			return;

		StreamRecorder oldRecorder;
		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, params);
		synchronized (lock)
		{
			Map<String, StreamRecorder> map = recorders.get(getKey(appInstance));
			if (map == null)
			{
				map = new LinkedHashMap<String, StreamRecorder>();
				recorders.put(getKey(appInstance), map);
			}
			// put returns the recorder previously stored under this name; it is stopped below,
			// after the lock is released.
			oldRecorder = map.put(streamName, recorder);
		}

		// a new start replaces the recording that runs under the name
		if (oldRecorder != null && oldRecorder.getRecorderState() == 2)
			oldRecorder.stopRecorder();

		WMSLoggerFactory.getLogger(CLASS).info("LiveStreamRecordManager.startRecording[" + (vhost == null ? "" : vhost.getName() + ":") + appInstance.getContextStr() + "/" + streamName + "]");

		// The watcher is attached before the recorder starts, so a publish after this point
		// reaches onPublish; createRecorder always runs before any startRecorder call.
		StreamWatcher watcher = getWatcher(appInstance);
		recorder.createRecorder();

		// If the stream does not exist yet, the recorder waits for the watcher's onPublish to
		// start it.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			watcher.watch(stream);
			recorder.setStream(stream);
			recorder.startRecorder();
		}
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		if (appInstance == null || streamName == null)
			return;

		StreamRecorder recorder = null;
		synchronized (lock)
		{
			Map<String, StreamRecorder> map = recorders.get(getKey(appInstance));
			if (map != null)
			{
				recorder = map.remove(streamName);
				// Dropping an emptied inner map keeps recorders free of contexts that have no
				// recordings.
				if (map.isEmpty())
					recorders.remove(getKey(appInstance));
			}
		}

		if (recorder == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("LiveStreamRecordManager.stopRecording[" + appInstance.getContextStr() + "/" + streamName + "]: no recorder");
			return;
		}
		WMSLoggerFactory.getLogger(CLASS).info("LiveStreamRecordManager.stopRecording[" + appInstance.getContextStr() + "/" + streamName + "]");
		// stopRecorder is called whatever the recorder's state, and the watcher keeps listening to
		// the instance's streams.
		recorder.stopRecorder();
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		StreamRecorder recorder = findRecorder(appInstance, streamName);
		if (recorder == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("LiveStreamRecordManager.splitRecording[" + (appInstance == null ? "" : appInstance.getContextStr()) + "/" + streamName + "]: no recorder");
			return;
		}
		recorder.splitRecorder();
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		return findRecorder(appInstance, streamName);
	}

	@Override
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		// Built from the copy made by getRecordersMap, so the list does not change when recordings
		// start or stop later.
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}

	/**
	 * A copy of the recorders of an application instance by stream name.
	 */
	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		Map<String, IStreamRecorder> result = new LinkedHashMap<String, IStreamRecorder>();
		if (appInstance == null)
			return result;
		// putAll runs under the lock and gives a snapshot ordered by when each name was first
		// started.
		synchronized (lock)
		{
			Map<String, StreamRecorder> map = recorders.get(getKey(appInstance));
			if (map != null)
				result.putAll(map);
		}
		return result;
	}
}
