/*
 * Debug logging helpers: logChunk writes a one-line summary of a chunk's three tracks and then
 * logs each track through logPacketHolder, which expands a group holder into one line per member.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Logs the packet holders of DVR chunks, for debugging.
 */
public class DvrDebugUtils
{
	/**
	 * Logs the video, audio and data holders of a chunk with their durations.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int vDuration, DvrPacketHolder videoHolder, int aDuration, DvrPacketHolder audioHolder, int dDuration, DvrPacketHolder dataHolder)
	{
		// A missing holder counts as 0 packets, so a chunk without audio or data still logs.
		logger.log(level, prefix + " video duration:" + vDuration + " packets:" + (videoHolder == null ? 0 : videoHolder.getPacketCount()) + " audio duration:" + aDuration + " packets:"
				+ (audioHolder == null ? 0 : audioHolder.getPacketCount()) + " data duration:" + dDuration + " packets:" + (dataHolder == null ? 0 : dataHolder.getPacketCount()));
		logPacketHolder(logger, level, prefix + " video", videoHolder);
		logPacketHolder(logger, level, prefix + " audio", audioHolder);
		logPacketHolder(logger, level, prefix + " data", dataHolder);
	}

	/**
	 * Logs a packet holder and, for a group, each holder in it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// Null holders log nothing, which matches the 0 packets shown in the summary.
		if (holder == null)
			return;

		logger.log(level, prefix + " " + holder);
		// Only a group is expanded; its members are not expanded again, even if they are groups
		// themselves.
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders == null)
				return;
			// Indices count from 0 in list order, so [0] is the first member.
			int i = 0;
			for (DvrPacketHolder item : holders)
			{
				logger.log(level, prefix + " [" + i + "] type:" + item.getType() + " codec:" + item.getCodec() + " packetTime:" + item.getPacketTimecode() + " utcTime:" + item.getUtcTimecode()
						+ " key:" + item.isKey() + " config:" + item.isCodecConfig() + " size:" + item.getDataLen());
				i++;
			}
		}
	}
}
