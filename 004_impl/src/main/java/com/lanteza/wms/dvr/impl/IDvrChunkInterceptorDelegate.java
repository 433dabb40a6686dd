/*
 * One decision per set of chunks: given the durations and packet holders of video, audio and data,
 * it answers with a boolean.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;

/**
 * Named in the properties of a recordable stream store, decides whether a set of incoming chunks is stored.
 */
public interface IDvrChunkInterceptorDelegate
{
	public boolean shouldStoreChunk(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
}
