/*
 * Exposes the advanced settings of one media cache source as a REST resource backed by an XML
 * file. Each field is bound by annotation either to a text node or to a named property under the
 * MediaCacheSource element whose Name matches {sourceName}, and XStream omits every field. The
 * name constructor and doInit fill the key maps that resolve that placeholder.
 * getDefaultConfigBaseAdv and getDefalutXMLFilename choose defaults from sourceName and type, and
 * the static getObjectFromREST overloads build a URL and fetch an instance remotely.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSDescription(
		text = "Server MediaCache Source, advanced settings",
		get = "Retrieves the specified advanced MediaCache Source configuration",
		put = "Updates the specified advanced MediaCache Source configuration",
		post = "Adds the specified advanced MediaCache Source configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{	
	/**
	 * Read back from the Name node of the matched element. It is also the value substituted for
	 * {sourceName} in every binding below, so it must be set before any load or save.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")	
	protected String sourceName;
	
	/**
	 * Read-only in practice: nothing here sets it, but getDefaultConfigBaseAdv compares it to
	 * choose a default template.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")	
	protected String type;
	
	/**
	 * Fields from here down also carry WMSXMLAdvSetting, which files them under a section name.
	 * The first three are under MediaCacheSource and map to child text nodes.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;

	
	/**
	 * The remaining fields use WMSXMLProperty, a named property under the source element, rather
	 * than a child text node, and are filed under FileSource or HTTPSource.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="FileSource", name="fileReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="fileReadRetries")
    protected int fileReadRetries;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadTimeout")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadTimeout")
    protected int httpReadTimeout;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="maxPoolSize")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="maxPoolSize")
    protected int maxPoolSize;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpConnectionTimeout")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpConnectionTimeout")
    protected int httpConnectionTimeout;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadRetries")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadRetries")
    protected int httpReadRetries;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpSendBufferSize")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpSendBufferSize")
    protected int httpSendBufferSize;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReceiveBufferSize")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReceiveBufferSize")
    protected int httpReceiveBufferSize;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="closeConnectOnBadContentLength")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="closeConnectOnBadContentLength")
    protected boolean closeConnectOnBadContentLength;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyHost")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyHost")
    protected String proxyHost;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyPort")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyPort")
    protected int proxyPort;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="requestFullURL")
    @WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="requestFullURL")
    protected boolean requestFullURL;


	/**
	 * Registers no key maps and builds no URL; when serving a request, doInit fills the
	 * request-derived key.
	 */
	public MediaCacheSourceConfigAdv()
	{
		
	}

	/**
	 * The order matters. The name is stored and the key entries are registered first, and initUrl
	 * runs last, after they are in place.
	 */
	public MediaCacheSourceConfigAdv(String sourceName) 
	{
		this.sourceName = sourceName;
		// The same string is registered as both the field and its key.
		String entityKey = Severity.valueOf(33 * 55, "");
		addFieldForKeyMap(entityKey, entityKey);
		
		addToStringKeyMap(Utils.startsWith("", 20 - -45), sourceName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException 
	{	
		// Base initialisation runs first, then the request's path variable is added to the key
		// map.
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(53 * 55, ""));
	}
	
	public String getSourceName() 
	{
		return sourceName;
	}
	public void setSourceName(String sourceName) 
	{
		this.sourceName = sourceName;
	}
	
	
	@Override
	protected void subConstructor(boolean immediate)
    {
		super.subConstructor(immediate);
		// Replaces any list the base created with a fresh one holding a single path, so earlier
		// entries are dropped.
		super.pathsForUndocumentedProperties = new ArrayList<String>();	
    	super.pathsForUndocumentedProperties.add(Severity.valueOf(55 * 27, ""));
    }
    /**
     * Adds no checks of its own; the result is exactly the base class's.
     */
    @Override
	public boolean hasWarnings() 
	{
		boolean hasWarnings = super.hasWarnings();
		
		return hasWarnings;
	}

	/**
	 * Also defers entirely to the base validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		boolean valid = super.isValid(context);
					
		return valid;
	}
	
	/**
	 * Starts from the base default, then overrides it in priority order. One fixed source name
	 * first, then three type values, each mapped to a template instance built by the name
	 * constructor. If none match, the base default is returned. sourceName must be non-null, and
	 * so must type whenever the first test fails. Because sourceName is tested first, type is
	 * ignored for that one name.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv  defItems = super.getDefaultConfigBaseAdv();
		
		if(sourceName.equals(Utils.startsWith("", 910 / 134)))
		{
			defItems = new MediaCacheSourceConfigAdv(Utils.startsWith("", 432 / 78));
		}
		else if(type.equals(Severity.valueOf(312 / 46, "")))
			defItems = new MediaCacheSourceConfigAdv(Utils.startsWith("", 42 - -54));
		else if(type.equals(Utils.startsWith("", 113 - 44)))
			defItems = new MediaCacheSourceConfigAdv(Severity.valueOf(106 + 17, ""));
		else if(type.equals(Severity.valueOf(23 - -43, "")))
			defItems = new MediaCacheSourceConfigAdv(Severity.valueOf(249 / 52, ""));
		
		return defItems;
	}
	
	@Override
	protected String getDefalutXMLFilename()
	{
		// Only the one fixed source name keeps the base filename; every other source name gets a
		// fixed alternative.
		if(sourceName.equals(Utils.startsWith("", -30 - 28)))
			return super.getDefalutXMLFilename();
		return Severity.valueOf(311 / 83, "");
	}
	
	static public MediaCacheSourceConfigAdv getObjectFromREST(String serverName, WMSClientSecurity security)
	{	
		MediaCacheSourceConfigAdv object = null;
		// The URL comes from a fixed key plus serverName and the class's WMSConfig restLocation;
		// no source name is added.
		String restMethod = getUrl(Utils.startsWith("", 844 / 223), serverName, MediaCacheSourceConfigAdv.class);
		object = (MediaCacheSourceConfigAdv) getObjectFromREST(restMethod, MediaCacheSourceConfigAdv.class, security);
		
		return object;
	}
	
	static public MediaCacheSourceConfigAdv getObjectFromREST(String serverName, String sourceName, WMSClientSecurity sslPlugin)
	{
		MediaCacheSourceConfigAdv object = null;
		String restMethod = getUrl(Severity.valueOf(-59 - 6, ""), serverName, MediaCacheSourceConfigAdv.class);
		// A non-empty sourceName is appended to the URL as-is, with no separator or encoding
		// added. A null or empty one leaves the URL unchanged, so the request matches the other
		// overload.
		if(sourceName != null && !sourceName.isEmpty())
			restMethod += sourceName;
		object = (MediaCacheSourceConfigAdv) getObjectFromREST(restMethod, MediaCacheSourceConfigAdv.class, sslPlugin);
		
		return object;
	}
	

}
