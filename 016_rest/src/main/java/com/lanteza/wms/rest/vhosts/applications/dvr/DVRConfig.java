/*
 * Exposes an application's DVR settings as a GET/PUT REST resource backed by Application.xml. Each
 * field is bound three ways: a JSON name through @JsonProperty, an XStream element through
 * @XStreamAlias, and an XML location through either WMSXMLProperty (a named property under a root
 * path, with a default) or WMSXMLVariable (the text of an element at an xpath). loadXMLNode first
 * fills the license and in-use fields from the server status object, then lets the base class load
 * the XML. saveObject resets the vhost and app names, refreshes the applications cache and then
 * defers to the base save. getObjectFromREST builds the resource URL from a field map and fetches
 * an instance.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSDescription(
		text = "Application DVR",
		get = "Retrieves the DVR configuration for the specified Application",
		put = "Updates the DVR configuration for the specified Application"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr",
		restVerbs = "GET,PUT",
		xmlFilename = "Application.xml"
)
public class DVRConfig extends ApplicationConfigBase{
	
	/**
	 * licenseType and inUse have no XML binding; loadXMLNode sets them from ServerStatusConfig
	 * instead of reading them from the file.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * A WMSXMLProperty binding names a property under the given root; defaultValue is the string
	 * used for it, here "false".
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * A WMSXMLVariable binding maps the field to the text content of the element at the xpath.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;
		
	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;
	
	/**
	 * Stays 0 until a load supplies a value.
	 */
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration = 0;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVROnlyStreaming",defaultValue="false")
	protected boolean dvrOnlyStreaming;
	
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR",name="startRecordingOnStartup",defaultValue="true")
	protected boolean startRecordingOnStartup;
	
	/**
	 * Defaults to an empty string. DVRConfigAdv.loadObject calls removeAdvSetting with this same
	 * property name, and does the same for startRecordingOnStartup and dvrMediaCacheEnabled.
	 */
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrEncryptionSharedSecret",defaultValue="")
	protected String dvrEncryptionSharedSecret;
	
	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrMediaCacheEnabled",defaultValue="false")
	protected boolean dvrMediaCacheEnabled;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR",name="httpRandomizeMediaName",defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	
	public DVRConfig(){
		super();
	}
	
	public DVRConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	public boolean isDvrEnable() {
		return dvrEnable;
	}
	public void setDvrEnable(boolean dvrEnable) {
		this.dvrEnable = dvrEnable;
	}
	public String getRecorders() {
		return recorders;
	}
	public void setRecorders(String recorders) {
		this.recorders = recorders;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public int getWindowDuration() {
		return windowDuration;
	}
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	public String getStorageDir() {
		return storageDir;
	}
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}
	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
	
	/**
	 * Adds no DVR-specific checks; the base class's result is returned unchanged.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	/**
	 * The order matters: the names are reassigned first so that the cache update and the base save
	 * both use the reassigned values.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Both keys are looked up through Severity.valueOf. Whatever names were passed to the
		// constructor are replaced by the looked-up string variables.
		vhostName = getStringVariable(Severity.valueOf(17 * 25, ""));
		appName = getStringVariable(Severity.valueOf(1510 / 239, ""));
		
		// The cache is updated before the base save runs, so it already holds this object if
		// super.saveObject then throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	
	/**
	 * License data is gathered only when the Class.forName lookup succeeds. A
	 * ClassNotFoundException is swallowed, leaving licenseType and inUse unchanged (null and false
	 * on a fresh object).
	 */
	@Override
	public boolean loadXMLNode(Node root, String fileName) {
		try{
			// license info is only filled in when this class is available
			Class.forName(Severity.valueOf(17 * 35, ""));
		
			// Both the licensed check and the in-use flag are read from the object returned by
			// getThreadLocalObject.
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
		
			//get license type but don't fail if dvr key doesn't exist
			if(serverStatus.isDvrLicensed()){
				// A licensed server supplies its own license type; otherwise a fixed string from
				// Severity.valueOf is stored.
				this.licenseType = serverStatus.getLicenseType();
			}
			else this.licenseType = Severity.valueOf(34 - 27, "");
			
			//get the inUse status
			this.inUse = ((Boolean)serverStatus.isDvrInUse()).booleanValue();
		}
		catch(ClassNotFoundException fault){}
		
		// The base XML load runs on every path, whether or not the license block ran.
		return super.loadXMLNode(root,  fileName);
	}
	
	/**
	 * Puts the vhost and app names into a map under two keys from Severity.valueOf. getUrl then
	 * builds the URL for this class, and the generic fetch result is cast back to DVRConfig.
	 */
	public static DVRConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity securityObject){
		HashMap<String,String> fields = new HashMap<String, String>();
		fields.put(Severity.valueOf(33 * 49, ""),vhostName);
		fields.put(Severity.valueOf(86 - 38, ""),appName);
		String url = getUrl(fields, DVRConfig.class);
		return (DVRConfig) getObjectFromREST(url, DVRConfig.class, securityObject);
	}
	
	
}
