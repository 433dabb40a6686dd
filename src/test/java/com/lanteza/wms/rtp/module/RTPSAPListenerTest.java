/*
 * Expects a SAP listener given port 0 and a loopback address to stop on its own within three
 * seconds.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void stopsWhenTheMulticastSocketCannotBeOpened() throws Exception
	{
		RTPSAPListener sapListener = new RTPSAPListener();
		sapListener.setPort(0);
		sapListener.setAddress("127.0.0.1");
		sapListener.start();
		sapListener.join(3000);
		// Read before quit, so the result reflects the thread stopping by itself.
		boolean stillRunning = sapListener.isRunning();
		sapListener.quit();
		sapListener.join(3000);

		assertFalse(stillRunning);
	}
}
