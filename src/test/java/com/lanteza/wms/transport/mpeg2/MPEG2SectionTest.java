/*
 * Checks that dumpSection leaves a section's eight written bytes in place, with reading still
 * starting at the first byte.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEG2SectionTest
{
	@Test
	public void dumpingASectionStillBeingWrittenKeepsItsData() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		section.write(new byte[]{0x02, (byte)0xb0, 0x05, 0x00, 0x01, (byte)0xc1, 0x00, 0x00});

		section.dumpSection("");

		assertEquals(8, section.bytesWritten());
		assertEquals(0x02, section.read());
	}
}
