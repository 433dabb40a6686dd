/*
 * Offers two entry points: createAlignment to build the alignment and updateAlignment to bring it
 * up to date.
 */
package com.lanteza.wms.dvr.mbr;

/**
 * Aligns the chunks of the renditions of a multi-bitrate DVR playlist.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
