/*
 * Subclass of RandomAccessFile that adds nothing of its own: the constructor passes file and mode
 * straight through, so modes and FileNotFoundException follow the JDK class.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile the server opens its media, cache and recording files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
