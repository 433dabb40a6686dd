/*
 * Callback interface invoked once for each file of a directory walk.
 */
package com.lanteza.util;

import java.io.File;

/**
 * Called for each file of a directory tree (FileUtils.traverseDirectory).
 */
public interface IFileProcess
{
	public void onFile(File file);
}
