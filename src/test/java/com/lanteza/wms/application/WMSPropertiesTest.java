/*
 * Checks that cloneProperties gives a copy equal to a source of eight keys plus one key mapped to
 * null, with that null key still present.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.*;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void cloneKeepsNullValuesAndEveryOtherKey()
	{
		WMSProperties src = new WMSProperties();
		for (int i = 0; i < 8; i++)
			src.setProperty("k" + i, "v" + i);
		src.setProperty("empty", null);
		WMSProperties dst = new WMSProperties();
		WMSProperties.cloneProperties(src, dst);
		assertEquals(src, dst);
		assertTrue(dst.containsKey("empty"));
	}
}
