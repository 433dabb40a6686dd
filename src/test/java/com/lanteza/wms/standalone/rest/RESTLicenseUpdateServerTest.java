/*
 * Starts a RESTLicenseUpdateServer on a free local port and expects HTTP 403 for three API paths
 * fetched with a null last argument. The server is stopped in finally, so a failing assertion
 * still stops it.
 */
package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rest.restserver.RESTServerTest;

/**
 * The licence-update REST server (job 29) as its main starts it, given its REST configuration:
 * it listens on 127.0.0.1 and its licence check refuses the API without a licence key.
 */
public class RESTLicenseUpdateServerTest
{
	@Test
	public void licenceApiIsRefusedWithoutLicenceKey() throws Exception
	{
		int port = RESTServerTest.freePort();
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer("/tmp/", new RESTServerTest.TestConfig(port, false, 0));
		server.start();
		try
		{
			// The path is the assertion message, so a failure names the path that was not refused.
			for (String path : new String[] { "/restinfo", "/v2/servers/_defaultServer_/licenses", "/v2/servers/_defaultServer_/users/admin" })
				assertEquals(path, 403, RESTServerTest.get(port, path, null).getResponseCode());
		}
		finally
		{
			server.stop();
		}
	}
}
