/*
 * Holds the per-connection state of one client of a virtual host: reassembly state for incoming
 * chunks, per-stream response AMFObj slots, queued response functions, the play, publish and
 * registered stream lists, shared-object membership and media-caster subscriptions. Incoming
 * request buffers are queued by addRequestData, which starts the ClientWorker on the vhost thread
 * pool when it is not already running; the worker drains them through getNextRequestData, and both
 * use the worker's monitor. Outgoing calls, pings and stream-stop events are not written here;
 * they are appended as ResponseFunction objects to the respFunctions list. The accept, reject and
 * redirect methods only record a flag, a response object and attributes for later use. Teardown
 * goes through shutdownClientInternal, which stops the worker first and then releases
 * subscriptions, the RTP stream, open streams and shared objects before detaching the IoSession.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most list and map getters below return the live internal collections, not copies, so callers
 * read and change the same objects this class uses.
 */
public class Client implements IClient {

	/**
	 * Step by which nextConfirmBytesReceived advances: starting at 625500, one call to
	 * incrementNextConfirmBytesReceived moves it to 1251000.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * This default and the three below are returned only when neither an application instance nor
	 * a vhost is set; otherwise the matching getter asks those first.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;      // default validation frequency
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;    // default maximum pending write bytes
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024; // default maximum pending read bytes
	public static final int MAXIMUMSETBUFFERTIME = 0;    	 // default maximum buffer time
	
	/**
	 * The send chunk size starts at SMALLCHUNKSIZE; setSendChunkSize can change it later.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Per-stream-name subscription record: refCount counts fcSubscribe calls that acquired an
	 * item, and items keeps the acquired MediaCasterStreamItem objects in order so that
	 * fcUnSubscribe releases the oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	private String flashVer = JSON.substring("", 769 / 120);
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Keyed by chunk stream id, as addPartialFunction names its key; setPartialFunctions merges
	 * into this map and does not replace it.
	 */
	private Map<Integer, RequestFunction> partialFunctions;
	private int responseIndex = 0;
	private int lastRequestType = 0;
	private ResponseFunctions respFunctions;
	private ResponseStreams respStreams;
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Maps each play stream to the first of its three consecutive slots in respAMFObjs; a stream
	 * that has no entry has no slots.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes;
	/**
	 * Slots 0 to 4 are fixed and created by the constructor; from index 5 on, each play stream
	 * owns a group of three slots (data, audio, video).
	 */
	private List<AMFObj> respAMFObjs;
	private List<AMFObj> reqAMFObjs;
	/**
	 * sendLock guards sendingData, which canSendData uses as a test-and-set flag and doneSendData
	 * clears.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	/**
	 * Reassembly state for a partially received chunk: the bytes kept so far, how many are still
	 * missing, and the chunk stream id, where -1 means none.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	private byte lastHandshakeByte = (byte)0x0;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = JSON.substring("", 107 - 55);
	/**
	 * These five caches are tri-state: 0 means not yet computed, 1 means true and -1 means false.
	 */
	private int h264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int liveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	private IApplicationInstance appInstance = null;
	/**
	 * touchTime is read and written only under touchLock, so a reader on another thread sees the
	 * latest value.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private String ip = JSON.substring("", 557 / 118);
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * immediateIdle is read and written only under immediateIdleLock; clearImmediateIdle reads and
	 * resets it in one step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * Count of outstanding IO waits and the time the current wait began; waitingSince is -1 until
	 * isWaitingForIO first sees a nonzero count.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so that getRTPStream and setRTPStream can run on different
	 * threads without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>();
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private IVHost vhost = null;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily under fcSubscribeLock by the first fcSubscribe call that acquires an item.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = true;
	
	/**
	 * Allocates the per-client collections, creates the ClientWorker bound to this client and
	 * vhost, and records connectTime, which ping and checkPingTimeout use as their time origin.
	 */
	public Client(IVHost vhost, int clientId)
	{
		partialFunctions = new HashMap<Integer, RequestFunction>();
		respFunctions = new ResponseFunctions();
		respStreams = new ResponseStreams();
		respAFMIndexes = new HashMap<IMediaStream, Integer>();
		respAMFObjs = new ArrayList<AMFObj>();
		reqAMFObjs = new ArrayList<AMFObj>();
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(vhost, this);
		this.connectTime = System.currentTimeMillis();

		this.idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);

		// Fills indexes 0 to 4 of both lists with null, so index-based set calls on those slots
		// work and allocateRespAMFObjs can start its search at 5.
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// Only response slots 3 and 4 get objects here; the request slots are left null.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Only the vhost and the idle frequency it supplies are replaced; the application instance,
	 * streams and queued work stay as they are.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the application instance before handing this client to initClient, so getAppInstance
	 * already returns it while initClient runs.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the ClientWorker to finish by polling every 100 ms; once count passes 100 (about
	 * 10 seconds) it logs the worker thread's stack at debug level, interrupts that thread and
	 * returns without waiting any longer.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker != null)
		{
			int count = 0;
			
			// Synchronizes on the same monitor as addRequestData, so the worker cannot be started
			// between reading isRunning and reading the thread.
			synchronized(clientWorker)
			{
				boolean isRunning = clientWorker.isRunning();
				Thread t = clientWorker.getThread();
		
				// A worker marked running but with no thread has nothing to wait for, so the flag
				// is cleared and the method returns at once.
				if (isRunning && t == null)
				{
					// marked running without a thread: just clear the flag
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches(20-60, "")+getClientId());		
					clientWorker.setRunning(false);
					return;
				}
			}

			while(clientWorker.isRunning())
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 11 - (-49)),e);
				}

				// The counter only rises while the worker is still running, so this branch runs at
				// most once per call.
				if (++count > 100)
				{			
					Thread t = clientWorker.getThread();
					if (t != null)
					{
						WMSLoggerFactory.getLogger(Client.class).debug(JSON.substring("", 50 + 114)+getClientId());
						StackTraceElement elems[] = t.getStackTrace();
						if (elems != null)
						{
							for (int i=0; i < elems.length ; i++)
							{
								WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches(-53-(-6), "")+elems[i].getClassName()+""+elems[i].getMethodName()+JSON.substring("", -61 - 34)+elems[i].getLineNumber());
							}
						}
						try
						{
							t.interrupt();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 481),e);
						}
					}
					else
					{
 					    WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches(-65-32, "")+getClientId());		
					}
					return;
				}
			}
		}
	}
	
	
	/**
	 * Order matters: the worker is stopped first so that no queued request is processed while
	 * subscriptions, streams and shared objects are being released.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		fcUnSubscribeAll();
		releaseRTPStream();
		
		removeOpenStreams();
		
		// Writes an info log entry for this client with status 200 and the client id as its value.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.substring("", 1030 / 233), "", 200, getClientId()+"");
		
		removeFromSharedObjects();
		
		if (appInstance != null)
			appInstance.shutdownClient(this);

		// Marks the client disconnected and drops any still-queued response functions, so nothing
		// further is sent for it.
		connected = false;
		respFunctions.clear();

		// Write listeners are removed before the session reference is dropped, so later writes on
		// that session no longer call back into this client.
		if (ioSession != null)
			ioSession.clearWriteListeners();

		ioSession = null;
	}
	
	/**
	 * Does not close anything itself; it only queues a ResponseFunction with an empty byte body on
	 * respFunctions.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] body = new byte[]{};
		ResponseFunction responeFunction = new ResponseFunction(this);
		responeFunction.addBytes(body);
		getRespFunctions().add(responeFunction);
	}
	
	@Override
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		synchronized(touchLock)
		{
			return(touchTime);
		}
	}
	
	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	@Override
	public boolean isConnected()
	{
		return(connected);
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendingData = false;
		}
	}
	
	/**
	 * Test-and-set: only one caller gets true until doneSendData is called, so a caller that gets
	 * true must always call doneSendData, or every later call returns false.
	 */
	public boolean canSendData()
	{
		synchronized(sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				return(true);
			}
		}
		return(false);
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return(leftOverData);
	}
	
	@NoMBean
	public int getLeftOverMissing()
	{
		return(leftOverMissing);
	}
	
	@NoMBean
	public int getLeftOverCID()
	{
		return(leftOverCID);
	}
	
	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}
	
	/**
	 * Same as the five-argument form with nothing missing, and it leaves leftOverCID unchanged.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int start, int count)
	{
		setLeftOverData(leftOverData, start, count, 0);
	}

	/**
	 * Copies count bytes starting at start into a new array, so the caller may reuse its buffer:
	 * start 10 and count 4 keep bytes 10 to 13. A null source keeps the previously stored bytes
	 * but still overwrites leftOverMissing.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int start, int count, int leftOverMissing)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[count];
			System.arraycopy(leftOverData, start, this.leftOverData, 0, count);
		}
		this.leftOverMissing = leftOverMissing;
	}

	/**
	 * Like the four-argument form, but leftOverCID is set even when the source array is null.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int start, int count, int leftOverMissing, int leftOverCID)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[count];
			System.arraycopy(leftOverData, start, this.leftOverData, 0, count);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Restores the empty state, for which isLeftOverData returns false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}
	
	/**
	 * True when bytes are kept or a chunk stream id is set, so a recorded id alone counts as
	 * left-over data.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return(leftOverData != null || leftOverCID >= 0);
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return(reqAMFObjs);
	}
	
	/**
	 * The receive chunk size starts at 128 bytes until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	public int getReceiveChunkSize()
	{
		return(receiveChunkSize);
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	private int sendChunkSize = SMALLCHUNKSIZE;
	public int getSendChunkSize()
	{
		return(sendChunkSize);
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return(properties);
	}

	/**
	 * Control AMFObj at index 5, kept apart from respAMFObjs; setObjectEncoding updates it
	 * together with the response slots.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	
	@NoMBean
	public int getResponseIndex()
	{
		return(responseIndex);
	}
	
	/**
	 * Post-increment: when the index is 0 this returns 0 and leaves the index at 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int tmp = responseIndex;
		responseIndex++;
		return(tmp);
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return(lastRequestType);
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter lastTotalIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Snapshots the running totals, adds to ioPerf the difference between this snapshot and the
	 * one kept from the previous call, then keeps the new snapshot; the total counter itself is
	 * returned.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter cloneIOPerf = totalIOPerformance.clone();

		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformance);
		lastTotalIOPerformance = cloneIOPerf;
		return(totalIOPerformance);
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so two consumers can each collect deltas
	 * without moving each other's starting point.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter cloneIOPerf = totalIOPerformance.clone();

		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformance2);
		lastTotalIOPerformance2 = cloneIOPerf;
		return(totalIOPerformance);
	}

	public long getTotalInBytes()
	{
		return(totalIOPerformance.getMessagesInBytes());
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return(totalIOPerformance);
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return(mediaIOPerformance);
	}
	
	@NoMBean
	public long incrementTotalInBytes(long incBytes)
	{
		return(totalIOPerformance.incrementMessagesIn(incBytes));
	}

	@NoMBean
	public long incrementTotalOutBytes(long incBytes)
	{
		return(totalIOPerformance.incrementMessagesOut(incBytes));
	}

	@NoMBean
	public long incrementMediaOutBytes(long incBytes, long incMessages)
	{
		return(mediaIOPerformance.incrementMessagesOut(incBytes, incMessages));
	}

	@NoMBean
	public long incrementMediaLossBytes(long incBytes, long incMessages)
	{
		return(mediaIOPerformance.incrementMessagesLoss(incBytes, incMessages));
	}

	@NoMBean
	public long incrementTotalLossBytes(long incBytes, long incMessages)
	{
		return(totalIOPerformance.incrementMessagesLoss(incBytes, incMessages));
	}

	// for confirm data
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	
	@NoMBean
	public long incrementMediaInBytes(long incBytes)
	{
		return(mediaIOPerformance.incrementMessagesIn(incBytes));
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return(nextConfirmBytesReceived);
	}
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		 nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		 return(nextConfirmBytesReceived);
	}

	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return(this.appInstance);
	}
	
	/**
	 * Requires init or setAppInstance to have run first; with a null appInstance this throws
	 * NullPointerException.
	 */
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return(this.appInstance.getApplication());
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Finds the first free group of three slots from index 5 up, or appends a new group. Trace:
	 * with five slots the loop does not run, i stays 5, three nulls bring the size to 8 and slots
	 * 5 to 7 are filled; a second stream then finds slot 5 taken and gets 8 to 10. After the first
	 * stream is released, a third stream reuses 5.
	 */
	@SuppressWarnings("boxing")
	private final void allocateRespAMFObjs(IMediaStream stream)
	{
		// A stream that already has slots keeps them, so repeated additions of the same stream do
		// not allocate twice.
		if (respAFMIndexes.containsKey(stream))
			return;

		int i=0;
		boolean isFound = false;
		// each stream uses three consecutive slots (data, audio, video) starting at index 5
		for(i=5; i<=respAMFObjs.size()-3; i=i+3)
		{
			if (null == respAMFObjs.get(i))
			{
				isFound = true;
				break;
			}
		}
		
		if (!isFound)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		respAFMIndexes.put(stream, i);
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1, objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2, objectEncoding));
	}
	
	/**
	 * Nulls the stream's three slots so the group can be reused, but the list never shrinks; the
	 * map entry is removed even when no slots were found.
	 */
	private final void releaseRespAMFObjs(IMediaStream stream)
	{
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
			{
				respAMFObjs.set(i, null);
				respAMFObjs.set(i+1, null);
				respAMFObjs.set(i+2, null);
			}
			respAFMIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 41 * 15),e);
		}
	}
	
	/**
	 * Returns the first slot of the stream's group, or -1 when the stream has none; the audio and
	 * video getters add 1 and 2 to it.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int i = -1;
		
		try
		{
			Integer j = respAFMIndexes.get(stream);
			if (j != null)
				i = j.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(38 + 20, ""),e);
		}

		return(i);
	}

	/**
	 * Returns null for a stream that has no slots or whose slots were released.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", -59 - (-58)),e);
		}
		return(amfObj);
	}
	
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 57 * 47),e);
		}
		return(amfObj);
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				amfObj = respAMFObjs.get(i+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 197 / 34),e);
		}
		return(amfObj);
	}

	@Override
	public int getPlayStreamCount()
	{
		synchronized (playStreams)
		{
			return (playStreams.size());
		}
	}

	@Override
	public int getPublishStreamCount()
	{
		synchronized (publishStreams)
		{
			return (publishStreams.size());
		}
	}

	/**
	 * The stream is added and its slots allocated under the same lock; the list may hold the same
	 * stream twice, while its slots are only allocated once.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateRespAMFObjs(stream);
		}
	}
	
	/**
	 * Each publish stream is cast to MediaStream, so every entry in publishStreams must be a
	 * MediaStream instance.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for(IMediaStream publishStream : publishStreams)
				{
					((MediaStream)publishStream).processSendDirectMessages();
				}
			}
		}
	}
	
	/**
	 * Runs play on each play stream's player while holding the list lock; a stream whose player
	 * reports that it sent data is added to respStreams, and streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int numStreams = 0;
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				for(IMediaStream playStream : playStreams)
				{
					boolean hasSentData = false;
					IMediaStreamPlay player = playStream.getPlayer();
					if (player != null)
						hasSentData = player.play();

					if (hasSentData)
						respStreams.addStreamResponse(playStream);
				}
			}
		}
		return(numStreams);
	}
	
	/**
	 * Removes the first occurrence only, but releases the stream's response slots even when the
	 * stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int i = playStreams.indexOf(stream);
				if (i >= 0)
					playStreams.remove(i);
				
				releaseRespAMFObjs(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 12 + 22),e);
		}
	}
	
	@Override
	@NoMBean
	public List getPlayStreams()
	{
		return(playStreams);
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			this.publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", -16 - (-8)),e);
		}
	}
	
	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return(publishStreams);
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return(respAMFObjs);
	}
	
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return(respFunctions);
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return(respStreams);
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return(partialFunctions);
	}

	/**
	 * Merges the given entries into the existing map, so earlier entries under other keys are
	 * kept.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer chunkStreamId, RequestFunction reqFunction)
	{
		partialFunctions.put(chunkStreamId, reqFunction);
	}

	// for ClientWorker
	private List<RequestData> requestDataList;
	private ClientWorker clientWorker = null;
	
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(clientWorker)
		{
			return(requestDataList.size());
		}
	}
	
	/**
	 * Queues the request and, when the worker is idle, marks it running before submitting it to
	 * the vhost thread pool; doing both under the monitor keeps a second caller from submitting
	 * the worker twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer inBuffer, int numBytes, int lastRequestType, List respAMFObjs)
	{
		synchronized(clientWorker)
		{
			requestDataList.add(new RequestData(inBuffer, numBytes, lastRequestType, respAMFObjs));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();

				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Takes requests in arrival order and returns null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		synchronized(clientWorker)
		{
			if (requestDataList.size() > 0)
				requestData = requestDataList.remove(0);
		}
		return(requestData);
	}
	
	/**
	 * Shuts the RTP stream down under its own stream lock and then clears the reference, so a
	 * second call finds null and does nothing.
	 */
	private final void releaseRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	@Override
	public String getFlashVer()
	{
		return(flashVer);
	}
	
	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	@NoMBean
	public int getHandshake()
	{
		return(handshake);
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@NoMBean
	public int getDebugDumpData()
	{
		return(debugDumpData);
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return(lastHandshakeByte);
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@Override
	public String getStreamType()
	{
		return(streamType);
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return(acceptConnection);
	}
	
	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String message)
	{
		acceptConnection(new AMFDataItem(message));
	}

	/**
	 * Passing null clears any earlier response object, unlike the reject and redirect forms, which
	 * keep it.
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData responseObj)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = responseObj;
	}

	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String message)
	{
		rejectConnection(null, new AMFDataItem(message));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData responseObj)
	{
		rejectConnection(null, responseObj);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, String message)
	{
		rejectConnection(description, new AMFDataItem(message));
	}

	/**
	 * A null response object or description leaves the earlier value in place, so only the accept
	 * flag is sure to change.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData responseObj)
	{
		this.acceptConnection = false;

		if (responseObj != null)
			this.acceptConnectionObj = responseObj;
		
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@Override
	@NoMBean
	public void redirectConnection(String destination)
	{
		redirectConnection(destination, null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String destination, String description)
	{
		redirectConnection(destination, description, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String destination, String description, String message)
	{
		redirectConnection(destination, description, new AMFDataItem(message));
	}

	/**
	 * Rejects the connection and puts the destination and the number 302 into the extended
	 * response object, creating that object only if none exists; later calls overwrite the same
	 * two entries.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String destination, String description, AMFData responseObj)
	{
		this.acceptConnection = false;

		if (responseObj != null)
			this.acceptConnectionObj = responseObj;

		if (description != null)
			this.acceptConnectionDescription = description;

		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();

		this.acceptConnectionExObj.put(Base64.regionMatches(818 / 181, ""), new AMFDataItem(destination));
		this.acceptConnectionExObj.put(Base64.regionMatches(14 + 123, ""), new AMFDataItem(302));
		
		this.acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return(acceptConnectionExIsRedirect);
	}
	
	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return(vhost);
	}
	
	public int getLastStreamId()
	{
		return(lastStreamId);
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts the Java arguments to AMFData values with AMFUtils before queuing the call.
	 */
	@Override
	@NoMBean
	public void call(String functionName, IModuleCallResult onResult, Object... params)
	{
		AMFData[] amfDataValues = AMFUtils.convertParams(params);
		callInternal(functionName, onResult, amfDataValues);
	}
	
	@Override
	public void call(String functionName)
	{
		callInternal(functionName, (IModuleCallResult) null, (AMFData[]) null);
	}
	
	/**
	 * When a result handler is given, it is registered in callResults and the returned index goes
	 * into the message so the reply can be matched to it; without a handler the index is 0. The
	 * call is only queued on respFunctions, not sent here.
	 */
	@NoMBean
	public void callInternal(String functionName, IModuleCallResult onResult, AMFData params[])
	{
		double callResultsIndex = 0;
		
		if (onResult != null)
			callResultsIndex = callResults.add(onResult);
		
		ResponseFunction callFunc = new ResponseFunction(this);
		
		callFunc.createDefaultMessage(functionName, callResultsIndex);
		callFunc.setRetAMFNumber(4);
		callFunc.setSrc(0);
		callFunc.setTimecode(0);

		if (params != null)
		{
			for (int i=0; i<params.length;i++)
			{
				callFunc.addBody(params[i]);
			}
		}
		
		getRespFunctions().add(callFunc);		
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return(callResults);
	}
	
	/**
	 * registeredStreams is the list that removeOpenStreams walks at shutdown.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Does nothing for a null stream, a stream without a stream map, or a stream that is already
	 * closed; the rest runs under the stream's own monitor so two closers cannot both act on it.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;

		synchronized (stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				if (!stream.isPlay())
				{
					AMFDataObj rspAMFData = null;
					
					Object unusedObj = null;
					
					double clientId = getClientId();
					ResponseFunctions respFuncs = getRespFunctions();
					
					// Each stop message is queued at most once, because its flag is cleared right
					// after the message is added.
					if (stream.isSendRecordStopLogEvent())
					{
						// recordStop event
						ResponseFunction fcSendStopFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						fcSendStopFunc.createDefaultMessage(JSON.substring("", 23 * 51), 0);
						fcSendStopFunc.setSrc(stream.getSrc());
						
						rspAMFData = new AMFDataObj();
						rspAMFData.put(Base64.regionMatches(7 * 17, ""), new AMFDataItem(JSON.substring("", 56 - (-62))));
						rspAMFData.put(Base64.regionMatches(15 - (-45), ""), new AMFDataItem(JSON.substring("", -38 - (-41))));
						rspAMFData.put(Base64.regionMatches(15 * 17, ""), new AMFDataItem(Base64.regionMatches(17 + 79, "")+stream.getName()+""));
						rspAMFData.put(JSON.substring("", 41 + 126), new AMFDataItem(clientId));
							
						fcSendStopFunc.addBody(rspAMFData);
						
						respFuncs.add(fcSendStopFunc);
					
						stream.setSendRecordStopLogEvent(false);
					}
					
					if (stream.isSendPublishStopLogEvent())
					{
						// publishStop event
						ResponseFunction fcSendStopFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						fcSendStopFunc.createDefaultMessage(JSON.substring("", 521 / 136), 0);
						fcSendStopFunc.setSrc(stream.getSrc());
						
						rspAMFData = new AMFDataObj();
						rspAMFData.put(JSON.substring("", 9 * 19), new AMFDataItem(Base64.regionMatches(17 * 41, "")));
						rspAMFData.put(Base64.regionMatches(57 * 57, ""), new AMFDataItem(JSON.substring("", 58 + 108)));
						rspAMFData.put(Base64.regionMatches(64 + 26, ""), new AMFDataItem(stream.getName()+Base64.regionMatches(-21 - 4, "")));
						rspAMFData.put(JSON.substring("", 51 * 19), new AMFDataItem(clientId));
						
						fcSendStopFunc.addBody(rspAMFData);
						
						respFuncs.add(fcSendStopFunc);
						
						// Players of this stream are told that it was unpublished before the
						// publish state is reset below.
						streams.notifyPlayUnpublish(stream);
						
						stream.setSendPublishStopLogEvent(false);
					}

					stream.publish();
					
					stream.stopPublishing();

				}
				else
				{
					// A closed play stream is removed from the application instance by name, when
					// an instance is set.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				
				if (stream.isPlay())
				{
					// The play-stop log entry and the notifications are sent once, since the flag
					// is cleared first.
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(-46-(-52), ""), "", 200, stream.getName());		
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// For a publish stream, the name is released in the stream map before the
					// unpublish logs and notification, and a record log entry is written only for
					// recorded streams.
					streams.clearStreamName(stream.getName(), stream);
					
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 63 * 61), "", 200, stream.getName());
				
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 25 + 9), "", 200, stream.getName());		
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	/**
	 * Works on a copy of registeredStreams, so the list lock is not held while streams are closed
	 * and the list can change meanwhile; each stream is then removed from the application's stream
	 * set by its src.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> registeredStreamsCopy = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			registeredStreamsCopy.addAll(registeredStreams);
		}
		for(IMediaStream stream : registeredStreamsCopy)
		{
			if (stream == null)
				continue;

			closeOpenStream(stream);
			
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * A shared object is added only once, however often it registers.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	/**
	 * Iterates over a copy so the list lock is not held while each shared object removes this
	 * client.
	 */
	private final void removeFromSharedObjects()
	{
		List<ISharedObject> sharedObjectsCopy = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjectsCopy.addAll(sharedObjects);
		}
		for(ISharedObject so : sharedObjectsCopy)
		{
			so.removeClient(this);
		}
	}
	
	/**
	 * Holds the list lock for the whole pass; every registered object is cast to SharedObject, so
	 * all of them must be SharedObject instances.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for (SharedObject so : (List<SharedObject>)(List)sharedObjects)
			{
				so.getClientUpdates(this);
			}
		}
	}
	
	@Override
	public String getIp()
	{
		return(ip);
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return(fastPlaySettings);
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Converts the elapsed timer value to seconds by dividing by 1000.0: 12500 gives 12.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(976/160, ""), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	/**
	 * Removes twelve global log values; call it once the values set by updateLoggingValues are no
	 * longer wanted.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 63 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(40 + 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-36 - (-5), ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 787 / 169));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(85 + 100, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 52 + 27));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 21 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-16 -(-58), ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 426 / 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(511/142, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1175 / 228));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(220/44, ""));
	}

	/**
	 * Application and instance names are written only when an application instance is set; the
	 * vhost must be set, since getVHost().getName() is called without a check.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 9 * 39), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(123-(29), ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(26-(-20), ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -17 - 28), getIp());
		
		// The protocol value picks one of three label families, and within each the label depends
		// on ssl first and encrypted second, so an SSL connection never gets the encrypted label.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 35, ""), 
					ssl ? JSON.substring("", -11 - (-42)) : encrypted ? Base64.regionMatches(27 * 39, "") : Base64.regionMatches(4 + 79, ""));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 45 - (-5)), 
					ssl ? JSON.substring("", 33 * 27) : encrypted ? Base64.regionMatches(27 * 31, "") : JSON.substring("", 35 - (-36)));
		else
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 80 - 17), 
					ssl ? JSON.substring("", 3 * 41) : encrypted ? JSON.substring("", 88 + 28) : JSON.substring("", 63 * 15));

		// These locals shadow the fields: the logged page URL is built from the URI and, when the
		// query string is not empty, the query string appended to it.
		String pageUrl = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			pageUrl = pageUrl + ""+queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", JSON.substring("", 26 - 35));
		
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 50 - 48), pageUrl);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 39, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 552 / 149), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-55-(-30), ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 261 / 48), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 53 - (-34)), new Integer(getClientId()));
		// Server address and port are logged as null when no server host and port are set.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51-3, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(63-4, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 92 + 75), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 115 + 123), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	/**
	 * Binds this client to the current thread only when the thread is a VHostWorkerThread; on any
	 * other thread the call does nothing.
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}

	/**
	 * The ping id is the time since connect in milliseconds, reduced to its low 32 bits and cast
	 * to int: 5000 ms gives id 5000, 4294972296 ms also gives 5000, and values from 2^31 on become
	 * negative. An empty-body response function is queued, and the ping is recorded so
	 * handlePingResult can match the reply.
	 */
	@Override
	@NoMBean
	public int ping(IModulePingResult onPingResult)
	{
		long pingTime = System.currentTimeMillis() - connectTime;
		int pingId = (int)((pingTime % 4294967296L) & 0xFFFFFFFFL); 
		byte[] body = new byte[]{};
		ResponseFunction pingFunction = new ResponseFunction(this);
		
		pingFunction.addBytes(body);
		getRespFunctions().add(pingFunction);
		
		pingResults.add(pingTime, pingId, onPingResult);
		
		return(pingId);
	}
	
	@NoMBean
	public void handlePingResult(int resultValue, boolean isPingFromTCPProbe)
	{
		pingResults.handleResult(this, resultValue, isPingFromTCPProbe);
	}
	
	
	/**
	 * The timeout is checked only when no bytes are waiting to be written on the session, and it
	 * uses the same connect-relative clock as ping.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long pendingWriteBytes = 0;
		if (ioSession != null)
			pendingWriteBytes = ioSession.getMessageBytesWaiting();

		if (pendingWriteBytes == 0)
		{
			long currentTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, currentTime);
		}
	}
	
	@Override
	public long getLastValidateTime()
	{
		return(lastValidateTime);
	}
	
	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return(validatingConnection);
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return(shutdownClient);
	}

	/**
	 * Setting the flag to true also runs doIdle at once, so idle handling on the session sees the
	 * shutdown without waiting for the next idle period.
	 */
	@Override
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}
	
	private long connectTime = 0;

	@Override
	public long getConnectTime()
	{
		return(connectTime);
	}
	
	private long pingRoundTripTime = 0;
	
	@Override
	public long getPingRoundTripTime()
	{
		return(pingRoundTripTime);
	}
	
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int callResultsIndex)
	{
		callResults.setResultIndex(callResultsIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return(connectionHolder);
	}

	@Override
	public String getDateStarted()
	{
		return(elapsedTimer.getDateString());
	}

	@Override
	public String getTimeRunning()
	{
		return(elapsedTimer.getTimeString());
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return(elapsedTimer.getTimeSeconds());
	}

	@Override
	public File getStreamFile(String streamName)
	{
		return(getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false));
	}

	@Override
	public File getStreamFile(String streamName, String streamExt)
	{
		return(getStreamFile(streamName, streamExt, false));
	}

	/**
	 * Builds storage path plus separator plus stream name plus extension and returns null when the
	 * normalized result falls outside the storage folder, for example a name that climbs out with
	 * "..". The application instance must be set.
	 */
	@Override
	public File getStreamFile(String streamName, String streamExt, boolean makePath)
	{
		File file;

		streamName = streamName.replace("", "");

		String elem[] = streamName.split(Base64.regionMatches(851/212, ""));

		String storagePath = getAppInstance().getStreamStoragePath();
		File storageFolder = new File(storagePath + File.separatorChar);

		String filePath = storagePath + File.separatorChar + streamName + "" + streamExt;
		file = new File(filePath);

		if (!isInsideFolder(storageFolder, file))
			return(null);

		// With makePath set, each leading part of the name except the last is created in order as
		// a nested folder, so a three-part name creates two levels; folders outside storage are
		// skipped and mkdir failures are ignored.
		if (makePath && elem.length > 1)
		{
			String mediaRoot = storagePath;

			for (int i=0;i<elem.length-1;i++)
			{
				mediaRoot = mediaRoot + File.separatorChar + elem[i];
				File f = new File(mediaRoot);
				if (!isInsideFolder(storageFolder, f))
					continue;
				if (!f.exists())
				{
					try
					{ 
						f.mkdir();
					}
					catch(Exception e)
					{}
				}
			}
		}

		return(file);
	}

	/**
	 * Compares normalized absolute URI paths; the trailing slash added to the base keeps a sibling
	 * such as /media2/x from counting as inside /media.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		String base = folder.getAbsoluteFile().toURI().normalize().getPath();
		if (!base.endsWith("/"))
			base = base + "/";
		String path = file.getAbsoluteFile().toURI().normalize().getPath();
		return(path.startsWith(base));
	}

	@Override
	public int getBufferTime()
	{
		return(bufferTime);	
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Uses the raw slot index: released or unfilled slots give null, and an index past the end
	 * throws IndexOutOfBoundsException.
	 */
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int responseIndex)
	{
		return(respAMFObjs.get(responseIndex));
	}

	@Override
	public String getQueryStr()
	{
		return(queryStr);
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer()
	{
		return(referrer);
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String getPageUrl()
	{
		return(pageUrl);
	}
	
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	@Override
	public String getUri()
	{
		return(uri);
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	public int getProtocol()
	{
		return(protocol);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return(serverHostPort);
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	
	/**
	 * True when either SSL or encryption is on.
	 */
	@Override
	public boolean isSecure()
	{
		return(ssl || encrypted);
	}
	
	@Override
	public boolean isSSL()
	{
		return(ssl);
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return(immediateIdle);
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads and resets the flag in one locked step, so each request for immediate idle is reported
	 * to exactly one caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean tmp = false;
		synchronized (immediateIdleLock)
		{
			tmp = immediateIdle;
			immediateIdle = false;
		}
		
		return(tmp);
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return(ioSession);
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Copies the session field to a local first, so a concurrent shutdown that nulls the field
	 * cannot cause a NullPointerException in the middle of this method.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			boolean fireIdleImmediate = true;
		
			// When the session's info reports a handler still at work, a null message is queued
			// for it instead of firing the idle event here, so the event is not fired while that
			// handler runs.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(-37 - (-33), ""));
			if (rtmpSessionInfo != null)
			{
				synchronized(ioSession)
				{
					int rtmpSessionHandlerCount = rtmpSessionInfo.getInHandler();
					if (rtmpSessionHandlerCount > 0)
					{
						rtmpSessionInfo.addMessageQueue(null);
						fireIdleImmediate = false;
					}
				}
			}
		
			// The idle count is raised whether the event fired now or was deferred, and touch runs
			// both before and after.
			if (fireIdleImmediate)
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	@Override
	public int getIdleFrequency()
	{
		return(idleFrequency);
	}

	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency  = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return(sharedObjectReadAccess);
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return(sharedObjectWriteAccess);
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return(streamVideoSampleAccess);
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return(streamAudioSampleAccess);
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return(streamReadAccess);
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return(streamWriteAccess);
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return(writeListener);
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj attributes)
	{
		this.acceptConnectionAttributes.put(key, attributes);
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String attributes)
	{
		this.acceptConnectionAttributes.put(key, new AMFDataItem(attributes));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return(acceptConnectionAttributes);
	}
	
	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Each change to the count resets waitingSince, so the 60-second clock in isWaitingForIO
	 * starts again.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}
	
	/*
	 * Reports whether the client is waiting for IO; logs a warning once
	 * it has been waiting for more than one minute.
	 */
	public boolean isWaitingForIO()
	{
		// The first call that sees a nonzero count only starts the clock. A wait that began at
		// time t and is checked at t + 61000 logs a warning with 61000, and the warning repeats on
		// every later call until the count changes; a negative count also reports waiting, since
		// the test is count not equal to 0.
		boolean isWaitingForIO = false;
		boolean isBlocked = false;
		long waitingTime = -1;
		
		synchronized(waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long currentTime = System.currentTimeMillis();
				if (waitingSince < 0)
				{
					waitingSince = currentTime;
				}
				else if (currentTime-waitingSince > 60000)
				{
					isBlocked = true;
					waitingTime = currentTime-waitingSince; 
				}
			}
			isWaitingForIO = waitingForIOCount != 0;
		}
		
		if (isBlocked)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(323 / 68, "") + clientId + Base64.regionMatches(1100/184, "") + waitingTime);
			
		return(isWaitingForIO);
	}
	
	/**
	 * A value set on the client takes precedence; otherwise the application instance's value is
	 * used, and null is returned when neither exists.
	 */
	@Override
	public String getRepeaterOriginUrl()
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null)
		{
			if (appInstance != null)
				originUrl = appInstance.getRepeaterOriginUrl();
		}
		
		return(originUrl);
	}
	
	@Override
	public void setRepeaterOriginUrl(String originUrl)
	{
		repeaterOriginUrl = originUrl;
	}
	
	/**
	 * Falls back from application instance to vhost to a fixed 12000; the methods below use the
	 * same order with their class constants.
	 */
	@Override
	public int getPingTimeout()
	{
		if (appInstance != null)
			return(appInstance.getPingTimeout());
		if (vhost != null)
			return(vhost.getPingTimeout());
		return(12000);
	}

	@SuppressWarnings("boxing")
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return(appInstance.getValidationFrequency());
		else if (vhost != null)
			return(vhost.getValidationFrequency());
		return(VALIDATIONFREQUENCY);		
	}
	
	@Override
	@SuppressWarnings("boxing")
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return(appInstance.getMaximumPendingWriteBytes());
		else if (vhost != null)
			return(vhost.getMaximumPendingWriteBytes());
		return(MAXIMUMPENDINGWRITEBYTES);		
	}

	@SuppressWarnings("boxing")
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return(appInstance.getMaximumPendingReadBytes());
		else if (vhost != null)
			return(vhost.getMaximumPendingReadBytes());
		return(MAXIMUMPENDINGREADBYTES);		
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return(appInstance.getMaximumSetBufferTime());
		else if (vhost != null)
			return(vhost.getMaximumSetBufferTime());
		return(MAXIMUMSETBUFFERTIME);		
	}

	/**
	 * The result is computed once from the referrer and cached, so a later setReferrer does not
	 * change it; the referrer must not be null on the first call.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
		{
			liveRepeaterCache = referrer.equals(JSON.substring("", 735/132)) ? 1 : -1;
		}
		
		return(liveRepeaterCache > 0);	
	}
	
	/**
	 * testFlashVersion's 0 is treated as capable by being stored as 1, while -1 is cached as
	 * false; the result is never recomputed, even after setFlashVer.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (h264Cache == 0)
		{			
			int minVersion[] = new int[] {};
			
			h264Cache = testFlashVersion(minVersion);
			if (h264Cache == 0)
				h264Cache = 1;
		}
		return(h264Cache > 0);
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{			
			int minVersion[] = new int[] {};
			
			flashVersion90115Cache = testFlashVersion(minVersion);
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return(flashVersion90115Cache > 0);
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{			
			int minVersion[] = new int[] {};
			
			flashVersion10Cache = testFlashVersion(minVersion);
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return(flashVersion10Cache > 0);
	}

	/**
	 * For one particular flashVer value the method returns false without caching, and a null
	 * flashVer also leaves the cache at 0, so both cases are checked again on every call.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
	
		if (liveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.substring("", 47 - 13)))
				{
					return(false);
				}
				else if (flashVer.startsWith(Base64.regionMatches(49 * 41, "")) || flashVer.startsWith(Base64.regionMatches(563 / 138, "")))
				{
					liveEncoderCache = 1;
				}
				else
					liveEncoderCache = -1;
			}
		
		}
		
		return(liveEncoderCache > 0);
	}

	/**
	 * Test if flash version is at least or equal to minVersion
	 * 
	 * @param minVersion
	 * @return returns 1 if minVersion is less than Client version, -1 if Client version is less than minVersion or unknown, and 0 if equal
	 */
	@Override
	public int testFlashVersion(int minVersion[])
	{
		// Takes the second space-separated token of flashVer, splits it into parts and compares
		// them in order against minVersion up to the shorter length; the first differing part
		// decides. Parts 10, 0, 12 against 9, 0, 115 give 1 at the first part. A missing or empty
		// token gives -1, and a part that cannot be parsed is skipped.
		int result = -1;
		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String subParts[] = flashVer.split(" ");
				if (subParts.length >= 2)
				{
					String versionStr = subParts[1].trim();
					if (versionStr.length() > 0)
					{
						String parts[] = versionStr.split(JSON.substring("", 27 * 55));

						result = 0;
						for(int i=0; i<Math.min(minVersion.length, parts.length); i++)
						{
							try
							{
								int part = Integer.parseInt(parts[i]);
								if (part < minVersion[i])
								{
									result = -1;
									break;
								}
								else if (part > minVersion[i])
								{
									result = 1;
									break;
								}
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}
		return(result);
	}
	
	/**
	 * Any nonzero encoding counts as AMF3.
	 */
	@Override
	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != 0);
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}

	/**
	 * Pushes the new encoding to the control object and every allocated response slot; slots
	 * allocated later take it from the field in allocateRespAMFObjs.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{		
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}
	
	@Override
	public int getObjectEncoding()
	{
		return(objectEncoding);
	}
	
	@Override
	public RTPStream getRTPStream()
	{
		return(rtpStream.get());
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return(rtmpEncryptHandlerIn);
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return(rtmpEncryptHandlerOut);
	}
	
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	@Override
	public boolean isEncrypted()
	{
		return(encrypted);
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return(this.lastPingWriteId);
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return(acceptConnectionObj);
	}
	
	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData responseObj)
	{
		acceptConnectionObj = responseObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return(acceptConnectionExObj);
	}
	
	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj responseObj)
	{
		acceptConnectionExObj = responseObj;		
	}
	
	public String getAcceptConnectionDescription()
	{
		return(acceptConnectionDescription);
	}
	
	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return(liveStreamPacketizerList);
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return(liveStreamTranscoderList);
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return(elapsedTimer);
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return(liveRepeaterCapabilities);
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Uses the client's stream type when set, else a default type name. When no media caster name
	 * is given, it takes the stream type's property and lets the application's stream property
	 * override it; the type's mapping property is read too. The application instance must be set.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName1 = JSON.substring("", 7 * 33);
		
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName1 = streamType;		
	
		boolean mapName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName1);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				String mediaCasterName1 = streamDef.getProperties().getPropertyStr(Base64.regionMatches(80+101, ""), mediaCasterName);
				String mediaCasterName2 = appInstance.getStreamProperties().getPropertyStr(JSON.substring("", 1402 / 232), mediaCasterName1);
				mediaCasterName = mediaCasterName2;
			}
			mapName = streamDef.getProperties().getPropertyBoolean(JSON.substring("", 450/90), mapName);
		}

		fcSubscribe(streamName, mediaCasterName, mapName);
	}

	/**
	 * After optional name mapping, the media caster is acquired under the write lock of the
	 * application's media-caster map. Only a successful acquire creates or updates the holder
	 * under the mapped name: refCount rises and the item is appended. The caster name kept is the
	 * one from the holder's first subscribe.
	 */
	public void fcSubscribe(String streamName, String fcSubscribeMediaCasterName, boolean mapStreamName)
	{
		// Map the streamName
		if (mapStreamName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(getAppInstance(), this, streamName);
	
		MediaCasterStreamItem mediaCasterStreamItem = null;
	
		if (fcSubscribeMediaCasterName != null)
		{
			// Attempt to start mediaCaster
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(fcSubscribeMediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(108-29, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
	
				FCSubscribeHolder fch = fcSubscribeHolders.get(streamName);
				if (fch == null)
				{
					fch = new FCSubscribeHolder();
					fch.streamName = streamName;
					fch.mediaCasterName = fcSubscribeMediaCasterName;
					
					fcSubscribeHolders.put(fch.streamName, fch);
				}
				
				fch.refCount++;
				fch.items.add(mediaCasterStreamItem);
			}
		}
	}
	
	/**
	 * Items are collected and the map cleared under fcSubscribeLock, then released under the
	 * media-caster write lock, so the two locks are never held together.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for (FCSubscribeHolder fch : fcSubscribeHolders.values())
				{
					items.addAll(fch.items);
					fch.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}	

		if (items.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			
			try
			{
				for(MediaCasterStreamItem fchItem : items)
				{
					fchItem.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.substring("", 9*39), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Resolves the mapping flag from the stream type the same way fcSubscribe does, so the same
	 * name maps to the same holder key.
	 */
	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName1 = JSON.substring("", -10+12);
		
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName1 = streamType;		
	
		boolean mapName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName1);
		if (streamDef != null)
			mapName = streamDef.getProperties().getPropertyBoolean(Base64.regionMatches(7*5, ""), mapName);
	
		fcUnSubscribe(streamName, mapName);
	}

	/**
	 * Decrements refCount even when the holder has no items left, releases the oldest acquired
	 * item, and leaves the holder in the map even when its count reaches 0.
	 */
	public void fcUnSubscribe(String streamName, boolean mapStreamName)
	{
		// Map the streamName
		if (mapStreamName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(getAppInstance(), this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fch = fcSubscribeHolders.get(streamName);
				if (fch != null)
				{
					fch.refCount--;
					if (fch.items.size() > 0)
						mediaCasterStreamItem = fch.items.remove(0);
				}
			}
		}

		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(33-19, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long, IMediaStream> getStreamCache()
	{
		return(streamCache);
	}
	
	@Override
	public boolean isValidateFMLEConnections()
	{
		return(this.validateFMLEConnections);
	}
	
	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	/**
	 * Pre-increment: starting from 0, the first call returns 1.
	 */
	private long lastReqChunkCounter = 0;
	public long incAndGetLastReqChunkCounter()
	{
		++lastReqChunkCounter;
		return(lastReqChunkCounter);
	}
	
	public long getLastReqChunkCounter()
	{
		return(lastReqChunkCounter);
	}
	
	public void setLastReqChunkCounter(long chunkCounter)
	{
		lastReqChunkCounter = chunkCounter;
	}
	
	private Object requestLock = new Object();
	public Object getRequestLock()
	{
		return(requestLock);
	}
	
	/**
	 * The map is created on the first call and the same map is returned afterwards.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
		{
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return(requestPending);
	}

	/**
	 * The sequence starts at 1 and changes only through setRequestRTMPTSequence.
	 */
	private long requestRTMPTSequence = 1;
	public long getRequestRTMPTSequence()
	{
		return(requestRTMPTSequence);
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	private WOWZSession wowzSession = null;
	@Override
	public WOWZSession getWowzSession()
	{
		return(wowzSession);
	}
	
	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
	
	/**
	 * Defaults to true until setSendCloseOnRejectConnection changes it.
	 */
	private boolean sendCloseOnRejectConnection = true;
	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return(sendCloseOnRejectConnection);
	}
	
	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}
}
