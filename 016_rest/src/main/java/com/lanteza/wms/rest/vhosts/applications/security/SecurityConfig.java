/*
 * Exposes two Access settings of an application's Application.xml over GET and PUT at the security
 * URI; each field is tied to its XPath in the file and is serialized to JSON and XML under the
 * shown names.
 */
package com.lanteza.wms.rest.vhosts.applications.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The security configuration of an application (part of ApplicationConfig): which streams its
 * clients may read and write (Client/Access of Application.xml).
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Security")
@WMSDescription(text = "Application Security", get = "Retrieves the security configuration of the specified Application", put = "Updates the security configuration of the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * Holds the text of Client/Access/StreamReadAccess; like the write field below, it stays null
	 * until something sets it.
	 */
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

}
