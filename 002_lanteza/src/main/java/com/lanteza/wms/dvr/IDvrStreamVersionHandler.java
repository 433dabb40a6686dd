/*
 * Every decision receives the stream manager and the base stream name. The archived-stream calls
 * also receive the versioned name, the set of versions already known and that version's manifest
 * holder, so one version can be weighed against the others.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versions (stores) of a DVR stream are recorded into, played, loaded and deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
