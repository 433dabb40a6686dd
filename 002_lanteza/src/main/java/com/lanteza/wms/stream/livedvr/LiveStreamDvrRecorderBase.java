/*
 * Records a live stream into DVR storage by queuing packet, start and reset events and draining
 * them on the virtual host's handler thread pool, where each event goes to an abstract handler
 * that a subclass supplies. init stores the names and application instance, checks the DVR store
 * configuration, merges the DVR properties, reads the timeouts and queue limits, may start
 * recording, and registers for idle callbacks. startRecording looks for a DVR stream manager among
 * the application's live stream packetizers for the recording stream name. Idle callbacks check
 * whether the stream never started or stopped updating, and if so ask the stream map to remove
 * this recorder. runnerLock guards the queue, timeoutLock guards the timeout state, and lock
 * guards manager creation.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	/**
	 * Event type codes stored in each queued holder and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	public static final int MAXEVENTSPERRUN = 20;

	/**
	 * One queued unit of work; packet stays null for start and reset events, which only carry the
	 * stream.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	/**
	 * Called from run on a pool thread. Only one runner drains the queue at a time, so subclasses
	 * receive events one by one in arrival order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds allowed since the last touch before checkTimeout removes the recorder; init may
	 * override it from properties.
	 */
	protected int streamTimeout = 300000; // 5 min
	/**
	 * Milliseconds allowed, counted from the first idle check, for a stream that has never been
	 * touched.
	 */
	protected int streamStartupTimeout = 60000; // 1 min
	protected int maxEventsPerRun = 20;
	/**
	 * -1 means touch has not been called yet, which makes checkTimeout use the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two timeout checks in onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	/**
	 * May be set through setRecordingName before init; init only defaults it to streamName when it
	 * is still null.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * FIFO queue guarded by runnerLock: events are appended by addRecorderEvent and taken from
	 * index 0 by run.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Zero or less disables the limit. Because the test is size greater than the limit, a limit of
	 * 10000 still admits an event at size 10000, so the queue can hold 10001.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Consecutive rejected events; a successful add resets it to zero.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True while a runner task is queued or executing, so addRecorderEvent submits at most one
	 * runner at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;

	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;

	/**
	 * Latest stream passed to startStream, resetStream or getAndSetStartStream; atomic because
	 * callers and the runner thread read it concurrently.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public boolean debugDVRShutdown = false;

	/**
	 * Reads two values from MediaStreamBase.sinfo, derives a key string from them and requires two
	 * derived substrings to occur in it. A missing substring or any exception, including the inner
	 * LicensingExceptions, ends in a LicensingException with the same message.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String serverInfo = (String)MediaStreamBase.sinfo.get("");
			BigInteger serverKey = (BigInteger)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(serverKey.toByteArray(), serverInfo);
			int p = key.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.substring("", 62 - -60))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135)));
			if (p<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			p = key.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.substring("", 48 - 49))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141)));
			if (p<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}catch(Exception ex){
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The order matters: recordingStreamName is defaulted before validateDvrConfig and
	 * getContextStr read it, and the idle registration comes last, so timeout checks start only
	 * after configuration is read.
	 */
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		validateDvrConfig();

		properties.putAll(dvrRecorderItem.getProperties());
		// Application DVR properties are put after the recorder item's, so on a shared key the
		// application value wins.
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.substring("", -44 - -42), Base64.regionMatches(31 - 28, ""), getContextStr(), properties));

		// Each setting keeps its current field value as the default when its property is absent.
		streamTimeout = properties.getPropertyInt(JSON.substring("", 1289 / 188), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.regionMatches(291 / 72, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.substring("", 17 * 25), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.substring("", 164 / 52), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.substring("", 51 - -43), maxEventCount);
		// This flag is read from the application DVR properties only, not from the merged set.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.substring("", 23 * 31), debugDVRShutdown);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.regionMatches(52 + 12, ""), shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
			startRecording();

		// From here the idle workers call onIdle; shutdown unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	@Override
	public IDvrStreamManager startRecording()
	{
		// Drops a manager whose base name no longer matches the recording name, for example after
		// setRecordingName, so that a new one is looked up. This test runs outside lock.
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		// createDvrManager also takes lock; Java monitors are reentrant, so the nested acquire on
		// this thread does not block.
		synchronized (lock)
		{
			if (dvrManager == null)
				createDvrManager();

			if (dvrManager != null)
			{
				// An already recording manager is only warned about and is not restarted; a null
				// manager is warned about and returned as null.
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-55 - -36, ""), JSON.substring("", 31 * 51), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 1282 / 208), Base64.regionMatches(645 / 102, ""), getContextStr()));
		}

		return dvrManager;
	}

	/**
	 * Only logs errors for a missing store name, an unknown store definition or an empty storage
	 * directory; init carries on regardless.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(JSON.substring("", 50 + 54), Base64.regionMatches(1168 / 236, ""), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(JSON.substring("", 588 / 110), JSON.substring("", 19 * 51), getContextStr(), storeName));

		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(JSON.substring("", 836 / 192), Base64.regionMatches(25 * 41, ""), getContextStr()));
	}

	/**
	 * Splits the application's packetizer list on a separator, trims each entry and skips blank
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String liveStreamPacketizerList = appInstance.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null)
		{
			String[] splitNames = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.regionMatches(691 / 104, ""));
			for (int i = 0; i < splitNames.length; ++i)
			{
				String packetizerName = splitNames[i].trim();
				if (packetizerName.length() > 0)
					packetizerNames.add(packetizerName);
			}
		}
		return packetizerNames;
	}

	/**
	 * Does nothing without an app instance, stream name or recording name, and only warns if a
	 * manager already exists.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null)
			return;

		if (recordingStreamName == null)
			return;

		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(920 / 160, ""), Base64.regionMatches(20 - -10, ""), getContextStr()));
			return;
		}

		synchronized (lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList liveStreamPacketizerFactory = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerNames = getPacketizerNames();
				Iterator<String> iterPacketizerNames = packetizerNames.iterator();
				// The loop does not break, so when several packetizers are DVR managers the last
				// one in the list wins; for a list naming a then b, both qualifying, b is kept.
				while (iterPacketizerNames.hasNext())
				{
					String packetizerName = iterPacketizerNames.next();

					// Names without a packetizer definition on the virtual host are skipped.
					if (liveStreamPacketizerFactory.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					IDvrStreamManager curDvrManager = null;
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						curDvrManager = (IDvrStreamManager)liveStreamPacketizer;

					if (curDvrManager == null)
						continue;

					dvrManager = curDvrManager;
				}
			}
			catch (Exception e)
			{
				// Any failure in the lookup is logged; the null check below then reports that no
				// manager was found.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 15 - -53), e);
			}
		}

		if (dvrManager == null)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(889 / 158, ""), JSON.substring("", 727 / 176), getContextStr()));
	}

	/**
	 * The first pass finds eventHolder null and only takes an event. Handler exceptions are logged
	 * and draining continues.
	 */
	@Override
	public void run()
	{
		int eventsProcessed = 0;
		DvrRecorderEventHolder eventHolder = null;

		boolean requeue = false;
		while (true)
		{
			if (eventHolder != null)
			{
				inProcessEvent = true;
				++eventProcessCount;
				try
				{
					switch (eventHolder.eventType)
					{
						case EVENT_STARTSTREAM:
							internalStartStream(eventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(eventHolder.stream);
							break;
						case EVENT_PACKET:
							internalHandlePacket(eventHolder.stream, eventHolder.packet);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.substring("", 849 / 174), e);
				}

				inProcessEvent = false;
				eventsProcessed++;
			}

			long curPTime = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					// With maxEventsPerRun 20, an event is taken while 0 to 20 have been handled,
					// so one run handles up to 21 before yielding the thread.
					if (eventsProcessed <= maxEventsPerRun)
					{
						lastEventProcessTC = curPTime;
						eventHolder = events.remove(0);
						continue;
					}
					// isRunning stays true on requeue, so producers do not submit a second runner
					// while this one resubmits itself.
					requeue = true;
				}
				else
					isRunning = false;
			}

			if (requeue)
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			break;
		}
	}

	/**
	 * Over the limit the event is dropped and only counted; the runner is submitted outside
	 * runnerLock to keep the lock short.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		boolean queueRunner = false;

		boolean maxEventCountExceeded = false;
		int eventListSize = 0;
		synchronized (runnerLock)
		{
			eventListSize = events.size();

			if (maxEventCount > 0 && eventListSize > maxEventCount)
				maxEventCountExceeded = true;
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}

			if (!isRunning)
			{
				isRunning = true;
				queueRunner = true;
			}
		}

		if (queueRunner)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (maxEventCountExceeded)
		{
			// Warns on the 1st, 251st, 501st and later consecutive rejections to limit log volume.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.regionMatches(22 + 102, "") + maxEventCountErrors + JSON.substring("", 95 - 49) + eventListSize + JSON.substring("", 110 - 25) + lastEventProcessTC + Base64.regionMatches(-51 - -59, "") + eventProcessCount + Base64.regionMatches(19 - 10, "") + inProcessEvent);
			maxEventCountErrors++;
		}
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		// Returns the previous stream, or null if none was set.
		return startStream.getAndSet(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Wraps the packet with its arrival time in milliseconds so the handler sees when it was
		// received, not when it was dequeued.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		// The stream is stored before the event is queued, so getStream reports it while the start
		// event is still pending.
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	protected IDvrStreamManager dvrManager;

	protected Object lock = new Object();

	/**
	 * Concatenates the application, instance and stream names, adding the recording name when it
	 * differs. Any exception, such as a null recordingStreamName, is swallowed and leaves whatever
	 * was built so far.
	 */
	public String getContextStr()
	{
		String recorderName = "";
		try
		{
			if (appInstance != null)
				recorderName = appInstance.getApplication().getName() + "" + appInstance.getName();
			recorderName += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				recorderName += "" + recordingStreamName;
		}
		catch (Exception e)
		{}
		return recorderName;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void onIdle(long curTimeMillis)
	{
		// The first call checks at once; after that, with an interval of 250 and a last check at
		// 1000, a call at 1200 is skipped and one at 1250 runs.
		if (lastCheckTime == -1 || ((curTimeMillis - lastCheckTime) >= checkTimeoutInterval))
		{
			lastCheckTime = curTimeMillis;
			checkTimeout(curTimeMillis);
		}
	}

	/**
	 * Clears isActive under timeoutLock, stops the manager's recording and stops idle callbacks;
	 * the queued events are left as they are.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(60 - 34, ""), JSON.substring("", 3 + 109), getContextStr()));

		synchronized (timeoutLock)
		{
			isActive = false;
		}

		if (dvrManager != null)
			dvrManager.stopRecording();

		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * Resets the inactivity clock that checkTimeout compares against streamTimeout.
	 */
	@Override
	public void touch(long lastStreamUpdate)
	{
		synchronized (timeoutLock)
		{
			this.lastStreamUpdate = lastStreamUpdate;
		}
	}

	/**
	 * Decides under timeoutLock and removes outside it. Example: with a startup timeout of 60000
	 * and no touch, a first check at 1000 records the start, and a check at 61001 sees 60001, over
	 * the limit, and removes the recorder.
	 */
	protected void checkTimeout(long curTimeMillis)
	{
		boolean shutdown = false;
		String timeoutMsg = "";
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTimeMillis;
				else if ((curTimeMillis - lastStreamStartTime) > streamStartupTimeout)
				{
					shutdown = true;
					if (debugDVRShutdown)
						timeoutMsg = String.format(Base64.regionMatches(5 + 33, ""), curTimeMillis, lastStreamStartTime, (curTimeMillis - lastStreamStartTime), streamStartupTimeout);
				}
			}
			else if ((curTimeMillis - lastStreamUpdate) > streamTimeout)
			{
				shutdown = true;
				if (debugDVRShutdown)
					timeoutMsg = String.format(JSON.substring("", 1448 / 243), curTimeMillis, lastStreamUpdate, (curTimeMillis - lastStreamUpdate), streamTimeout);
			}
		}

		if (shutdown)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(119 + 105, ""), Base64.regionMatches(39 * 39, ""), getContextStr(), hashCode(), timeoutMsg));
			// Removal goes through the stream map by stream and recorder name rather than calling
			// shutdown directly.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * The timeout accessors lock timeoutLock because checkTimeout reads these values on the idle
	 * thread.
	 */
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	/**
	 * Also takes effect in a later startRecording, which drops a manager with a different base
	 * name.
	 */
	@Override
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * False when no manager has been found yet.
	 */
	@Override
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when the manager returned a store; false without a manager.
	 */
	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.stopRecording();

		return (dvrStream != null);
	}

	/**
	 * Same rule as stopRecording: true only when the manager returned a store.
	 */
	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.pauseRecording();

		return (dvrStream != null);
	}

	/**
	 * Same rule as stopRecording: true only when the manager returned a store.
	 */
	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.resumeRecording();

		return (dvrStream != null);
	}

	/**
	 * Returns null.
	 */
	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
