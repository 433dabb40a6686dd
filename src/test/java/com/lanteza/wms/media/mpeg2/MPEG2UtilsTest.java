package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// sequence header: 720x480, aspect code 3 (16:9), frame rate code 4 (29.97), no matrices
	static final byte[] SEQ = {0, 0, 1, (byte)0xb3, 0x2d, 0x01, (byte)0xe0, 0x34, 0, 0, 0, 0};

	@Test
	public void sequenceHeaderGivesItsFrameRate()
	{
		assertEquals(30000.0 / 1001.0, MPEG2Utils.decodeConfigBytes(SEQ, 0, SEQ.length).frameRate, 1e-9);
	}
}
