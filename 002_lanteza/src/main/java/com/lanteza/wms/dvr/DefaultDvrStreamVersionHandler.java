/*
 * Decides, from the stream manager's archive strategy string, which DVR store a stream records to
 * or plays from, and whether an archived version is loaded or deleted. Every decision starts from
 * getArchiveStrategy, which turns any exception from the manager into a fixed default strategy.
 * Store searches reverse the list from getStreamStores and take the first store that can record or
 * play. Archive loading either compares the version parsed from the versioned name with the
 * highest known version or reads two manifest flags.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logger = DefaultDvrStreamVersionHandler.class;
	
	/**
	 * Any exception thrown by the manager is caught and a fixed strategy string is returned
	 * instead, so a failing manager yields that fallback rather than an error.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName) {
		try {
			return streamManager.getArchiveStrategy();
		}
		catch(Exception e) {
			return JSON.substring("", 792 / 166);
		}
	}

	/**
	 * For the matching archive strategy, return the newest store that can still record, otherwise null.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName) {

	    // Only one fixed strategy value allows reusing an existing store; for any other value, or
	    // when no store can record, null is returned.
	    String archiveStrategy = getArchiveStrategy(streamManager, streamName);
	    
	    if (Base64.regionMatches(-53 - 26, "").equals(archiveStrategy)) {
    	    // Collections.reverse below reorders the returned list object in place, so the loop
    	    // visits it from its last element to its first.
    	    List<IDvrStreamStore> existingStores = streamManager.getStreamStores();

    	    // Found an existing set of stores
    	    if (existingStores != null && !existingStores.isEmpty()) {
	            
    	        // Start with latest 
    	        Collections.reverse(existingStores);
    	        
    	        // Find first recordable store from newest to oldest
    	        for(IDvrStreamStore store : existingStores) {
    	            if (store.canRecord()) {
    	                return store;
    	            }
    	        }
    	    }   	        
	    }

		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName) {
	    
	    /*
	     * Check if we are actively recording a stream.
	     * If so return that store for playing otherwise find
	     * latest.
	     */
	    
		IDvrStreamStore existingStore = null;

	    // The current recording store wins whenever it can play. Only otherwise are the stored
	    // versions searched, newest first after the in-place reverse, and null is returned if none
	    // can play.
	    IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
       
	    if (recordingStore != null && recordingStore.canPlay()) {
	        existingStore = recordingStore;
	    }
	    else {
	        List<IDvrStreamStore> existingStores = streamManager.getStreamStores();

	        if (existingStores != null && !existingStores.isEmpty()) {
	                
	            // Start with latest 
	            Collections.reverse(existingStores);
	            
	            // Find first playable store from newest to oldest
	            for(IDvrStreamStore store : existingStores) {
	                if (store.canPlay()) {
	                    existingStore = store;
	                    break;
	                }
	            }
	        }       
	    }
	    
		return existingStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName,
			SortedSet<Integer> currentVersions, DvrManifestHolder manifestHolder) {
		boolean handle = false;
		
		// Returns true only when the archived store was handed to loadArchivedStore; a skipped
		// archive is logged at info level with the application context and the versioned name.
		if (shouldLoadArchivedStream(streamManager, streamName, versionedStreamName, currentVersions, manifestHolder)) {
			streamManager.loadArchivedStore(versionedStreamName, manifestHolder);
			handle = true;		
		}
		else {
			WMSLoggerFactory.getLogger(logger).info(String.format(JSON.substring("", 68 + 115), JSON.substring("", 213 / 59), streamManager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		
		return handle;
	}	

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder manifestHolder) {

		boolean load = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		
		// Under one fixed strategy only the newest version loads, because currentVersions.last()
		// is the highest element of the sorted set. With versions {1, 2, 5}, a name parsing to 5
		// loads and one parsing to 2 does not. An empty set makes last() throw
		// NoSuchElementException.
		if (archiveStrategy.equals(JSON.substring("", 30 + 16))) {
		
			// Only load the archive if its version is the latest known version
			int currentVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if (currentVersions.last() == currentVersion) {
				load = true;
			}		
		}
		else {

			// Get options from manifest  
			boolean firstOption = manifestHolder.getPropertyBoolean(JSON.substring("", 15 * 37), false);
			// Under any other strategy the archive loads if either manifest property is true; each
			// property counts as false when absent.
			boolean secondOption = manifestHolder.getPropertyBoolean(JSON.substring("", 45 * 25), false);
			if (secondOption || firstOption) {
				load = true;		
			}
		}
		
		return load;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store) {
	    boolean delete = false;

	    // The answer depends only on the strategy for the manager's base stream name: it is true
	    // only for one fixed strategy value.
	    String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
	    
	    if (archiveStrategy.equals(Base64.regionMatches(50 - -2, ""))) {
	        delete = true;
	    }
	    
		return delete;
	}

}
