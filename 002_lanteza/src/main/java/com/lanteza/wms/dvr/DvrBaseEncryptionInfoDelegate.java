/*
 * Default lookup of a chunk's encryption info. Only chunk entries carry encryptions, so any other
 * kind of entry, or a chunk without encryptions, gives null; otherwise the holder picks the entry
 * for the requested type. The chunk index, application context and store are not used here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the HTTP streamers' dvr adapters the encryption information of a chunk: by default the one of the asked
 * encryption type (1 HLS, 2 PlayReady) stored with the chunk's manifest entry. A class named in the DVR properties
 * may replace it.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestRecord, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		if (!(manifestRecord instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestRecord).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
