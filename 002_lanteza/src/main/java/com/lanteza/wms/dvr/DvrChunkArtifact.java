/*
 * Names where a chunk lives in a DVR file system. The public fields are set by the constructor and
 * can be changed directly. getPath joins container and artifact with the file system's separator,
 * so container "g1" and artifact "c5" become "g1", the separator, then "c5".
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a chunk is stored: the artifact (file) name inside its container (chunk group) and its size in bytes.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * @return the path of the artifact in its file system: container, separator, artifact
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return getPath() + "(" + size + ")";
	}
}
