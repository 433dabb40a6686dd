/*
 * Contract through which the rest of the server reaches everything one virtual host owns. A vhost
 * is prepared with init(homePath) and torn down with shutdown, and the flag behind isShuttingDown
 * has its own setter. Applications are looked up by name, clients by int id and acceptors by host
 * port. Three add and remove listener pairs let other code follow application, acceptor and idle
 * worker events. All other members are getters and setters for tuning values, thread pools,
 * counters and per-vhost streaming registries, so one IVHost reference reaches any of them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

/**
 * A virtual host: its configuration, host ports, thread pools, applications, clients, sessions and
 * counters. Implemented by VHost.
 */
public interface IVHost
{
	public String getName();
	public String getHomePath();

	@NoMBean
	public void init(String homePath);
	public void shutdown();
	/**
	 * isShuttingDown and setShuttingDown form a getter and setter pair, separate from shutdown
	 * itself.
	 */
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);

	@NoMBean
	public WMSProperties getProperties();
	@NoMBean
	public WMSProperties getManagerProperties();
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	@NoMBean
	public void updateLoggingDuration();
	public double getTimeRunningSeconds();

	// applications
	@NoMBean
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public void shutdownApplication(String appName);
	/**
	 * deleteFiles chooses whether the application's files go as well; the one-argument form leaves
	 * that out.
	 */
	public void shutdownApplication(String appName, boolean deleteFiles);
	/**
	 * With only appName, the instance is the implementation's choice; the boolean tells whether
	 * the start succeeded.
	 */
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String appInstanceName);
	@NoMBean
	public WMSReadWriteLock getApplicationLock();
	@NoMBean
	public void addApplicationListener(IApplicationNotify iApplicationNotify);
	@NoMBean
	public void removeApplicationListener(IApplicationNotify iApplicationNotify);
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);

	// clients
	@NoMBean
	public IClient getClient(int clientId);
	/**
	 * The create flag covers an id that has no client yet; the one-argument getClient above is the
	 * plain lookup.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create);
	public void killClient(int clientId);
	public void removeClient(int clientId);
	/**
	 * The timeouts, frequencies and limits below are int settings in getter and setter pairs; the
	 * interface fixes no unit for any of them.
	 */
	public int getClientTimeout();
	public void setClientTimeout(int clientTimeout);
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	public int getUnidentifiedSessionTimeout();
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);
	/**
	 * Has no setter: each call yields the next NetConnection id rather than a stored value.
	 */
	public int getNextNetConnectionId();
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	/**
	 * The processor count has a setter only; the host port config for NetConnection traffic is
	 * read here.
	 */
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);
	public HostPortConfig getNetConnectionHostPortConfig();

	// host ports and acceptors
	@NoMBean
	public HostPortList getHostPortsList();
	/**
	 * The admin interface host port is kept apart from getHostPortsList, with its own getter and
	 * setter.
	 */
	@NoMBean
	public HostPort getAdminInterfaceHostPort();
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);
	/**
	 * Stores the acceptor and its IoHandler under the host port; getAcceptors returns the raw Map
	 * of these, and removeAcceptor needs only the host port.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler);
	@NoMBean
	public void removeAcceptor(HostPort hostPort);
	@NoMBean
	public Map getAcceptors();
	/**
	 * Listeners added here receive onAcceptorCreate and onAcceptorDestroy; remove them with the
	 * same instance that was added.
	 */
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify iAcceptorNotify);
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify iAcceptorNotify);
	public void suspendAllHostPorts();
	public void unbindAllHostPorts();

	// threads and idle work
	@NoMBean
	public ThreadPool getThreadPool();
	/**
	 * Besides the general pool there are handler and transport pools, whose core sizes are set
	 * below along with the file IO pool size.
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int fileIOPoolSize);
	@NoMBean
	public IOScheduler getIOScheduler();
	/**
	 * Idle workers: how many there are, how often they check, and the least wait, with listeners
	 * that join and leave through add and remove.
	 */
	public IdleWorkersUtil getIdleWorkers();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify iIdleWorkerNotify);
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify iIdleWorkerNotify);

	// counters
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * The overloads with an int type choose one counter; updateIOPerformance follows the same
	 * pattern and also returns the counter.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	@NoMBean
	public IOPerformanceCounter updateIOPerformance();
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type);
	@NoMBean
	public ConnectionCounter getConnectionCounter();
	/**
	 * With a connectionType, the result is a ConnectionCounterSimple for that type instead of the
	 * full ConnectionCounter.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public int getConnectionLimit();
	public void setConnectionLimit(int limit);
	/**
	 * Fills the caller's boolean array rather than returning one, so the caller chooses its
	 * length.
	 */
	public void getProtocolUsage(boolean[] protocolSet);

	// stream types, readers, writers and configurations
	@NoMBean
	public StreamList getStreamTypes();
	@NoMBean
	public MediaReaderList getMediaReaders();
	@NoMBean
	public MediaWriterList getMediaWriters();
	public int getMediaReaderContentType(String type);
	/**
	 * A raw Map, so callers cast what they take out of it.
	 */
	@NoMBean
	public Map getMp3TagMap();
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext();
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig();
	public AuthenticationList getAuthenticationList();
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	/**
	 * Per-vhost lists for live packetizing, transcoding, and DVR recording and storage, followed
	 * by the live stream record manager.
	 */
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	@NoMBean
	public DvrRecorderList getDvrRecorderList();
	@NoMBean
	public DvrStoreList getDvrStoreList();
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager();
	public PushPublishContext getPushPublishContext();

	// RTP and HTTP streaming
	public RTPContext getRTPContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public UDPTransportManager getUDPTransportManager();
	public IVHostRTSPRequestValidator getRTSPRequestValidator();
	public HTTPStreamerContext getHTTPStreamerContext();
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * Adapters are kept by httpType: put stores one, get fetches it, and getHTTPStreamerAdapterIDs
	 * lists the type strings.
	 */
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String httpType);
	public void putHTTPStreamerAdapter(String httpType, IHTTPStreamerAdapter httpAdapter);
	public List<String> getHTTPStreamerAdapterIDs();
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();

	// startup streams
	public void addStartupStream(StartupStream ss);
	/**
	 * The flag is a getter and setter pair; startStartupStreams and stopStartupStreams act on the
	 * streams given to addStartupStream.
	 */
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStartupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
}
