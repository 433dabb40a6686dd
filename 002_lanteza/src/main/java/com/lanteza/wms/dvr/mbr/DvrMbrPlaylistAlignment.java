/*
 * Full multi-bitrate alignment that takes its tuning from the application's DVR properties and
 * picks the time scale used to line up stores; recalculateAlignment reruns a
 * DvrMbrAlignmentResolver over the current stores.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase  implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

    private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
    
	private boolean useUtcTimeScale = false;
	
	public DvrMbrPlaylistAlignment(List<Long> playlistIndex, List<IDvrStreamStore> dvrStores) {
		
		super(playlistIndex, dvrStores);
		
		// add the dvr properties
		IApplicationInstance appInstance = null;
		// The first store supplies the application instance; alignmentType becomes 8 as soon as
		// any store lacks video.
		for(IDvrStreamStore store : dvrStores) {
			if(appInstance == null)
				appInstance = store.getAppInstance();
			if(!store.hasVideo())
				this.alignmentType = 8;
		}
		
		if(appInstance != null) {
			WMSProperties dvrProps = appInstance.getDvrProperties();
			this.properties.putAll(dvrProps);
		}
		
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(com.lanteza.util.Base64.regionMatches(139 / 32, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(com.lanteza.util.JSON.substring("", 62 + 24), this.minimumUtcTimeGapSize);
		// This default is doDebug's value before doDebug is read on the next line, so each flag
		// comes from its own property.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(com.lanteza.util.JSON.substring("", 233 / 62), this.doDebug);		
		this.doDebug = this.properties.getPropertyBoolean(com.lanteza.util.Base64.regionMatches(4 + 67, ""), this.doDebug);
		this.useUtcTimeScale = this.properties.getPropertyBoolean(com.lanteza.util.Base64.regionMatches(-35 - -13, ""), this.useUtcTimeScale);
		
		// The UTC flag pins the time scale; otherwise it is derived from the stores and may change
		// on later recalculations.
		if(useUtcTimeScale) {
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStores);
		}		
	}
	
	@Override
	public void recalculateAlignment(boolean rebuild) {
		
		// A fresh resolver on each call; rebuild selects createAlignment, false the incremental
		// updateAlignment.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		
		if(!this.useUtcTimeScale)
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());

		if(rebuild)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}			
}
