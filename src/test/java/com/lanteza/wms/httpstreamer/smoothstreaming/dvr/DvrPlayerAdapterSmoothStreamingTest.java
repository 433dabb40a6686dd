/*
 * Asks DvrPlayerAdapterSmoothStreaming for a DVR fragment by time and by index when the chunk's
 * entry carries PlayReady key info. It does so once with no content key and once with a 16-byte
 * one, and expects null both ways rather than the chunk's bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static org.junit.Assert.*;
import static com.lanteza.wms.util.FakeInterfaces.fake;

import java.util.Map;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import org.junit.Test;

/**
 * A DVR chunk that carries PlayReady info and cannot be encrypted is not served at all.
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	/**
	 * Every chunk gets the same fixed header, whatever its bytes are.
	 */
	private static DvrPlayerAdapterSmoothStreaming adapter()
	{
		return new DvrPlayerAdapterSmoothStreaming()
		{
			@Override
			protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
			{
				return new UUIDDvrHeaderData(3, 0, 0, 0, 0, 2000, 0, null);
			}
		};
	}

	/**
	 * Builds a manifest entry whose encryption list holds only the PlayReady key info, and a chunk
	 * that is one 12-byte box: size 12, type free and four payload bytes. Both manifest lookups
	 * answer the same entry, and both store lookups the same chunk.
	 */
	private static IDvrStreamStore store(byte[] contentKey)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(contentKey);
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(keyInfo);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, null, encryptions);
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(new byte[] {0, 0, 0, 12, 'f', 'r', 'e', 'e', 1, 2, 3, 4});
		IDvrManifest manifest = fake(IDvrManifest.class, Map.of("getRecordedEntryByTimeKey", entry, "getRecordedEntryByIndex", entry));
		return fake(IDvrStreamStore.class, Map.of("getManifest", manifest, "getDvrChunkNearTime", chunk, "getDvrChunkByIndex", chunk, "getDvrManager", fake(IDvrStreamManager.class, Map.of())));
	}

	@Test
	public void chunkThatCannotBeEncryptedIsNotServedInTheClear()
	{
		// no content key: the encryptor's init throws; a key: the chunk's samples cannot be read for encryption
		for (byte[] contentKey : new byte[][] {null, new byte[16]})
		{
			IDvrStreamStore store = store(contentKey);
			assertNull(adapter().getDvrSmoothStreamingFragmentsByTime(null, store, 9, 0, false));

			// An aligned entry built from the same store, so the by-index path meets the same
			// manifest entry and chunk.
			IDvrMbrPlaylistAlignment alignment = fake(IDvrMbrPlaylistAlignment.class, Map.of("getAlignedEntryByIndex", new DvrMbrAlignedEntry(store, 0, store, 0, 0)));
			assertNull(adapter().getDvrSmoothStreamingFragmentsByIndex(null, store, 9, 0, alignment, false));
		}
	}
}
