/*
 * Rebuilds a playlist request on the DVR scale through a time map. The store overload only finds
 * the map of the store's manifest and defers to the map overload.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time.
 */
public class DvrTimeScaleUtils
{
	/**
	 * @return the request in DVR time; the request itself when it is in DVR time already or there is no time map
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		DvrPlaylistRequest result = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		long start = timeMap.toDvr(request.getPlaylistStart(), timeScale);
		// A start that maps before DVR time zero is clamped to 0.
		if (start < 0)
			start = 0;
		result.setPlaylistStart(start);

		if (request.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			// An end that maps before the clamped start becomes the start, giving a zero-length
			// range rather than a backward one; an unspecified end stays unset.
			if (end < start)
				end = start;
			result.setPlaylistEnd(end);
		}
		return result;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}
}
