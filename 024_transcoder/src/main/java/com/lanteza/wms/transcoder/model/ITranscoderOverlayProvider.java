/*
 * Overlays are added or cleared by integer id; getAndClearPendingOverlays returns the waiting
 * changes keyed by id and empties them.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video stage that takes overlay images to lay over its frames; an overlay set to null clears it.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame);
	public void clearOverlay(int overlayId);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
