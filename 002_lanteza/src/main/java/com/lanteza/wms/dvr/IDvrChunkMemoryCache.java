/*
 * Declares a chunk cache bound to one store by init, filled by addToCache and read by
 * retrieveRawChunk, both keyed by a manifest chunk entry.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps recently stored or retrieved chunks of a stream store in memory.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
