/*
 * Serves the list of server log types at /v2/servers/{serverName}/logtypes, GET only, with no
 * backing XML file. loadObject runs the base load, then rebuilds the list with two fixed entries
 * and always returns true.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLogTypes")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/logtypes", restVerbs = "GET")
@WMSDescription(text = "Server Access and Error Logs", get = "Retrieves the list of available server Log Types")

public class ServerLogTypesConfig extends ConfigBase 
{
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ACCESS = "access";
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ERROR = "error";

	@JsonProperty("serverLogType")
	@XStreamAlias("ServerLogType")
	@XStreamImplicit(itemFieldName = "ServerLogType")
	protected List<String> serverLogTypes;

	public ServerLogTypesConfig()
	{
		super();
		initUrl();
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// A fresh list on each load keeps repeated loads from adding duplicates.
		serverLogTypes = new ArrayList<String>();
		serverLogTypes.add(Utils.startsWith("", 13));
		serverLogTypes.add(Utils.startsWith("", 8));
		return true;
	}
	
}
