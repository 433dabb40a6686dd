/*
 * Declares the contract for one stored version of a DVR stream. Callers move it through init,
 * shutdown and reset, and reach the collaborators it exposes: properties, manifest, file system,
 * chunker and purge controller. Recording and playback are switched through paired flag setters
 * and the start, stop, pause and resume calls. Data comes in through storeChunks, storeOnMetadata
 * and addManifestEntries, purgeEntries removes whole ranges, and the lookups at the end read
 * recorded chunks and entries back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One version of a DVR stream: its manifest, its chunks and their storage, and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();

	public String getStreamName();
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public IDvrStreamManager getDvrManager();
	public WMSProperties getProperties();
	public IDvrManifest getManifest();
	public IDvrFileSystem getFileSystem();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isLive();
	public boolean isLoaded();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean startRecording();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();

	/**
	 * One call carries a duration and a packet holder for each of video, audio and data together,
	 * and answers with a single DvrChunkStorageInfo for the set.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket packet);
	public void addManifestEntries(List<DvrManifestEntry> chunkEntries);
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	/**
	 * Each lookup takes an int type as its first argument, then an index, a time, a time and
	 * duration, or a time and a limit.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrChunk getDvrChunkNearTime(int type, long time, long duration);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit);
	public long getClosestStartTime(int type, long timecode);
}
