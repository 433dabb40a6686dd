package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(restLocation="/restinfo",restVerbs="GET",xmlFilename="Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	public LicenseUpdateRESTInfoConfig()
	{
		super();
		this.setLicenseValid(false);
	}
	
	/**
	 * Uses the fields declared on RESTInfoConfig rather than those of this class.
	 * @return Returns list of fields.
	 */
	protected Field[] getDeclaredFields()
	{
		return RESTInfoConfig.class.getDeclaredFields();
	}
}
