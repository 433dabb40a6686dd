/*
 * Checks that a failed RTP reconnect attempt clears the pending flag, so a later reconnect can
 * start.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.util.FakeInterfaces;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class RTPMediaCasterTest
{
	@Test
	public void aReconnectorThatFailsLetsTheNextOneStart() throws Exception
	{
		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setAppInstance(FakeInterfaces.fake(IApplicationInstance.class, Map.of()));
		Field pending = RTPMediaCaster.class.getDeclaredField("reconnectPending");
		pending.setAccessible(true);
		// reconnectPending is private, so reflection sets it as a running reconnector would.
		pending.set(caster, true);
		// no stream item: the attempt fails with an exception
		caster.new Reconnector(caster).run();
		// The flag must be cleared even though run ended in an exception.
		assertFalse(pending.getBoolean(caster));
	}
}
