/*
 * Static helpers for files and folders: copying a file with its modification time, deleting or
 * walking folder trees, renaming a file out of the way, and turning names into usable file names.
 * Failures are mostly logged and do not stop the work.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: copying, deleting trees, versioning and safe file names.
 */
public class FileUtils
{
	private static final String INVALIDFILENAMECHARS = "\\/:*?\"<>|";

	/**
	 * null is accepted, and any exception from close is dropped.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies the content of inFile to outFile (replacing it) and gives outFile the modification time
	 * of inFile.
	 */
	public static void copyFile2(File inFile, File outFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			byte[] buf = new byte[64 * 1024];
			int count;
			while ((count = in.read(buf)) > 0)
				out.write(buf, 0, count);
		}
		finally
		{
			// Both streams are closed even when the copy fails.
			closeQuietly(in);
			closeQuietly(out);
		}
		// Not reached when the copy throws, so a failed copy keeps its own time.
		outFile.setLastModified(inFile.lastModified());
	}

	/**
	 * Deletes dir with all files and folders in it; returns true if dir no longer exists.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return true;

		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// A failure inside a subfolder shows up later as the failed delete of this folder.
				if (file.isDirectory())
					deleteDirectory(file);
				else if (!file.delete())
					WMSLoggerFactory.getLogger(FileUtils.class).warn("deleteDirectory: cannot delete " + file.getPath());
			}
		}
		// dir.delete fails while anything is left in it; a folder removed by someone else still
		// counts.
		return dir.delete() || !dir.exists();
	}

	/**
	 * Deletes folder with all that is in it.
	 */
	public static boolean deleteFolder(File folder)
	{
		return deleteDirectory(folder);
	}

	/**
	 * Calls fileProcess for each file and folder under dir, going into the folders.
	 */
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for a file or an unreadable folder, which yields no calls.
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, fileProcess);
			// Called after the recursion, so a folder's content is handled before the folder
			// itself.
			fileProcess.onFile(file);
		}
	}

	/**
	 * Moves an existing file out of the way by renaming it to name_N.ext, the first N not in use,
	 * so that a new file can be written under its name.
	 */
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;

		String name = file.getName();
		String ext = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name: .cfg becomes .cfg_0.
		if (dot > 0)
		{
			ext = name.substring(dot);
			name = name.substring(0, dot);
		}

		for (int version = 0; ; version++)
		{
			// For example, report.mp4 becomes report_0.mp4, or report_1.mp4 if that exists.
			File versionedFile = new File(file.getParentFile(), name + "_" + version + ext);
			if (versionedFile.exists())
				continue;
			if (!file.renameTo(versionedFile))
				WMSLoggerFactory.getLogger(FileUtils.class).warn("versionFile: cannot rename " + file.getPath() + " to " + versionedFile.getPath());
			break;
		}
	}

	/**
	 * Replaces the characters that may not be in a file name (path separators, : * ? " &lt; &gt; |
	 * and control characters) by '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder ret = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// For example, a/b:c becomes a_b_c.
			ret.append(c < 32 || INVALIDFILENAMECHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return ret.toString();
	}

	/**
	 * A file name for a stream name: the stream type prefix (as in mp4:name) is dropped and the rest
	 * made a valid file name.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		if (streamName == null)
			return null;
		int colon = streamName.indexOf(':');
		// Only a prefix of letters and digits is dropped: mp4:a/b becomes a_b, and :x becomes _x.
		if (colon > 0 && streamName.substring(0, colon).matches("[A-Za-z0-9]+"))
			streamName = streamName.substring(colon + 1);
		return toValidFilename(streamName);
	}
}
