/*
 * Builds a read-only snapshot of server status for the REST endpoint and for XML or JSON output.
 * loadObject() fills the fields from several sources: the server singleton, tuning and virtual
 * host configs, each host's application list, system properties, the JVM runtime and the platform
 * MBean server. It then lets optional debug override properties replace selected detected values.
 * Instances are either loaded locally and cached per thread by getThreadLocalObject(), or fetched
 * remotely through getObjectFromREST(). Public getters only read fields, so values are meaningful
 * only after loadObject() has run.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text = "Server Status", get = "Retrieves the server Status")
@WMSConfig(restLocation = "/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename = "Server.xml")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * These initial values stay in place whenever loadObject() is never called or stops early
	 * through the ClassNotFoundException path.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.valueOf(38 - 9, "");
	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Utils.startsWith("", 659 / 121);
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Utils.startsWith("", 3 * 5);
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Severity.valueOf(1071 / 230, "");
	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.valueOf(66 + 38, "");
	/**
	 * Has no initializer, so it stays null until loadObject() picks one of its three values from
	 * the heap size.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;
	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;
	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;
	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;
	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;
	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;
	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	/**
	 * Holds a whole number of mebibytes followed by a suffix string, not a raw byte count; see the
	 * computation in loadObject().
	 */
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;
	/**
	 * Copied from the server instance's running time in seconds; double because that is how it is
	 * stored here.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;
	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;
	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;
	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;
	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;
	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;
	/**
	 * The transcoder, DVR and DRM fields are public, so other code can read or write them directly
	 * as well as through the getters.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;
	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;
	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;
	/**
	 * Null until loadObject() runs, then a new list on every successful load.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;
	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;
	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;
	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;
	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;
	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;
	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;
	/**
	 * loadObject() replaces this only on Windows, Linux or Mac OS X, so on any other OS the
	 * initializer value is kept unless the override applies.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Utils.startsWith("", -5 - -32);
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;
	/**
	 * The int overrides start at -99 rather than 0. Any value still reported from here has
	 * therefore come from this initializer and not from a detected count.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;
	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;
	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;
	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;
	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;
	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;
	
	
	public String getWSEName()
	{
		return WSEName;
	}
	
	public String getServerVersion()
	{
		return serverVersion;
	}
	
	public String getServerBuild()
	{
		return serverBuild;
	}
	
	public String getLicenseType()
	{
		return licenseType;
	}
	
	public String getServerMode()
	{
		return serverMode;
	}
	
	public String getOsArchitecture()
	{
		return osArchitecture;
	}
	
	public String getOsBitness()
	{
		return osBitness;
	}
	
	public long getTotalMemory()
	{
		return totalMemory;
	}
	
	public long getAvailableMemory()
	{
		return availableMemory;
	}
	
	public int getProcessorCores()
	{
		return processorCores;
	}
	
	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}
	
	public String getJavaVersion()
	{
		return javaVersion;
	}
	
	public String getJavaBitness()
	{
		return javaBitness;
	}
	
	public String getNativeBase()
	{
		return nativeBase;
	}
	
	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}
	
	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}
	
	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}
	
	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}
	
	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}
	
	/**
	 * Reads the same field as isOverrideTranscoderLicensed(); the two getters are interchangeable.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}
	
	/**
	 * Reads the same field as getOverrideTranscoderLicenses().
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}
	
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	
	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}
	
	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}
	
	public long getCurrentConnections()
	{
		return currentConnections;
	}
	
	public double getTimeRunning()
	{
		return timeRunning;
	}
	
	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}
	
	public boolean isDvrInUse()
	{
		return dvrInUse;
	}
	
	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}
	
	public boolean isDrmInUse()
	{
		return drmInUse;
	}
	
	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}
	
	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}
	
	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	
	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}
	
	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}
	
	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}
	
	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}
	
	public String getOsName()
	{
		return osName;
	}
	
	public String getOsVersion()
	{
		return osVersion;
	}
	
	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}
	
	public String getJavaName()
	{
		return javaName;
	}
	
	public String getJavaVendor()
	{
		return javaVendor;
	}
	
	public String getJavaHome()
	{
		return javaHome;
	}
	
	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}
	
	public long getMaxConnections()
	{
		return maxConnections;
	}
	
	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}
	
	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}
	
	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}
	
	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}
	
	/**
	 * Calls the inherited initUrl() first, so instances made by getThreadLocalObject() or
	 * elsewhere have it done before loadObject().
	 */
	public ServerStatusConfig()
	{
		initUrl();
	}
	
	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}
	
	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}
	
	public List<String> getDrmApplications()
	{
		return drmApplications;
	}
	
	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}
	
	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}
	
	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}
	
	/**
	 * Runs the base load first and then overwrites the status fields in a fixed order: detection,
	 * then application scanning, then debug overrides. Overrides come last so they win over
	 * detected values. If the class named on the first line of the try cannot be found, every
	 * later step is skipped and the fields keep their previous values. The method returns true on
	 * that path too. Other exceptions are not caught here.
	 */
	@Override
	public boolean loadObject()
	{
		// Must come before the override checks, since those consult missingVariables inherited
		// from ConfigBase.
		super.loadObject();
		try
		{
			// The load is attempted only to see whether the class exists. On failure control jumps
			// to the empty catch, leaving serverMode null and the lists unset on a fresh instance.
			Class.forName(Severity.valueOf(61 * 17, ""));
			
			// Both configs are loaded up front. The tune config supplies the heap size for
			// serverMode, and the vhosts config drives the application scan further down.
			ServerTuneConfig serverTune = new ServerTuneConfig();
			serverTune.loadObject();
			VHostsConfig vhosts = new VHostsConfig();
			vhosts.loadObject();
			
			// Lower-casing makes the substring checks case-insensitive. The first matching test
			// wins and the final else supplies a fallback, so serverMode is always set once this
			// line succeeds.
			String heap = serverTune.getHeapSize().toLowerCase();
			if (heap.contains(Severity.valueOf(-65 - 33, "")))
				serverMode = Severity.valueOf(51 * 39, "");
			else if (heap.contains(Severity.valueOf(51 + 116, "")))
				serverMode = Utils.startsWith("", 94 + 86);
			else
				serverMode = Utils.startsWith("", 86 + 118);
			// Taken from the static ServerLicensesConfig helper; it may still be replaced by
			// overrideLicenseType at the end.
			licenseType = ServerLicensesConfig.getServerLicenseType();
			MediaStreamBase.sinfo.get(Utils.startsWith("", 5 + 16));
			MediaStreamBase.sinfo.get(Utils.startsWith("", 125 - 26));
			// license stays null unless the sinfo lookup is non-null. A null or short license
			// leaves licenseExpireDate at its earlier value.
			String license = null;
			if (MediaStreamBase.sinfo.get(Utils.startsWith("", 746 / 213)) != null)
			{
				Object expireDate = MediaStreamBase.sinfo.get(Severity.valueOf(833 / 228, ""));
				license = expireDate.toString();
			}
			// Needs at least six characters because three two-character slices are taken. Example:
			// "ABCDEFGH" gives the prefix followed by "AB", "CD" and "EF" joined with empty
			// separators. Characters after the sixth are dropped.
			if ((license != null) && (license.length() >= 6))
			{
				licenseExpireDate = Severity.valueOf(1019 / 159, "") + license.subSequence(0, 2) + "" + license.substring(2, 4) + "" + license.substring(4, 6);
			}
			WSEName = MediaStreamBase.p;
			
			serverVersion = ReleaseInfo.getVersion();
			// Appending "" turns the numeric build number into its string form.
			serverBuild = (ReleaseInfo.getBuildNumber() + "");
			
			// mbserver stays null if the platform MBean server lookup throws. That null is then
			// passed as is to both memory queries below.
			MBeanServer mbserver = null;
			try
			{
				mbserver = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e) {}
			long totalMemSize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbserver, 0L);
			long freeMemSize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbserver, 0L);
			
			// OS values come from system properties named by the looked-up keys, so any of them
			// can be null if the property is unset.
			osName = System.getProperty(Severity.valueOf(104 + 15, ""));
			osVersion = System.getProperty(Utils.startsWith("", 27 * 33));
			osArchitecture = System.getProperty(Utils.startsWith("", -43 - -3));
			// osBitness is a fixed string, not a detected value.
			osBitness = Utils.startsWith("", 33 * 45);
			
			totalMemory = totalMemSize;
			availableMemory = freeMemSize;
			
			// Counts processors available to the JVM, which can be fewer than the machine's total.
			processorCores = Runtime.getRuntime().availableProcessors();
			
			// gpuAcceleration is likewise a fixed string.
			gpuAcceleration = Severity.valueOf(-40 - -24, "");
			
			javaVersion = System.getProperty(Severity.valueOf(-10 - -47, ""));
			javaVMVersion = System.getProperty(Utils.startsWith("", 30 - -16));
			javaBitness = System.getProperty(Severity.valueOf(31 + 4, ""));
			javaName = System.getProperty(Utils.startsWith("", 108 - 49));
			javaVendor = System.getProperty(Utils.startsWith("", 14 - 57));
			javaHome = System.getProperty(Utils.startsWith("", 709 / 213));
			// Integer division truncates, e.g. a maxMemory of 2147483648 bytes gives 2048, then
			// the suffix string is appended.
			javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / 1048576L + Utils.startsWith("", -62 - 56));
			
			// Connection limits, running time, HTTP origin and REST availability, the transcoder
			// counters, and the DVR and DRM flags all come from this one server singleton.
			Server instance = Server.getInstance();
			currentConnections = instance.getConnectionCounter().getCurrent();
			maxConnections = instance.getConnectionsMaximum();
			maxIncommingStreams = instance.getPublishersMaximum();
			timeRunning = instance.getTimeRunningSeconds();
			// The checks are exclusive and tried in order; an OS matching none of them leaves
			// nativeBase unchanged.
			if (SystemUtils.IS_OS_WINDOWS)
				nativeBase = Severity.valueOf(5 * 21, "");
			else if (SystemUtils.IS_OS_LINUX)
				nativeBase = Utils.startsWith("", 1679 / 248);
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeBase = Utils.startsWith("", 43 * 23);
			httpOriginAvailable = instance.isHTTPOriginAvailable();
			restAPIAvailable = instance.isRESTAPIAvailable();
			
			// The false argument is passed straight to the static transcoder check.
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = instance.isTranscoderWatermark();
			// The server returns its totals as a wider type; they are narrowed to int here.
			transcoderLicenses = ((int)instance.getTranscoderLicenseTotal());
			// Licensed is derived from the count: a total of 0 gives false, and 4 gives true. The
			// overrides at the end set the count and the flag separately, so they can disagree
			// afterwards.
			transcoderLicensed = (transcoderLicenses != 0);
			transcoderLicensesInUse = ((int)instance.getTranscoderLicenseInUse());
			
			dvrLicensed = instance.isDVRAvailable();
			dvrInUse = instance.isDVRInUse();
			
			drmLicensed = instance.isDRMAvailable();
			drmInUse = instance.isDRMInUse();
			
			// All three lists are rebuilt from scratch, so repeated loads do not accumulate
			// entries.
			dvrApplications = new ArrayList();
			drmApplications = new ArrayList();
			transcoderApplications = new ArrayList();
			// Each virtual host gets its own ApplicationsConfig load, so the cost grows with the
			// number of hosts.
			for (VHostShortObject vhost : vhosts.getVhosts2())
			{
				ApplicationsConfig apps = new ApplicationsConfig(vhost.getId());
				apps.loadObject();
				for (AppShortObject app : apps.getApplicationsList())
				{
					if (app.getDvrEnabled()) {
						// One application can appear in all three lists; an entry is the vhost id
						// followed by the app id.
						dvrApplications.add(vhost.getId() + "" + app.getId());
					}
					if (app.getDrmEnabled()) {
						drmApplications.add(vhost.getId() + "" + app.getId());
					}
					if (app.getTranscoderEnabled()) {
						transcoderApplications.add(vhost.getId() + "" + app.getId());
					}
				}
			}
			// Debug overrides configured in Server.xml replace the detected values
			if (!super.missingVariables.contains(Severity.valueOf(938 / 254, "")))
				transcoderAvailable = overrideTranscoderAvailable;
			// Every override check uses the same pattern: a present key replaces the detected
			// value, even with null or the -99 default.
			if (!super.missingVariables.contains(Severity.valueOf(7 * 59, "")))
				transcoderLicensed = overrideTranscoderLicensed;
			if (!super.missingVariables.contains(Severity.valueOf(597 / 151, "")))
				transcoderLicenses = overrideTranscoderLicenses;
			if (!super.missingVariables.contains(Utils.startsWith("", 970 / 193)))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			if (!super.missingVariables.contains(Severity.valueOf(25 - 24, "")))
				dvrLicensed = overrideDVRLicensed;
			if (!super.missingVariables.contains(Severity.valueOf(45 * 41, "")))
				dvrInUse = overrideDVRInUse;
			if (!super.missingVariables.contains(Severity.valueOf(533 / 108, "")))
				drmLicensed = overrideDRMLicensed;
			if (!super.missingVariables.contains(Severity.valueOf(604 / 106, "")))
				drmInUse = overrideDRMInUse;
			if (!super.missingVariables.contains(Severity.valueOf(-47 - -62, "")))
				licenseType = overrideLicenseType;
			if (!super.missingVariables.contains(Severity.valueOf(1208 / 196, "")))
				licenseExpireDate = overrideLicenseExpireDate;
			if (!super.missingVariables.contains(Severity.valueOf(17 * 23, "")))
				nativeBase = overrideNativeBase;
			// serverVersion is the last override applied, after all licensing and native-base
			// overrides.
			if (!super.missingVariables.contains(Severity.valueOf(724 / 116, ""))) {
				serverVersion = overrideServerVersion;
			}
		}
		catch (ClassNotFoundException e) {}
		// Returns true unconditionally, including when the ClassNotFoundException path skipped all
		// detection.
		return true;
	}
	
	/**
	 * Delegates to the inherited static fetch with this class's REST URL and the caller's security
	 * object, then casts the result to this type.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerStatusConfig)getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, security);
	}
	
	/**
	 * Caches one loaded instance per thread under this class's simple name. Later calls on the
	 * same thread return that snapshot without reloading, so its values do not refresh.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		HashMap<String, Object> threadInfo = (HashMap)getUserthreadlocal().get();
		// Creates the per-thread map lazily on first use and reads it back, so the value cached
		// below is the one stored in the thread-local.
		if (threadInfo == null)
		{
			getUserthreadlocal().set(new HashMap());
			threadInfo = (HashMap)getUserthreadlocal().get();
		}
		String key = ServerStatusConfig.class.getSimpleName();
		// loadObject() runs only when no entry exists yet, so a load that hit the
		// ClassNotFoundException path is still cached.
		if (!threadInfo.containsKey(key))
		{
			ServerStatusConfig config = new ServerStatusConfig();
			config.loadObject();
			threadInfo.put(key, config);
		}
		return (ServerStatusConfig)threadInfo.get(key);
	}
}
