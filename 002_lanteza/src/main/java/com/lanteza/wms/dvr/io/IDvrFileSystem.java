/*
 * Abstracts the storage of one DVR stream. init fixes the application instance, base path and
 * stream container. The file-system-level calls test, create or delete the whole store, and the
 * rest list, create, test, delete, rename and size the containers and artifacts inside it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of one DVR stream: a stream container under a base path, holding containers (chunk groups) of
 * artifacts (chunks and manifests).
 */
public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getStreamContainer();
	public String getBasePath();

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean doesStreamContainerExist(String name);

	public String[] listContainers();
	public String[] listContainerArtifacts(String containerName);
	public boolean createContainer(String containerName);

	/**
	 * exists and delete each come in two forms: one takes a single name, the other a container
	 * plus an artifact inside it.
	 */
	public boolean exists(String name);
	public boolean exists(String container, String artifact);
	public boolean delete(String name);
	public boolean delete(String container, String artifact);
	public boolean rename(String oldName, String newName);
	public long getSize(String name);
}
