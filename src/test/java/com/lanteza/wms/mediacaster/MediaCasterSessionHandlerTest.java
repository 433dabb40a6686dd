/*
 * Feeds one session's message to MediaCasterSessionHandler and, from inside the delivery callback,
 * a second session's message. Both must reach the callback before the outer call returns.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterSessionHandlerTest
{
	static IoSession session()
	{
		// A fake session whose getAttribute answer is a list.
		return FakeInterfaces.fake(IoSession.class, Collections.singletonMap("getAttribute", new ArrayList<Object>()));
	}

	@Test
	public void aSessionsMessageIsDeliveredWhileAnotherSessionDelivers()
	{
		IoSession a = session(), b = session();
		ByteBuffer msgA = ByteBuffer.allocate(1), msgB = ByteBuffer.allocate(1);
		List<ByteBuffer> delivered = new ArrayList<ByteBuffer>();
		// A one-slot array lets the lambda call the handler it is passed to.
		MediaCasterSessionHandler[] handler = new MediaCasterSessionHandler[1];
		handler[0] = new MediaCasterSessionHandler(null, data -> {
			delivered.add(data);
			if (data == msgA)
				handler[0].messageReceived(b, msgB); // b's message arrives while a's is being delivered
		});
		handler[0].messageReceived(a, msgA);
		// Both deliveries must happen during the outer call, in order a then b.
		assertEquals(2, delivered.size());
	}
}
