/*
 * Both public overloads ignore the application context and the query map, and return the default
 * request in DVR time. For several stores, each store's own default request is built and the
 * results are intersected. getDvrProperties never returns null and is there for subclasses.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Turns the query parameters of a DVR playlist request into a {@link DvrPlaylistRequest}. This base class ignores the
 * query parameters and asks for everything the store(s) hold: from the first entry on, up to the last entry unless
 * the store is live. Subclasses named in the DVR properties read start and duration parameters.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryStrMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> queryStrMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
	}

	/**
	 * @return the DVR properties of the application instance, empty properties if there are none
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		if (appCtx == null)
			return new WMSProperties();

		IApplicationInstance appInstance = appCtx.getAppInstance();
		if (appInstance == null || appInstance.getDvrProperties() == null)
			return new WMSProperties();

		return appInstance.getDvrProperties();
	}

	/**
	 * @return a request, in the given time scale, for all entries of the store: from the start of its first entry, to the
	 *         end of its last entry unless the store is live
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (streamStore == null || streamStore.getManifest() == null)
			return request;

		IDvrManifest manifest = streamStore.getManifest();
		// The video channel (9) is used whenever the store has video, and also when it has neither
		// video nor audio; the audio channel (8) is used only for audio-only stores.
		int trackType = streamStore.hasVideo() || !streamStore.hasAudio() ? 9 : 8;

		DvrManifestEntry first = manifest.getFirstEntry(trackType);
		if (first != null)
			request.setPlaylistStart(DvrMbrUtils.getTimeForScale(timeScale, first));

		if (!streamStore.isLive())
		{
			DvrManifestEntry last = manifest.getLastRecordedEntry(trackType);
			if (last != null)
				request.setPlaylistEnd(DvrMbrUtils.getTimeForScale(timeScale, last) + last.getDuration());
		}
		return request;
	}

	/**
	 * @return a request, in the given time scale, for the entries all stores hold: from the latest first entry to the
	 *         earliest last entry (no end while any store is live)
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		DvrPlaylistRequest result = new DvrPlaylistRequest(timeScale);
		if (streamStores == null || streamStores.isEmpty())
			return result;

		// A start of -1 loses to any real start through max; an end of -1 means no end has been
		// seen yet.
		long start = -1;
		long end = -1;
		boolean live = false;
		for (IDvrStreamStore streamStore : streamStores)
		{
			DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, streamStore);
			// Taking the latest start and the earliest end keeps only what every store holds.
			// Example: stores spanning [1000,9000] and [3000,7000] give [3000,7000].
			start = Math.max(start, request.getPlaylistStart());
			// A single store without an end makes the whole result open-ended.
			if (!request.hasSpecifiedEnd())
				live = true;
			else if (end < 0 || request.getPlaylistEnd() < end)
				end = request.getPlaylistEnd();
		}

		// Start falls back to 0 when no store gave one. End is clamped so it never precedes start,
		// so stores that don't overlap give an empty range rather than a reversed one.
		result.setPlaylistStart(Math.max(start, 0));
		if (!live && end > -1)
			result.setPlaylistEnd(Math.max(end, result.getPlaylistStart()));
		return result;
	}
}
