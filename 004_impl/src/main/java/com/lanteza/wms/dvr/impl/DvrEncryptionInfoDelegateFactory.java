/*
 * Callers can use the result without a null check, because every failure path ends at the fallback
 * below.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that instantiates the configured DvrBaseEncryptionInfoDelegate subclass by class name; the base
 * delegate when the class can't be made.
 */
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> factoryClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate result = null;
		try
		{
			// A null or unknown className, or a failing constructor, throws here and is logged in
			// the catch.
			Object obj = Class.forName(className).newInstance();
			// Any subclass of DvrBaseEncryptionInfoDelegate is accepted; any other type is logged
			// and leaves result null.
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				result = (DvrBaseEncryptionInfoDelegate)obj;
			else
				WMSLoggerFactory.getLogger(factoryClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + " is not a DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + ": " + e.toString(), e);
		}

		// Reached on both failure paths: a wrong type and an exception.
		if (result == null)
			result = new DvrBaseEncryptionInfoDelegate();
		return result;
	}
}
