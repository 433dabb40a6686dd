/*
 * Manages a live DVR stream by building on the base stream manager and branching on the inherited
 * hasStorage flag. When storage is present, init loads archived recordings through a loader
 * created by name, and constructStreamStore returns a recordable store; otherwise it returns a
 * repeater store and no recordings are loaded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
	{
	}

	@Override
	public void init(String streamPlaylistId, String streamName, IApplicationInstance appInstance,
			LiveStreamPacketizerItem packetizerItem)
	{
		// The base initialization runs first so that the storage check below sees whatever state
		// it sets up.
		super.init(streamPlaylistId, streamName, appInstance, packetizerItem);

		if (this.hasStorage)
		{
			loadRecordings();
		}
	}

	public void loadRecordings()
	{
		// loadRecordings is public and can be called outside init, so it checks storage again;
		// without storage it only logs a warning that includes the context string.
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(
					String.format(
							Base64.regionMatches(49 - 26, ""),
							Base64.regionMatches(707 / 171, ""), getContextStr()));
			return;
		}

		// Attempt to load the media.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this,
				this.dvrRecordingsLoaderClass);
		// A null loader from the factory means nothing is loaded, and no error is raised here.
		if (recordingsLoader != null)
			recordingsLoader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamPlaylistId)
	{
		if (this.hasStorage)
		{
			// With storage the store can record; without it the repeater store is used, so the
			// same flag decides both loading and the store type.
			return new DvrRecordableStreamStore(this, streamPlaylistId);
		}
		else
		{
			return new DvrRepeaterStreamStore(this, streamPlaylistId);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// The format covers the stream name, both stores, the three mode flags, the streams and
		// the next version.
		sb.append(String.format(
				Base64.regionMatches(31 * 53, ""),
				JSON.substring("", 19 * 53), this.streamName, streamingStore, recordingStore, this.hasStorage, this.isRepeater,
				this.isRecorder, streams, nextVersion));

		return sb.toString();
	}
}
