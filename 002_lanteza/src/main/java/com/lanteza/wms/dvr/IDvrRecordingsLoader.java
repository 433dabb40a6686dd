/*
 * Declares a loader bound to a manager by init. Its two shouldLoad checks decide per stream and
 * per version, each given the stream's full version set.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

/**
 * Loads the recordings a DVR stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions);
}
