/*
 * Runs the Server's start with an empty console so it stops at the licence check, then checks what
 * the configuration set and that the command interface's stop command ends the server. A second
 * test adds a vhost entry by hand, starts and stops it through the server, and records the
 * listener calls in order. A third test checks that reloading a vhost list removes an entry that
 * is not configured and reports it to item listeners.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Job 1: the server with the shipped conf/ (the working folder is the server home), stopped at the
 * licence check as Bootstrap is, and what comes after the check: vhost start and stop, shutdown.
 */
public class ServerStartStopTest
{
	@Test(timeout = 10000)
	public void shippedConfIsReadLicenceRefusesStartAndServerStopCommandEndsTheServer() throws Exception
	{
		Server server = Server.getInstance();
		InputStream console = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0])); // nobody types a key at the prompt
		try
		{
			server.start();
			fail("the server started without a licence key");
		}
		catch (LicensingException e)
		{
		}
		finally
		{
			System.setIn(console);
			// start registers the server with the vhosts, so this clears that registration before
			// the other tests run.
			VHostSingleton.setServer(null);
		}

		// conf/Server.xml was read before the licence check
		assertEquals("Lanteza Media Server", server.getName());
		assertNotNull(server.getCommandInterfaceHostPort());
		assertEquals("127.0.0.1", server.getCommandInterfaceHostPort().getAddressStr());
		assertNotNull(server.getAdminGUID());
		// nothing behind the check was started
		assertNull(server.getTransportThreadPool());
		assertTrue(VHostSingleton.getVHostNames().isEmpty());

		// the command interface's server stop ends it, as the shutdown hook would
		CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
		// Invoked directly with an empty request; code 200 means the stop was accepted.
		new CommandInterfaceCommandServerStop().invoke(new CommandInterfaceRequestMessage(), resp);
		assertEquals(200, resp.getResponseCode());
		// Blocks until the stop completes, bounded by the test's 10 second timeout.
		server.waitForStop();
		assertFalse(server.isRunning());
	}

	@Test
	public void vhostStartsAndStopsThroughTheServer() throws Exception
	{
		final String name = "t1StartStopVHost";
		final List<String> events = new ArrayList<String>();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
				// VHost.xml's pool sizes cannot be read (hidden element names) and the server's
				// pools are made after the licence check: the vhost gets pools of its own
				vhost.setCoreHandlerPoolSize(1);
				vhost.setCoreTransportPoolSize(1);
				events.add("create");
			}
			// The init event carries the vhost's home path, which the assertion below compares
			// with the server home set as the config folder.
			public void onVHostInit(IVHost vhost) { events.add("init " + vhost.getHomePath()); }
			public void onVHostShutdownStart(IVHost vhost) { events.add("shutdownStart"); }
			public void onVHostShutdownComplete(IVHost vhost) { events.add("shutdownComplete"); }
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};

		// VHosts.xml's entries cannot be read (hidden element names), so the entry is made here
		// as VHostListUtils makes it; the server itself registers with the vhosts only in start()
		Server server = Server.getInstance();
		String home = Bootstrap.getServerHome(Bootstrap.HOME_APP);
		VHostItem item = new VHostItem();
		item.setName(name);
		// The server home also serves as the vhost's config folder.
		item.setConfigDir(home);
		server.getVHostList().getVHostMap().put(name, item);
		VHostSingleton.addVHostListener(listener);
		try
		{
			// Starting through the server creates and then inits the vhost, which fires the create
			// and init events.
			server.startVHost(name);
			assertTrue(server.isVHostRunning(name));
			IVHost vhost = VHostSingleton.getInstance(name);
			server.startVHost(name); // a running vhost is left as it is
			assertSame(vhost, VHostSingleton.getInstance(name));
			// The pool is built from the sizes set in onVHostCreate.
			assertNotNull(vhost.getHandlerThreadPool());

			server.stopVHost(name);
			assertFalse(server.isVHostRunning(name));
			// Stopping clears the I/O scheduler and fires both shutdown events after create and
			// init, in that order.
			assertNull(vhost.getIOScheduler());
			assertEquals(Arrays.asList("create", "init " + home, "shutdownStart", "shutdownComplete"), events);
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
			server.getVHostList().getVHostMap().remove(name);
			// Stops the vhost if an assertion failed while it was still running.
			if (server.isVHostRunning(name))
				server.stopVHost(name);
		}
	}

	@Test
	public void reloadDropsVHostsNoLongerConfigured()
	{
		// Uses a bare list rather than the server's, so the reload changes nothing else.
		VHostList list = new VHostList();
		VHostItem gone = new VHostItem();
		gone.setName("t1NotInVHostsXml");
		list.getVHostMap().put(gone.getName(), gone);
		final List<VHostItem> destroyed = new ArrayList<VHostItem>();
		list.addVHostItemListener(new IVHostItemNotify()
		{
			public void onVHostItemCreate(VHostItem item) {}
			public void onVHostItemUpdate(VHostItem item) {}
			public void onVHostItemDestroy(VHostItem item) { destroyed.add(item); }
		});

		// Reloading reads the configured vhosts. The hand-made entry is not among them, so it is
		// removed and its destroy event fires once.
		list.reloadConfig();
		assertFalse(list.getVHostMap().containsKey(gone.getName()));
		assertEquals(Arrays.asList(gone), destroyed);
	}
}
