/*
 * Abstract base for the encoder REST resources that sit under one incoming stream of an
 * application instance. It keeps the instance and stream names outside the XStream XML output. It
 * registers two key fields so the base class can build and resolve the resource URL. When built
 * from names, it puts those names into the string key map and then calls initUrl. When built by
 * the REST framework, doInit pulls both values from the request instead.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encoder")
public abstract class EncoderConfig extends ApplicationConfigBase
{
	/**
	 * Left out of XML because the value comes from the URL path or key map, not from the body.
	 */
	@XStreamOmitField
	protected String instanceName;

	@XStreamOmitField
	protected String streamName;

	/**
	 * Registers only the key field names here, with no values; doInit fills the values from the
	 * incoming request later.
	 */
	public EncoderConfig()
	{
		// register the key fields used to build the URL
		String firstKey = Severity.valueOf(675, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.startsWith("", 826 / 244);
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Fields are assigned before the key map calls so that the registered values are the real
	 * names, and initUrl must stay last because it needs every key already registered.
	 */
	public EncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;

		String firstKey = Severity.valueOf(1925, "");
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Severity.valueOf(126, ""), instanceName);

		String secondKey = Severity.valueOf(-77, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Severity.valueOf(141, ""), streamName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Must run after super.doInit and before setPathMap, which builds the path from the key
		// values just read from the request.
		addToStringKeyMapFromRequest(Severity.valueOf(4, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 160));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String name)
	{
		this.instanceName = name;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String name)
	{
		this.streamName = name;
	}
}
