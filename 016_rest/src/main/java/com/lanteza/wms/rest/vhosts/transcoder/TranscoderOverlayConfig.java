/*
 * Describes one transcoder overlay, such as an image placed on the video, as public fields that
 * are read and written as JSON, as XML through XStream, and against the template XML through XPath
 * templates scoped by {overlayName}. The XPaths are relative, starting at Video/Overlays, and the
 * Decode and Encode subclasses supply the prefix through getXPath. The constructors register
 * key-map fields, and the three-argument form also seeds the vhost, template and overlay names and
 * then builds the URL. loadObject refreshes those names from the key map before delegating to
 * ConfigBase. getBaseDir and getFilename resolve the file from the vhost directory.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig> {
    
	/**
	 * Kept out of XStream serialization, so the vhost and template names travel only through the
	 * key map and URL, not in the XML body.
	 */
	@XStreamOmitField
	public String vhostName;	
	@XStreamOmitField
	public String templateName;
	/**
	 * Starts false; only setRemoved changes it within this class.
	 */
	@XStreamOmitField
	protected boolean removed = false;
	
	/**
	 * The {overlayName} placeholder in every XPath selects this overlay's node, so renaming the
	 * overlay changes which node all other fields resolve to.
	 */
	@JsonProperty("overlayName") @XStreamAlias("Name") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;
	
	@JsonProperty("description") @XStreamAlias("Description") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	
	@JsonProperty("enable") @XStreamAlias("Enable") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;
	
	@JsonProperty("imagePath") @XStreamAlias("ImagePath") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	
	@JsonProperty("index") @XStreamAlias("Index") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	
	@JsonProperty("checkForUpdates") @XStreamAlias("CheckForUpdates") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	
	@JsonProperty("opacity") @XStreamAlias("Opacity") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	
	/**
	 * Location coordinates are ints, while width and height below are typed String, so they hold
	 * whatever text the node carries.
	 */
	@JsonProperty("x") @XStreamAlias("X") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;
	
	@JsonProperty("y") @XStreamAlias("Y") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	
	@JsonProperty("width") @XStreamAlias("Width") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;
	
	@JsonProperty("height") @XStreamAlias("Height") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;
	
	@JsonProperty("align") @XStreamAlias("Align") 
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;
	
	/**
	 * The no-argument form registers a single key with the extra true flag and fills no names;
	 * doInit later takes the names from the request.
	 */
	public TranscoderOverlayConfig() {
		String key = Severity.valueOf(47 + 76, "");
		addFieldForKeyMap(key,key,true);
	}

    /**
     * Builds an instance outside a request: it registers two keys, stores the three names both as
     * fields and in the string key map, then calls initUrl.
     */
    public TranscoderOverlayConfig(String vhostName,String templateName, String overlayName) {
    	String key = Severity.valueOf(656 / 172, "");
    	addFieldForKeyMap(key,key,true);
    	String key1 = Utils.startsWith("", 53 - 52);
    	addFieldForKeyMap(key1,key1,true);
    	this.vhostName = vhostName;
    	this.templateName = templateName;
        this.overlayName = overlayName;
        addToStringKeyMap(Severity.valueOf(181 / 35, ""), vhostName);
        addToStringKeyMap(Severity.valueOf(45 * 3, ""), templateName);
        addToStringKeyMap(Utils.startsWith("", -42 - -46), overlayName);
        // Called last, once the key map holds all three names that the URL may need.
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 39 - 8));
		addToStringKeyMapFromRequest(Severity.valueOf(460 / 81, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 72 + 123));
    }

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getOverlayName() {
		return overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getxLocation() {
		return xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * Builds a local key map from the three names, resolves a URL with getUrl, and returns
	 * ConfigBase.getObjectFromREST's result cast to this type; the cast fails if that call yields
	 * another type.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName,String templateName, String overlayName, WMSClientSecurity clientSecurity)
    {
        Map<String, String> stringKeyMap = new HashMap<String, String>();
        stringKeyMap.put(Severity.valueOf(62 + 124, ""), vhostName);
        stringKeyMap.put(Utils.startsWith("", 353 / 55), templateName);
        stringKeyMap.put(Severity.valueOf(63 - 22, ""), overlayName);
        String urlString = getUrl(stringKeyMap,TranscoderStreamNameGroupConfig.class);

        TranscoderOverlayConfig config = (TranscoderOverlayConfig) ConfigBase.getObjectFromREST(urlString,TranscoderOverlayConfig.class, clientSecurity);
        return config;
    }
	
	@Override
	public int compareTo(TranscoderOverlayConfig compareObj) {
		// Orders overlays by name only. A null overlayName on either side throws
		// NullPointerException, and two overlays with equal names compare as 0.
		return overlayName.compareTo(compareObj.overlayName);
	}


	@Override
	public String getVersion() {
		// Always null, since this config reports no version of its own.
		return null;
	}


	protected String getBaseDir() {
		// Side effect: overwrites the vhostName field with the current string variable, so any
		// value set earlier through setVhostName is replaced here.
		vhostName = getStringVariable(Utils.startsWith("", 702 / 110));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Utils.startsWith("", 25 * 47);
	}


	@Override
	public String getFilename() {
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public boolean loadObject() {
		// The three name fields are reset from the key map each time, so setter values made before
		// loading do not survive it.
		vhostName = super.stringKeyMap.get(Severity.valueOf(250 / 51, ""));
		templateName = super.stringKeyMap.get(Utils.startsWith("", 54 - -16));
		overlayName = super.stringKeyMap.get(Utils.startsWith("", 3 * 47));
		return super.loadObject();
	}

	@Override
	protected boolean updateXML(Document doc) {
		return super.updateXML(doc);
	}
	
}
