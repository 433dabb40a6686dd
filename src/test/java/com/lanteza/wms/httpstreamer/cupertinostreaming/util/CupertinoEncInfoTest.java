/*
 * Checks that a CupertinoEncInfo with an IV set and its clone are equal and give the same hash
 * code.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CupertinoEncInfoTest
{
	@Test
	public void encInfoAndItsCloneHashAlike()
	{
		CupertinoEncInfo a = new CupertinoEncInfo("key", "0123456789abcdef".getBytes(), "http://127.0.0.1/key");
		a.setEncIVBytes(new byte[16]);
		CupertinoEncInfo c = a.clone();
		assertEquals(a, c);
		assertEquals(a.hashCode(), c.hashCode());
	}
}
