/*
 * init ties the persister to an application instance, file system and stream store.
 * persistMainManifest writes the main manifest, with a force flag. persistManifestRecord writes a
 * list of entries, and purgeIndividualManifests removes the manifests of the chunk groups named in
 * the sorted set.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes the manifests of a stream store to its file system: the main manifest and one manifest for each container.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest(boolean force);
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries);
	public void purgeIndividualManifests(SortedSet<String> purgedChunkGroups);
}
