/*
 * DVR stream store that can both record and play, keeping its chunks in a file system container
 * named from the application instance's context and the normalized stream name. storeChunks first
 * lets an optional interceptor, created in init from a property, reject a set of chunks before the
 * base store handles them. Storage setup is lazy and runs once, creating the file system and the
 * manifest writer. Purging deletes each expired chunk's file and then hands the affected
 * containers to the manifest writer. Recording stops once the manifest's recorded duration passes
 * 110% of the configured maximum.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * This class manages configuration specific to DVR recordings. It also provides the 
 * implementation for containers, storage of and retrieval of DVR chunks.
 * <p>
 * The recording stream container is:
 *  (application instance context)/(normalized stream name).
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRecordableStreamStore> storeClass = DvrRecordableStreamStore.class;

    /**
     * Guards initializeStorageSystem so that its setup runs only once per store.
     */
    protected boolean   storageSystemInitialized;
    /**
     * Set in the constructor as the context string, the separator and the normalized stream name;
     * initializeStorageSystem passes it to the file system factory.
     */
    protected String    streamContainer;

    /**
     * Optional interceptor that decides whether incoming chunks are stored.
     */
    private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	/**
	 * The container is computed from dvrManager's application instance, so the super constructor
	 * must already have set dvrManager.
	 */
	public DvrRecordableStreamStore(IDvrStreamManager dvrApp, String streamName) {
		super(dvrApp, streamName);
        super.canRecord = true; 		// configures this store such that it can record streams.
        super.canPlay = true;
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	/**
	 * A set the interceptor rejects returns storage info built with -1 and never reaches the base
	 * store. With no interceptor, every call goes straight to the base store.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int audioStatus, DvrPacketHolder audioPacketHolder, int videoStatus, DvrPacketHolder videoPacketHolder, int metadataStatus, DvrPacketHolder metadataPacketHolder) {
		
		// if an interceptor is configured it may reject the incoming chunks
		if(chunkInterceptor != null) {
			
			boolean keepChunk = chunkInterceptor.shouldStoreChunk(audioStatus, audioPacketHolder, videoStatus, videoPacketHolder, metadataStatus, metadataPacketHolder);
			if(!keepChunk) {
				return new DvrChunkStorageInfo(-1L);
			}
		}
		return super.storeChunks(audioStatus, audioPacketHolder, videoStatus, videoPacketHolder, metadataStatus, metadataPacketHolder);
		
	}

	/**
	 * The interceptor is created after base init, only when the property value is non-empty, and
	 * the factory receives this store.
	 */
	@Override
	public void init() {
		super.init();

		String propValue = super.properties.getPropertyStr(JSON.substring("",706/165), "");
		if(!StringUtils.isEmpty(propValue)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, propValue);
		}
    }


    /**
     * Builds the file system for this stream's container and a manifest writer over it.
     */
    protected void initializeStorageSystem() {
    	if ( ! storageSystemInitialized){
    		IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
    		super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
    		super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
    		
    		// Creation is attempted only when the file system does not already exist; a failed
    		// create is logged and not thrown.
    		if ( ! super.fileSystem.doesFileSystemExist()){
    			if ( ! super.fileSystem.createFileSystem()){
    				String errMsg = String.format(Base64.regionMatches(66-6, ""), Base64.regionMatches(445/76, ""), getContextStr(), super.fileSystem);
    				WMSLoggerFactory.getLogger(storeClass).error(errMsg);
    			}
    		}
    		storageSystemInitialized = true;
    	}
    	return;
    }

    /**
     * Measures the video track (type 9) when the store has video, otherwise the audio track (type
     * 8). With a limit of 3600 seconds, recording stops once the recorded duration exceeds
     * 3600*1000*1.1 = 3,960,000. A limit of zero or less disables the check, and a missing
     * manifest returns early.
     */
    protected void stopIfMaximumRecordingReached() {
    	
        int streamType = 8;
        if(hasVideo())
            streamType = 9;

        if(super.manifest == null)
            return;
        
        long dvrStreamTime = super.manifest.getRecordedDuration(streamType);
        if ((super.maxRecordingLengthSeconds > 0) && dvrStreamTime > (super.maxRecordingLengthSeconds * 1000 * 1.1)) { // allow 10% over the limit
        	WMSLoggerFactory.getLogger(storeClass).warn(String.format(Base64.regionMatches(31+17, ""), getContextStr(), super.maxRecordingLengthSeconds));
        	stopRecording();
        }
    }

    /**
     * The controller class comes from purgeControlClass, and the factory calls init with this
     * store; if creation fails the field becomes null.
     */
    protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
    	String normalizedName = normalizeStreamName(streamName);
    	
    	String streamDir = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedName;
    	return streamDir;
    }

	/**
	 * The chunk is read from the path of the entry's artifact, so the entry must have an artifact.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry e) {
    	DvrChunk result = null;
    	
        DvrChunkArtifact artifact = e.getDvrArtifact();
        result = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
        
        return result;
    }

	/**
	 * The manifest is built over the current manifestWriter and is marked loaded only after
	 * initialize returns.
	 */
	public void createManifest() {
		super.manifest = new DvrPersistedManifest(this, manifestWriter);
	    super.manifest.initialize();
	    super.isManifestLoaded = true;
	}
	
	/**
	 * A null collection adds nothing; otherwise each entry is passed on to addUniqueContainer.
	 */
	protected void getUniqueContainerSet(SortedSet<String> containerSet, Collection<DvrManifestEntry> entries) {
		if (entries == null){
			return;
		}
		for (DvrManifestEntry entry : entries){
			addUniqueContainer(containerSet, entry);
		}
	}

	/**
	 * Only chunk entries that have an artifact contribute. The sorted set drops repeated container
	 * names, so each container is listed once.
	 */
	protected void addUniqueContainer(SortedSet<String> containerSet, DvrManifestEntry entry) {
		if (entry != null && (entry instanceof DvrManifestChunkEntry)){
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact != null){
				containerSet.add(artifact.container);
			}
		}
	}

	/**
	 * Does nothing for a null or empty list or a missing file system. Containers are gathered
	 * before any file is deleted, then each chunk entry's artifact file is deleted, and finally
	 * the manifest writer purges individual manifests once for the whole container set.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> expiredEntryList) {
		if (expiredEntryList == null || expiredEntryList.isEmpty() || super.fileSystem == null){
			return;
		}

		SortedSet<String> containerSet = new TreeSet<String>();
		getUniqueContainerSet(containerSet, expiredEntryList);

		for (DvrManifestEntry entry : expiredEntryList){
			if (entry != null && entry instanceof DvrManifestChunkEntry){
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
				super.fileSystem.delete(artifact.getPath());
			}
		}
		super.manifestWriter.purgeIndividualManifests(containerSet);
	}
}
