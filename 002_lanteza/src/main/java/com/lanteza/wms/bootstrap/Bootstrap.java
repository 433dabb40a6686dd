/*
 * Resolves the server's folders, configuration sources and native platform from system properties
 * and JVM facts, and runs start-up. Every configuration file is found through
 * getServerHome(HOME_SERVER), so conf files stay under the server home even when an application
 * home is set. main() configures logging before anything logs, registers the shutdown hook before
 * starting the server, and exits with status 1 on a failed start or 0 once the server has stopped.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerShutdownHook;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

/**
 * Start of the media server: java -cp ... com.lanteza.wms.bootstrap.Bootstrap
 *
 * Settings (system properties):
 *  com.lanteza.wms.home           the server home, holding conf/ (default: the working folder)
 *  com.lanteza.wms.apphome        the application home the vhosts, content and logs live under
 *                                 (default: the server home)
 *  com.lanteza.wms.configurl      the URL of a central configuration service (default: none)
 *  com.lanteza.wms.nativelibpath  the folder of the native libraries (default: home/lib-native)
 *  com.lanteza.wms.runmode        "service" when run without a console (default: standalone)
 *
 * main() sets up logging from conf/log4j.properties, starts the Server and waits until it is
 * stopped, by the command interface or by the JVM shutting down.
 */
public class Bootstrap
{
	/**
	 * These are the property names read through getSetting; a blank value counts as unset, just
	 * like a missing one.
	 */
	public static final String PROPERTY_HOME = "com.lanteza.wms.home";
	public static final String PROPERTY_APPHOME = "com.lanteza.wms.apphome";
	public static final String PROPERTY_CONFIGURL = "com.lanteza.wms.configurl";
	public static final String PROPERTY_NATIVELIBPATH = "com.lanteza.wms.nativelibpath";
	public static final String PROPERTY_RUNMODE = "com.lanteza.wms.runmode";

	public static final String RUNMODE_SERVICE = "service";

	/**
	 * Selectors for getServerHome; any value other than HOME_APP, not just 2, returns the server
	 * home.
	 */
	public static final int HOME_APP = 1;
	public static final int HOME_SERVER = 2;

	public static final String CONF_FOLDER = "conf";
	public static final String NATIVELIB_FOLDER = "lib-native";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String TUNE_XML = "Tune.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";

	public static final String NATIVEOS_WINDOWS = "win";
	public static final String NATIVEOS_MAC = "osx";
	public static final String NATIVEOS_LINUX = "linux";

	/**
	 * Trims the property and maps a missing or whitespace-only value to null, so
	 * -Dcom.lanteza.wms.home= with nothing after it falls back to the default just as an absent
	 * property does.
	 */
	private static String getSetting(String name)
	{
		String value = System.getProperty(name);
		if (value != null)
		{
			value = value.trim();
			if (value.length() == 0)
				value = null;
		}
		return value;
	}

	/**
	 * @param homeType 1 for the application home, 2 (or other) for the server home
	 * @return the absolute path of the home, without a trailing separator
	 */
	public static String getServerHome(int homeType)
	{
		String serverHome = getSetting(PROPERTY_HOME);
		// Without the setting, the home is the JVM's working folder.
		if (serverHome == null)
			serverHome = System.getProperty("user.dir");
		// A relative setting resolves against the working folder: home wms started from /opt gives
		// /opt/wms.
		serverHome = new File(serverHome).getAbsolutePath();

		// The application home is read only for HOME_APP; when it is unset, the server home
		// computed above is returned.
		if (homeType == HOME_APP)
		{
			String appHome = getSetting(PROPERTY_APPHOME);
			if (appHome != null)
				return new File(appHome).getAbsolutePath();
		}
		return serverHome;
	}

	/**
	 * @return the configuration folder, server home/conf
	 */
	public static String getConfigDir()
	{
		return getServerHome(HOME_SERVER) + File.separatorChar + CONF_FOLDER;
	}

	/**
	 * @return the URL of the central configuration service, or null when the configuration is
	 * read from files only
	 */
	public static String getConfigURL()
	{
		return getSetting(PROPERTY_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Looks for the name under server home/conf, never under the application home, and returns a
	 * file: URI string; exists() also holds for a folder of that name.
	 */
	private static String getConfigFileURL(String fileName)
	{
		File file = new File(getConfigDir(), fileName);
		if (!file.exists())
			return null;
		return file.toURI().toString();
	}

	/**
	 * @return the file URL of conf/Server.xml, or null if it is missing
	 */
	public static String getServerXMLURL()
	{
		return getConfigFileURL(SERVER_XML);
	}

	/**
	 * @return the file URL of conf/VHosts.xml, or null if it is missing
	 */
	public static String getVHostsXMLURL()
	{
		return getConfigFileURL(VHOSTS_XML);
	}

	/**
	 * @return the file URL of conf/log4j.properties, or null if it is missing
	 */
	public static String getServerLog4jPropertiesURL()
	{
		return getConfigFileURL(LOG4J_PROPERTIES);
	}

	/**
	 * Reads conf/Tune.xml (/Root/Tune/HeapSize and GarbageCollector).
	 *
	 * @return the tuning settings, or null if there is no Tune.xml or it cannot be read
	 */
	public static BootstrapTuningConfig getTuningConfig()
	{
		String url = getConfigFileURL(TUNE_XML);
		if (url == null)
			return null;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(url).getDocumentElement();

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			BootstrapTuningConfig config = new BootstrapTuningConfig();
			// A missing element yields the empty default rather than an error.
			config.setHeapSize(XMLUtils.getXMLPropertyStr(xpath, "/Root/Tune/HeapSize", root, ""));
			config.setGarbageCollector(XMLUtils.getXMLPropertyStr(xpath, "/Root/Tune/GarbageCollector", root, ""));
			return config;
		}
		catch (Exception e)
		{
			// Any failure, including a parser that rejects one of the features set above, is
			// logged and reported as null, just as when Tune.xml is absent.
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap.getTuningConfig: " + url, e);
			return null;
		}
	}

	/**
	 * @return win, osx or linux
	 */
	public static String getNativeOS()
	{
		// Matches on the lower-cased os.name prefix; anything else, including an unset property,
		// counts as linux.
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return NATIVEOS_WINDOWS;
		if (osName.startsWith("mac"))
			return NATIVEOS_MAC;
		return NATIVEOS_LINUX;
	}

	/**
	 * @return 64 on a 64 bit JVM, else 32
	 */
	public static String getNativeArchitecture()
	{
		String arch = System.getProperty("os.arch", "");
		String dataModel = System.getProperty("sun.arch.data.model", "");
		// A 64 anywhere in os.arch (amd64, x86_64, aarch64) or a 64-bit data model is enough; if
		// neither property is known, the answer is 32.
		if (arch.indexOf("64") >= 0 || dataModel.equals("64"))
			return "64";
		return "32";
	}

	public static boolean isNativeWindows()
	{
		return NATIVEOS_WINDOWS.equals(getNativeOS());
	}

	/**
	 * @return the setting, or server home/lib-native
	 */
	public static String getNativeLibPath()
	{
		// A set path may be relative and is then resolved against the working folder, not against
		// the server home.
		String path = getSetting(PROPERTY_NATIVELIBPATH);
		if (path == null)
			path = getServerHome(HOME_SERVER) + File.separatorChar + NATIVELIB_FOLDER;
		return new File(path).getAbsolutePath();
	}

	public static boolean isRunModeService()
	{
		// equalsIgnoreCase is false for null, so an unset property means standalone; SERVICE also
		// matches.
		return RUNMODE_SERVICE.equalsIgnoreCase(getSetting(PROPERTY_RUNMODE));
	}

	public static void main(String[] args)
	{
		// Logging is configured before the first logger call so that the start-up lines go where
		// log4j.properties sends them; without that file, only a console note is printed.
		String log4jURL = getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);
		else
			System.out.println("Bootstrap: no logging configuration: " + getConfigDir() + File.separatorChar + LOG4J_PROPERTIES);

		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap: server home " + getServerHome(HOME_SERVER) + ", application home " + getServerHome(HOME_APP) + ", run mode " + (isRunModeService() ? RUNMODE_SERVICE : "standalone"));

		Server server = Server.getInstance();
		// The hook is registered before start so that a JVM shutdown during start-up also runs it;
		// the System.exit calls below run it too.
		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(server));

		try
		{
			server.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap: the server did not start", e);
			System.err.println("Bootstrap: the server did not start: " + e);
			// A failed start ends the JVM with status 1.
			System.exit(1);
		}

		// Blocks the main thread; once waitForStop returns, the JVM exits with status 0.
		server.waitForStop();
		System.exit(0);
	}
}
