/*
 * Supplies ConfigDefinitionsUtils with a loader that builds one LiveStreamPacketizerItem per
 * LiveStreamPacketizer element. The loader puts each item in the vhost's packetizer map under its
 * Name, so a later element with the same Name replaces an earlier one.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * Loads the live stream packetizer definitions of a vhost (LiveStreamPacketizers.xml):
 * <pre>
 * &lt;Root&gt;&lt;LiveStreamPacketizers&gt;
 *   &lt;LiveStreamPacketizer&gt;
 *     &lt;Name/&gt; &lt;Description/&gt; &lt;BaseClass/&gt;
 *     &lt;LiveRepeaterPlayerClass/&gt; &lt;LiveRepeaterReceiverClass/&gt; &lt;Repeater&gt;true|false&lt;/Repeater&gt;
 *     &lt;Properties&gt;&lt;Property&gt;...&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/LiveStreamPacketizer&gt;
 * &lt;/LiveStreamPacketizers&gt;&lt;/Root&gt;
 * </pre>
 */
public class LiveStreamPacketizerUtils
{
	public static final String LIVESTREAMPACKETIZERS_XPATH = "/Root/LiveStreamPacketizers/LiveStreamPacketizer";

	/**
	 * Loads the definitions from the file or URL configFile into the vhost's LiveStreamPacketizerList;
	 * false if it cannot be read.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		return ConfigDefinitionsUtils.loadConfigFile(configFile, LiveStreamPacketizerUtils.class, (elem, name, baseClass, description, propertyNodes) ->
		{
			LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name, baseClass);
			if (description != null)
				item.setDescription(description);
			// Class names are set only when their elements exist; absent ones leave the item's
			// defaults.
			String value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterPlayerClass");
			if (value != null)
				item.setLiveRepeaterPlayerClass(value);
			value = XMLUtils.getNodeValueByTagName(elem, "LiveRepeaterReceiverClass");
			if (value != null)
				item.setLiveRepeaterReceiverClass(value);
			value = XMLUtils.getNodeValueByTagName(elem, "Repeater");
			// Boolean.parseBoolean reads true in any letter case and reads all other text,
			// including empty, as false.
			if (value != null)
				item.setRepeater(Boolean.parseBoolean(value));
			XMLUtils.loadConfigProperies(propertyNodes, item.getProperties());

			// The map is written here without taking a lock on it.
			vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, item);
		}, LIVESTREAMPACKETIZERS_XPATH);
	}
}
