/*
 * Stores overlay frames under an integer overlay id and returns them as a map keyed by that id.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * The overlay images configured for a video stage, kept so they can be reloaded when their files change.
 */
public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame overlayFrame);
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
