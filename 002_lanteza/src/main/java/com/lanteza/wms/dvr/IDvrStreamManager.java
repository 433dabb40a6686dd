/*
 * Declares the live stream packetizer that owns the DVR stores of one stream. It keeps stores by
 * name and marks one for recording and one as the default for streaming. It drives the recording
 * state, stores the chunks cut from live packets, and fans events out to recording and store
 * listeners. Its repeater methods pass state, manifests, entries and purges on by stream name.
 * DvrPurgeControllerBase.purge routes purges through purgeManifestEntries whenever the store has a
 * manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The DVR packetizer of one live stream: it holds the versions (stores) of the stream, records into one of them,
 * notifies its listeners and feeds the DVR repeater.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getContextStr();
	public String getStreamBaseName();
	public String getPacketizerName();

	/**
	 * The recording store and the default streaming store are set and read independently of each
	 * other.
	 */
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStreamStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public void removeStreamStore(String scheduledStreamName);
	public IDvrStreamStore loadArchivedStore(String scheduledStreamName, DvrManifestHolder extraProperties);
	public void deleteArchivedStore(String streamName);

	/**
	 * The recording controls return a store and name the same transitions as the
	 * IDvrRecordingListener callbacks: started, stopped, paused, resumed and reset.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * Takes a duration and a packet holder for each of video, audio and data in one call and
	 * reports the outcome as a DvrChunkStorageInfo; onMetadata goes through storeOnMetadata with
	 * both its packet time and its UTC time.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket amfPacket);

	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener);
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener);
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long discontinuityDelta, long initialVideoTC, TimeMapRecord timeMapRecord);
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener);
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener);
	/**
	 * Each notify method takes the store that the matching IDvrStoreListener callback receives;
	 * the loaded callback also gets the manager itself.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean success);

	/**
	 * The window in seconds here parallels IDvrStreamStore.getDvrStorageWindowSeconds, which the
	 * purge controller reads instead.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();

	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState storeState);
	public void initialManifest(String streamName, IDvrManifest dvrManifest);
	public void initialManifestEnd(String streamName);
	public void initialAttributes(String streamName, int dvrWindowSeconds);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems);
	/**
	 * DvrPurgeControllerBase.purge calls this with the store's stream name, and only with a
	 * non-null, non-empty range group.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup dvrManifestEntryGroup);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries, String groupID);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItemsList, long seqNum);
}
