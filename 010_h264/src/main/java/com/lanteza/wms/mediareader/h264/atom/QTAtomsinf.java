/*
 * Wraps a sinf box and carries the track encryption info found inside it. The field stays null
 * until a parser sets it, so callers must check for null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The protection scheme information box (sinf) of a sample entry, and the PlayReady track encryption it names.
 */
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom src)
	{
		super(src);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
