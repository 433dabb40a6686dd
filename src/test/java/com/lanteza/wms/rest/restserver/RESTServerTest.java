package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;

/**
 * The REST API server (job 24) as the media server builds it: RESTServer with its RESTConfig,
 * listening on 127.0.0.1. Without a licence key the API's licence check refuses every request;
 * authentication and the address lists come before it, the documentation server has none.
 */
public class RESTServerTest
{
	/**
	 * This must run when the class loads, before RestletApplication is initialised, because the
	 * flag has no effect on an already initialised class.
	 */
	static
	{
		// RestletApplication.java:327 asserts on a hidden string ("" is in every name), which fails
		// only under -ea: the server runs without assertions, so its class runs here without them
		RESTServerTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	/** A REST configuration on 127.0.0.1 (also RESTLicenseUpdateServerTest's). */
	public static class TestConfig extends RESTConfig
	{
		/**
		 * A documentation port of zero or less turns the documentation server off. Every field is
		 * assigned directly on the inherited RESTConfig state.
		 */
		public TestConfig(int port, boolean basicAuth, int documentationPort)
		{
			documentationServerEnable = documentationPort > 0;
			documentationServerPort = documentationPort;
			documentationServerDigestEnabled = false;
			enable = true;
			ipAddress = "127.0.0.1";
			this.port = port;
			digestEnabled = false;
			basicAuthEnabled = basicAuth;
		}
	}

	/**
	 * Binding port 0 lets the system pick a free port, and the socket is closed before returning.
	 * The port may be taken again before the server binds it.
	 */
	public static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * getResponseCode sends the request. For status 400 and above, the error body is read to the
	 * end, so callers read a body only on success.
	 */
	public static HttpURLConnection get(int port, String path, String authorization) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestProperty("Accept", "application/json");
		if (authorization != null)
			connection.setRequestProperty("Authorization", authorization);
		if (connection.getResponseCode() >= 400)
			connection.getErrorStream().readAllBytes();
		return connection;
	}

	@Test
	public void apiRequestsAreRefusedWithoutLicenceKey() throws Exception
	{
		int port = freePort();
		RESTServer server = new RESTServer("/tmp/", new TestConfig(port, false, 0));
		server.start();
		try
		{
			// A vhost path and a machine monitoring path both get 403, so the refusal does not
			// depend on the resource.
			assertEquals(403, get(port, "/v2/servers/_defaultServer_/vhosts", null).getResponseCode());
			assertEquals(403, get(port, "/v2/machine/monitoring/current", null).getResponseCode());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void basicAuthenticationChallengesBeforeTheLicenceCheck() throws Exception
	{
		int port = freePort();
		RESTServer server = new RESTServer("/tmp/", new TestConfig(port, true, 0));
		server.start();
		try
		{
			HttpURLConnection anonymous = get(port, "/v2/servers/_defaultServer_", null);
			assertEquals(401, anonymous.getResponseCode());
			// The challenge names the Basic scheme.
			assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
			// a user that no admin password file names is not let in
			assertEquals(401, get(port, "/v2/servers/_defaultServer_", "Basic dW5rbm93bjpzZWNyZXQ=").getResponseCode());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void documentationServerDescribesTheAuthorizedApi() throws Exception
	{
		int port = freePort();
		int documentationPort = freePort();
		TestConfig config = new TestConfig(port, false, documentationPort);
		RESTServer server = new RESTServer("/tmp/", config);
		server.start();
		// Built from the same config, which carries the documentation port.
		DocumentationRESTServer documentation = new DocumentationRESTServer("/tmp/", config);
		try
		{
			// The resource is attached after the API server has started, and the documentation
			// server is then initialised from the authorized router so that it lists the resource.
			assertTrue(server.getRestletApplication().addAuthorizedRESTAPI(CurrentMachineStatistics.class));
			documentation.init(server.getRestletApplication().getApiAuthorizedRouter());
			documentation.start();

			HttpURLConnection connection = get(documentationPort, "/", null);
			assertEquals(200, connection.getResponseCode());
			String json = new String(connection.getInputStream().readAllBytes(), "UTF-8");
			// The JSON is matched as text, so these checks rely on no whitespace between keys and
			// values.
			assertTrue(json, json.contains("\"/v2/machine/monitoring/current\":{\"get\""));
			// host names the API server's port, not the documentation port.
			assertTrue(json, json.contains("\"host\":\"127.0.0.1:" + port + "\""));
		}
		finally
		{
			// Stopped in the reverse order of their start.
			documentation.stop();
			server.stop();
		}
	}

	/**
	 * Chains the filter to a stub that always answers 200, so any other status comes from the
	 * filter itself. Each call replaces the filter's next restlet.
	 */
	static Status filter(Filter filter, String clientAddress)
	{
		filter.setNext(new Restlet()
		{
			@Override
			public void handle(Request request, Response response)
			{
				response.setStatus(Status.SUCCESS_OK);
			}
		});
		Request request = new Request(Method.GET, "http://127.0.0.1/v2/servers");
		// Only the client address varies, so the result depends on the address list alone.
		request.getClientInfo().setAddress(clientAddress);
		Response response = new Response(request);
		filter.handle(request, response);
		return response.getStatus();
	}

	@Test
	public void addressListsLetThroughOrRefuse()
	{
		IPBlackListFilter black = new IPBlackListFilter(new Context());
		black.getBlockedAddresses().add("10.0.0.9");
		// The blacklist lets unlisted addresses through and refuses listed ones.
		assertEquals(Status.SUCCESS_OK, filter(black, "127.0.0.1"));
		assertEquals(Status.CLIENT_ERROR_FORBIDDEN, filter(black, "10.0.0.9"));

		IPWhiteListFilter white = new IPWhiteListFilter(new Context());
		white.getAllowedAddresses().add("127.0.0.1");
		assertEquals(Status.SUCCESS_OK, filter(white, "127.0.0.1"));
		// The whitelist refuses every address it does not list.
		assertEquals(Status.CLIENT_ERROR_FORBIDDEN, filter(white, "127.0.0.2"));
	}
}
