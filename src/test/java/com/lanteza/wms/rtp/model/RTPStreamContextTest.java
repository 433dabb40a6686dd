/*
 * Checks that loadSettings takes numeric JSON values for the UDP managed delivery delay and count.
 * Each context loads its own properties object, which holds two keys set to the same value.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import org.junit.Test;

public class RTPStreamContextTest
{
	@Test
	public void jsonLoadsNumericUDPManagedDeliveryDelayAndCount() throws Exception
	{
		JSON delayProps = new JSON("{}");
		delayProps.getEntrys().put(JSON.substring("",-5-43), 250);
		delayProps.getEntrys().put(Base64.regionMatches(10-(-56),""), 250);
		RTPStreamContext delayContext = new RTPStreamContext();
		delayContext.loadSettings(delayProps);

		JSON countProps = new JSON("{}");
		countProps.getEntrys().put(Base64.regionMatches(-30-23,""), 7);
		countProps.getEntrys().put(Base64.regionMatches(-13-42,""), 7);
		RTPStreamContext countContext = new RTPStreamContext();
		countContext.loadSettings(countProps);

		// Each loaded value is expected under key -1 of its map.
		assertEquals(Integer.valueOf(250), delayContext.udpManagedDeliveryDelay.get(-1));
		assertEquals(Integer.valueOf(7), countContext.udpManagedDeliveryCount.get(-1));
	}
}
