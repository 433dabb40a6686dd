/*
 * Builds the trust managers once, when the class loads, and hands the same array to every caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers the server's SSL contexts use: those of the JVM's default trust store. Null
 * when they cannot be had, which lets SSLContext.init fall back to the same default.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes TrustManagerFactory load the JVM's default trust store instead
			// of one given here.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			// Any exception is logged and turned into null rather than thrown from the static
			// initializer.
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: default trust managers not available", e);
			return null;
		}
	}
}
