/*
 * Holds one server listener entry of Server.xml, identified by its baseClass. Equality compares
 * baseClass only, which the listener list uses to find, add and remove entries, while compareTo
 * sorts by order. The removed flag is not serialized.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListener")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenerConfig extends ConfigBase implements Comparable<ServerListenerConfig>
{
	/**
	 * Has neither an XStream nor a Jackson mapping, so it exists only in memory.
	 */
	@XStreamOmitField
	protected boolean removed;

	@XStreamAlias("Order")
	@JsonProperty("order")
	protected int order;

	@XStreamAlias("BaseClass")
	@JsonProperty("baseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	public String baseClass;

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public boolean equals(Object obj)
	{
		// True only when both baseClass values are non-null and equal; two entries with null
		// baseClass are not equal.
		boolean equal = false;
		ServerListenerConfig serverListenerConfig = (ServerListenerConfig) obj;
		if (this.baseClass != null && serverListenerConfig.baseClass != null)
			equal = this.baseClass.equals(serverListenerConfig.baseClass);
		return equal;
	}

	@Override
	public int compareTo(ServerListenerConfig serverListenerConfig) {
		// Ascending by order; for example order 2 against 5 gives -1, and equal orders give 0.
		if (this.order > serverListenerConfig.order)
			return 1;
		else if (this.order < serverListenerConfig.order)
			return -1;
		else
			return 0;
	}

}
