package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

import com.lanteza.wms.rest.restserver.RESTConfig;

/**
 * The licence-update REST server (job 29) as its main starts it, given its REST configuration:
 * it listens on 127.0.0.1 and its licence check refuses the API without a licence key.
 */
public class RESTLicenseUpdateServerTest
{
	static class TestConfig extends RESTConfig
	{
		TestConfig(int port)
		{
			enable = true;
			ipAddress = "127.0.0.1";
			this.port = port;
			digestEnabled = false;
			basicAuthEnabled = false;
		}
	}

	@Test
	public void licenceApiIsRefusedWithoutLicenceKey() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}

		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer("/tmp/", new TestConfig(port));
		server.start();
		try
		{
			for (String path : new String[] { "/restinfo", "/v2/servers/_defaultServer_/licenses", "/v2/servers/_defaultServer_/users/admin" })
			{
				HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
				assertEquals(path, 403, connection.getResponseCode());
				connection.getErrorStream().readAllBytes();
			}
		}
		finally
		{
			server.stop();
		}
	}
}
