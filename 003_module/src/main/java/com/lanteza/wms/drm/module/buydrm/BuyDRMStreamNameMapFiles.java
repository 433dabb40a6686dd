/*
 * A process-wide singleton that caches one BuyDRMStreamNameMapFile per absolute path and holds a
 * shared delimiter. The static lock guards the instance and the delimiter; the cache has its own
 * monitor.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files of all applications, one BuyDRMStreamNameMapFile per file, and the
 * delimiter between stream name and key information in their lines.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final Object lock = new Object();
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	private BuyDRMStreamNameMapFiles()
	{
	}

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		synchronized (lock)
		{
			return nameDelimeter;
		}
	}

	public static void setNameDelimeter(String delimeter)
	{
		// Null or empty values are ignored and the old delimiter stays, so it is never empty.
		if (delimeter == null || delimeter.length() == 0)
			return;
		synchronized (lock)
		{
			nameDelimeter = delimeter;
		}
	}

	/**
	 * The map file for a file, loaded on first use (it reloads itself when the file changes).
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;
		// Keyed by absolute path, so relative and absolute names of one file share an entry;
		// lookup and insert happen under one lock, so one file never gets two entries.
		String key = file.getAbsolutePath();
		synchronized (mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(key, mapFile);
			}
			return mapFile;
		}
	}
}
