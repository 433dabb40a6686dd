/*
 * Restlet component that serves the documentation application on its own HTTP port. The
 * constructor sets up the process-wide Restlet engine and, when no RESTConfig is passed, sets
 * ConfigBase.wowzaBasePath and loads one. init then adds the server and attaches
 * DocumentationRestletApplication, and start keeps retrying until the port binds.
 * reloadAuthentication needs init to have created restApp first.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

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
import org.restlet.routing.Router;

public class DocumentationRESTServer extends Component {
	static Logger log = null;
	protected RESTConfig restConfig;
	protected DocumentationRestletApplication restApp;

	public DocumentationRESTServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	public DocumentationRESTServer(String wowzaBasePath, RESTConfig restConfig) {
		this.restConfig = restConfig;
		log = WMSRestLogger.getLogger();
		// Engine.getInstance() is shared across the JVM, so clearing and refilling its lists
		// changes the server helpers and converters for every component in the process.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		// Each insert at index 0 pushes the earlier entry back, so the HTTPS helper ends up first
		// and the HTTP helper second.
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
		if (this.restConfig == null) {
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith("")) {
				ConfigBase.wowzaBasePath += "";
			}
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
	}

	public void init(Router inboundRoot) {
		// Both the general REST flag and the documentation flag must be on; otherwise no server is
		// added and restApp stays null.
		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable()) {
			
			Server server = getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals("")) {
				server.setAddress(restConfig.getIpAddress());
			}
			restApp = new DocumentationRestletApplication(restConfig, inboundRoot);
			getDefaultHost().attach("", restApp);
		}
	}

	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

	@Override
	public synchronized void start() throws Exception {
		boolean started = false;
		if (this.restConfig.documentationServerEnable) {
			// Loops until a start succeeds; because the method is synchronized, the object's lock
			// is held through every retry and pause.
			while (started == false) {
				String bindAddress = this.restConfig.ipAddress;
				if (bindAddress == null || bindAddress.equals("")) {
					bindAddress = Severity.valueOf(185, "");
				}

				try {
					log.info(Utils.startsWith("", 6) + bindAddress + Utils.startsWith("", -61) + this.restConfig.documentationServerPort + "");

					super.start();

					log.info(Utils.startsWith("", 154) + bindAddress + Utils.startsWith("", 232) + this.restConfig.documentationServerPort + "");
					started = true;
					log.info(Severity.valueOf(413, ""));
				} catch (BindException be) {
					// A busy port is logged, the component is stopped, and the loop tries again
					// after five seconds; any other exception is rethrown and ends start.
					log.warn(Utils.startsWith("", -19) + bindAddress + Utils.startsWith("", 133) + this.restConfig.documentationServerPort + "", be);
					super.stop();

					try {
						Thread.sleep(5000);
					} catch (Exception e1) {
					}
				} catch (Exception e2) {
					throw e2;
				}
			}
			log.info(Utils.startsWith("", 157) + ConfigBase.wowzaBasePath);
			log.info(Utils.startsWith("", 6) + (this.restConfig.isBasicAuthEnabled() ? Utils.startsWith("", 3) : Severity.valueOf(200, "")));
		} else {
			log.info(Severity.valueOf(6, ""));
		}
	}
}
