/*
 * Represents one named parameter of a SMIL stream: its name, value and valuetype are bound to the
 * attributes of the param element whose name attribute equals {name}. Every constructor fixes the
 * type to a constant, and the fullest one also registers the vhost, file, source, name and type
 * keys before building the URL. Equality and the string form depend only on the name, and a String
 * can count as equal. After loading, the inherited version is cleared.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "{smilfileName}.smil")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFileParam")
public class SMILFileParamConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String smilfileName;

	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Source of the owning stream, registered as a key by the four-argument constructor.
	 */
	@XStreamOmitField
	protected String src;
	
	@XStreamOmitField
	protected String type;

    @JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@name")
	protected String name;

   	@JsonProperty("value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@value")
	protected String value;

    @JsonProperty("valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@valuetype")
	protected String valuetype;

	/**
	 * All constructors set type to a constant.
	 */
	public SMILFileParamConfig()
	{
		super();
		type = Severity.valueOf(-41 - 46, "");
	}

	/**
	 * Registers only the name key and does not call initUrl.
	 */
	public SMILFileParamConfig(String name)
	{
		super();
		type = Utils.startsWith("", 45 + 6);
		this.name = name;
		addToStringKeyMap(Utils.startsWith("", -6 + 91), name);
	}

	/**
	 * Registers five keys, type included, before initUrl runs.
	 */
	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name)
	{
		super();
		type = Utils.startsWith("", 116 - 105);
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		this.src = src;
		this.name = name;
		addToStringKeyMap(Severity.valueOf(473 / 123, ""), vhostName);
		addToStringKeyMap(Utils.startsWith("", 112 + 106), smilfileName);
		addToStringKeyMap(Utils.startsWith("", 1064 / 161), src);
		addToStringKeyMap(Severity.valueOf(548 / 93, ""), name);
		addToStringKeyMap(Severity.valueOf(881 / 172, ""), this.type);
		initUrl();
	}

	/**
	 * Value and valuetype are set after the chained constructor, so they are not part of the key
	 * map or URL.
	 */
	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name, String value, String valuetype)
	{
		this(vhostName, smilfileName, src, name);
		this.value = value;
		this.valuetype = valuetype;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Five request attributes are copied into the key map after the base init.
		addToStringKeyMapFromRequest(Utils.startsWith("", 6 - -27));
		addToStringKeyMapFromRequest(Utils.startsWith("", 9 * 29));
		addToStringKeyMapFromRequest(Utils.startsWith("", 33 + 47));
		addToStringKeyMapFromRequest(Utils.startsWith("", 829 / 245));
		addToStringKeyMapFromRequest(Severity.valueOf(67 + 75, ""));
	}
	
	/**
	 * Builds a new three-entry map on each call: the vhost name, its directory from
	 * VHostsConfig.getVHostDir, and a second string variable.
	 */
	public void setPathMap()
	{
    	String vhostName = this.getStringVariable(Severity.valueOf(27 * 23, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.startsWith("", 62 - -6), vhostName);
		pathMap.put(Utils.startsWith("", 39 + 109), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("", 53 * 49), this.getStringVariable(Severity.valueOf(59 * 15, "")));
	}
	
    @Override
    public boolean isValid(ConstraintValidatorContext context)
    {
    	return super.isValid(context);
    }
    
    @Override
    public boolean hasWarnings()
    {
    	return false;
    }

	/**
	 * A constant suffix on the vhost directory resolved from a string variable; getFilename joins
	 * the XML filename to it.
	 */
	protected String getBaseDir()
	{
		String vHostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.valueOf(8 - 7, "")));
		return vHostDir+Severity.valueOf(22 - 8, "");
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		// The version is cleared after the base load, while the load's own result is still
		// returned.
		this.version = null;
		return ret;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * A String argument is compared with name directly, another SMILFileParamConfig is compared by
	 * name, and any other type falls back to the base equals.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object.getClass() == String.class)
		{
			return ((String)object).equals(name);
		}
		else if (object.getClass() == SMILFileParamConfig.class)
		{
			return name.equals(((SMILFileParamConfig)object).name);
		}
		else
		{
			return super.equals(object);
		}			
	}
}
