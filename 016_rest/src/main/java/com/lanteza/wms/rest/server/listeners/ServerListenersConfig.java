/*
 * Serves the server listener list at /v2/servers/{serverName}/listeners for GET and PUT, mapped to
 * the ServerListeners element of Server.xml and keyed by each entry's BaseClass. contains, remove
 * and add rely on ServerListenerConfig.equals, so entries match by baseClass alone. loadObject
 * numbers entries in the order they were loaded, and saveObject sorts by order before the base
 * class writes them.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerListeners")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/v2/servers/{serverName}/listeners", restVerbs = "GET,PUT")
@WMSDescription(text = "Server Listeners", get = "Retrieves the list of server Listeners", put = "Updates the server Listeners list")

public class ServerListenersConfig extends ConfigBase 
{
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> listenersList = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getListenersList() {
		return listenersList;
	}

	public void setListenersList(List<ServerListenerConfig> listenersList) {
		this.listenersList = listenersList;
	}

	public boolean contains(ServerListenerConfig serverListenerConfig)
	{
		// Matches by baseClass through ServerListenerConfig.equals, not by object identity.
		return listenersList.contains(serverListenerConfig);
	}
	
	public boolean remove(ServerListenerConfig serverListenerConfig)
	{
		// Removes the first entry with the same baseClass, whatever its order.
		return listenersList.remove(serverListenerConfig);
	}

	public boolean add(ServerListenerConfig serverListenerConfig)
	{
		// An entry with an existing baseClass is not added and true is returned, so the list holds
		// no duplicate baseClass; the existing entry keeps its order.
		if (listenersList.contains(serverListenerConfig))
			return true;
		return listenersList.add(serverListenerConfig);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();		
		return hasWarnings;
	}

	@Override
	public boolean loadObject()
	{
		boolean res = super.loadObject();
		// Orders are assigned 0, 1, 2 and so on in loaded sequence; for example three loaded
		// listeners get 0, 1 and 2, so the following sort keeps their positions.
		int i = 0;
		for (ServerListenerConfig slConfig : listenersList)
		{
			slConfig.setOrder(i++);			
		}
		Collections.sort(listenersList);
		return res;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// Sorting here means the order values a client sent decide the sequence passed to the base
		// save; for example orders 2, 0, 1 are reordered to 0, 1, 2.
		Collections.sort(listenersList);
		return super.saveObject();
	}
	
	public static ServerListenersConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		String uri = getUrl(ServerListenersConfig.class);
		return (ServerListenersConfig) getObjectFromREST(uri, ServerListenersConfig.class, wmsClientSecurity);
	}

}
