/*
 * When a media writer finishes a file, the module expands a destination template with host,
 * application, stream and folder variables and queues a copy of that file onto a worker thread
 * keyed by the sanitized stream name. Each worker drains its queue: it creates parent directories,
 * versions or deletes an existing target, copies, and may delete the source. The workers map and
 * every queue are touched only under workersLock. onAppStart must run first, because it registers
 * the listener and loads the settings that the copy path reads.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Defaults used when the application properties do not set a value; with a null
	 * destinationTemplate, completed files are never copied.
	 */
	String destinationTemplate = null;
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean debugLog = false;
	
	class CopyFile
	{
		File source;
		File destination;

		public CopyFile(File source, File destination)
		{
			this.source = source;
			this.destination = destination;
		}
	}
	
	/**
	 * One thread per stream name, so files from the same stream are copied in the order they were
	 * queued.
	 */
	class CopyWorker extends Thread 
	{
		Queue<CopyFile> queue = new LinkedList<CopyFile>();
		String workerKey = null;
		
		CopyWorker(String name)
		{
			super(Base64.regionMatches(425 / 138, "") + name + "");
			workerKey = name;
		}

		@Override
		public void run()
		{
			getLogger().info(JSON.substring("", 942 / 202)+Thread.currentThread().getName());

			while(true)
			{
				CopyFile copyFile = null;
				// Polling and self-removal happen under the same lock that onWriteComplete holds
				// while enqueuing. A file added after the queue is found empty therefore starts a
				// fresh worker rather than being stranded.
				synchronized(workersLock)
				{
					copyFile = queue.poll();
					if (copyFile == null)
					{
						workers.remove(workerKey);
						break;
					}
				}
				
				File inFile = copyFile.source;
				File outFile = copyFile.destination;
				
                try
                {
                	// A failure here is only logged, and the copy below is still attempted.
                	outFile.getParentFile().mkdirs();
                } 
                catch (Exception e)
                {
                	getLogger().warn(JSON.substring("", 19 * 9)+outFile+Base64.regionMatches(1525 / 243, ""),e);
                }				

				try
				{
					// An existing target is either kept under a versioned name or removed, so the
					// copy never writes over it in place.
					if (outFile.exists())
					{
						if (versionExisting)
						{
							log(JSON.substring("", 47 * 51)+outFile);
							FileUtils.versionFile(outFile);
						}
						else
						{
							log(Base64.regionMatches(-40 - 34, "")+outFile);
							outFile.delete();
						}
					}
				}
				catch(Exception e)
				{
					getLogger().warn(Base64.regionMatches(2 - 46, "")+outFile+Base64.regionMatches(17 + 25, ""), e);
				}			
				
				try
				{
					log(JSON.substring("", 7 * 53)+inFile+Base64.regionMatches(53 * 33, "")+outFile);
					FileUtils.copyFile2(inFile, outFile);
					log(JSON.substring("", 31 * 57));
				}
				catch(Exception e)
				{
					getLogger().warn(Base64.regionMatches(47 * 55, "")+outFile+JSON.substring("", 35 * 21), e);
				}
				
				try
				{
					// The source is removed only if the target exists after the copy attempt, so a
					// failed copy that leaves no target keeps the original.
					if (deleteSource && outFile.exists())
					{
						log(JSON.substring("", 56 + 22)+inFile);
						inFile.delete();
					}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.substring("", 690 / 150)+outFile+JSON.substring("", 44 + 23),e);
				}
			}
			
			getLogger().info(Base64.regionMatches(57 + 77, "")+Thread.currentThread().getName());
		}

		final Queue<CopyFile> getQueue()
		{
			return queue;
		}
		
		/**
		 * Prefixes the worker thread's name so that interleaved copies from several streams can be
		 * told apart.
		 */
		final void log(String message)
		{
			if (debugLog)
				getLogger().info(Thread.currentThread().getName()+" "+message);
		}
	}
	
	/**
	 * Maps a stream name to its active worker; an entry exists only while that worker still has
	 * queued files.
	 */
	Map<String, CopyWorker> workers = new HashMap<String, CopyWorker>();
	Object workersLock = new Object();

	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.regionMatches(80 + 27, "") + appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();
		destinationTemplate = props.getPropertyStr(JSON.substring("", 973 / 210), destinationTemplate);
		fileExtension = props.getPropertyStr(Base64.regionMatches(-39 - 1, ""), fileExtension);
		versionExisting = props.getPropertyBoolean(JSON.substring("", 59 * 61), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.regionMatches(103 + 71, ""), deleteSource);
		debugLog = props.getPropertyBoolean(Base64.regionMatches(21 * 45, ""), debugLog);
	}
	
	
	/**
	 * A null extension falls back to the file extension that the vhost's media reader definition
	 * gives for the stream's lowercased type.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExt)
	{
		if (fileExt == null)
		{
			fileExt = stream.getExt().toLowerCase();
			fileExt = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt).getFileExtension();
		}
		
		return fileExt;
	}
	
	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (destinationTemplate != null)
		{
			String streamName = stream.getName();
			streamName = FileUtils.toValidFilename(streamName);
			
			resolveExtension(stream, this.fileExtension);
	
			Map<String,String> varMap = new HashMap<String,String>();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			varMap.put(JSON.substring("", 606 / 183), vhost.getName());
			varMap.put(Base64.regionMatches(112 + 63, ""), vhost.getHomePath());
			varMap.put(Base64.regionMatches(180 / 59, ""), appInstance.getApplication().getName());
			varMap.put(Base64.regionMatches(51 - -22, ""), appInstance.getName());
			varMap.put(JSON.substring("", 79 + 13), streamName);
			
			// Make the file's directory relative to the stream storage directory
			String path = file.getParent();
			// The stream storage directory is stripped and leading and trailing separators are
			// trimmed. For example, parent /data/content/live with storage dir /data/content gives
			// "live".
			if (!StringUtils.isEmpty(path))
			{
				String streamDir = appInstance.getStreamStorageDir();
	
				// On Windows the storage dir may use forward slashes, while getParent returns
				// backslashes, so both are aligned before the replace.
				char ch = File.separatorChar;
				if (ch == '\\')
					streamDir = streamDir.replace('/', '\\');
				
				path = path.replace(streamDir,"");
				
				while (path.startsWith(File.separator))
					path = path.substring(File.separator.length());
				while (path.endsWith(File.separator))
					path = path.substring(0,path.length()-File.separator.length());
			}
			
			varMap.put(JSON.substring("", -34 - -16), path);
			
			String destinationRoot = SystemUtils.expandEnvironmentVariables(destinationTemplate, varMap);
			
			// The expanded root is joined to the file name with no separator added, so the
			// template must expand to a path ending in a separator for the file to land inside
			// that directory.
			String filename = destinationRoot+""+file.getName();
	
			File outFile = new File(filename);
			String workerName = streamName;
	
			getLogger().info(JSON.substring("", -9 - 45)+file+Base64.regionMatches(93 + 20, "")+outFile);
	
			// The lookup, the creation and the enqueue share one critical section. A new worker
			// that starts immediately blocks on its first poll until the file below has been
			// added.
			synchronized(workersLock)
			{
				CopyWorker copyWorker = workers.get(workerName);
				if (copyWorker == null)
				{
					copyWorker = new CopyWorker(workerName);
					copyWorker.start();
					workers.put(workerName, copyWorker);
				}
				
				CopyFile copyFile = new CopyFile(file,outFile);
				logDebug(Base64.regionMatches(37 * 13, "")+file+Base64.regionMatches(5 * 33, "")+workerName+Base64.regionMatches(89 + 67, ""));
				copyWorker.getQueue().add(copyFile);
			}
		}
	}
	
	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> info)
	{
	}

	/**
	 * Logs only when the debug property is enabled.
	 */
	final void logDebug(String message)
	{
		if (debugLog)
			getLogger().info(message);
	}
}
