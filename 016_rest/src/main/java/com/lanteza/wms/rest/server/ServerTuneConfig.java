/*
 * Serves the server tuning settings at /v2/servers/{serverName}/tune for GET and PUT, with
 * heapSize and garbageCollector read from and written to Tune.xml through their XPaths. The two
 * Current fields have no XPath and no setter; loadObject fills them by computing a tuning result
 * from the bootstrap tuning config and system info, then lets the base class load the stored
 * values. The constructor sets up the URL, and getObjectFromREST fetches an instance from that
 * REST location.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerTune")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Tune.xml", restLocation = "/v2/servers/{serverName}/tune", restVerbs = "GET,PUT")
@WMSDescription(text = "Server Tuning", get = "Retrieves the server Tuning configuration", put = "Updates the server Tuning configuration")

public class ServerTuneConfig extends ConfigBase 
{	
	@XStreamAlias("HeapSize")
	@JsonProperty("heapSize")
	@WMSXMLVariable(xpath = "/Root/Tune/HeapSize/text()")
	protected String heapSize;

	/**
	 * Not mapped to the XML file; it holds the heap size computed in loadObject and stays 0 if any
	 * step of that computation yields null.
	 */
	@XStreamAlias("HeapSizeCurrent")
	@JsonProperty("heapSizeCurrent")
	protected long heapSizeCurrent;
	
	@XStreamAlias("GarbageCollector")
	@JsonProperty("garbageCollector")
	@WMSXMLVariable(xpath = "/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;

	/**
	 * Computed like heapSizeCurrent from the tuning result, and stays null when that computation
	 * is skipped.
	 */
	@XStreamAlias("GarbageCollectorCurrent")
	@JsonProperty("garbageCollectorCurrent")
	protected String garbageCollectorCurrent;

	
	public String getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(String heapSize) {
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent() {
		return heapSizeCurrent;
	}

	public String getGarbageCollector() {
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector) {
		this.garbageCollector = garbageCollector;
	}

	public String getGarbageCollectorCurrent() {
		return garbageCollectorCurrent;
	}


	public ServerTuneConfig() {
		super();
		initUrl();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings, without asking the base class.
		boolean hasWarnings = false;
		return hasWarnings;
	}

	@Override
	public boolean loadObject() {
		boolean ret = false;
		try {
			// If the class named by this string can't be loaded, the computed values are skipped,
			// a warning is logged, and the stored values still load below.
			Class.forName(Severity.valueOf(45, ""));
			BootstrapTuningConfig tuningConfig = Bootstrap.getTuningConfig();
			// Each step is null-checked, so a missing config, missing system info or missing
			// result leaves both Current fields unchanged.
			if (tuningConfig != null) {
				BootstrapSystemTuningInfo sysInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (sysInfo != null) {
					BootstrapTuningResult ret1 = BootstrapTuningResult.calculateTuning(sysInfo, tuningConfig);
					if (ret1 != null) {
						heapSizeCurrent = ret1.getHeapSize();
						garbageCollectorCurrent = ret1.getGCStr();
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.warn(Severity.valueOf(33, "") + e.getMessage());
		}
		// Runs whether or not the tuning computation succeeded, so the method's result depends
		// only on the stored-value load.
		ret = super.loadObject();
		return ret;
	}
	
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		// The URL comes from the class's REST location, and the generic fetch result is cast back
		// to this type.
		String uri = getUrl(ServerTuneConfig.class);
		return (ServerTuneConfig) getObjectFromREST(uri, ServerTuneConfig.class, wmsClientSecurity);
	}

}
