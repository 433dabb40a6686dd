/*
 * Turns a configured class name into an interceptor by reflection, logging with the store's
 * context and returning null on any failure.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that instantiates the configured IDvrChunkInterceptorDelegate implementation by class name.
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> factoryClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate result = null;
		try
		{
			// Needs a public no-argument constructor; a missing class, a failing constructor or a
			// null className all end in the catch.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkInterceptorFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: " + className + " is not an IDvrChunkInterceptorDelegate");
				// Clearing obj makes the cast below yield null instead of throwing
				// ClassCastException.
				obj = null;
			}
			result = (IDvrChunkInterceptorDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkInterceptorFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: " + className + ": " + e.toString(), e);
		}
		return result;
	}
}
