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

	@Test
	public void piecewiseRateAndNextAccessUnitDTSKeepAllTheirBits()
	{
		long dts = 0x123456789L;
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		// adaptation field of 11 bytes: extension only; extension of 9 bytes with piecewise rate and seamless splice
		byte[] head = {0x47, 0x01, 0x00, 0x20, 11, 0x01, 9, 0x60, 0x3f, (byte)0xff, (byte)0xff,
			(byte)(((dts >> 29) & 0x0e) | 1), (byte)(dts >> 22), (byte)(((dts >> 14) & 0xfe) | 1), (byte)(dts >> 7), (byte)((dts << 1) | 1)};
		System.arraycopy(head, 0, ts, 0, head.length);

		MPEG2MPTS.MPEG2MPTSBuffer buffer = new MPEG2MPTS().new MPEG2MPTSBuffer(ts, 0, ts.length);
		AdaptationField field = buffer.readPacket().adaptationFieldRead();

		assertEquals(0x3fffff, field.piecewiseRate);
		assertEquals(dts, field.dtsNextAU);
	}
}
