/*
 * Builds an in-memory IDvrManifest from storage. loadManifestFromFileSystem first reads the
 * primary manifest with DvrPrimaryManifestParser. It then reads each listed container's manifest
 * through DvrManifestContainerParser and turns every DvrEntryHolder into a typed entry according
 * to its type code. It adds each container's entries as one list, and may finally purge entries
 * based on two primary-manifest properties. Each load replaces both manifest and mainManifest, so
 * the getters reflect only the latest call. Before any load they return an empty
 * DvrInternalManifest and null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private final static Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * Must be set before loadManifestFromFileSystem to have any effect. Only entries that
	 * reference a chunk artifact are checked.
	 */
	private boolean verifyArtifactExistence = true;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	/**
	 * By default all chunks will be validated by checking to see if they exist
	 * before loaded into the loaded manifest model. If you do not watch to have
	 * this behavior specify false on this method, which causes the system to
	 * load all of the chunks regardless if they have or have no been purged in
	 * storage
	 * 
	 * <p>
	 * <h1>Caution:</h1>Only switch this flag if you really now what you are
	 * doing
	 * </p>
	 * 
	 * @param flag
	 */
	public void setVerifyArtifactExistenceOnLoad(boolean flag)
	{
		this.verifyArtifactExistence = flag;
	}

	public boolean loadManifestFromFileSystem()
	{
		boolean success = false;
		// Resetting first means a failed primary read leaves an empty manifest and null info
		// rather than data from an earlier load.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		try
		{
			DvrPrimaryManifestParser mparser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = mparser.retrieveManifest();
			// Without the primary manifest, no container is read.
			if (mainManifest == null)
				return false;
			else
			{
				DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containers = fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for (int i = 0; i < containers.length; i++)
					{
						String contName = containers[i];
						List<DvrEntryHolder> data = parser.retrieveContainerManifest(contName);
						// A container whose manifest could not be read is skipped, and the
						// remaining containers still load.
						if (data != null)
						{
							// Entries are collected per container and handed to addToManifest as
							// one list, in manifest order.
							List<DvrManifestEntry> circuit = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder holder : data)
							{
								DvrManifestEntry entry = null;
								MediaCodecInfoAudio maci = null;
								MediaCodecInfoVideo mvci = null;
								DvrChunkArtifact artifact;
								switch (holder.type)
								{
									// Codec entry. Each codec string is decoded, and decoded bytes
									// that are empty leave that codec null.
									case 999:
										byte[] abytes = Base64.decode(holder.audioCodec);
										if (abytes != null && abytes.length > 0)
										{
											maci = new MediaCodecInfoAudio();
											maci.deserialize(abytes, 0, abytes.length);
										}
										byte[] vbytes = Base64.decode(holder.videoCodec);
										if (vbytes != null && vbytes.length > 0)
										{
											mvci = new MediaCodecInfoVideo();
											mvci.deserialize(vbytes, 0, vbytes.length);
										}
										entry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, maci, mvci);
										break;
									case 0:
										// With verification on and the chunk file missing, entry
										// stays null, so the entry is silently left out.
										if (this.verifyArtifactExistence && !this.doesArtifactExist(contName, holder.path))
											break;
										artifact = new DvrChunkArtifact(contName, holder.path, holder.size);
										byte[] bytes = Base64.decode(holder.metadata);
										entry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact, bytes);
										break;
									// These three type codes share one path, and the type is kept
									// on the chunk entry.
									case 8:
									case 9:
									case 18:
										if (this.verifyArtifactExistence && !this.doesArtifactExist(contName, holder.path))
											break;
										artifact = new DvrChunkArtifact(contName, holder.path, holder.size);
										entry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact);
										// Encryption info is attached only when the attribute was
										// present.
										if (holder.encBase64 != null)
										{
											DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
											encInfo.deserializeBase64(holder.encBase64);
											((DvrManifestChunkEntry) entry).setEncryptions(encInfo);
										}
										break;
									case 998:
										// Time-map entries reference no artifact, so no existence
										// check applies.
										TimeMapRecord tmRecord = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
										entry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, tmRecord);
										break;
									default:
										// Unknown types are logged with the holder's toString and
										// skipped.
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(29 * 23, "") + holder);
										break;
								}
								if (entry != null)
									circuit.add(entry);
							}
							manifest.addToManifest(circuit);
						}
					}
				}
				// Purging needs both properties positive and more than 10000 apart. For example,
				// 50000 and 65000 differ by 15000, so the entries that getEntriesToPurge(50000)
				// returns are removed. 50000 and 58000 purge nothing.
				long firstMinnowTime = mainManifest.getPropertyLong(Base64.regionMatches(500 / 89, ""), 0L);
				if (firstMinnowTime > 0)
				{
					long lastTxTime = mainManifest.getPropertyLong(Base64.regionMatches(31 * 3, ""), 0L);
					if (lastTxTime > 0 && Math.abs(lastTxTime - firstMinnowTime) > 10000L)
					{
						DvrManifestEntryRangeGroup purgeable = manifest.getEntriesToPurge(firstMinnowTime);
						manifest.purgeEntries(purgeable);
					}
				}
				success = true;
			}
		}
		catch (Exception e)
		{
			// Returns false, but manifest keeps any containers added before the exception.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(20 - -29, ""), Base64.regionMatches(256 / 65, "")), e);
		}
		return success;
	}

	/**
	 * Returns false when there is no file system, so with verification on every artifact-backed
	 * entry would then be dropped.
	 */
	protected boolean doesArtifactExist(String streamContainer, String artifactPath)
	{
		boolean exists = false;
		if (this.fileSystem != null)
			exists = this.fileSystem.exists(streamContainer, artifactPath);
		return exists;
	}
}
