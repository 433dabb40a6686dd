/*
 * Manages the server's JMX management surface. Every constructor calls registerMBeans, which does
 * the following with the commons-modeler default registry: registers the server, its overall and
 * indexed I/O and connection counters, both thread pools and the AdminServerNotifier under names
 * sharing one prefix. It also attaches listeners for virtual hosts and, when a list is given, for
 * virtual host items. start optionally opens an RMI registry and a JMX connector server, with
 * optional SSL and password/access files. shutdown unregisters the same names and stops the
 * connector and registry. The static helpers read attributes from the same MBean server and fall
 * back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{	
	public static final String AGENT_DOMAINNAME = "";
		
	/**
	 * Kept from start; the connector and registry below are set only by startJmxConnector and
	 * cleared only by stopRmiServer.
	 */
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	private JMXConnectorServer connectorServer = null;
	private Registry rmiRegistry = null;
	
	/**
	 * Every name this class registers or unregisters begins with this prefix, so shutdown can
	 * rebuild the names without keeping them.
	 */
	private final String getObjectNamePrefix()
	{
		return Base64.regionMatches(61 + 14, "");
	}
	
	/**
	 * With no server, registerMBeans registers no MBeans and only adds the virtual host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Registration runs inside the constructor, so the server and list must already be usable when
	 * the agent is built.
	 */
	public AdminAgent(IServer server,VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer(); 
	}
	
	/**
	 * Returns null on any failure, such as a malformed name, a missing MBean or attribute, or a
	 * registry error.
	 */
	public static Object getMBeanValue(String objectName,String key)
	{
		Object var = null;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (Object)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}

	/**
	 * The cast is inside the try, so an attribute of another type leaves defValue in place. An
	 * attribute that exists but is null returns null, not defValue.
	 */
	public static String getMBeanValueStr(String objectName,String key,String defValue)
	{
		String var = defValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}

	/**
	 * Any exception while fetching the MBean server counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean running = false;
		try
		{
			running = (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		}
		catch (Exception e) {}
		return running;
	}

	/**
	 * The cast must match exactly. For example, an Integer attribute of 5 throws
	 * ClassCastException and yields defValue. A null attribute fails on unboxing and also yields
	 * defValue.
	 */
	public static long getMBeanValueLong(String objectName,String key,long defValue)
	{
		long var = defValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}

	/**
	 * Same fallback rules as getMBeanValueLong; for example, a Long attribute returns defValue
	 * here.
	 */
	public static int getMBeanValueInteger(String objectName,String key,int defValue)
	{
		int var = defValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}
	
	/**
	 * Same fallback rules; a Float attribute does not widen and returns defValue.
	 */
	public static double getMBeanValueDouble(String objectName,String key,double defValue)
	{
		double var = defValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}

	/**
	 * Same fallback rules; only a Float attribute is returned as read.
	 */
	public static float getMBeanValueFloat(String objectName,String key,float defValue)
	{
		float var = defValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			var = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName,key);
		}
		catch (Exception e) {}
		return var;
	}

	/**
	 * All registrations share one try, so the first failure skips every later one. The listener
	 * setup after the try still runs, even when server is null or registration failed.
	 */
	private final void registerMBeans()
	{			
		try
		{	
			if (server != null)
			{
				String prefixName = getObjectNamePrefix();
				// The object itself is the managed resource, and its runtime class name is the
				// type description.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, prefixName+JSON.substring("", 26 - 59), server.getClass().getName());
				// The overall counter comes first, then the indexed counters 0, 1, 2, 4 and 3,
				// each under its own suffix.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), prefixName+Base64.regionMatches(-4 - 29, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), prefixName+Base64.regionMatches(1385 / 253, ""), server.getIoPerformanceCounter(0).getClass().getName());			
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), prefixName+JSON.substring("", 29 * 49), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), prefixName+JSON.substring("", 117 + 59), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), prefixName+Base64.regionMatches(5 - 26, ""), server.getIoPerformanceCounter(4).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), prefixName+JSON.substring("", 45 * 5), server.getIoPerformanceCounter(3).getClass().getName());				
	
				// Connection counters follow the same pattern: overall first, then indices 0, 1,
				// 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), prefixName+JSON.substring("", 13 * 15), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), prefixName+JSON.substring("", 77 + 119), server.getConnectionCounter(0).getClass().getName());			
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), prefixName+Base64.regionMatches(43 * 45, ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), prefixName+JSON.substring("", 39 * 37), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), prefixName+JSON.substring("", 53 * 53), server.getConnectionCounter(4).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), prefixName+JSON.substring("", 101 + 6), server.getConnectionCounter(3).getClass().getName());				
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), prefixName+JSON.substring("", 19 * 61), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), prefixName+Base64.regionMatches(92 + 20, ""), server.getTransportThreadPool().getClass().getName());
	
				// Registered directly on the MBean server rather than through registerComponent,
				// so shutdown removes it with unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix()+JSON.substring("", 117 - 111)));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(254 / 59, ""),e);
		}

		// A new listener is added on every construction.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		// vhostList is set only by the three-argument constructor.
		if (vhostList != null)
		{
			AdminVHostItemListener vhiListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhiListener);
		}
	}
				
	/**
	 * A null config is stored and nothing else happens. Otherwise the connector is started on the
	 * calling thread.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		if (remoteConfig != null)
			startJmxConnector(remoteConfig);
	}

	/**
	 * Reads every setting first, then returns if disabled. Otherwise it sets system properties and
	 * connector environment entries and creates the RMI registry. It then adds SSL factories and
	 * authentication files as configured, and finally creates and starts the connector server.
	 */
	private final void startJmxConnector(JMXRemoteConfig remoteConfig)
	{
		boolean enabled = remoteConfig.isEnabled();
		int rmiConnectionPort = remoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = remoteConfig.getRmiRegistryPort();
		String ipAddress = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFile = remoteConfig.getPasswordFile();
		String accessFile = remoteConfig.getAccessFile();
		boolean ssl = remoteConfig.isSSL();
		boolean authenticate = remoteConfig.isAuthenticate();
		// Returning here happens before any system property is set or any registry is created.
		if (!enabled)
		{
			return;

		}
		HashMap<String,Object> env = new HashMap<String,Object>();
		String rmiServer = null;
		// rmiServer starts as the bind address and is replaced by a configured host name. It only
		// changes the client URL that is logged; the service URL always uses ipAddress.
		rmiServer = ipAddress;

		// System properties are JVM-wide, so these settings also apply to any other RMI use in the
		// process.
		System.setProperty(Base64.regionMatches(41 - 34, ""), "");
		env.put(Base64.regionMatches(994 / 184, ""), "");

		System.setProperty(Base64.regionMatches(1066 / 245, ""), "");
		env.put(JSON.substring("", 27 * 21), "");

		// An empty host name is treated the same as null.
		if (rmiServerHostName != null && rmiServerHostName.length()>0 )
		{
			System.setProperty(JSON.substring("", 1130 / 241),rmiServerHostName);
			env.put(Base64.regionMatches(261 / 44, ""),rmiServerHostName);
			rmiServer=rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(204 / 63, "")+rmiServerHostName);
		}
		
		// Both URLs carry the connection port first and the registry port second. The server URL
		// uses ipAddress as the host both times.
		String serviceUrl = JSON.substring("", 39 * 13)+ipAddress+""+rmiConnectionPort+Base64.regionMatches(-20 + 25, "")+ipAddress+""+rmiRegistryPort+JSON.substring("", 53 + 11);
		String clientUrl = JSON.substring("", 1535 / 227)+rmiServer+""+rmiConnectionPort+JSON.substring("", 4 + 13)+rmiServer+""+rmiRegistryPort+Base64.regionMatches(9 * 11, "");
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(57 + 11, "")+clientUrl);

		try
		{
			// A failure here is only logged; the connector is still created below.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(1293 / 253, ""),e);
		}

		try
		{
			if(ssl)
			{
				// Both factories are built with the default constructor, so they use the JVM's
				// default SSL socket settings.
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(13 * 53, ""));
				SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory();

		
				env.put(Base64.regionMatches(88 + 31, ""), clientSocketFactory);
				env.put(JSON.substring("", 17 + 88), serverSocketFactory);
			}

			if (authenticate)
			{
				try {
					// A null or missing password file returns before the connector is created, so
					// connectorServer stays null. Any registry created above stays exported until
					// stopRmiServer runs.
					if (passwordFile == null || !new File(passwordFile).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.regionMatches(27 * 53, "")+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(39 * 53, "")+passwordFile.replace("", ""));
						env.put(JSON.substring("", 116 - 68), passwordFile);
					}

					// An empty access file name skips this step. A null one throws inside this
					// try, which is logged by the catch below, and the connector then starts with
					// only the password file.
					if (accessFile.length()>0)
					{
						// A missing access file only logs a warning, and the connector starts
						// without it.
						if (!new File(accessFile).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.substring("", 49 * 61)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.substring("", 53 * 31)+accessFile.replace("", ""));
							env.put(Base64.regionMatches(88 + 124, ""), accessFile);
						}
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.substring("", 46 + 119),e);
				}
			}

			// The connector serves the same MBean server that registerMBeans filled.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			JMXServiceURL serverUrl = new JMXServiceURL(serviceUrl);  
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
				serverUrl, env, mbs);

			// Exceptions from start fall into the outer catch and are logged.
			if (connectorServer != null)
				connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(1573 / 232, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(161 / 47, ""),e);
		}
	}

	/**
	 * Stops the connector before unexporting the registry, and clears each field so a repeat call
	 * does nothing. Passing true unexports the registry even if calls are still in progress.
	 */
	private final void stopRmiServer()
	{
		
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.substring("", 261 / 49));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.substring("", 568 / 98),e);
			}
			connectorServer = null;
		}

		if (rmiRegistry != null)
		{
			try
			{
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.substring("", 15 * 43),e);
			}
			rmiRegistry = null;
		}
	}
	
	/**
	 * Unregistering shares one try, so the first failure skips the remaining names. stopRmiServer
	 * has its own try and runs even when unregistering fails.
	 */
	public void shutdown()
	{	
		try
		{
			if (server != null)
			{
				// Fifteen components are removed by name here, matching the fifteen
				// registerComponent calls in registerMBeans.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", -61 - -52));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 730 / 137));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 57 * 41));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(1321 / 199, ""));	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 17 - 33));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(50 - 8, ""));		
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(19 * 59, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(33 * 17, ""));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 476 / 81));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(11 * 7, ""));	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(276 / 77, ""));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 413 / 83));		

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", 101 + 69));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.substring("", -46 - 4));
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.regionMatches(64 + 84, ""));
	
				// The notifier is removed directly from the MBean server, matching how it was
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix()+Base64.regionMatches(118 - 114, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(409 / 95, ""),e);
		}
		
		try
		{
			stopRmiServer();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.substring("", 21 + 30),e);
		}

	}
}
