/*
 * Abstract base for live packetizers that turns every handlePacket, startStream and resetStream
 * call into a queued event, so a subclass's internal handlers run one at a time on the virtual
 * host's handler thread pool. addPacketizerEvent appends to the queue under runnerLock and
 * schedules run() when no runner is active, and run() drains the queue and reschedules itself
 * after a batch. init merges configuration and registers with the idle workers, whose onIdle
 * callbacks drive checkTimeout. checkTimeout removes the packetizer from the application's streams
 * when touch() stops arriving, with the timeout state guarded by timeoutLock. Subclasses can also
 * set up a live caption provider.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * Event type codes that run() dispatches to internalHandlePacket, internalStartStream and
	 * internalResetStream respectively.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	/**
	 * Default batch limit for one run() pass; with 20, up to 21 events are handled before the
	 * runner resubmits itself, because the count is checked before each removal.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
 	/**
 	 * Default time allowed between touch() calls, compared against the timeElapsed values passed
 	 * to touch and onIdle.
 	 */
 	public static final int DEFAULT_STREAMTIMEOUT = 40000;
 	
 	/**
 	 * One queued call; packet stays null for start and reset events.
 	 */
 	class PacketizerEventHolder
	{
		int type = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet) 
		{
			this.type = type;
			this.stream = stream;	
			this.packet = packet;
		}

		public PacketizerEventHolder(int type, IMediaStream stream) 
		{
			this.type = type;
			this.stream = stream;	
		}
	}

	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Set when the field is initialised, so it defaults to 40000<<1 = 80000 even if init later
	 * reads a different streamTimeout.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Starts at -1, meaning no touch() yet, which makes checkTimeout use the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Recorded by the first checkTimeout call made before any touch(); -1 until then.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap between two timeout checks in onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	/**
	 * FIFO queue of pending events; accessed only under runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a runner is submitted until run() finds the queue empty, so at most one
	 * runner drains the queue at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	/**
	 * Queue cap; a value of 0 or below disables the limit.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Number of events dropped since the last accepted one; it throttles the overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	/**
	 * Together with eventProcessCount and inProcessEvent, reported in the overflow warning to show
	 * whether the runner is stuck.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
    protected ILiveTimedTextProvider liveTimedTextProvider = null;
    /**
     * Taken from the JVM default locale when the object is created, unless a text rendition
     * supplies languages.
     */
    protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
    protected String captionIngestType = Base64.regionMatches(499 / 102, "");
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;
	
	/**
	 * Item properties are copied first and application properties second, so on a duplicate key
	 * the application value replaces the item's. Each tuning value then falls back to the current
	 * field value when its property is absent. Registering with the idle workers starts the onIdle
	 * calls, and shutdown reverses that.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = this.liveStreamPacketizerItem.isRepeater();
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		this.streamTimeout = properties.getPropertyInt(Base64.regionMatches(46 - 63, ""), this.streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(Base64.regionMatches(-29 - -8, ""), this.streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt(Base64.regionMatches(48 - -22, ""), this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(JSON.substring("", 26 + 96), this.maxEventsPerRun);
		this.maxEventCount = properties.getPropertyInt(Base64.regionMatches(37 + 36, ""), this.maxEventCount);
				
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * The loop exits only through the break: it takes the next event under the lock, then handles
	 * it outside the lock so producers are not blocked. A handler exception is logged and does not
	 * stop the drain. When the batch limit is reached, isRunning stays true, so addPacketizerEvent
	 * will not start a second runner while this one resubmits itself.
	 */
	@Override
	public void run()
	{
		int eventCount = 0;
		boolean reschedule = false;
		
		PacketizerEventHolder evt = null;
		
		while(evt != null || true)
		{
			if (evt != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(evt.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(evt.stream, evt.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(evt.stream); 
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(evt.stream); 
							break;
					}										
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.regionMatches(1324 / 227, ""), e);
				}
				inProcessEvent = false;
				eventCount++;
			}
			
			long curTime = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					if (eventCount <= maxEventsPerRun)
					{
						lastEventProcessTC = curTime;
						evt = events.remove(0);
						continue;
					}
					reschedule = true;
				}
				else
					isRunning = false; 
			}
			
			// too many events handled in this run: continue on another pool thread
			if (reschedule)
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			
			break;
		}
	}

	/**
	 * When the queue already holds more than maxEventCount entries, the event is dropped rather
	 * than queued. With 10000 the queue can reach 10001 entries, because a size of exactly 10000
	 * still accepts the event. The runner is submitted outside the lock. The warning is logged on
	 * drop counts 0, 250, 500 and so on.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder evt)
	{
		boolean showMaxWarning = false;
		
		int startRunner = 0;
		int qCount = 0;
		synchronized(runnerLock)
		{
			qCount = events.size();
			
			if (maxEventCount > 0 && (qCount > maxEventCount))
				showMaxWarning = true;
			else
			{
				events.add(evt);
				maxEventCountErrors  = 0;
			}
			
			if (!isRunning)
			{
				startRunner = 1;
				isRunning = true;
			}
		}
		
		if (startRunner == 1)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (showMaxWarning)
		{
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.regionMatches(21 + 8, "")+maxEventCountErrors+Base64.regionMatches(46 - -46, "")+qCount+Base64.regionMatches(42 + 15, "")+lastEventProcessTC+Base64.regionMatches(45 * 55, "")+eventProcessCount+Base64.regionMatches(889 / 131, "")+inProcessEvent);
			maxEventCountErrors++;
		}
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		PacketizerEventHolder evt = new PacketizerEventHolder(EVENT_PACKET, stream, packet);
		addPacketizerEvent(evt);
	}
	
	/**
	 * Atomically swaps in the new start stream and returns the previous one, or null on the first
	 * call.
	 */
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	public abstract void internalStartStream(IMediaStream stream);

	@Override
	public void startStream(IMediaStream stream)
	{
		PacketizerEventHolder evt = new PacketizerEventHolder(EVENT_STARTSTREAM, stream);
		addPacketizerEvent(evt);
	}
	

	public abstract void internalResetStream(IMediaStream stream);

	@Override
	public void resetStream(IMediaStream stream)
	{
		PacketizerEventHolder evt = new PacketizerEventHolder(EVENT_RESETSTREAM, stream);
		addPacketizerEvent(evt);
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Joins the application name, instance name and stream name with no separator; without an
	 * application instance it falls back to the stream name or "".
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return contextStr;
	}
	

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * The first call always checks; after that, with an interval of 250, a check at elapsed 1000
	 * makes the next one wait until elapsed 1250 or later.
	 */
	@Override
	public void onIdle(long timeElapsed)
	{
		if (lastCheckTime == -1 || timeElapsed-lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = timeElapsed;
			checkTimeout(timeElapsed);
		}
	}

	/**
	 * Only marks the packetizer inactive and stops idle callbacks; queued events and a running
	 * runner are left as they are.
	 */
	@Override
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	@Override
	public void touch(long timeElapsed)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate  = timeElapsed; 
		}
	}
	/**
	 * Repeaters and repeater edges never time out. Before the first touch, the first check records
	 * a start time. For example, starting at 1000 with a startup timeout of 80000, the timeout
	 * fires at the first check after 81000. After a touch, it fires once elapsed minus
	 * lastStreamUpdate exceeds streamTimeout. Removal happens outside the lock.
	 */
	protected void checkTimeout(long timeElapsed)
	{
		boolean doTimeout = false;
		if (this.isRepeater)
			return;
		if (this.isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			if (this.lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = timeElapsed;
				else if (timeElapsed-lastStreamStartTime > streamStartupTimeout)
					doTimeout = true;
			}
			else if (timeElapsed-this.lastStreamUpdate > streamTimeout)
				doTimeout = true;
		}
		
		if (doTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * Default does nothing and leaves the list unchanged; repeater-capable subclasses override it
	 * and the SanJose variant below.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long lastSequenceId)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemListSanJose, long lastSequenceId)
	{
	}
	
	/**
	 * -1 signals that this packetizer keeps no repeater sequence.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	@Override
	public int getLiveStreamPacketizerId() 
	{
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) 
	{
		this.id = id;
	}

	@Override
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge) 
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	@Override
	public boolean isPacketizeAudio() 
	{
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	@Override
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
    
	
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}
	
	/**
	 * Starts from the instance defaults. When stream-name groups are on and a text rendition with
	 * properties exists, the ingest type is read from a rendition property and the languages from
	 * the rendition's language. A provider is created only when a provider item is found and the
	 * languages parse to a non-empty list; an empty list only logs a warning, and a missing item
	 * leaves the provider null.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		String captionIngestTypeToUse = captionIngestType;
		String defaultLanguagesToUse = captionDefaultLanguages;
		
		if (captionUseStreamNameGroups)
		{
			MediaListRendition textRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (textRendition != null)
			{
			    WMSProperties props = textRendition.getProperties();
			    
			    if (props != null)
			    {
			        captionIngestTypeToUse = props.getPropertyStr(Base64.regionMatches(568 / 170, ""), captionIngestTypeToUse);
			        defaultLanguagesToUse = textRendition.getLanguage();
			    }
			}
		}
		
		LiveTimedTextProviderItem item = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, captionIngestTypeToUse, captionUseStreamNameGroups);
		if (item != null)
		{
			ArrayList<String> defaultLanguages = MediaListRendition.parseCommaSeparatedLanguages(defaultLanguagesToUse);
			if (defaultLanguages != null && !defaultLanguages.isEmpty())
			{
				this.liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), item);
				this.liveTimedTextProvider.setExpectedLanguages(defaultLanguages);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(3 * 15, ""), JSON.substring("", -42 - 31), appInstance.getContextStr(), captionIngestTypeToUse));
			}
		}
	}
	
	/**
	 * Scans the application's module items for one whose base class equals a fixed class name,
	 * stopping at the first match.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		for (ModuleItem moduleItem : (Collection<ModuleItem>)appInstance.getModuleList().getModuleItems().values())
		{
			if (Base64.regionMatches(14 + 108, "").equals(moduleItem.getBaseClass()))
				return true;
		}
		
		return false;
	}
}
