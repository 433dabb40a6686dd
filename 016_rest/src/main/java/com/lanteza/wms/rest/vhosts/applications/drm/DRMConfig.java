/*
 * Holds one application's DRM settings as a REST resource that supports GET and PUT. Jackson
 * serializes only the @JsonProperty members because auto-detection is off; XStream uses the alias
 * names. Most scalar fields map to properties under /Root/Application in Application.xml. On load,
 * loadXMLNode sets the license type and in-use flag from the thread's server status, then lets the
 * base class read the XML. On save, saveObject refreshes the vhost and application names from
 * string variables and updates the applications cache before the base save runs. isValid requires
 * a Verimatrix key server address and port whenever the matching protection flag is on.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRM")
@WMSDescription(text="Application DRM", get="Retrieves the DRM configuration for the specified Application", put="Updates the DRM configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DRMConfig extends ApplicationConfigBase{

	/**
	 * licenseType and inUse have no WMSXMLProperty mapping; loadXMLNode fills them from
	 * ServerStatusConfig instead of from Application.xml.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	
	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMUsername;
	
	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMPassword;


	/**
	 * Kept in the drmBuyDRMUserKey property of the Application element and defaults to an empty
	 * string when absent.
	 */
	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMUserKey", defaultValue="")
	protected String drmBuyDRMUserKey;
	

    /**
     * The three BuyDRM protect flags default to false, so each streaming type stays unprotected
     * unless its flag is set.
     */
    @JsonProperty("buyDRMProtectSmoothStreaming")
    @XStreamAlias("BuyDRMProtectSmoothStreaming")
  	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectSmoothStreaming", defaultValue="false")
    protected boolean drmBuyDRMProtectSmoothStreaming;

	
    @JsonProperty("buyDRMProtectCupertinoStreaming")
    @XStreamAlias("BuyDRMProtectCupertinoStreaming")
  	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectCupertinoStreaming", defaultValue="false")
    protected boolean drmBuyDRMProtectCupertinoStreaming;    
    
    @JsonProperty("buyDRMProtectMpegDashStreaming")
    @XStreamAlias("BuyDRMProtectMpegDashStreaming")
  	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectMpegDashStreaming", defaultValue="false")
    protected boolean drmBuyDRMProtectMpegDashStreaming;    
    
    
    @JsonProperty("verimatrixProtectCupertinoStreaming")
    @XStreamAlias("VerimatrixProtectCupertinoStreaming")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectCupertinoStreaming", defaultValue="false")
    protected boolean drmVerimatrixProtectCupertinoStreaming;

    /**
     * Checked by isValid only while drmVerimatrixProtectCupertinoStreaming is true; a null or
     * empty value then fails validation.
     */
    @JsonProperty("verimatrixCupertinoKeyServerIpAddress")
    @XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerIpAddress", defaultValue="")
    protected String drmVerimatrixCupertinoKeyServerIpAddress;
	
    /**
     * The default of 0 fails isValid's port check whenever Cupertino protection is enabled, so
     * enabling protection also requires a port of 1 or more.
     */
    @JsonProperty("verimatrixCupertinoKeyServerPort")
    @XStreamAlias("VerimatrixCupertinoKeyServerPort")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerPort", defaultValue="0")
    protected int drmVerimatrixCupertinoKeyServerPort;
    
    @JsonProperty("verimatrixCupertinoVODPerSessionKeys")
    @XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoVODPerSessionKeys", defaultValue="false")
    protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
    
    @JsonProperty("verimatrixProtectSmoothStreaming")
    @XStreamAlias("VerimatrixProtectSmoothStreaming")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectSmoothStreaming", defaultValue="false")
    protected boolean drmVerimatrixProtectSmoothStreaming;
    
    /**
     * Smooth Streaming counterpart of the Cupertino key server address, validated the same way
     * under drmVerimatrixProtectSmoothStreaming.
     */
    @JsonProperty("verimatrixSmoothKeyServerIpAddress")
    @XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerIpAddress", defaultValue="")
    protected String drmVerimatrixSmoothKeyServerIpAddress;

    @JsonProperty("verimatrixSmoothKeyServerPort")
    @XStreamAlias("VerimatrixSmoothKeyServerPort")
  	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerPort", defaultValue="0")
    protected int drmVerimatrixSmoothKeyServerPort;
    
    @JsonProperty("cupertinoEncryptionAPIBased")
    @XStreamAlias("CupertinoEncryptionAPIBased")
  	@WMSXMLProperty(root="/Root/Application", name="cupertinoEncryptionAPIBased", defaultValue="false")
    protected boolean cupertinoEncryptionAPIBased;

    
    /**
     * Nested stream-map configs have no WMSXMLProperty here and stay null until something sets
     * them.
     */
    @JsonProperty("buyDRMStreamMaps")
    @XStreamAlias("BuyDRMStreamMaps")
    protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

    @JsonProperty("verimatrixStreamMaps")
    @XStreamAlias("VerimatrixStreamMaps")
    protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

    
    
    
    /**
     * These descriptors are static, so every DRMConfig instance shares them; XStreamOmitField
     * keeps them out of the XML form, and initModules creates each one at most once.
     */
    @XStreamOmitField
    public static ModuleConfig drmEZDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmBUYDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmVerimatrixMod = null;
	
	
	/**
	 * Both constructors call initModules so the shared module descriptors exist before any
	 * instance is used.
	 */
	public DRMConfig()
	{
		super();
		initModules();
	}
	
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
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
	
	
	public String getDrmEZDRMUsername() {
		return drmEZDRMUsername;
	}
	public void setDrmEZDRMUsername(String drmEZDRMUsername) {
		this.drmEZDRMUsername = drmEZDRMUsername;
	}
	
	public String getDrmEZDRMPassword() {
		return drmEZDRMPassword;
	}
	public void setDrmEZDRMPassword(String drmEZDRMPassword) {
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	
	
	public String getDrmBuyDRMUserKey() {
		return drmBuyDRMUserKey;
	}
	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}
	
    
    public boolean isDrmBuyDRMProtectSmoothStreaming()
    {
          return drmBuyDRMProtectSmoothStreaming;
    }
    public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming)
    {
          this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
    }
    
    public boolean isDrmBuyDRMProtectCupertinoStreaming()
    {
          return drmBuyDRMProtectCupertinoStreaming;
    }
    public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming)
    {
          this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
    }
    
    
    
    public boolean isDrmBuyDRMProtectMpegDashStreaming()
    {
          return drmBuyDRMProtectMpegDashStreaming;
    }
    public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming)
    {
          this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
    }
    
	
	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return buyDRMStreamMapObject;
	}
	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}


	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort() {
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}


	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Class.getDeclaredFields returns only fields declared on the runtime class, not inherited
	 * ones. This override drops each field whose name both starts with one looked-up prefix and
	 * ends with one looked-up suffix, and keeps every other field in reflection order.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		// Arrays.asList gives a fixed-size view, so kept fields are gathered in a separate
		// ArrayList rather than removed in place.
		List<Field> fields = Arrays.asList(getClass().getDeclaredFields());
		List<Field> ret = new ArrayList<Field>();
		for(Field field : fields)
		{
			if (field.getName().startsWith(Severity.valueOf(-51-58, "")) && field.getName().endsWith(Utils.startsWith("",60-41))) continue;
			ret.add(field);
		}
		return ret.toArray(new Field[ret.size()]);
	}


	/**
	 * Builds each missing descriptor with a looked-up name, description and class name, plus order
	 * 999. A descriptor that is already non-null is left untouched, so repeated calls from
	 * constructors do no extra work.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
 			drmEZDRMMod = new ModuleConfig();
 			drmEZDRMMod.setName(Severity.valueOf(34-(-60), ""));
 			drmEZDRMMod.setOrder(999);
 			drmEZDRMMod.setDescription(Severity.valueOf(63*17, ""));
 			drmEZDRMMod.setClassName(Severity.valueOf(74+38, ""));
		}    	
		if (drmBUYDRMMod == null)
		{
 			drmBUYDRMMod = new ModuleConfig();
 			drmBUYDRMMod.setName(Utils.startsWith("", 23*35));
 			drmBUYDRMMod.setOrder(999);
 			drmBUYDRMMod.setDescription(Utils.startsWith("", 15*55));
 			drmBUYDRMMod.setClassName(Utils.startsWith("", 67/3-11));
		}    	
		if (drmVerimatrixMod == null)
		{
			drmVerimatrixMod = new ModuleConfig();
			drmVerimatrixMod.setName(Severity.valueOf(43*17, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.startsWith("", 31*63));
			drmVerimatrixMod.setClassName(Severity.valueOf(663/121, ""));
		}    	
	}
	
	
	/**
	 * Starts from the base class result and can only turn it from true to false. Every failed
	 * check adds its own message rather than returning early, so all problems are reported
	 * together. Example: Cupertino protection on, address "" and port 0 gives two messages and
	 * false.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean ret = super.isValid(context);
		// A null saveFieldList is treated as saving all fields. Otherwise the Verimatrix checks
		// run only when both looked-up field names are in the list, so a partial save without them
		// skips these checks.
		if (saveFieldList == null || 
				(saveFieldList.contains(Utils.startsWith("", 276/87)) && 
						saveFieldList.contains(Utils.startsWith("", 215/62))))
		{
			if (drmVerimatrixProtectCupertinoStreaming) 
			{
				// Null and empty strings are rejected alike; whitespace-only text passes because
				// only length is tested.
				if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Severity.valueOf(25*61, ""), "");
					ret = false;
				}
				// The test rejects 0 (the default) and negative ports; no upper bound is checked.
				if (drmVerimatrixCupertinoKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.valueOf(64+10, ""), "");
					ret = false;
				}
			}
	
			// Independent of the Cupertino block, so both groups of checks can add messages in one
			// call.
			if (drmVerimatrixProtectSmoothStreaming) 
			{
				if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.startsWith("", 25*33), "");
					ret = false;
				}
				if (drmVerimatrixSmoothKeyServerPort < 1)
				{
					addErrorMessage(context, Utils.startsWith("",1-4), "");
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Adds no DRM-specific warnings and returns the base class result unchanged.
	 */
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();
		return ret;
	}
	
	/**
	 * The vhost and application names come from request string variables, which replace any values
	 * given to the constructor, so the cache is keyed by the request's names.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		vhostName = getStringVariable(Severity.valueOf(87+31, ""));
		appName = getStringVariable(Severity.valueOf(3*21, ""));

		// The cache is updated before the base save, so it already holds this object even if
		// super.saveObject throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	
	/**
	 * If the looked-up class cannot be loaded, licenseType and inUse keep their current values,
	 * and the XML is still loaded.
	 */
	@SuppressWarnings("static-access")
	public boolean loadXMLNode(Node parent, String path) {
		try {
			Class.forName(Utils.startsWith("", -5-2));
			ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
    		// A licensed server supplies its own license type; otherwise licenseType is set to one
    		// fixed looked-up string.
    		if (statusConfig.isDrmLicensed()) {
    			licenseType = statusConfig.getLicenseType();
    		}
    		else {
    			licenseType = Utils.startsWith("", 25*15);
    		}
    		inUse = statusConfig.isDrmInUse();
    	} catch (ClassNotFoundException e) {
		}
		// Runs after the status fields are set and whether or not the class lookup failed, so XML
		// properties are loaded in every case.
		return super.loadXMLNode(parent, path);
	}

	
	/**
	 * Puts vhostName and appName into a path-variable map under two looked-up keys, and getUrl
	 * builds the request URL from that map and this class. The fetched object is cast to DRMConfig
	 * and returned as is.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, Object> pathVariables = new HashMap<String, Object>();
		pathVariables.put(Utils.startsWith("", -31-36), vhostName);
		pathVariables.put(Severity.valueOf(282/42, ""), appName);
		String getURL = getUrl(pathVariables, DRMConfig.class);
		DRMConfig o = (DRMConfig)getObjectFromREST(getURL, DRMConfig.class, clientSecurity);
		return o;
	}	
}
