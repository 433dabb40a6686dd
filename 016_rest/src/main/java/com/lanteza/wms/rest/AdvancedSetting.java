/*
 * A transfer object for one advanced setting. It is serialized to JSON through the annotated
 * fields only and to XML under the aliased element names. Equality compares every field, with a
 * null string equal only to null, but the hash uses only name and sectionName. Settings equal in
 * every field therefore always hash alike, and settings that differ only in value share a hash
 * bucket.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One advanced setting of a configuration (see ConfigBaseAdv): a field marked WMSXMLAdvSetting
 * (documented) or a Property found in the XML file under one of the undocumented sections.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	/**
	 * Because auto-detection is NONE on the class, only members marked JsonProperty, such as these
	 * fields, appear in JSON.
	 */
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled = false;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove = false;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name = null;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value = null;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue = null;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type = null;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName = null;

	// the XPath of the element holding the setting's Properties
	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section = null;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented = false;

	/**
	 * Compares strings and tolerates null: two nulls match, and a null never matches a value.
	 */
	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof AdvancedSetting))
			return false;

		AdvancedSetting other = (AdvancedSetting)obj;
		// Uses instanceof, so an instance of a subclass can equal an AdvancedSetting built with
		// the same field values.
		return enabled == other.enabled && canRemove == other.canRemove && documented == other.documented && same(name, other.name) && same(value, other.value) && same(defaultValue, other.defaultValue) && same(type, other.type) && same(sectionName, other.sectionName) && same(section, other.section);
	}

	@Override
	public int hashCode()
	{
		// For example, name "a" with a null sectionName gives "a".hashCode() * 31 + 0 = 97 * 31 =
		// 3007.
		return (name == null ? 0 : name.hashCode()) * 31 + (sectionName == null ? 0 : sectionName.hashCode());
	}

	@Override
	public String toString()
	{
		return "AdvancedSetting[sectionName=" + sectionName + ", name=" + name + ", type=" + type + ", value=" + value + ", defaultValue=" + defaultValue + ", enabled=" + enabled + ", documented=" + documented + ", canRemove=" + canRemove + ", section=" + section + "]";
	}
}
