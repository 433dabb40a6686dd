/*
 * Lazily creates one shared logger under a lock, so concurrent first calls still create it once.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.log4j.Logger;

/**
 * The logger of the REST API: the server's logger, created once.
 */
public class WMSRestLogger
{
	private static Logger logger = null;

	/**
	 * Constructing an instance only warms the shared logger.
	 */
	public WMSRestLogger()
	{
		getLogger();
	}

	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = WMSLoggerFactory.getLogger(WMSRestLogger.class);
		return logger;
	}
}
