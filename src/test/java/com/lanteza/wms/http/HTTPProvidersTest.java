/*
 * Registers three providers on a HostPort in order, sends GET requests through
 * HTTPRequestAdapter.service and tells from the response body which provider answered. The first
 * test needs a started vhost in the server's vhost map, so it adds one, starts it, and stops and
 * removes it in finally so the map ends as it began. The second test calls canHandle directly to
 * pin down how filter patterns match paths.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Job 27: a host port's HTTP providers as the server hands them a request (HTTPRequestAdapter):
 * the first provider whose request filter matches the path answers.
 */
public class HTTPProvidersTest
{
	/**
	 * Each provider gets empty properties and its filter before init.
	 */
	private static IHTTPProvider2 provider(IHTTPProvider2 provider, String filters)
	{
		provider.setProperties(new WMSProperties());
		provider.setRequestFilters(filters);
		provider.init();
		return provider;
	}

	private static String get(HostPort hostPort, IVHost vhost, String path) throws Exception
	{
		// The raw request header is also the whole body buffer: header length equals its size and
		// content length is 0, so nothing follows the header.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("US-ASCII");
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 32, false);
		req.setBody(ByteBuffer.wrap(header));
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		// The path is set without the leading slash, the form the providers' filters are matched
		// against.
		req.setPath(path);
		req.setHostPort(hostPort);
		req.setVHost(vhost);
		// a response of no registered vhost writes into its own buffer (see the closing note on
		// the vhost's body stream class)
		RtmpResponseMessage res = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(req, res);
		ByteBuffer body = res.getBody();
		// null when service wrote no body; only the connection-counts call asserts that one
		// exists.
		if (body == null)
			return null;
		// Reads what remains from the body's current position and decodes it as UTF-8.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, "UTF-8");
	}

	@Test
	public void firstProviderWhoseFilterMatchesAnswers() throws Exception
	{
		// the vhost is started as in job 1, behind the licence check
		String vhostName = "t1HTTPProvidersVHost";
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(Bootstrap.getServerHome(Bootstrap.HOME_APP));
		Server.getInstance().getVHostList().getVHostMap().put(vhostName, item);
		Server.getInstance().startVHost(vhostName);
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		try
		{
			HostPort hostPort = new HostPort();
			hostPort.addHttpProvider(provider(new HTTPServerInfoXML(), "serverinfo*"));
			hostPort.addHttpProvider(provider(new HTTPConnectionCountsXML(), "connectioncounts*"));
			// "*" is added last. Since the first matching provider answers, it only gets the paths
			// both filters before it refused.
			hostPort.addHttpProvider(provider(new HTTPServerVersion(), "*"));

			// An empty path matches neither prefix filter, so the catch-all answers and its output
			// contains the build number.
			String version = get(hostPort, vhost, "");
			assertTrue(version, version.indexOf(String.valueOf(ReleaseInfo.getBuildNumber())) >= 0);

			String info = get(hostPort, vhost, "serverinfo?a=b");
			assertTrue(info, info.indexOf(vhostName) >= 0);
			// The missing build number shows that the serverinfo provider answered, not the
			// catch-all.
			assertTrue(info, info.indexOf(String.valueOf(ReleaseInfo.getBuildNumber())) < 0);

			String counts = get(hostPort, vhost, "connectioncounts");
			assertNotNull(counts);
			assertTrue(counts, counts.length() > 0 && counts.indexOf(String.valueOf(ReleaseInfo.getBuildNumber())) < 0);
		}
		finally
		{
			// Stopping and then removing runs even after a failed assertion, so no later test sees
			// this vhost.
			Server.getInstance().stopVHost(vhostName);
			Server.getInstance().getVHostList().getVHostMap().remove(vhostName);
		}
	}

	@Test
	public void requestFiltersMatchPrefixSuffixOrAllAndIgnoreTheQuery()
	{
		assertTrue(provider(new HTTPServerVersion(), "*").canHandle("any/path"));
		IHTTPProvider2 prefix = provider(new HTTPServerVersion(), "stats*");
		assertTrue(prefix.canHandle("stats/x?y=z"));
		assertFalse(prefix.canHandle("x/stats"));
		IHTTPProvider2 suffix = provider(new HTTPServerVersion(), "*crossdomain.xml");
		assertTrue(suffix.canHandle("app/crossdomain.xml?nocache=1"));
		assertFalse(suffix.canHandle("crossdomain.xml/app"));
		assertFalse(provider(new HTTPServerVersion(), "a*b").canHandle("ab"));
	}
}
