/*
 * Binds a multicast listener to a free UDP port and group, sends one datagram to that port on
 * loopback, and expects the handler to be called within three seconds. The latch is the only state
 * shared between the test thread and the listener thread.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTPMulticastListener2Test
{
	@Test
	public void datagramOnTheBoundPortReachesTheGroupHandler() throws Exception
	{
		int port;
		// The probe socket is closed at once, which frees the port it was given for the listener.
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
		}
		final CountDownLatch received = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession transportSession)
			{
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
			}

			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				received.countDown();
			}
		};
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.255.42.99", handler);
		// A daemon thread cannot keep the JVM alive if the listener fails to stop.
		listener.setDaemon(true);
		listener.start();

		// the listener's socket takes every datagram sent to its port, whoever sends it
		try (DatagramSocket sender = new DatagramSocket())
		{
			byte[] data = new byte[]{(byte)0x80, 33, 0, 1};
			sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
		// await returns false on timeout rather than throwing, so the listener is still stopped
		// before the assertion runs.
		boolean handled = received.await(3, TimeUnit.SECONDS);
		listener.quit();
		listener.join(3000);

		assertTrue(handled);
	}
}
