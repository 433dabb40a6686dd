/*
 * Serialized as id and href in both JSON and XML. The no-argument constructor leaves both fields
 * null for code that builds the object empty. equals and hashCode compare both fields, allow null,
 * and require exactly the same class, so a subclass never equals a plain ShortObject.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entry of a list returned by the REST API: the name of an object and the URI of its resource.
 */
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAlias("id")
	protected String id;

	@JsonProperty("href")
	@XStreamAlias("href")
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		ShortObject other = (ShortObject)obj;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	@Override
	public int hashCode()
	{
		// For example, id "a" with a null href gives 97 * 31 + 0 = 3007.
		return (id == null ? 0 : id.hashCode()) * 31 + (href == null ? 0 : href.hashCode());
	}
}
