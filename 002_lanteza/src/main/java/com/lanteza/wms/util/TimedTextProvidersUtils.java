/*
 * Runs the shared definitions loader over both provider XPaths, VOD first, and lets one loader
 * tell the two kinds apart by element tag name. VOD elements become VODTimedTextProviderItem with
 * output types and file extensions. All others become LiveTimedTextProviderItem with an ingest
 * type and output types. Each item is stored by Name in its own map of the vhost's timed text
 * configuration, and a later duplicate replaces an earlier one.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the timed text (caption) provider definitions of a vhost (TimedTextProviders.xml):
 * <pre>
 * &lt;Root&gt;&lt;TimedTextProviders&gt;
 *   &lt;VODTimedTextProviders&gt;&lt;VODTimedTextProvider&gt;
 *     &lt;Name/&gt; &lt;Type/&gt; &lt;BaseClass/&gt; &lt;Description/&gt;
 *     &lt;OutputTypes/&gt; &lt;FileExtensions/&gt; (comma separated lists)
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/VODTimedTextProvider&gt;&lt;/VODTimedTextProviders&gt;
 *   &lt;LiveTimedTextProviders&gt;&lt;LiveTimedTextProvider&gt;
 *     &lt;Name/&gt; &lt;Type/&gt; &lt;IngestType/&gt; &lt;BaseClass/&gt; &lt;Description/&gt; &lt;OutputTypes/&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/LiveTimedTextProvider&gt;&lt;/LiveTimedTextProviders&gt;
 * &lt;/TimedTextProviders&gt;&lt;/Root&gt;
 * </pre>
 */
public class TimedTextProvidersUtils
{
	public static final String VODPROVIDERS_XPATH = "/Root/TimedTextProviders/VODTimedTextProviders/VODTimedTextProvider";
	public static final String LIVEPROVIDERS_XPATH = "/Root/TimedTextProviders/LiveTimedTextProviders/LiveTimedTextProvider";

	private static String[] splitList(String value)
	{
		// Splits on commas, trims each part and drops empty ones: " srt, vtt,,dfxp " gives [srt,
		// vtt, dfxp]. Null gives an empty array, never null.
		List<String> ret = new ArrayList<String>();
		if (value != null)
		{
			for (String part : value.split(","))
			{
				part = part.trim();
				if (part.length() > 0)
					ret.add(part);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's timed text provider
	 * configuration; false if it cannot be read.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		return ConfigDefinitionsUtils.loadConfigFile(configFile, TimedTextProvidersUtils.class, (elem, name, baseClass, description, propertyNodes) ->
		{
			// Type is passed through unchecked and may be null when the element is absent.
			String type = XMLUtils.getNodeValueByTagName(elem, "Type");
			// Only LIVEPROVIDERS_XPATH yields other tags, so any element not named
			// VODTimedTextProvider is treated as a live provider.
			if (elem.getTagName().equals("VODTimedTextProvider"))
			{
				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, type, baseClass);
				if (description != null)
					item.setDescription(description);
				item.setOutputTypes(splitList(XMLUtils.getNodeValueByTagName(elem, "OutputTypes")));
				// FileExtensions is read only for VOD providers; a missing list becomes an empty
				// array.
				item.setFileExtensions(splitList(XMLUtils.getNodeValueByTagName(elem, "FileExtensions")));
				XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				vhost.getTimedTextProviderConfig().getVODTimedTextProviderDefs().put(name, item);
			}
			else
			{
				// IngestType is read only for live providers and, like Type, is not checked.
				String ingestType = XMLUtils.getNodeValueByTagName(elem, "IngestType");
				LiveTimedTextProviderItem item = new LiveTimedTextProviderItem(name, type, ingestType, baseClass);
				if (description != null)
					item.setDescription(description);
				item.setOutputTypes(splitList(XMLUtils.getNodeValueByTagName(elem, "OutputTypes")));
				XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

				vhost.getTimedTextProviderConfig().getLiveTimedTextProviderDefs().put(name, item);
			}
		}, VODPROVIDERS_XPATH, LIVEPROVIDERS_XPATH);
	}
}
