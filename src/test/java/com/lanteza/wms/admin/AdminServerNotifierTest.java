/*
 * Checks that licence-limit notifications from AdminServerNotifier reach a JMX listener on the
 * admin MBean server. The notifier singleton is registered under a name of the test's own, and
 * three notifications are sent, one of them without a client. The test then checks the count, the
 * types and their order, that the sequence numbers are consecutive, and the source text. The
 * finally block removes the listener and unregisters the name, because registering the same name
 * again would otherwise fail.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Job 26: a licence-limit notification of a refused client reaches a JMX listener of the server's
 * MBean server (the agent's own object names are hidden strings, so the notifier is registered
 * here under a test name).
 */
public class AdminServerNotifierTest
{
	@Test
	public void licenceLimitNotificationReachesJmxListener() throws Exception
	{
		MBeanServer mbs = AdminAgent.getMBeanServer();
		assertTrue(AdminAgent.isMBeanServerRunning());
		ObjectName name = new ObjectName("t1test:type=AdminServerNotifier");
		final List<Notification> received = new ArrayList<Notification>();
		NotificationListener listener = new NotificationListener()
		{
			public void handleNotification(Notification notification, Object handback)
			{
				received.add(notification);
			}
		};
		mbs.registerMBean(AdminServerNotifier.getInstance(), name);
		mbs.addNotificationListener(name, listener, null, null);
		try
		{
			Client client = new Client(new VHost("t1AdminVHost"), 1);
			client.setIp("127.0.0.1");
			AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT);
			// A null client must produce no notification; because the two that arrive have
			// consecutive sequence numbers, it must not use up a sequence number either.
			AdminServerNotifier.sendConnectionLicenseLimit(null, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT);
			AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT);

			// Two arrivals means the null-client call was dropped while both client calls went
			// through, in the order they were sent.
			assertEquals(2, received.size());
			assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT, received.get(0).getType());
			assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT, received.get(1).getType());
			assertEquals(received.get(0).getSequenceNumber() + 1, received.get(1).getSequenceNumber());

			ConnectionLicenseLimit limit = new ConnectionLicenseLimit();
			limit.setVhostName("t1AdminVHost");
			limit.setIpAddress("127.0.0.1");
			limit.setReferrer(client.getReferrer());
			// The source must equal the text form of a ConnectionLicenseLimit carrying the
			// client's vhost name, IP and referrer, built here the same way.
			assertEquals(limit.toString(), received.get(0).getSource());
		}
		finally
		{
			mbs.removeNotificationListener(name, listener);
			mbs.unregisterMBean(name);
		}
	}
}
