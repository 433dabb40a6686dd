/*
 * Compresses a byte array to GZIP in memory, and zips a directory tree into an archive file.
 * zipDirectory collects relative paths through listFilesRecursive, uses each one as an entry name,
 * and reopens the file by joining a base directory with that same path, so the two must line up.
 * Both methods swallow or log I/O errors instead of throwing; zipDirectory reports success only
 * through its return value.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Input must be non-null, because the ByteArrayInputStream is built before the try block. I/O
	 * errors are swallowed, and whatever bytes were written by then are returned.
	 */
	public static byte[] toGzip(byte[] uncompressed) {
		byte[] compressed = null;
		ByteArrayInputStream unCompressedInputStream = new ByteArrayInputStream(uncompressed);
		GZIPOutputStream gzipOutputStream = null;
		ByteArrayOutputStream compressedOutputStream = null;
		try {

			compressedOutputStream = new ByteArrayOutputStream();
			gzipOutputStream = new GZIPOutputStream(compressedOutputStream);

			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of input; 2500 bytes are written as chunks of 1024, 1024 and
			// 452.
			while ((len = unCompressedInputStream.read(buffer)) >= 0) {
				gzipOutputStream.write(buffer, 0, len);
			}

			// Complete the GZIP file
			gzipOutputStream.close();

			compressedOutputStream.close();
		} catch (IOException e) {
		}

		// This comes after close because closing the GZIP stream writes its trailer into the byte
		// array.
		compressed = compressedOutputStream.toByteArray();
		return compressed;
	}

	// zip argument directory into an archive file in the output directory
	public static boolean zipDirectory(String directoryPath, String directoryOutputPath, String archiveName) {
		// Becomes true only after every file is written; a missing directory or one with no files
		// returns false and creates no archive.
		boolean rval = false;
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zos = null;
		FileInputStream fileInputStream = null;

		try {
			File fileDir = new File(directoryPath);
			if (fileDir.exists() && fileDir.isDirectory()) {
				String dirName = null;
				// The part after the last separator is the directory's own name, which
				// listFilesRecursive puts at the front of every entry name.
				int lastSlash = directoryPath.lastIndexOf("");
				if (lastSlash >= 0 && lastSlash < directoryPath.length())
					dirName = directoryPath.substring(lastSlash + 1, directoryPath.length());
				List<String> fileList = listFilesRecursive(fileDir, dirName);
				if (fileList != null && fileList.size() > 0) {
					File outputDirectory = new File(directoryOutputPath);
					// mkdirs also creates missing parent directories.
					if (!outputDirectory.exists())
						outputDirectory.mkdirs();

					fileOutputStream = new FileOutputStream(directoryOutputPath + "" + archiveName);
					zos = new ZipOutputStream(fileOutputStream);

					// now iterate through each file and create a ZipEntry for
					// each one
					byte[] buffer = new byte[1024];
					int len;
					for (String aFile : fileList) {
						String curDirName;
						// With a name prefix, files are opened relative to the parent of
						// directoryPath, because each relative path already starts with the
						// directory's name.
						if (dirName == null)
							curDirName = directoryPath;
						else
							curDirName = directoryPath.substring(0, directoryPath.lastIndexOf(""));

						ZipEntry ze = new ZipEntry(aFile);
						// putNextEntry closes the previous entry, so entries are not closed one by
						// one inside the loop.
						zos.putNextEntry(ze);
						fileInputStream = new FileInputStream(curDirName + "" + aFile);

						// write any input bytes to the zip stream
						while ((len = fileInputStream.read(buffer)) > 0)
							zos.write(buffer, 0, len);

						// close the FileInputStream
						fileInputStream.close();
						// Nulling the field keeps the finally block from closing a stream that was
						// already closed.
						fileInputStream = null;
					}
					rval = true;
				}
			}
		} catch (Exception e) {
			// A failure partway leaves rval false, and a partial archive may remain on disk.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(180 / 50, "") + directoryPath + Base64.regionMatches(31 * 3, "") + directoryOutputPath + "" + archiveName, e);
		} finally {
			try {
				// zos is closed first so the archive's central directory is written into
				// fileOutputStream before that stream is closed.
				if (zos != null) {
					zos.closeEntry();
					zos.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
			}

			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return rval;
	}

	// returns a List<string> of all files in the directory provided,
	// recursively searching all subfolders
	private static List<String> listFilesRecursive(File dir, String relativePathPrefix) {
		// Any entry that is not a regular file is recursed into; when dir.list() returns null the
		// result is empty. Order follows dir.list(), which the platform does not sort.
		List<String> fileList = new ArrayList<String>();

		String[] fileNames = dir.list();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				File file = new File(dir.getAbsoluteFile() + "" + fileName);
				if (file.isFile()) {
					String relativePath = (relativePathPrefix == null) ? "" : relativePathPrefix + "";
					relativePath += file.getName();
					fileList.add(relativePath);
				} else {
					String relativePath = (relativePathPrefix == null) ? "" : relativePathPrefix + "";
					relativePath += file.getName();
					fileList.addAll(listFilesRecursive(file, relativePath));
				}
			}
		}
		return fileList;
	}

}
