/*
 * Declares the operations a server object offers to the rest of the program. These cover starting
 * and stopping the command interface, reloading and starting or stopping virtual hosts, counters,
 * thread pools, property sets, UDP port managers, config file reads and writes, and listener
 * registration. They also cover suspend and unbind, feature availability queries and server header
 * strings. The interface holds no state or logic of its own; all behavior comes from the
 * implementing class.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer 
{
	/**
	 * A fixed name constant shared by implementers and callers.
	 */
	public static final String SERVER_DEFAULT = "_defaultServer_";

	public void startCommandInterface();
	public void stopCommandInterface();
	
	String getVersion();
	
	void reloadVHostConfig();
	
	void stopVHost(String vhostName);
	void stopVHosts();
	void startVHost(String vhostName);
	void startVHosts();
	
	@NoMBean
	public abstract IOPerformanceCounter getIoPerformanceCounter();
	
	/**
	 * These overloads take an int transport selector; which values are valid, and how they map to
	 * counters, is set by the implementation.
	 */
	@NoMBean
	public abstract IOPerformanceCounter getIoPerformanceCounter(int transport);
	
	@NoMBean
	public abstract ConnectionCounter getConnectionCounter();
	
	@NoMBean
	public abstract long getPublishersMaximum();
	
	/**
	 * This overload returns ConnectionCounterSimple, a different type from the no-argument
	 * ConnectionCounter form.
	 */
	@NoMBean
	public abstract ConnectionCounterSimple getConnectionCounter(int transport);
	
	public abstract String getDateStarted();

	/*
	* @return A human-readable string representing the length of time the server has been running.
	*/ 
	public abstract String getTimeRunning();

	/*
	* @return The time running in seconds.
	*/ 
	
	public abstract double getTimeRunningSeconds();
	
	@NoMBean
	public abstract HostPort getCommandInterfaceHostPort();
	@NoMBean
	public abstract void setCommandInterfaceHostPort(HostPort hostPort);
	
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	
	public abstract void addServerListener(IServerNotify serverNotify);
	public abstract void removeServerListener(IServerNotify serverNotify);

	public List getAdminInterfaceObjectList();

	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int poolSize);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int poolSize);

	@NoMBean
	public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();

	public WMSProperties getProperties();
	
	public WMSProperties getManagerProperties();

	public RandomIdGenerator getClientIdGenerator();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties properties);

	public boolean isDynamicLogContextLoaded(String applicationName);

	public abstract VHostList getVHostList();

	public void suspendAllVHosts();

	public void unbindAllVHosts();
	
	public void suspendServer();	
	public boolean isSuspended();

	public void stopAdminAgent();

	public UDPPortManager getUDPPortManager();
	public UDPPortSharingManager getUDPPortSharingManager();
	
	/**
	 * Both methods take a config file name: readConfig returns the content as a String, and
	 * writeConfig reports the outcome as a boolean.
	 */
	public String readConfig(String configFileName);
	public boolean writeConfig(String configFileName, String configStr);
	
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	
	/**
	 * Accepting and initiating WOWZ connections are separate flags, each with its own getter and
	 * setter.
	 */
	public boolean isAcceptWOWZConnections();
	public void setAcceptWOWZConnections(boolean acceptConnections);
	public boolean isInitiateWOWZConnections();
	public void setInitiateWOWZConnections(boolean initiateConnections);
	
	public long getLiveStreamTranscoderSessionCount();
	
	public ServerTuningHandler getTuningHandler();
	public long getTranscoderLicenseInUse();
	public long getTranscoderLicenseTotal();
	public boolean isTranscoderWatermark();
	public boolean isDVRAvailable();
	public boolean isDVRInUse();
	public boolean isDRMAvailable();
	public boolean isDRMInUse();
	public boolean isHTTPOriginAvailable();
	public boolean isRESTAPIAvailable();
	public boolean isPushPublishAvailable();
	
	public void setRestServerEnabled(boolean restServerEnabled);
	public boolean isRestServerEnabled();
	/**
	 * Two overloads register a class for the REST API, one of them with an extra package path
	 * string; both return a boolean.
	 */
	public boolean addAuthorizedRESTAPI(Class classObj);
	public boolean addAuthorizedRESTAPI(Class classObj, String packagePath);
	
	public long getConnectionsMaximum();
	
	/**
	 * The getter and setter pairs from here on each store a single string value.
	 */
	public String getDefaultStreamPrefix();
	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public String getRTMPTHeaderServer();
	public void setRTMPTHeaderServer(String rtmptHeader);

	public String getHTTPHeaderServer();
	public void setHTTPHeaderServer(String httpHeader);

}
