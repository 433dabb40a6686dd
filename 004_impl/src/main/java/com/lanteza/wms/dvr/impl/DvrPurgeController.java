/*
 * Default purge controller that keeps the base initialization unchanged. Its toString formats a
 * fixed prefix, then the window size, current DVR time, DVR time of the last purge, and the last
 * and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Default implementation class for DVR manifest purging.
 */
public class DvrPurgeController extends DvrPurgeControllerBase {

	private static final Object purgeLogPrefix = Base64.regionMatches(38+126, "");
	
	@Override
	public void init(IDvrStreamStore streamStore) {
		super.init(streamStore);
	}
	
	@Override
	public String toString() {
		return String.format(Base64.regionMatches(59*27, ""), 
				purgeLogPrefix,
				dvrWindowSize, 
				currentDvrTime, 
				lastDvrTimePurgeOccurred, 
				lastPurgeTime, 
				nextPurgeTime);
	}

}
