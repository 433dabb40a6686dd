/*
 * Builds a data packet whose first item is the provider's own identifier string but whose second
 * item is a plain string, not an object. Ingesting it must add no language.
 */
package com.lanteza.wms.timedtext.live.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveCaptionProviderOnTextDataTest
{
	@Test
	public void textDataWhoseSecondItemIsNotAnObjectIsPassedOver()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData();
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(provider.amfIDString));
		list.add(new AMFDataItem("hello"));
		byte[] data = list.serialize();
		// 18 is the RTMP AMF0 data message type.
		AMFPacket packet = new AMFPacket(18, 1, data.length);
		packet.setDataBuffer(data);
		packet.setTimecodes(0, 1000);

		provider.onIngestDataPacket(packet);
		assertTrue(provider.getTimedTextRepresentation().getLanguageKeys().isEmpty());
	}
}
