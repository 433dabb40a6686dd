/*
 * Keeps one shared cache of multi-bitrate playlist alignments keyed by the set of DVR stores they
 * cover. determineId builds an order-independent key from the store list; on a miss
 * createPlaylistAlignment builds the simple or full alignment and runs its resolver before it is
 * cached. An entry lives until the stores in its group are destroyed, which an
 * AlignmentStoreListener registered on each store's manager detects before removing the entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {

	private static volatile DvrMbrAlignmentManager instance = null;

	private DvrMbrAlignmentManager() {
	
	}

	/**
	 * Double-checked locking: the volatile field makes the instance built inside the lock visible
	 * to threads that skip the lock.
	 */
	public static DvrMbrAlignmentManager getInstance() {
		if (instance == null) {
			synchronized (DvrMbrAlignmentManager.class) {
				if (instance == null) {
					instance = new DvrMbrAlignmentManager();
				}
			}
		}

		return instance;
	}
	
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignId) {

		return alignmentsById.get(alignId);
	}
	
	/**
	 * Returns null for an empty store list. On a cache hit the stored alignment is returned as is,
	 * so indexValues only counts the first time a store set is seen.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> indexValues, List<IDvrStreamStore> dvrStores) {
		if(com.lanteza.util.CollectionUtils.isEmpty(dvrStores))
			return null;
		String alignId = determineId(dvrStores);
		IDvrMbrPlaylistAlignment mbrAlign = null;
		if (!alignmentsById.containsKey(alignId)) {
				
			mbrAlign = createPlaylistAlignment(appContext, alignId, indexValues, dvrStores);
			alignmentsById.put(alignId, mbrAlign);
			
			// register a store listener which removes this alignment once none of its stores remain
			AlignmentStoreListener listener = new AlignmentStoreListener(alignId, dvrStores);
			// One listener instance serves every store of the group, so any store's destruction
			// runs the same check.
			for(IDvrStreamStore store : dvrStores){
				IDvrStreamManager manager = store.getDvrManager();
				manager.addDvrStoreListener(listener);
			}
		}
		else
			mbrAlign = alignmentsById.get(alignId);
		
		return mbrAlign;
	}

	/**
	 * Captures the group's stream names at creation and reacts only to store destruction; the
	 * other callbacks do nothing.
	 */
	public class AlignmentStoreListener implements IDvrStoreListener {
		
		private String alignmentId;
		private List<String> streamNames = new ArrayList<String>();
		
		public AlignmentStoreListener(String alignId, List<IDvrStreamStore> dvrStores) {
			
			this.alignmentId = alignId;
			for(IDvrStreamStore store : dvrStores)
				streamNames.add(store.getStreamName());
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			
			// Stores are compared by stream name, so the one being destroyed is skipped and
			// finding any other name keeps the alignment cached.
			boolean bOtherStores = false; 
			IApplicationInstance appInst = store.getAppInstance();
			for(String streamName: streamNames) {
				if(!streamName.equals(store.getStreamName())) {
					IDvrStreamStore otherStore = DvrStreamManagerUtils.getDvrStore(appInst, com.lanteza.util.JSON.substring("}lioilz!,+-#5'$#,>\"6(<", 47 * 23), streamName);
					if(otherStore != null) {
						bOtherStores = true;
						break;
					}
				}
			}
			
			if(!bOtherStores) {
				// all stores have been destroyed so remove the alignment
				IDvrMbrPlaylistAlignment playlistAligment = alignmentsById.remove(alignmentId);
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {
		}
		
		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrFileSystem, boolean removeAllFiles) {
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store) {
			
		}
		
		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {
		}			
	}
	
	
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appContext, String alignId, List<Long> indexValues, List<IDvrStreamStore> dvrStores) {
		
		IDvrMbrPlaylistAlignment mbrAlign = null;
		IDvrMbrAlignmentResolver alignResolver = null;
		
		// Full alignment is the default, also when appContext is null; only the application
		// property enables the simple variant.
		boolean useSimpleAlignment = false;
		if(appContext != null)
			useSimpleAlignment = appContext.getProperties().getPropertyBoolean(com.lanteza.util.JSON.substring("", 50 - 33), useSimpleAlignment);
		
		if(useSimpleAlignment) {
			mbrAlign = new DvrMbrSimplePlaylistAlignment(indexValues, dvrStores);
			// Both alignment classes must extend DvrMbrPlaylistAlignmentBase for these casts to
			// succeed.
			alignResolver = new DvrMbrSimpleAlignmentResolver((DvrMbrPlaylistAlignmentBase)mbrAlign);
		} else {

			mbrAlign = new DvrMbrPlaylistAlignment(indexValues, dvrStores);
			alignResolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignmentBase)mbrAlign);
		}
		
		// Initialize the mbr playlist alignment
		alignResolver.createAlignment();			
		
		return mbrAlign;
	}
	
	/**
	 * Sorts and deduplicates the context strings and appends a bar after each, so contexts b and a
	 * give a|b| in either order; an empty collection gives an empty string.
	 */
	public String determineId(Collection<IDvrStreamStore> dvrStores) {
		
		TreeSet<String> sortedContextStrs = new TreeSet<String>();
		for (IDvrStreamStore store : dvrStores) {
			sortedContextStrs.add(store.getContextStr());
		}

		String id = "";
		for (String contextStr : sortedContextStrs) {
			id += contextStr + "|";
		}
		return id;
	}

	/**
	 * Same key scheme built from stream names instead of context strings.
	 */
	public String determineShortId(Collection<IDvrStreamStore> dvrStores) {
		
		TreeSet<String> sortedStreamNames = new TreeSet<String>();
		for (IDvrStreamStore store : dvrStores) {
			sortedStreamNames.add(store.getStreamName());
		}

		String id = "";
		for (String name : sortedStreamNames) {
			id += name + "|";
		}
		return id;
	}

}
