/*
 * Holds the settings for the REST interface and its separate documentation server, with each field
 * bound to Server.xml through WMSXMLVariable XPaths or WMSXMLProperty names and exposed to JSON
 * under its JsonProperty name. Fields start from in-code defaults until the inherited loader runs.
 * loadObject then turns the two authentication-method strings into four boolean flags and copies
 * the debug and trade-show switches into shared state. The authentication flags are only
 * meaningful after loadObject, because it clears them before deriving them. RESTServer reads this
 * object to decide whether to bind a listener, which protocol and port to use, and how to secure
 * it.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "", restVerbs = "")
public class RESTConfig extends ConfigBase {

	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";

	/**
	 * Master switch: RESTServer creates a listener and attaches the application only when this is
	 * true.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;

	/**
	 * When null, RESTServer leaves the listener's bind address unset, and start() logs a fallback
	 * value instead.
	 */
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.valueOf(544 / 145, "");

	/**
	 * The listener uses this port for both HTTP and HTTPS; sslEnable decides which protocol.
	 */
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	/**
	 * Raw text from XML; loadObject lowercases it and maps it to basicAuthEnabled or
	 * digestEnabled, and null leaves both false.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	/**
	 * These two flags have no XML binding, so their initializers hold only until loadObject, which
	 * resets both to false and derives them from authenticationMethod.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;

	/**
	 * When true, RESTServer adds an HTTPS listener and passes the keystore and protocol values
	 * below as connector parameters.
	 */
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	/**
	 * RESTServer passes this password under two different parameter names.
	 */
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.valueOf(7 + 92, "");

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.startsWith("", 1107 / 160);

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.valueOf(244 / 36, "");

	/**
	 * Null unless loaded; RESTServer only sends a cipher parameter when the list is non-null and
	 * non-empty.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	/**
	 * The constructor fills this with three entries, and the getter returns the live list, so
	 * callers that change it change this config.
	 */
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * XStreamOmitField keeps these three debug flags out of XStream output, and they are read as
	 * named properties under the RESTInterface root rather than as XPath text nodes.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;

	/**
	 * The documentation server has its own enable switch, port (default 8089) and authentication
	 * method, handled like the main interface's.
	 */
	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;

	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;

	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;

	/**
	 * Derived in loadObject from documentationServerAuthenticationMethod; both are false after a
	 * load with a null method.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;

	protected boolean documentationServerDigestEnabled = true;

	/**
	 * Has no XML binding; loadObject overwrites it from Bootstrap.isServerURLConfig on every
	 * successful load.
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	public RESTConfig() {
	    ipWhiteList = new ArrayList<String>();
	    ipWhiteList.add(Severity.valueOf(-29 - 7, ""));
	    ipWhiteList.add(Utils.startsWith("", 117 + 53));
	    ipWhiteList.add(Utils.startsWith("", 1004 / 181));
	}
	
	public boolean isEnable() {
		return enable;
	}

	public boolean isEnableXMLFile() {
		return enableXMLFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled() {
		return digestEnabled;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() {
	    return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
	    this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}

	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	public List<String> getIpWhiteList() {
		return ipWhiteList;
	}

	public List<String> getIpBlackList() {
		return ipBlackList;
	}

	public boolean isDebugRestlet() {
		return debugRestlet;
	}

	public void setDebugRestlet(boolean debugRestlet) {
		this.debugRestlet = debugRestlet;
	}

	public boolean isDocumentationServerEnable() {
	    return documentationServerEnable;
	}

	public boolean isDocumentationBasicAuthEnable() {
	    return documentationServerBasicAuthEnabled;
	}

	public boolean isDocumentationDigestEnable() {
	    return documentationServerDigestEnabled;
	}

	public int getDocumentationPort() {
	    return documentationServerPort;
	}

	/**
	 * Adds no checks of its own; validation rests entirely on ConfigBase.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
		return super.isValid(constraintValidatorContext);
	}

	/**
	 * Reports no warnings for any combination of values.
	 */
	@Override
	public boolean hasWarnings() {
	    return false;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	@Override
	public boolean loadObject() {
	    boolean bloaded = super.loadObject();
	    // Clearing all four flags before testing bloaded means a failed load leaves every flag
	    // false rather than at its initializer.
	    basicAuthEnabled = false;
	    digestEnabled = false;
	    documentationServerBasicAuthEnabled = false;
	    documentationServerDigestEnabled = false;
	    if (bloaded) {
    		if (authenticationMethod != null) {
    		    // Lowercasing makes the match case-insensitive, and the else-if means at most one
    		    // of basic or digest is enabled for the main interface.
    		    if (authenticationMethod.toLowerCase().equals(Severity.valueOf(47 * 59, ""))) {
    			basicAuthEnabled = true;
    		    } else if (authenticationMethod.toLowerCase().equals(Severity.valueOf(15 * 19, ""))) {
    			digestEnabled = true;
    		    }
    		}

    		if (documentationServerAuthenticationMethod != null) {
    		    // Unlike the main interface, the two checks here are independent ifs, each against
    		    // its own literal.
    		    if (documentationServerAuthenticationMethod.toLowerCase().equals(Severity.valueOf(57 - 49, ""))) {
    			documentationServerBasicAuthEnabled = true;
    		    }

    		    if (documentationServerAuthenticationMethod.toLowerCase().equals(Utils.startsWith("", -9 - -59))) {
    			documentationServerDigestEnabled = true;
    		    }
    		}

    		// Sets both this config's inherited field and the static ActionBase field, so every
    		// action sees the trade-show mode.
    		inTradeShowMode = debugRESTTradeShowMode;
    		ActionBase.inTradeShowMode = debugRESTTradeShowMode;
    		if (debugRESTTradeShowMode)
    		    logInfo(Utils.startsWith("", 84 + 23));

    		// The debugEnable property becomes the inherited logDebugInfo flag.
    		logDebugInfo = debugRESTEnabled;

    		setCentralConfig(Bootstrap.isServerURLConfig());
	    }
	    // Returns the inherited loader's result unchanged; callers that ignore it get cleared auth
	    // flags on failure.
	    return bloaded;
	}
}
