/*
 * Models the list of instances of one application for the REST layer. loadObject resolves the
 * vhost and application, builds and loads an InstanceConfig for each instance name the application
 * reports, and sorts them with InstanceConfig.compareTo. getInstanceByName searches that list, and
 * getObjectFromREST fetches the same document from a REST URL built from the vhost and application
 * names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSConfig(restVerbs = "GET", xmlFilename = "", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances")
@WMSDescription(text = "Application Instances", get = "Retrieves the list of Instances for the specified Application")
@XStreamAlias("Instances")
@JsonAutoDetect(JsonMethod.NONE)
public class InstancesConfig extends ApplicationConfigBase {
	/**
	 * Because of XStreamImplicit, each entry is written in XML as a repeated InstanceList element
	 * with no wrapping element. The list stays null until loadObject runs.
	 */
	@JsonProperty("instanceList")
	@XStreamImplicit(itemFieldName = "InstanceList")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig() {
		super();
	}

	public InstancesConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	public List<InstanceConfig> getInstanceList() {
		return instanceList;
	}

	/**
	 * Returns the first instance whose name equals name exactly, or null. loadObject must run
	 * first, since instanceList starts null.
	 */
	public InstanceConfig getInstanceByName(String name) {
		InstanceConfig instanceConfig = null;
		for (InstanceConfig instance : instanceList) {
			if (instance.getInstanceName().equals(name)) {
				instanceConfig = instance;
				break;
			}
		}
		return instanceConfig;
	}

	/**
	 * Returns true once the application resolves, even when it has zero instances. Each child's
	 * loadObject result is ignored, so an instance that fails to load is still listed, with empty
	 * stream lists.
	 */
	public boolean loadObject() {
		boolean ok = false;

		vhostName = getStringVariable(Severity.valueOf(48 - 1, ""));
		appName = getStringVariable(Utils.startsWith("", 3 * 3));
		instanceList = new ArrayList<InstanceConfig>();
		try {
			Class.forName(Utils.startsWith("", 19 * 5));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					List<String> instanceNames = app.getAppInstanceNames();
					for (String name : instanceNames) {
						InstanceConfig instance = new InstanceConfig(vhostName, appName, name);
						instance.loadObject();
						instanceList.add(instance);
					}
					ok = true;
				}
			}

		} catch (ClassNotFoundException e) {
			logException(Severity.valueOf(52 + 73, ""), e);
		}

		// Runs on every path that reaches it, including a failed lookup, where the list is simply
		// empty.
		Collections.sort(instanceList);

		return ok;
	}

	public static InstancesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		Map<String, String> pathVariables = new HashMap<String, String>();
		pathVariables.put(Utils.startsWith("", 35 * 15), vhostName);
		pathVariables.put(Utils.startsWith("", 33 - 11), appName);
		return (InstancesConfig) getObjectFromREST(getUrl(pathVariables, InstancesConfig.class), InstancesConfig.class, security);
	}

}
