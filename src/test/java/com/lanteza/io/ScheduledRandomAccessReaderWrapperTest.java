package com.lanteza.io;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The scheduled reader wrapper reads its file in chunks; with no media stream it has no vhost
 * scheduler and reads on the caller's thread.
 */
public class ScheduledRandomAccessReaderWrapperTest
{
	@Test
	public void readsWithoutAMediaStream() throws Exception
	{
		byte[] file = new byte[64];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		MemoryRandomAccessReader memory = new MemoryRandomAccessReader(file, 0, file.length);
		memory.open();
		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, memory, 16, 8);
		reader.open();

		byte[] b = new byte[40];
		assertEquals(40, reader.read(b, 0, 40));
		for (int i = 0; i < b.length; i++)
			assertEquals(i, b[i]);
		reader.seek(50);
		assertEquals(14, reader.read(b, 0, 20));
		assertEquals(50, b[0]);
		assertEquals(63, b[13]);
		reader.close();
	}
}
