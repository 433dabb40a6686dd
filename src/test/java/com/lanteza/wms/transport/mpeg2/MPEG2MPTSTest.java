package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEG2MPTSTest
{
	@Test
	public void privateDataIsReadRightAfterTheFlagsWhenNoSplicingPoint()
	{
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		// sync, PID 0x100, adaptation field only; field length 4, flags: private data only, length 2, data
		byte[] head = {0x47, 0x01, 0x00, 0x20, 4, 0x02, 2, (byte)0xaa, (byte)0xbb};
		System.arraycopy(head, 0, ts, 0, head.length);

		MPEG2MPTS.MPEG2MPTSBuffer buffer = new MPEG2MPTS().new MPEG2MPTSBuffer(ts, 0, ts.length);
		AdaptationField field = buffer.readPacket().adaptationFieldRead();

		assertArrayEquals(new byte[]{(byte)0xaa, (byte)0xbb}, field.privateData);
	}
}
