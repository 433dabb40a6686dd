/*
 * Creates a playlist request delegate by loading the named class with Class.forName and calling
 * its no-arg constructor. An instance of the wrong type is logged and dropped, and any loading or
 * construction failure is logged too, so the caller gets null in both cases.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that instantiates the configured DvrBasePlaylistRequestDelegate
 * implementation by class name.
 */
public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> factoryClass = DvrPlaylistRequestDelegateFactory.class;
	
	public static DvrBasePlaylistRequestDelegate createInstance(String requestDelegateClassName) {
		DvrBasePlaylistRequestDelegate result = null;
		try {
			Class<?> objClass = Class.forName(requestDelegateClassName);
			Object obj = objClass.newInstance();
			// The type is checked before the cast, so a mismatched class gives null instead of a
			// ClassCastException.
			if (!(obj instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(Base64.regionMatches(15*21, "") + requestDelegateClassName + Base64.regionMatches(63*33, ""));
				obj = null;
			}
			result = (DvrBasePlaylistRequestDelegate) obj;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.substring("",1537/249), e);
		}
		return result;
	}
}
