/*
 * Creates a purge controller by loading the named class through Class.forName and its no-arg
 * constructor. A wrong-typed instance is logged and dropped, and exceptions are logged, so in
 * those cases the caller gets null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that instantiates the configured IDvrPurgeController implementation by class name.
 */
public class DvrPurgeControllerFactory {
	
	private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore stream, String purgeControllerClassName) {
		IDvrPurgeController result = null;
		try {
			Class<?> objClass = Class.forName(purgeControllerClassName);
			Object obj = objClass.newInstance();
			if (!(obj instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(factoryClass).error(Base64.regionMatches(7-4, "") + purgeControllerClassName + Base64.regionMatches(271/51, ""));
				obj = null;
			}
			result = (IDvrPurgeController) obj;
			// init is called only for an instance of the right type, so the controller returned is
			// already bound to the given stream store.
			if (result != null) {
				result.init(stream);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.regionMatches(67+98, ""), e);
		}
		return result;
	}
}
