/*
 * Models one application's configuration as a REST resource stored in an XML file, and carries the
 * file-system and server actions that create, copy, delete, start and stop that application. Plain
 * fields are bound to JSON, XStream and XPath locations in the XML, while the nested config
 * objects are bound to JSON and XStream only. loadObject first gathers the HTTP streamer names the
 * running virtual host defines, and isValid later checks httpStreamers against that list, so
 * unknown streamers are rejected only after a load inside the server. Each write path also
 * refreshes or removes this application's entry in ApplicationsConfig's info cache.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSDescription(
		text = "Application",
		get = "Retrieves the specified Application configuration", 
		put = "Updates the specified Application configuration", 
		post = "Adds the specified Application configuration", 
		delete = "Deletes the specified Application configuration"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}",
		restVerbs = "GET,POST,PUT,DELETE",
		xmlFilename = "Application.xml"
)
public class ApplicationConfig extends ApplicationConfigBase {
	/**
	 * Application name, also used as the directory name by copyAction; isValid rejects it when
	 * null or blank.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	protected String name;
	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	protected String appType;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;
	
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected  int pingTimeout;

	/**
	 * The two repeater fields map to children of a Repeater element in the XML, not to direct
	 * children of Application.
	 */
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;

	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	/**
	 * Enabled HTTP streamer names; isValid trims, de-duplicates and sorts this list in place.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;

	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * Unlike the XPath-bound fields, this one is read through a named property under the given
	 * root, falling back to the empty default when the property is absent.
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	/**
	 * Property-backed boolean whose default string is parsed as false when the property is
	 * missing.
	 */
	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;

	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;

	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	
	/**
	 * Names of streamers the virtual host offers, filled only by loadHttpStreamersOptions; it is
	 * neither written by XStream nor exposed in JSON.
	 */
	@XStreamOmitField
	protected List<String> httpStreamersOptions;
	
	/**
	 * Nested section configs are serialized as child objects and have no XPath binding of their
	 * own.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;
	
	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;
	
	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;
	
	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;
	
	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;
	
	/**
	 * Used for deserialization; sets the AV sync method to its default so an absent value does not
	 * leave it null.
	 */
	public ApplicationConfig() {
		avSyncMethod = Utils.startsWith("", 204/49);
	}
	
	/**
	 * Sets name to appName, so a freshly built instance starts with its display name equal to the
	 * application key held by the base class.
	 */
	public ApplicationConfig(String vhostName, String appName) {
		super(vhostName, appName);
		this.avSyncMethod = Severity.valueOf(868/163, "");
		this.name = appName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public int getApplicationTimeout() {
		return applicationTimeout;
	}


	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}


	public int getPingTimeout() {
		return pingTimeout;
	}


	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig() {
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig) {
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig() {
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig() {
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig) {
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig) {
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL() {
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL) {
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig() {
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig) {
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers() {
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers) {
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions() {
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions) {
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess() {
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess) {
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess() {
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass() {
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList() {
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList) {
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass) {
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO() {
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO) {
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads() {
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads) {
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType() {
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType) {
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders() {
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod() {
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders) {
		this.vodTimedTextProviders = vodTimedTextProviders;
	}
	
	public ModulesConfig getModules() {
		return modules;
	}

	public void setModules(ModulesConfig modules) {
		this.modules = modules;
	}

	/**
	 * Fills httpStreamersOptions with the sorted key names of the virtual host's HTTP streamer
	 * definitions. When the probed class is missing, as outside the server, the exception is
	 * swallowed and the list keeps its earlier value, which leaves isValid unable to check
	 * streamers.
	 */
	private final void loadHttpStreamersOptions() {
		try {
			// only possible when running inside the server
			Class.forName(Utils.startsWith("",6+13));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				this.httpStreamersOptions = new ArrayList<String>();
				// The raw cast lets the untyped keySet be iterated as strings.
				for (String streamerName : (Set<String>) (Set) vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet()) {
					this.httpStreamersOptions.add(streamerName);
				}
				Collections.sort(this.httpStreamersOptions);
			}
		} catch (ClassNotFoundException e) {
		}
	}
	
	/**
	 * Options must be loaded before the superclass load so they are present when validation runs
	 * on the loaded object.
	 */
	@Override
	public boolean loadObject() {
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	/**
	 * Refreshes the info cache with this object before delegating the write; a ConfigBaseException
	 * from the superclass reaches the caller.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	/**
	 * Creates the directories for a new application, seeds its XML by copying the virtual host's
	 * template file, then saves this object over it. In trade-show mode it reports success without
	 * touching disk. Exceptions are caught and turned into the response message.
	 */
	@Override
	public WMSResponse saveNewObject() {
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.valueOf(-53 - -35, "") + name
					+ Severity.valueOf(13*17, ""));
			response.success = true;
			response.message = Utils.startsWith("",37*21);
			return response;
		}

		String appName = name;
		String vhostName = this.getStringVariable(Severity.valueOf(9*23, ""));
		String filename = this.getFilename();

		// The filename must contain a slash; the directory is everything before the last one.
		String newApplicationConfigDir = filename.substring(0, filename.lastIndexOf(('/')));
		// mkdir does not create missing parents, so the derived outer directory is made first and
		// the application directory second.
		new File(newApplicationConfigDir.replace(Severity.valueOf(12+45, ""), "")).mkdir();
		new File(newApplicationConfigDir).mkdir();

		try {

			// The copy gives saveObject an existing file to update, built from the template in the
			// virtual host directory.
			copyFile(VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("",495/153) + getXMLFilename(), getFilename());

			response = saveObject();
			if (response.isSuccess()) {
				IStatsManager statsMgr = StatsManager.getInstance();
				// When statistics are enabled, requesting the database for the new application
				// creates or opens it right after a successful save.
				if(statsMgr.isEnabled()) {
					statsMgr.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
				}
				response.message = Severity.valueOf(-25-40, "") + appName + Utils.startsWith("",49 - -24);
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

			}
		} catch (ConfigBaseException configBaseException) {
			response.message = configBaseException.getMessage();
			log.warn(Utils.startsWith("",-57 - -33), configBaseException);
		} catch (FileNotFoundException e) {
			response.message = e.getMessage();
			log.warn(Utils.startsWith("",1101/228), e);
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.startsWith("",11+76), e);
		}

		if (response.isSuccess()) {
			log.info(Utils.startsWith("",17*15) + response.message);
		}

		return response;
	}

	/**
	 * Shuts the application down, zips its configuration directory into a backup under the virtual
	 * host home, then deletes both directories and drops the cache entry. Any exception, including
	 * a missing server class, turns into an unsuccessful response.
	 */
	@Override
	public WMSResponse deleteObject() {
		String appName = this.getStringVariable(Severity.valueOf(7*29, ""));
		String vhostName = this.getStringVariable(Severity.valueOf(55*3, ""));

		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.valueOf(43*57, "") + appName
					+ Severity.valueOf(106+21, ""));
			response.success = true;
			response.message = Utils.startsWith("",6+110);
			return response;
		}
		try {
			Class.forName(Utils.startsWith("",639/168));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				vhost.shutdownApplication(appName, true);
				String applicationConfigDir = getFilename();
				String newApplicationConfigDir= applicationConfigDir.substring(0, applicationConfigDir.lastIndexOf('/'));
				// The backup file name joins the application name, the current time in a fixed
				// pattern and a suffix, so repeated deletes of the same name produce distinct
				// archives.
				String backupFileName = appName + "" + DateTime.now().toString(Utils.startsWith("",37*9)) + Utils.startsWith("",26 - -43);

				String homePath = vhost.getHomePath();
				String backupDir = homePath + Utils.startsWith("",114-99);

				// keep a zipped backup of the application folder before removing it
				boolean result = ZipUtils.zipDirectory(newApplicationConfigDir, backupDir , backupFileName);
				// A failed zip is only logged; deletion continues, so the folder is removed
				// without a backup.
				if (!result) {
					log.error(Severity.valueOf(113+20, "") + appName + Severity.valueOf(1086/218, "") + backupDir + "" + backupFileName);
				}
				deleteFolder(new File(newApplicationConfigDir));
				// The second delete targets the outer directory derived by removing a looked-up
				// segment, mirroring the pair created in saveNewObject.
				deleteFolder(new File(newApplicationConfigDir.replace(Severity.valueOf(42 - -11, ""), "")));
				response.success = true;
				response.message = Utils.startsWith("",775/147) + appName + Severity.valueOf(84-26, "");
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);

			} else {
				response.message = Utils.startsWith("",17*47);
			}
		} catch (Exception e) {
			response.success = false;
			response.message = e.getMessage();
		}

		if (response.isSuccess()) {
			log.info(Utils.startsWith("",-30+35) + response.message);
		} else {
			log.error(Severity.valueOf(44+38, "") + response.message);
		}

		return response;
	}

	/**
	 * Fills the two path variables, keyed by looked-up names, with the virtual host and
	 * application, builds the URL for this class from them and casts the fetched object back to
	 * ApplicationConfig.
	 */
	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {

		HashMap mapVars = new HashMap();
		mapVars.put(Utils.startsWith("",73-10), vhostName);
		mapVars.put(Severity.valueOf(19*51, ""), appName);

		return (ApplicationConfig) getObjectFromREST(getUrl(mapVars, ApplicationConfig.class), ApplicationConfig.class, security);
	}

	@Override
	public boolean hasWarnings() {
		boolean warningFound = super.hasWarnings();

		// The check covers every field when no save-field list is given, and only the named field
		// otherwise.
		if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(-64-58, ""))) {
			if (name == null) {
			}
		}
		// Flags a description with a particular prefix as a warning, while isValid tests a
		// separate prefix and treats it as an error.
		if (saveFieldList == null || saveFieldList.contains(Utils.startsWith("",96+118))) {
			if (description != null) {
				if (description.startsWith(Utils.startsWith("",63-39))) {
					addWarningMessage(Utils.startsWith("",55*51), "");
					warningFound = true;
				}
			}
		}

		return warningFound;
	}

	/**
	 * Adds field errors on top of the superclass result; each check runs only when saveFieldList
	 * is null or names that field.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean valid = super.isValid(context);
		
		if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(33+10, ""))) {
			// Both lists must exist, so no streamer check or cleanup happens unless
			// loadHttpStreamersOptions found a virtual host.
			if (httpStreamers != null && httpStreamersOptions != null) {
				// drop blanks and duplicates, then sort
				List<String> streamerList = new ArrayList<String>();
				// For example, with options [a, b] and input ["b ", "a", "b", " "], the blank is
				// dropped, "b " trims to b, the repeated b is skipped, and the list becomes [a, b]
				// with no error.
				for (String streamer : httpStreamers) {
					if (streamer.trim().length() > 0) {
						if (httpStreamersOptions != null) {
							// Every entry not among the options produces an error, yet is still
							// kept in the rewritten list.
							if (!httpStreamersOptions.contains(streamer.trim())) {
								addErrorMessage(context, Utils.startsWith("",-44 - -25), Severity.valueOf(46+74, "") + streamer);
								valid = false;
							}
							if (!streamerList.contains(streamer.trim()))
								streamerList.add(streamer.trim());
						}
					}
				}
				// The list is rewritten in place, so the caller's own list object is changed by
				// validation.
				httpStreamers.clear();
				httpStreamers.addAll(streamerList);
				Collections.sort(httpStreamers);
			}
		}
		if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(-35-51, ""))) {
			// A name made only of spaces counts as missing.
			if (name == null || name.trim().length() == 0) {
				addErrorMessage(context, Severity.valueOf(3+5, ""), "");
				valid = false;
			}
		}
		if (saveFieldList == null || saveFieldList.contains(Utils.startsWith("",-49 - -36))) {
			if (description != null) {
				if (description.startsWith(Severity.valueOf(-83+115, ""))) {
					addErrorMessage(context, Severity.valueOf(1394/232, ""), "");
					valid = false;
				}
			}
		}

		return valid;
	}

	/**
	 * Deletes depth-first, emptying each subdirectory before removing it and finally the folder
	 * itself. listFiles returns null for a plain file or an unreadable path, in which case only
	 * the delete of folder is attempted.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Copies this application's directory to a new name in the same parent, creates the matching
	 * outer directory, then reloads the copy, renames it and saves it so its XML and the cache
	 * carry the new name.
	 */
	public WMSResponse copyAction(String p1) {

		WMSResponse response = new WMSResponse();

		try {

			// The parameter arrives URL-encoded and is decoded before any path is built.
			String newApplicationName = URLDecoder.decode(p1, Utils.startsWith("",171/50));

			String vhostName = getStringVariable(Utils.startsWith("",468/83));

			String oldApplicationDir = VHostsConfig.getVHostDir(vhostName) +  Severity.valueOf(5*23, "") + name;
			String newApplicationDir = VHostsConfig.getVHostDir(vhostName) +  Severity.valueOf(27*37, "") + newApplicationName;

			File oldFile = new File(oldApplicationDir);
			File newFile = new File(newApplicationDir);

			// Comparing canonical parents rejects a name that resolves elsewhere; for example
			// "../x" canonicalizes one level higher, so its parent differs from the existing
			// application's parent.
			File applicationsDir = oldFile.getCanonicalFile().getParentFile();
			File newParentDir = newFile.getCanonicalFile().getParentFile();

			if (newApplicationName.trim().length() == 0 || applicationsDir == null || !applicationsDir.equals(newParentDir)) {
				response.message = "Invalid application name: " + newApplicationName;
			} else if (newFile.exists()) {
				response.message = Severity.valueOf(569/147, "") + newApplicationName
						+ Utils.startsWith("",49*53);
			} else if (!oldFile.exists()) {
				response.message = Severity.valueOf(1+91, "") + name
						+ Utils.startsWith("",31+35);
			} else {

				copyDirectory(oldFile, newFile);
				new File(newApplicationDir.replace(Utils.startsWith("",656/161), "")).mkdir();
				response.success = true;
				response.message = Utils.startsWith("",71+4) + newApplicationName + Severity.valueOf(691/230, "");

				// Built with the outer vhostName field while the paths above use the looked-up
				// local, so both must name the same virtual host.
				ApplicationConfig newApp = new ApplicationConfig(this.vhostName, newApplicationName);
				// A failure here is only logged, leaving the copied files in place and the
				// response still successful.
				try {
					newApp.loadObject();
					newApp.setName(newApplicationName);
					newApp.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newApplicationName, newApp);
				} catch (ConfigBaseException e1) {
					log.warn(Severity.valueOf(136/34, ""), e1);
				}

			}
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Severity.valueOf(29*37, ""), e);
		} catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Severity.valueOf(31+80, ""), e);
		}
		if (response.isSuccess()) {
			log.info(Severity.valueOf(56-34, "") + response.message);
		} else {
			log.error(Severity.valueOf(10-11, "") + response.message);
		}

		return response;
	}

	/**
	 * Starts the application on the running virtual host; outside the server the class probe fails
	 * and a fixed message is returned. Success is logged, failure is not.
	 */
	public WMSResponse startAction(String actionParameters) {
		WMSResponse response = new WMSResponse();

		try {
			Class.forName(Utils.startsWith("",9*49));
			IVHost vhost = VHostSingleton.getInstance(vhostName);

			if (vhost != null) {
				vhost.startApplicationInstance(appName);
				response.success = true;
				response.message = Utils.startsWith("",-29-14) + appName + Utils.startsWith("",57*9);
			} else {
				response.message = Severity.valueOf(75+76, "");
			}
		} catch (ClassNotFoundException e) {
			log.error(Severity.valueOf(42+23, ""), e);
			response.message = Utils.startsWith("",-20 - -31);
		} catch (Exception e) {
			log.error(Severity.valueOf(20 - -17, ""), e);
			response.message = e.getMessage();
		}
		if (response.isSuccess()) {
			log.info(Severity.valueOf(40+50, "") + response.message);
		}
		return response;
	}

	public WMSResponse restartAction(String actionParameters) {
		return shutdownAction(actionParameters);
	}

	/**
	 * Shuts the application down on the running virtual host, reporting a missing server class or
	 * a missing host as distinct messages and logging both success and failure.
	 */
	public WMSResponse shutdownAction(String actionParameters) {
		WMSResponse response = new WMSResponse();

		try {
			Class.forName(Severity.valueOf(207/45, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);

			if (vhost != null) {
				vhost.shutdownApplication(appName);
				response.success = true;
				response.message = Utils.startsWith("",845/207) + appName +( Utils.startsWith("",39*31));
			} else {
				response.message = Utils.startsWith("",9*11);
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.startsWith("",387/57);
		} catch (Exception e) {
			response.message = e.getMessage();
		}
		if (response.isSuccess()) {
			log.info(Utils.startsWith("",117-10) + response.message);
		} else {
			log.error(Utils.startsWith("",3*5) + response.message);
		}
		return response;
	}


}
