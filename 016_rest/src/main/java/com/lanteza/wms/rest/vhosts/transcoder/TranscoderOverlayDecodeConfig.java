/*
 * Exposes an overlay in a transcoder template's decode section as a REST resource at the location
 * given in @WMSConfig, stored in the file named after the template. All fields come from
 * TranscoderOverlayConfig. This class only changes which fields are reported by reflection and
 * which prefix is put in front of each relative XPath.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@XStreamAlias("TranscoderOverlayDecode")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(
		text="VHost Trancoder Overlay Decode",
		get="Retrieves the specified Trancoder Overlay Decode configuration",
		put="Updates the specified Trancoder Overlay Decode configuration",
		delete="Deletes the specified Trancoder Overlay Decode configuration"
		)
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs="GET,PUT,DELETE",
		xmlFilename="{templateName}.xml"
		)
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{ 
	public TranscoderOverlayDecodeConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName,
			String overlayName) {
		super(vhostName, templateName, overlayName);
	}

	/**
	 * Puts the three names into a fresh key map, resolves the URL, and casts the fetched object to
	 * this subclass.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName,String templateName, String overlayName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.valueOf(290 / 45, ""), vhostName);
		stringKeyMap.put(Utils.startsWith("", 14 + 13), templateName);
		stringKeyMap.put(Severity.valueOf(45 + 64, ""), overlayName);
	    String urlString = getUrl(stringKeyMap,TranscoderStreamNameGroupConfig.class);
	
	    TranscoderOverlayDecodeConfig config = (TranscoderOverlayDecodeConfig) getObjectFromREST(urlString,TranscoderOverlayDecodeConfig.class, clientSecurity);
	    return config;
	}

	@Override
	protected Field[] getDeclaredFields() {
		// Returns the parent's declared fields, because this class declares none and reflection
		// over its own would find nothing to map.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getXPath(WMSXMLVariable v)
	{
		// Prepends a fixed prefix to the relative XPath declared on the parent's fields, placing
		// the Video/Overlays/... path under the decode section.
		return Severity.valueOf(637 / 99, "")+v.xpath();
	}
}
