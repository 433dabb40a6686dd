/*
 * Exposes read-only transcoder status for a server over REST. Both load paths first copy four
 * status values from a ServerStatusConfig into the public fields, then run the base-class load. If
 * the class checked at the start of loadTranscoderStatus cannot be loaded, the fields keep their
 * defaults of false and 0. exists() always returns true, and the REST location has no per-item
 * path variable.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "Server Transcoder", get = "Retrieves the Transcoder information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/transcoder", restVerbs = "GET", xmlFilename = "")
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty(value = "available")
	@XStreamAlias("Available")
	public boolean available = false;

	@JsonProperty(value = "licensed")
	@XStreamAlias("Licensed")
	public boolean licensed = false;

	/**
	 * Together with the other three fields, this default of 0 is what clients receive when the
	 * status copy is skipped.
	 */
	@JsonProperty(value = "licenses")
	@XStreamAlias("Licenses")
	public int licenses = 0;

	@JsonProperty(value = "licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse = 0;

	public TranscoderConfig()
	{
		initUrl();
	}

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	public int getLicenses()
	{
		return licenses;
	}

	public int getLicensesInUse()
	{
		return licensesInUse;
	}

	@Override
	public boolean exists()
	{
		// Nothing identifies an individual item to look up here, so the resource is never reported
		// as missing.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// The fields are filled before super.loadObject runs, so the base load sees the copied
		// status values rather than the defaults.
		loadTranscoderStatus();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node configNode, String xmlVersion)
	{
		// This uses the same order as loadObject, so the XML load path also sees the copied status
		// values.
		loadTranscoderStatus();
		return super.loadXMLNode(configNode, xmlVersion);
	}

	private final void loadTranscoderStatus()
	{
		try
		{
			// Loading the class named by this string acts as a gate: if it is not on the
			// classpath, ClassNotFoundException jumps past all four assignments and the defaults
			// remain.
			Class.forName(Utils.startsWith("", 72 - 68));

			ServerStatusConfig sc = ServerStatusConfig.getThreadLocalObject();
			// Each field is read from the same ServerStatusConfig instance fetched just above.
			this.available = sc.isTranscoderAvailable();
			this.licenses = sc.getTranscoderLicenses();
			this.licensed = sc.isTranscoderLicensed();
			this.licensesInUse = sc.getTranscoderLicensesInUse();
		}
		catch (ClassNotFoundException ex)
		{
			// required class is not available; keep the default values
		}
	}

	public static TranscoderConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// This is the client-side fetch: it builds this class's URL with getUrl and casts the
		// generic result.
		return (TranscoderConfig) getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, clientSecurity);
	}


}
