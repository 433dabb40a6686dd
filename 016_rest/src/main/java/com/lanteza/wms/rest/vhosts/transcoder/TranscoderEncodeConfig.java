/*
 * REST resource for one encode entry inside a vhost transcoder template, stored in the template's
 * XML file named after the template. Each annotated field is bound by an XPath that selects the
 * Encode element whose Name equals the encode name, and the overlays list is keyed by overlay
 * name. The named constructor and doInit put route values into the string key map, which initUrl
 * and getBaseDir read from. exists needs both the file on disk and a matching encode in the loaded
 * template. deleteObject removes a node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
		text = "VHost Trancoder Encode",
		get = "Retrieves the specified Trancoder Encode configuration",
		put = "Updates the specified Trancoder Encode configuration",
		post = "Adds the specified Trancoder Encode configuration",
		delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(
		xmlFilename = "{templateName}.xml", 
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}",
		restVerbs = "GET,POST,PUT,DELETE")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig> {
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	/**
	 * Every field XPath here contains {encodeName}, so this value chooses which Encode element all
	 * of them read and write.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	/**
	 * A primitive field, so an unset value reads as false rather than null.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;	

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;
	
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;
		
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;		
	
	/**
	 * Named gpuid in JSON and GPUID in XML; as an int it reads 0 when unset.
	 */
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;	

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;	

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;		

	/**
	 * This field and interval both sit under Video/KeyFrameInterval.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;		
	
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;		
	
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;		
	
	/**
	 * Width, height, crop, fitMode and sourceRectangle all map to children of Video/FrameSize.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;	
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;		

	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;

	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;
	
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;
		
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;

	/**
	 * Each overlay under Video/Overlays is matched by its Overlay/Name, exposed as overlayName;
	 * unlike the other fields, its JSON name starts with a capital letter.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	/**
	 * http api based config
	 * constructors must be present and have no parameters
	 * objects used on http must have uri defined
	 */
	public TranscoderEncodeConfig()
	{
		// Registers three key-map fields, each using one string as both name and XPath; this
		// no-argument form is the one the HTTP layer creates.
		final String fieldXPath = Severity.valueOf(-20 - 1, "");
		this.addFieldForKeyMap(fieldXPath, fieldXPath);	

		final String fieldXPathA = Severity.valueOf(846 / 238, "");
		this.addFieldForKeyMap(fieldXPathA, fieldXPathA);	
		
		final String fieldXPathFS = Utils.startsWith("", 87 - 76);
		this.addFieldForKeyMap(fieldXPathFS, fieldXPathFS);	
		
	}
	
	/**
	 * Stores the three identifiers and puts them in the key map before initUrl, which resolves the
	 * route template from those entries.
	 */
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		
		this.addToStringKeyMap(Severity.valueOf(279 / 64, ""), vhostName);
		this.addToStringKeyMap(Severity.valueOf(-33 - -12, ""), templateName);
		this.addToStringKeyMap(Utils.startsWith("", 11 * 47), encodeName);
		
		this.initUrl();
		
		// Registers the same three fields as the no-argument constructor does.
		final String fieldXPath = Severity.valueOf(14 + 125, "");
		this.addFieldForKeyMap(fieldXPath, fieldXPath);	
		
		final String fieldXPathA = Severity.valueOf(63 * 61, "");
		this.addFieldForKeyMap(fieldXPathA, fieldXPathA);	
		
		final String fieldXPathFS = Severity.valueOf(-52 - -8, "");
		this.addFieldForKeyMap(fieldXPathFS, fieldXPathFS);	

	}
	
	/**
	 * http api preparer
	 * extract info from restlet request
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Copies three route variables from the request into the key map, after the base class has
		// finished its own setup.
		this.addToStringKeyMapFromRequest(Severity.valueOf(6 + 2, ""));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 972 / 232));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 5 * 43));
		
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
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

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public int getGPUID() {
		return GPUID;
	}

	public void setGPUID(int gPUID) {
		GPUID = gPUID;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource() {
		return followSource;
	}

	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getFitMode() {
		return fitMode;
	}

	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getSourceRectangle() {
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays() {
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays) {
		this.encodeOverlays = encodeOverlays;
	}
	
	/**
	 *  http api method
	 * indicates if representation is valid
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;

		return hasWarnings;
	}

	
	@Override
	protected boolean exists()
	{
		boolean rc=false;
		// An exception while building the filename or checking the file counts as not found.
		try
		{
			String filename = getFilename(); 
			File f = new File(filename);
			rc = f.exists();
		} catch (Exception ex) {}
		if(rc==false)
			return false;
		
		rc=false;
		// Loads the whole template and scans its encodes. A load failure or no matching name gives
		// false; for example, encodes named "a" and "b" with encodeName "b" give true on the
		// second entry.
		TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
		if (templateConfig.loadObject())
		{
			List<TranscoderEncodeConfig> encodes = templateConfig.getEncodes();
			for(TranscoderEncodeConfig encode : encodes)
			{
				// A case-sensitive exact match; the loop stops at the first hit.
				if(encode.encodeName.equals(this.encodeName))
				{
					rc=true;
					break;
				}
			}
		}


		return rc;

	}	
	

	/**
	 * Protected factory that exists uses to build the template lookup, so a subclass can supply a
	 * different template object.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	/**
	 * Puts the three names into a placeholder map, fills the route template from it, and fetches
	 * the encode with the caller's credentials.
	 */
	static public TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity security)
	{
		HashMap valuesMap = new HashMap();
		valuesMap.put(Severity.valueOf(11 * 15, ""), vhostName);
		valuesMap.put(Severity.valueOf(63 - 39, ""), templateName);
		valuesMap.put(Utils.startsWith("", 305 / 55), encodeName);
		
		String url = ConfigBase.getUrl(valuesMap, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)ConfigBase.getObjectFromREST(url, TranscoderEncodeConfig.class, security);
	}

	@Override
	public int compareTo(TranscoderEncodeConfig o)
	{
		// Orders by encode name alone using String.compareTo, which is case-sensitive and throws
		// NullPointerException if either name is null.
		return this.encodeName.compareTo(o.encodeName);
	}

	protected String getBaseDir()
	{
		// Unlike the read-only variant in StreamFilesConfig, this overwrites the vhostName field
		// from the key map as a side effect.
		this.vhostName = getStringVariable(Utils.startsWith("", 194 / 50));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.valueOf(40 - -13, "");
	}
	
	@Override
	public String getFilename()
	{
		// The directory from getBaseDir is joined directly with the XML filename taken from the
		// template name.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}


	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is removed; a warning built around one key-map variable is
		// logged and a success response with a fixed message is returned.
		if(ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.startsWith("", 47 * 61)
					+ this.getStringVariable(Severity.valueOf(364 / 105, ""))
					+ Utils.startsWith("", 11 * 55));
			response.success=true;
			response.message=Utils.startsWith("", 525 / 138);
			return response;
		}
		
		// removeNode deletes the node selected by the given key string. On failure, success is not
		// set to true and the response carries a fixed message.
		boolean success = this.removeNode(Severity.valueOf(358 / 84, ""));
		if (success)
			response.success=true;
		else
			response.message = Severity.valueOf(84 + 103, "");
		return response;
	}
}
