/*
 * Describes the SSL settings of one named host port within a vhost as a REST resource served for
 * GET and PUT. Its SSL fields are mapped three ways: to JSON through the @JsonProperty names, to
 * XStream output through their aliases, and (all but sslEnable) to the vhost XML file through
 * xpaths keyed by the port name. The two-argument constructor and doInit both fill the inherited
 * string key map, from their arguments and from the request respectively. getFilename, loadObject
 * and saveObject override ConfigBase hooks to locate the vhost file and adjust what is loaded or
 * saved.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SSL")
@WMSDescription(text = "VHost SSL", get = "Retrieves the SSL configuration for the specified vhost and port", put = "Updates the SSL configuration for the specified vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/ssl", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")

public class SSLConfig extends ConfigBase {

	/**
	 * Left out of XStream output and set only by the two-argument constructor; the no-argument
	 * constructor leaves it null.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * The xpaths below carry a {portname} placeholder that matches this path variable's name.
	 */
	@XStreamOmitField
	@WMSPathVariable(name = "portname", description = "The port name")
	public String name;

	/**
	 * Unlike the fields that follow, this one has no xpath binding, and it starts as false.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	/**
	 * Holds the cipher suite list even though the field is named ssl; JSON uses sslCipherSuites
	 * and the accessors are getSsl and setSsl.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	public SSLConfig() {
	}

	/**
	 * Both values go into the key map before initUrl runs, so the URL is built with them already
	 * registered.
	 */
	public SSLConfig(String vhostName, String name) {
		this.vhostName = vhostName;
		this.name = name;
		this.addToStringKeyMap(Severity.valueOf(91 - 87, ""), name);
		this.addToStringKeyMap(Severity.valueOf(55 * 23, ""), vhostName);
		this.initUrl();
	}

	/**
	 * The base class is initialized first, and then two more entries are added to the key map from
	 * the incoming request.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.valueOf(-12 - -35, ""));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 31 * 51));
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl() {
		return ssl;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through this
	 * object.
	 */
	public void setSsl(List<String> ssl) {
		this.ssl = ssl;
	}

	public List<String> getSslProtocols() {
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}

	/**
	 * Looks up the vhost directory by a key-map variable, then joins that directory, a fixed
	 * string and getXMLFilename() into the file path.
	 */
	public String getFilename() {
		String vHostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.valueOf(473 / 76, "")));
		return vHostDir + Severity.valueOf(37 + 66, "") + this.getXMLFilename();
	}

	/**
	 * Clears restURI after the base load and passes the load result back unchanged.
	 */
	public boolean loadObject() {
		boolean res = super.loadObject();
		this.restURI = null;
		return res;
	}

	/**
	 * Returns the base class response as is, whether the save succeeded or not.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse res = super.saveObject();
		if (res.isSuccess()) {
		}
		return res;
	}
}
