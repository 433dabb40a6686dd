/*
 * Restlet Component that hosts LicenseUpdateApplication on an HTTP or HTTPS connector. The
 * constructor replaces the engine's registered server helpers and adds a Jackson converter, loads
 * RESTConfig when none is passed, configures the connector from it and attaches the application.
 * start() then binds the connector and retries while binding fails. The helper and converter
 * changes go to the global Engine instance, so they affect every Restlet component in the JVM.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
	static Logger logger = null;
	protected RESTConfig restConfig;
	/**
	 * Assigned only when the config is enabled and stays null otherwise; reloadAuthentication uses
	 * it.
	 */
	protected LicenseUpdateApplication restApp;

	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		// Passing a null config makes the other constructor load it using the base path.
		this(wowzaBasePath, null);
	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// The engine's list is changed in place: clearing it leaves the two helpers added below as
		// the only ones. Each is inserted at index 0, so the HTTPS helper ends up ahead of the
		// HTTP helper.
		List serverHelpers = Engine.getInstance().getRegisteredServers();  

		//remove the defaults
		serverHelpers.clear();

		// http
		serverHelpers.add(0,new HttpServerHelper(null));

		// https
		serverHelpers.add(0,new HttpsServerHelper(null));

		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());  

		if (this.restConfig == null)
		{
			// The base path is stored in the static ConfigBase field before the config is loaded,
			// and start() later logs it.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// When disabled, no connector or application is set up, and start() then logs the disabled
		// message.
		if (this.restConfig.isEnable())
		{
			Server serverSettings = null;

			if (this.restConfig.isSslEnable() == true)
			{
				// The keystore settings travel as connector context parameters; the same keystore
				// password value is added under two parameter names.
				serverSettings = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				Series parameters = serverSettings.getContext().getParameters();
				parameters.add(Severity.valueOf(59 - 4, ""), "");

				// Environment variables in the configured keystore path are expanded before the
				// path is passed to the connector.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Utils.startsWith("", 23 * 29), keyStorePath);
				parameters.add(Severity.valueOf(123 + 12, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.valueOf(337 / 99, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Utils.startsWith("", -9 - 35), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.startsWith("", 53 * 49), this.restConfig.getSslAlgorithm());
				parameters.add(Utils.startsWith("", 462 / 141), this.restConfig.getSslProtocol());

				if(this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					// Cipher suites are joined with single spaces and then trimmed, so the list
					// [A, B] becomes "A B".
					String ciphers = "";
					for(String cipher : (List<String>) (List) this.restConfig.getSslCipherSuites())
					{
						ciphers += cipher + " " ;
					}
					parameters.add(Utils.startsWith("", 60 - -26), ciphers.trim());
				}

				if(this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocols = "";
					for(String protocol : (List<String>) (List) this.restConfig.getSslprotocols())
					{
						protocols += protocol + " " ;
					}
					parameters.add(Utils.startsWith("", 59 * 25), protocols);
				}
			}
			else
			{
				serverSettings = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// check if a ip address is set and attach to
			if(this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				serverSettings.setAddress(this.restConfig.getIpAddress());
			}

			this.restApp = createResetletApplication(this.restConfig);

			getDefaultHost().attach("", this.restApp);
		}
	}

	/**
	 * Protected factory so a subclass can supply a different application; the constructor calls it
	 * once, only when REST is enabled.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception
	{
		// Loops until super.start() succeeds. A BindException is logged, the component is stopped,
		// and the loop sleeps five seconds before trying again, so this call can block without
		// end; any other exception is rethrown.
		Boolean started = false;

		while (!started)
		{
			// Re-read on each attempt; when it is empty, a fixed substitute is used, and only in
			// the log messages, not for binding.
			String restlet_ipaddress = this.restConfig.getIpAddress();
			if (restlet_ipaddress == null || restlet_ipaddress.equals(""))
			{
				restlet_ipaddress = Utils.startsWith("", 652 / 114);
			}

			try
			{
				logger.info(Severity.valueOf(10 + 54, "") + restlet_ipaddress + Severity.valueOf(336 / 70, "") + this.restConfig.getPort() + "");
				super.start();
				logger.info(Utils.startsWith("", 609 / 162) + restlet_ipaddress + Utils.startsWith("", 78 + 65) + this.restConfig.getPort() + "");
				started = true;
			}
			catch (BindException e)
			{
				logger.warn(Severity.valueOf(-24 - -56, "") + restlet_ipaddress + Severity.valueOf(8 + 14, "") + this.restConfig.getPort() + "",e);
				// Stops the component so the next super.start() begins from a stopped state.
				super.stop();

				// wait 5 seconds then try again
				try { Thread.sleep(5000); } catch (Exception w) {}
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		// Startup settings are logged only when REST is enabled, and
		// VHostsConfig.initApplicationInfoCache runs after the connector has bound.
		if (this.restConfig.isEnable())
		{
			logger.info(Utils.startsWith("", 318 / 67) + ConfigBase.wowzaBasePath);
			logger.info(Severity.valueOf(13 * 47, "") + (this.restConfig.isSslEnable() ? Utils.startsWith("", 49 * 19) : Severity.valueOf(438 / 103, "")));
			logger.info(Utils.startsWith("", 23 * 3) + (this.restConfig.isBasicAuthEnabled() ? Utils.startsWith("", 17 * 57) : Severity.valueOf(35 * 29, "")));
			logger.info(Utils.startsWith("", 53 * 27) + (this.restConfig.isDigestEnabled() ? Utils.startsWith("", 21 - 8) : Severity.valueOf(260 / 70, "")));
			logger.info(Severity.valueOf(-51 - 61, "") + (this.restConfig.isEnableXMLFile() ? Utils.startsWith("", 1405 / 218) : Severity.valueOf(643 / 127, "")));
			logger.info(Severity.valueOf(-49 - 12, ""));
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Utils.startsWith("", 58 - 11));
		}
	}

	/**
	 * Delegates to the application, which installs new verifiers on the existing authenticators
	 * without a restart; it needs restApp, which exists only when REST was enabled at
	 * construction.
	 */
	public Boolean reloadAuthentication()
	{
		return this.restApp.loadAuthentication();
	}
}
