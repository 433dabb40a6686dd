package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.*;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void aReconnectorThatFailsLetsTheNextOneStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.isReconnectorRunning = true;
		// no application instance: the attempt fails with an exception
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
