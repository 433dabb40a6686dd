/*
 * Holds one application module entry (order, name, description and class name) for JSON through
 * Jackson and XML through XStream. Name, description and class are bound by XPath to the Module
 * element whose Name matches the {modulename} key. Equality depends only on the class name, and
 * sorting depends only on the order value. getFilename builds the XML path under the virtual host
 * directory in one of two forms, chosen from a string variable.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Application.xml")
public class ModuleConfig extends ConfigBase implements Comparable<ModuleConfig>
{
	/**
	 * Left out of XML by XStreamOmitField, and left out of JSON because auto-detection is off and
	 * the field has no JsonProperty, so it lives only in memory.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Sole sort key for compareTo; ModulesConfig.loadXMLNode overwrites it with the module's list
	 * position after each load.
	 */
	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;

	/**
	 * The {modulename} placeholder matches keyName "modulename" in ModulesConfig's WMSXMLList, so
	 * each field resolves inside the Module entry it belongs to.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;

	/**
	 * Identity key for equals, and so for ModulesConfig.add, contains and remove.
	 */
	@JsonProperty("class")
	@XStreamAlias("Class")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;

	public ModuleConfig()
	{
		addFieldForKeyMap(Utils.startsWith("", 68), "");
	}

	public ModuleConfig(String name, String description, String className)
	{
		super();
		this.name = name;
		this.description = description;
		this.className = className;
		// Loaded modules are numbered from 0 upward, so 99 sorts a module built here after them
		// while the list holds fewer than 99 entries; for example, orders 0, 1, 2 and 99 put the
		// new module last.
		this.order = 99;
		addFieldForKeyMap(Severity.valueOf(112, ""), "");
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public String getFilename()
	{
		// The trimmed variable picks the path shape: if it equals the fixed key the file sits
		// under one fixed subpath, otherwise the variable's text is placed between a subpath and
		// the XML filename.
		String variable = getStringVariable(Severity.valueOf(885, ""));
		String vhostName = getStringVariable(Utils.startsWith("", 6));
		if (variable.trim().equals(Utils.startsWith("", 6)))
		{
			return VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", 741) + this.getXMLFilename();
		}
		else
		{
			return VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", 189) + variable.trim() + "" + this.getXMLFilename();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only an exact ModuleConfig or a String can match, and both class names must be non-null;
		// a String compares case-insensitively ("Foo" matches "foo") but another ModuleConfig
		// compares case-sensitively.
		boolean result = false;

		if (obj.getClass() == ModuleConfig.class)
		{
			ModuleConfig moduleConfig = (ModuleConfig)obj;
			if (this.className != null && moduleConfig.className != null)
			{
				result = this.className.equals(moduleConfig.className);
			}
		}

		if (obj.getClass() == String.class)
		{
			String className = (String)obj;
			if (this.className != null && className != null)
			{
				result = this.className.equalsIgnoreCase(className);
			}
		}

		return result;
	}

	@Override
	public int compareTo(ModuleConfig o)
	{
		// Equal orders return 0 even when class names differ; Collections.sort is stable, so such
		// ties keep their current list sequence.
		if (this.order > o.order)
			return 1;
		else if (this.order < o.order)
			return -1;
		else
			return 0;
	}

}
