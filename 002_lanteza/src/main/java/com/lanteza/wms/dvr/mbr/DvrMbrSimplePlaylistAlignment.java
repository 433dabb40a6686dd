/*
 * Sets up a simple multi-bitrate DVR alignment. The constructor merges the application's DVR
 * properties into the shared properties, reads the gap sizes and debug flags, and picks the time
 * scale. recalculateAlignment then hands this object to a fresh DvrMbrSimpleAlignmentResolver,
 * which creates or updates the per-bitrate entries.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	/**
	 * Inits the MBR alignment instance based on the application's dvr properties and the lists of bitrates and dvr stores
	 * 
	 * @param bitRates the bitrates
	 * @param stores the list of dvr stores corresponding to the bitrates
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			// The application instance comes from the first store that returns one; when none
			// does, the DVR properties are not merged.
			if (appInstance == null)
				appInstance = store.getAppInstance();

			// If any store lacks video, alignment uses type 8, the code DvrMbrUtils reads for the
			// audio track.
			if (!store.hasVideo())
				this.alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			this.properties.putAll(props);
		}

		minimumPacketTimeGapSize = this.properties.getPropertyInt(Base64.regionMatches(51 - -30, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.regionMatches(47 * 37, ""), minimumUtcTimeGapSize);
		// Defaults to the inherited doDebug value, because doDebug itself is only overwritten on
		// the next line.
		doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.regionMatches(53 * 11, ""), doDebug);

		this.doDebug = this.properties.getPropertyBoolean(JSON.substring("", 55 * 25), doDebug);

		// Setting this property forces UTC and skips the packet-time check; otherwise UTC is
		// chosen only when some store's packet times fail to increase.
		boolean alignmentByUtcTime = properties.getPropertyBoolean(Base64.regionMatches(16 - -58, ""), false);
		if (alignmentByUtcTime)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	public void recalculateAlignment(boolean buildNew)
	{
		// Each call builds a new resolver, which reads its logging flags from the current
		// properties.
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if (buildNew)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
}
