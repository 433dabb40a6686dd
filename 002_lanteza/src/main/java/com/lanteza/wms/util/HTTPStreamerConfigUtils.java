/*
 * Delegates parsing to ConfigDefinitionsUtils and supplies a loader that turns each HTTPStreamer
 * element into an HTTPStreamerItem. The loader stores the item by Name in the vhost's definitions
 * map, so a later element with the same Name replaces an earlier one.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.vhost.IVHost;

/**
 * Loads the HTTP streamer definitions of a vhost (HTTPStreamers.xml):
 * <pre>
 * &lt;Root&gt;&lt;HTTPStreamers&gt;
 *   &lt;HTTPStreamer&gt;
 *     &lt;Name/&gt; &lt;Description/&gt; &lt;BaseClass/&gt; &lt;ApplicationContextClass/&gt;
 *     &lt;RequestFilters/&gt; &lt;LiveStreamPacketizer/&gt; &lt;LiveStreamRepeater/&gt; &lt;IdleFrequency/&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/HTTPStreamer&gt;
 * &lt;/HTTPStreamers&gt;&lt;/Root&gt;
 * </pre>
 */
public class HTTPStreamerConfigUtils
{
	public static final String HTTPSTREAMERS_XPATH = "/Root/HTTPStreamers/HTTPStreamer";

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's HTTPStreamerList;
	 * false if it cannot be read.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		return ConfigDefinitionsUtils.loadConfigFile(configFile, HTTPStreamerConfigUtils.class, (elem, name, baseClass, description, propertyNodes) ->
		{
			HTTPStreamerItem item = new HTTPStreamerItem(name, baseClass);
			// Optional fields are set only when their value is not null, so an absent element
			// leaves the item's own default in place.
			if (description != null)
				item.setDescription(description);
			String value = XMLUtils.getNodeValueByTagName(elem, "ApplicationContextClass");
			if (value != null)
				item.setApplicationContextClass(value);
			value = XMLUtils.getNodeValueByTagName(elem, "RequestFilters");
			if (value != null)
				item.setRequestFilter(value);
			value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamPacketizer");
			if (value != null)
				item.setLiveStreamPacketizer(value);
			value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamRepeater");
			if (value != null)
				item.setLiveStreamRepeater(value);
			value = XMLUtils.getNodeValueByTagName(elem, "IdleFrequency");
			// IdleFrequency also skips empty text. Non-numeric text throws NumberFormatException,
			// which ends the load of the rest of the file and makes loadConfigFile return false.
			if (value != null && value.length() > 0)
				item.setIdleFrequency(Integer.parseInt(value));
			XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

			HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
			// The put is done while holding the map's own monitor, so other code that locks the
			// same map sees it as one step.
			synchronized (httpStreamerList.getHTTPStreamerDefs())
			{
				httpStreamerList.getHTTPStreamerDefs().put(name, item);
			}
		}, HTTPSTREAMERS_XPATH);
	}
}
