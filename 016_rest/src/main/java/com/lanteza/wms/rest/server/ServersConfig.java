/*
 * Serves the server list at /v2/servers, GET only. loadObject builds one ServerConfig, loads it
 * and appends it to the list, while POST is passed to a fresh ServerConfig, whose status and error
 * XML are copied onto this response. getObjectFromREST fetches an instance from the REST location.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@XStreamAlias("Server")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/v2/servers", restVerbs = "GET")
@WMSDescription(text = "Servers Configuration", get = "Retrieves the list of Servers")

public class ServersConfig extends ConfigBase
{
	/**
	 * Serialized to XML as repeated Servers elements with no wrapping element.
	 */
	@JsonProperty("servers")
	@XStreamImplicit(itemFieldName = "Servers")
	private List<ServerConfig> servers;
	
	public List<ServerConfig> getServers() {
		return servers;
	}

	public void setServers(List<ServerConfig> servers) {
		this.servers = servers;
	}
	
	
	public ServersConfig()
	{
		super();
		initUrl();
		// Created here so loadObject can append without a null check.
		this.servers	= new ArrayList<ServerConfig>();
	}
	
	@Override
	public boolean loadObject() {
		// Each call appends one more entry to the same list, so loading twice leaves two entries.
		ServerConfig serverConfig = new ServerConfig();
		// The load result is ignored; this method always returns true.
		serverConfig.loadObject();
		servers.add(serverConfig);
		return true;
	}

	// POST is handled by a ServerConfig instance
	@Override
	public Representation post(Representation entity) {
		ServerConfig serverConfig = new ServerConfig();
		// The current request is handed over so the delegate works on the same call.
		Representation rep = serverConfig.post(entity, getRequest());
		setStatus(serverConfig.getStatus());
		// When the delegate recorded an exception, its XML becomes the response body in place of
		// the representation's own content.
		if (serverConfig.currentException != null)
			getResponse().setEntity(serverConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static ServersConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		String uri = getUrl(ServersConfig.class);
		return (ServersConfig) getObjectFromREST(uri, ServersConfig.class, wmsClientSecurity);
	}

}
