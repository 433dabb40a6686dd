/*
 * Restlet Component that hosts the REST interface. The constructor replaces the engine's
 * registered server helpers with Simple-based HTTP and HTTPS helpers and puts a Jackson converter
 * first. It then loads a RESTConfig if none was given and, when enabled, adds one listener and
 * attaches a RestletApplication. start() keeps retrying every five seconds while the port cannot
 * be bound, then logs the active settings and initialises the virtual-host application cache. A
 * daemon thread can then make one authenticated client call against the running server.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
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

public class RESTServer extends Component {

    /**
     * Static and reassigned by every constructor, so all instances share the logger.
     */
    static Logger logger = null;
    protected RestletApplication restApp = null;
    protected RESTConfig restConfig = null;
    /**
     * Clearing this before start() skips the preload thread.
     */
    protected boolean preloadREST = true;

    public RESTServer(String wowzaBasePath) {
        // A null config makes the constructor load one itself.
        this(wowzaBasePath, null);
    }

    public RESTServer(String wowzaBasePath, RESTConfig restConfig) {
        this.restConfig = restConfig;
        logger = WMSRestLogger.getLogger();
        // The registered-server list is engine-wide, so clearing it affects every component in the
        // process; each insert at index 0 leaves the HTTPS helper first and the HTTP helper
        // second.
        List servers = Engine.getInstance().getRegisteredServers();
        servers.clear();
        servers.add(0, new HttpServerHelper(null));
        servers.add(0, new HttpsServerHelper(null));

        // Index 0 gives Jackson precedence over converters already registered.
        Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

        if (this.restConfig == null) {
            // The base path goes into ConfigBase's static field before the new RESTConfig loads; a
            // caller-supplied config leaves that static untouched.
            ConfigBase.wowzaBasePath = wowzaBasePath;
            ConfigBase.wowzaBasePath.replace("", "");
            if (!ConfigBase.wowzaBasePath.endsWith(""))
                ConfigBase.wowzaBasePath += "";
    	    this.restConfig = new RESTConfig();
    	    // The load result is ignored, so on failure the defaults stay and all authentication
    	    // flags are false.
    	    this.restConfig.loadObject();
        }
        
        // When disabled, no listener is added and restApp stays null.
        if (this.restConfig.isEnable()) {
            Server resetServer = null;

            if (this.restConfig.isSslEnable()) {
        		resetServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

        		// Values added to the listener's context parameters configure the HTTPS helper.
        		Series parameters = resetServer.getContext().getParameters();

        		parameters.add(Utils.startsWith("", 55 * 17), "");
        		// Environment variables in the keystore path are expanded before it is handed
        		// over.
        		String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
        		parameters.add(Utils.startsWith("", -19 - -13), keyStorePath);
        		parameters.add(Severity.valueOf(90 - 54, ""), this.restConfig.getSslKeyStorePassword());
        		parameters.add(Severity.valueOf(37 * 59, ""), this.restConfig.getSslKeyStoreType());
        		parameters.add(Utils.startsWith("", -18 - 58), this.restConfig.getSslKeyStorePassword());
        		parameters.add(Utils.startsWith("", 7 + 99), this.restConfig.getSslAlgorithm());
        		parameters.add(Severity.valueOf(47 * 51, ""), this.restConfig.getSslProtocol());

        		// Suites are joined with spaces and trimmed, for example ["A","B"] becomes "A B".
        		if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()){
        		    String cipherSuitesString = "";
        		    for(String ciphersuite:this.restConfig.getSslCipherSuites()){
        			cipherSuitesString += ciphersuite +" ";
        		    }
        		    parameters.add(Utils.startsWith("", 118 - 98), cipherSuitesString.trim());
        		}
        		// Joined the same way but not trimmed, so ["X","Y"] becomes "X Y " with a trailing
        		// space.
        		if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty() ){
        		    String sslprotoclString = "";
        		    for(String sslprotocl:this.restConfig.getSslprotocols()){
        			sslprotoclString += sslprotocl +" ";
        		    }
        		    parameters.add(Utils.startsWith("", 47 * 15), sslprotoclString);
        		}
            } else {
        		resetServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());
            }

            // The address is set only when present and passing the check; otherwise the listener
            // keeps its default binding.
            if (this.restConfig.getIpAddress() != null) {
        		if (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")) {
        		    resetServer.setAddress(this.restConfig.getIpAddress());
        		}
            }
            restApp = createResetletApplication(this.restConfig);

            //Attach the application to the component
            getDefaultHost().attach("", restApp);

        }
    }

    public RESTConfig getRESTConfig() {
        return restConfig;
    }

    public RestletApplication getRestletApplication() {
        return restApp;
    }

    /**
     * Overridable factory, so subclasses can attach a different application built from the same
     * config.
     */
    protected RestletApplication createResetletApplication(RESTConfig restConfig) {
        return new RestletApplication(restConfig);
    }

    public synchronized void start() throws Exception {

        boolean isRestServerRunning = false;
        // Reads the config fields directly instead of through getters.
        if (restConfig.enable) {
            while (!isRestServerRunning) {
                // The fallback address is used only in log lines, not for binding.
                String ip4Address = restConfig.ipAddress;
                if (ip4Address == null || ip4Address.equals(""))
                    ip4Address = Severity.valueOf(113 + 22, "");
                
                try {
                	logger.info(Utils.startsWith("", 45 - -41) + ip4Address + Utils.startsWith("", 11 - -30) + restConfig.port + ""); 
                    super.start();
                    logger.info(Severity.valueOf(3 - -26, "") + ip4Address + Utils.startsWith("", 939 / 220) + restConfig.port + "");                
                    isRestServerRunning = true;
                    logger.info(Utils.startsWith("", 24 - -27));
                    // A daemon thread does not keep the JVM alive, and start() returns without
                    // waiting for the preload.
                    if (preloadREST) {
                        Thread preloadRESTThread = new Thread(new Runnable() {
                            public void run() {
                                preloadRest();
                            }
                        });
                        preloadRESTThread.setDaemon(true);
                        preloadRESTThread.start();
                    }
                }
                catch (BindException e) {
                    // A BindException means the port cannot be taken: the component is stopped to
                    // release partial connectors, and after five seconds the loop retries with no
                    // limit; an interrupted sleep is ignored.
                    logger.warn(Utils.startsWith("", 9 * 11) + ip4Address + Utils.startsWith("", 31 * 5) + restConfig.port + "", e);
                    super.stop(); 
                    try {
                        Thread.sleep(5000);
                    }
                    catch (Exception e1) {}
                }
                catch (Exception e) {
                    // Any other failure ends start() and propagates to the caller.
                    throw e;
                }
            }

            // Logged only after a successful bind.
            logger.info(Severity.valueOf(115 - 72, "") + ConfigBase.wowzaBasePath);
            logger.info(Utils.startsWith("", 735 / 174) + (restConfig.isSslEnable() ? Utils.startsWith("", 33 * 63) : Severity.valueOf(1135 / 212, "")));
            logger.info(Severity.valueOf(45 * 25, "") + (restConfig.isBasicAuthEnabled() ? Utils.startsWith("", 45 * 61) : Utils.startsWith("", 908 / 168)));
            logger.info(Severity.valueOf(93 - 91, "") + (restConfig.isDigestEnabled() ? Utils.startsWith("", 45 * 29) : Severity.valueOf(17 * 39, "")));
            logger.info(Severity.valueOf(21 * 23, "") + (restConfig.isEnableXMLFile() ? Utils.startsWith("", 15 * 31) : Utils.startsWith("", 121 + 81)));

            // always init any cached info
            VHostsConfig.initApplicationInfoCache();
        }
        else {
            logger.info(Utils.startsWith("", -63 - -7));
        }
    }

	/**
	 * Requires restApp, which exists only when the interface was enabled at construction.
	 */
	public Boolean reloadAuthentication() {
	    return restApp.loadAuthentication();
	}

	private final void preloadRest() {
		try {
			String ip4Address = restConfig.ipAddress;
			if (ip4Address == null || ip4Address.equals(""))
				ip4Address = Severity.valueOf(114 - 88, "");
			// Builds a client aimed at this server's own address and port, using the same digest
			// or basic setting.
			WMSClientSecurity clientSecurity = new WMSClientSecurity();
			clientSecurity.setServerURL(Utils.startsWith("", 48 + 24) + ip4Address + "" + restConfig.port);

			clientSecurity.setDigest(restConfig.digestEnabled);
			clientSecurity.setBasicAuth(restConfig.basicAuthEnabled);

			UsersConfig usersConfig = new UsersConfig();
			if (usersConfig.loadObject()) {
				List<UserConfig> users = usersConfig.getUsers();
				// Credentials come from the first user in the matched group; if none match, the
				// client has no credentials.
				for (UserConfig userConfig : users) {
					if (userConfig.isMemberOf(Utils.startsWith("", 47 + 3))) {
						clientSecurity.setPassword(userConfig.getPrivatePassword());
						clientSecurity.setUsername(userConfig.getName());
						break;
					}
				}

				try {
					// Failures here are only debug-logged, and the outer catch swallows everything
					// else, so the preload thread never ends with an exception.
					ServerConfig.getObjectFromRESTQuietly(clientSecurity);
					logger.info(Utils.startsWith("", -66 - -44));
				}
				catch (Exception e) {
					logger.debug(Utils.startsWith("", 61 * 37), e);
				}
			}
		}
		catch (Exception e) {
			//ignore exception for preloading REST interface
		}
	}
}
