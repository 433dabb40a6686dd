package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DvrHoldersTest
{
	@Test
	public void encryptionRecordsOfUnknownTypeAreSkipped()
	{
		// a record of type 7 (unknown) followed by a PlayReady record (type 2) with empty fields
		ByteBuffer buff = ByteBuffer.allocate(1 + 4 + (4 + 2) + (4 + 2 + 8 + 10));
		buff.put((byte)1).putInt(2);
		buff.putInt(2).put((byte)1).put((byte)7);
		buff.putInt(20).put((byte)1).put((byte)2).putInt(1).putInt(16);
		for (int i = 0; i < 5; i++)
			buff.putShort((short)0);

		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(buff.array());

		assertEquals(1, holder.size());
		assertEquals(2, holder.getEncryption(2).getEncryptionType());
		assertNull(holder.getEncryption(1));
	}
}
