/*
 * A reflective factory for the UTC delegate: a class name goes in and an instance comes out, or
 * null with an error logged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that instantiates the configured IDvrChunkUtcDelegate implementation by class name.
 */
public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> factoryClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate result = null;
		try
		{
			// newInstance uses the public no-argument constructor; a null or unknown className
			// throws and is logged by the catch.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				// A null store logs an empty context between the brackets.
				WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkUtcDelegateFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: " + className + " is not an IDvrChunkUtcDelegate");
				// Set to null so the cast that follows passes null through rather than throwing.
				obj = null;
			}
			result = (IDvrChunkUtcDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkUtcDelegateFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: " + className + ": " + e.toString(), e);
		}
		return result;
	}
}
