/*
 * Builds AMF values, runs them through AMFDataList and checks either the exact serialized bytes or
 * what a fresh AMFDataList parses back from them. The encoding test compares hex text. The round
 * trip feeds serialize() output straight back into the byte-array constructor. The two AMF3 tests
 * parse hand-built hex in which 0x11 switches one value to AMF3, after which reading returns to
 * AMF0 for the following value or key.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * AMF0 encoding and decoding of the values RTMP commands carry, and AMF3 values behind the
 * AMF0 switch marker (0x11) as clients with object encoding 3 send them.
 */
public class AMFDataListTest
{
	@Test
	public void amf0Encoding()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", new AMFDataItem(1.0));
		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(obj);
		list.add(new AMFDataItem());
		list.add(true);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("d", new AMFDataItem(1.5));
		list.add(mixed);
		// Spaces in the expected hex only group the values for reading and are removed before
		// comparing. The encoder's output is lower-cased, so the check does not depend on the case
		// it writes.
		assertEquals("02 0008 6f6e537461747573 03 0001 61 00 3ff0000000000000 000009 05 01 01 08 00000000 0001 64 00 3ff8000000000000 000009".replace(" ", ""),
				BufferUtils.encodeHexString(list.serialize()).toLowerCase());
	}

	@Test
	public void amf0RoundTrip()
	{
		// 70000 characters is more than a 16 bit length field can hold (65535), so the string must
		// travel as an AMF0 long string to come back whole.
		char[] c = new char[70000];
		Arrays.fill(c, 'z');
		String longString = new String(c);
		// (an ECMA array does not come back: its keys are read with a hidden charset name)
		AMFDataObj outer = new AMFDataObj();
		outer.put("duration", new AMFDataItem(12.5));
		AMFDataObj inner = new AMFDataObj();
		inner.put("level", "status");
		outer.put("inner", inner);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("x"));
		array.add(new AMFDataItem(2.0));
		Date date = new Date(1234567890000L);

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onMetaData"));
		list.add(outer);
		list.add(array);
		list.add(new AMFDataItem(date));
		list.add(new AMFDataItem(longString));
		byte[] bytes = list.serialize();

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(5, back.size());
		AMFDataObj outerBack = (AMFDataObj) back.get(1);
		// A delta of 0 is enough here because 12.5 is exactly representable as a double and passes
		// through the 8 byte number unchanged.
		assertEquals(12.5, (Double) outerBack.get("duration").getValue(), 0);
		assertEquals("status", outerBack.getObject("inner").getString("level"));
		AMFDataArray arrayBack = (AMFDataArray) back.get(2);
		assertEquals(2, arrayBack.size());
		assertEquals("x", arrayBack.get(0).getValue());
		assertEquals(date, back.get(3).getValue());
		assertEquals(longString, back.get(4).getValue());
	}

	@Test
	public void amf3BehindSwitchMarker()
	{
		// "connect", 1.0, then an AMF3 dynamic anonymous object {app: "live", n: 5}, then an AMF0 string
		byte[] bytes = BufferUtils.decodeHexString(("0200 07 636f6e6e656374 00 3ff0000000000000"
				+ "11 0a 0b 01 07 617070 06 09 6c697665 03 6e 04 05 01"
				+ "02 0001 78").replace(" ", ""));
		AMFDataList list = new AMFDataList(bytes);
		// Four values, not five: the switch marker is not counted as a value of its own, and the
		// trailing string is read as AMF0 again.
		assertEquals(4, list.size());
		assertEquals("connect", list.getString(0));
		AMFDataObj obj = (AMFDataObj) list.get(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(5, obj.getInt("n"));
		assertEquals("x", list.getString(3));
	}

	@Test
	public void amf0AfterSwitchMarkerInsideObject()
	{
		// AMF0 object {a: AMF3 integer 5 behind 0x11, b: AMF0 string "x"}
		AMFDataList list = new AMFDataList(BufferUtils.decodeHexString("03 0001 61 11 04 05 0001 62 02 0001 78 0000 09".replace(" ", "")));
		AMFDataObj obj = (AMFDataObj) list.get(0);
		// The switch marker covers only the one property value it precedes, so key "b" and its
		// string are read as AMF0.
		assertEquals(5, obj.getInt("a"));
		assertEquals("x", obj.getString("b"));
	}
}
