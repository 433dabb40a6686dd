package com.lanteza.wms.sharedobject;

import static com.lanteza.wms.request.RtmpTestSupport.*;
import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RtmpTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job 23, shared objects over RTMP: two connections use a shared object; a slot one of them sets
 * and a message it sends reach the other as shared object events (type 0x13 messages).
 */
public class SharedObjectTest
{
	private static byte[] message(String name, byte[]... events) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] e : events)
			out.write(e);
		return chunks(3, 0x13, 0, 0, bytes.toByteArray(), 128);
	}

	/** An event: type, length, then key and AMF0 string value (either may be left out). */
	private static byte[] event(int type, String key, String value) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (key != null)
			out.writeUTF(key);
		if (value != null)
		{
			out.write(2);
			out.writeUTF(value);
		}
		ByteArrayOutputStream ev = new ByteArrayOutputStream();
		DataOutputStream evOut = new DataOutputStream(ev);
		evOut.write(type);
		evOut.writeInt(bytes.size());
		evOut.write(bytes.toByteArray());
		return ev.toByteArray();
	}

	private static String hex(byte[] b)
	{
		return BufferUtils.encodeHexString(b).toLowerCase();
	}

	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void setAndSendReachOtherClient() throws Exception
	{
		RtmpTestSupport.init();
		Client a = connect();
		Client b = connect();

		// use: answered with use-success (11) and clear (8)
		byte[] useReply = send(b, message("chat", event(1, null, null)));
		assertEquals(0x13, useReply[7]);
		assertTrue(hex(useReply).endsWith("0b000000000800000000"));

		// a sets slot "k": a gets change-success (5) for "k"
		byte[] setReply = send(a, message("chat", event(1, null, null), event(3, "k", "hello")));
		assertTrue(hex(setReply).endsWith("050000000300016b"));

		// b gets the change (4) of "k" with its value
		byte[] update = send(b, new byte[0]);
		assertTrue(hex(update).endsWith(hex(event(4, "k", "hello"))));
		assertEquals("hello", ((SharedObject) appInstance.getSharedObjects(false).get("chat")).getSlot("k").getData().getValue());

		// a sends a message to handler "onMsg": b gets it as a send-message event (6)
		send(a, message("chat", event(6, null, "onMsg")));
		assertTrue(hex(send(b, new byte[0])).contains(hex(event(6, null, "onMsg"))));
	}

	@Test
	public void clientBookkeepingWorksBeforeAParentIsSet()
	{
		SharedObject so = new SharedObject("orphan", false, null);
		so.acquire();
		assertEquals(1, so.getRefCount());
		assertTrue(so.getClients().isEmpty());
	}
}
