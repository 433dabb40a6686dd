/*
 * Checks that a day field given an empty spec accepts all values and resets to 1, its first value.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Crontab fields.
 */
public class CrontabFieldTest
{
	@Test
	public void fieldAllowingAllValuesResetsToItsFirstValue()
	{
		CrontabField day = new CrontabField(false);
		day.init(CrontabField.DAY_FIELD, "");
		assertTrue(day.isAllValues());
		assertEquals(1, day.reset());
	}
}
