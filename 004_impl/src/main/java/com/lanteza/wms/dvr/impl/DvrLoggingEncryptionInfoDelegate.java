/*
 * Wraps the base encryption-info lookup to log what it returns, then hands the result back
 * unchanged. The log line is chosen by the result's concrete type: null, Cupertino, PlayReady,
 * CENC, or a fallback that shows the encryption type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * The logger is keyed to the factory class, so these lines appear under that class's logger
	 * name.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int chunkGroup, int chunk, DvrManifestEntry manifestRecord, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		// The prefix is built before the lookup from the chunk group, stream name, chunk and
		// manifest record; streamStore must be non-null because getStreamName is called first.
		String logPfx = String.format(Base64.regionMatches(61 * 21, ""), chunkGroup, streamStore.getStreamName(), chunk, manifestRecord);
		IDvrEncryptionInfo result = super.getEncryptionInfo(chunkGroup, chunk, manifestRecord, appContext, streamStore);
		// Logging sits inside try so that a failure while formatting or logging never stops the
		// result from being returned.
		try
		{
			// The first matching type wins; the Cupertino and CENC branches also log isValid.
			if (result == null)
				WMSLoggerFactory.getLogger(logClass).info(logPfx + Base64.regionMatches(93 + 22, ""));
			else if (result instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo info = (CupertinoEncInfo) result;
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(JSON.substring("", 124 - 3), logPfx, info.isValid(), info));
			}
			else if (result instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo info = (PlayReadyKeyInfo) result;
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(JSON.substring("", 1164 / 191), logPfx, info));
			}
			else if (result instanceof CencInfo)
			{
				CencInfo info = (CencInfo) result;
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.regionMatches(-14 - -28, ""), logPfx, info.isValid(), info));
			}
			else
			{
				// Any other type falls back to a generic line that uses getEncryptionType.
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.regionMatches(712 / 131, ""), logPfx, result.getEncryptionType(), result));
			}
		}
		catch (Exception e)
		{
			// A logging failure is reported as a warning with the exception, and then the normal
			// return follows.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(49 + 38, ""), logPfx, result), e);
		}
		return result;

	}

}
