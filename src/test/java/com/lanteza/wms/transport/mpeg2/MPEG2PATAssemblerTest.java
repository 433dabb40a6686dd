/*
 * Checks that when two listeners start monitoring PATs on one transport stream and the first then
 * stops, a PAT packet fed to the stream still reaches the second listener exactly once.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

public class MPEG2PATAssemblerTest
{
	// a listener that keeps the PATs it gets; equal only to itself, as the assembler's list removal needs
	static IMPEG2StreamListener listener(List<ProgramAssociationTable> got)
	{
		// A one-slot array lets the equals answer refer to the proxy, which exists only once fake
		// returns; the return statement fills the slot.
		IMPEG2StreamListener[] self = new IMPEG2StreamListener[1];
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("equals", (Function<Object[], Object>)a -> a[0] == self[0]);
		answers.put("patAvailable", (Function<Object[], Object>)a -> got.add((ProgramAssociationTable)a[0]));
		return self[0] = FakeInterfaces.fake(IMPEG2StreamListener.class, answers);
	}

	@Test
	public void stoppingOneOfTwoListenersKeepsThePATComingToTheOther() throws Exception
	{
		List<ProgramAssociationTable> got = new ArrayList<ProgramAssociationTable>();
		IMPEG2StreamListener first = listener(new ArrayList<ProgramAssociationTable>());
		IMPEG2StreamListener second = listener(got);
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(first);
		MPEG2PATAssembler assembler = new MPEG2PATAssembler();

		// Both listeners start on the same stream before either stops, so the stop has to remove
		// only the first.
		assembler.monitorStart(first, mpts);
		assembler.monitorStart(second, mpts);
		assembler.monitorStop(first);

		// PID 0, PUSI, pointer 0, PAT section: stream 1, version 0, program 1 on PMT PID 0x100, CRC
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		// Bytes after the section stay 0xff, the stuffing value that follows section data in a
		// packet.
		Arrays.fill(ts, (byte)0xff);
		byte[] head = {0x47, 0x40, 0x00, 0x10, 0, 0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0, 0, 0x00, 0x01, (byte)0xe1, 0x00, 0, 0, 0, 0};
		System.arraycopy(head, 0, ts, 0, head.length);
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(1, got.size());
		assembler.monitorStop(second);
	}
}
