/*
 * Scans the application's DVR storage for folders that belong to this stream, groups their numeric
 * versions by base name, and passes each version's manifest to the manager's stream version
 * handler. init must run first, because it copies the stream name, application instance, handler,
 * storage directory and file-system class from the manager, and every later method reads them.
 * loadArchivedRecordings drives the flow: discoverStreams builds a sorted map of base name to
 * versions and renames folders it cannot use, then loadStreamVersions loads each manifest and
 * finally asks the handler which existing store to record into and which to play by default.
 * shouldLoadStream and shouldLoadStreamVersion return true here and act as hooks that a subclass
 * can override to skip streams or versions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads existing recordings when a stream starts up.
 * 
 * This loader uses {@link IDvrStreamVersionHandler} to:
 * 1) determine what to do with each existing recording (handleArchivedStream())
 * 2) pick the existing store for recording and for playing, which are then set on the manager
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected IDvrStreamManager dvrMgr;
	protected IApplicationInstance appInstance;
	protected IDvrStreamVersionHandler streamVersionHandler;
	
	/**
	 * These three values are copied from the manager in init, and the setters below can replace
	 * them afterwards; the file-system factory calls read them through the getters.
	 */
	protected String streamName;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	
	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	@Override
	public void loadArchivedRecordings()
	{
		// A missing storage location only produces a warning, and discovery still runs afterwards.
		if(!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("",750 / 239),JSON.substring("",1088 / 198),appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// Because the map and its sets are sorted, base names and then versions are visited in
		// ascending order, for example versions 1, 2, 10 rather than in listing order.
		SortedMap<String,SortedSet<Integer>> streamStoresMap = discoverStreams();
		for(Map.Entry<String,SortedSet<Integer>> entry : streamStoresMap.entrySet())
		{
			String baseStreamName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			
			// The whole group of versions for a base name is skipped when the hook declines it, so
			// none of its manifests are read.
			if (!shouldLoadStream(baseStreamName, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",863 / 209),JSON.substring("",27 - -43),appInstance.getContextStr(),baseStreamName));
				continue;
			}
			
			loadStreamVersions(versions);
		}
	}
	
	protected boolean doesStorageLocationExists()
	{
		// The file system is rooted at the storage directory with an empty container path, and a
		// null result from the factory counts as "does not exist".
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (dvrFileSystem == null)
			return false;
		
		return dvrFileSystem.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		
		for (Integer version : versions)
		{
			// The full version set is passed along so that an override can decide relative to the
			// other versions, for example to keep only the newest.
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(103 + 117,""),JSON.substring("",1462 / 218),appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			String streamVersion = streamName + "" + version;
			// A version without a readable manifest is logged and skipped, so the handler never
			// sees a null holder.
			DvrManifestHolder manifestHolder = loadManifest(streamVersion);
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("",312 / 98),JSON.substring("",1052 / 208),appInstance.getContextStr(),streamName,version));
				continue;
			}
			
			// The handler decides what happens to each archived version; the check below only
			// finds stores if these calls registered some with the manager.
			versionHandler.handleArchivedStream(dvrMgr, streamName, streamVersion, versions, manifestHolder);
		}
		
		// Store selection runs only when at least one store is now registered and a handler is
		// set.
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				// The recording store also becomes the default streaming store, but the playing
				// choice below runs afterwards and replaces that default whenever it returns
				// non-null.
				IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}

			IDvrStreamStore defaultStoreForPlaying = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (defaultStoreForPlaying != null)
				dvrMgr.setDefaultStreamingStore(defaultStoreForPlaying);
		}
	}
	
	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
	{
		return true;
	}
	
	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}
	
	/**
	 * Returns an empty map when the application's container listing is null or empty; names that
	 * fail isValidStreamStoreName are ignored, not renamed.
	 */
	protected SortedMap<String,SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String,SortedSet<Integer>> streamStoresMap = new TreeMap<String, SortedSet<Integer>>();
		
		String appName = appInstance.getContextStr();
		// Listing is scoped to the application's context folder inside the storage directory.
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(),appName);
		
		String[] files = dvrFileSystem.listContainers();
		if (files != null && files.length > 0)
		{
			for (String filename : files)
			{
				if (isValidStreamStoreName(streamName, filename))
				{
					String base = null;
					int version = -1;
					
					boolean handleBadDvrFolder = false;
					// Three checks run in order: the expected entry must exist inside the folder,
					// a base name must parse, and the version must be non-negative. Failing any of
					// them renames the folder via handleBadDvrFolder and leaves it out of the
					// result.
					if (!dvrFileSystem.doesStreamContainerExist(appName + "" + filename + "" + Base64.regionMatches(488 / 72,"")))
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-49 - 60,""),JSON.substring("",57 * 39),appName,filename));
						handleBadDvrFolder = true;
					}
					else
					{
						base = DvrStreamManagerUtils.parseVersionedStreamForBase(filename);
						if (base == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("",95 + 81),Base64.regionMatches(87 - 86,""),appName,filename));
							handleBadDvrFolder = true;
						}
						else
						{
							version = DvrStreamManagerUtils.parseVersionedStreamForVersion(filename);
							if (version < 0)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(33 + 29,""),JSON.substring("",110 + 20),appName,filename));
								handleBadDvrFolder = true;
							}
						}
					}
					
					if (handleBadDvrFolder)
					{
						handleBadDvrFolder(dvrFileSystem, appName, filename);
						continue;
					}
					
					// Versions are grouped per base name, and the TreeSet drops duplicate version
					// numbers.
					if (!streamStoresMap.containsKey(base))
						streamStoresMap.put(base, new TreeSet<Integer>());
					
					streamStoresMap.get(base).add(version);
				}
			}
		}
		
		return streamStoresMap;
	}
	
	/**
	 * A folder passes only if it starts with the given base stream name and the text after the
	 * last match of the search string fits the version pattern.
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String folderName)
	{
		if (!folderName.startsWith(baseStreamName + ""))
			return false;
		
		int lastIndex = folderName.lastIndexOf("");
		if (lastIndex == -1)
			return false;
		
		String version = folderName.substring(lastIndex+1);
		return version.matches(JSON.substring("",39 * 13));
	}
	
	/**
	 * Picks a name that is not yet taken, logs the move and renames; a failed rename is only
	 * logged, so the folder stays under its old name.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String appName, String folderName)
	{
		String newFolderName = determineNewBadFolderName(dvrFileSystem, folderName);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(15 * 7,""),Base64.regionMatches(23 * 35,""),appName,folderName,newFolderName));
		
		if (!dvrFileSystem.rename(folderName, newFolderName))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(22 + 42,""),Base64.regionMatches(19 * 9,""),appName,folderName,newFolderName));
	}
	
	/**
	 * First tries the folder name plus one suffix; if that exists, it appends a counter from 0
	 * upward. Example: if the suffixed name and counter 0 are both taken, counter 1 is checked
	 * next and returned if free. The loop has no upper bound.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String folderName)
	{
		String newFolderName = folderName + Base64.regionMatches(110 - 80,"");
		if (!dvrFileSystem.exists(newFolderName))
			return newFolderName;
		
		int num = 0;
		while (true)
		{
			newFolderName = folderName + Base64.regionMatches(37 * 5,"") + num;
			num++;
			
			if (!dvrFileSystem.exists(newFolderName))
				return newFolderName;
		}
	}
	
	private final DvrManifestHolder loadManifest(String streamManagerName)
	{
		// This file system is rooted at the application context and versioned stream folder, so
		// the parser reads that version's primary manifest; the method returns null when the
		// parser finds none.
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamManagerName);
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);

		DvrManifestHolder manifestHolder = parser.retrieveManifest();
		if (manifestHolder != null)
		{
			if (manifestHolder.getPropertyBoolean(Base64.regionMatches(115 + 81,""),false)) {}
			
			if (manifestHolder.getPropertyBoolean(JSON.substring("",125 + 98),false)) {}
		}

		return manifestHolder;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	/**
	 * Replacing the handler after init changes which handler loadStreamVersions uses on its next
	 * run.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public void setDvrStorageDirectory(String baseDir)
	{
		this.dvrStorageDir = baseDir;
	}
	
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
