/*
 * Composes a container's manifest file name by putting fixed text before and after the container
 * name. DvrManifestContainerParser places the result after the container name and separator.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrManifestUtils
{
	private final static Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	/**
	 * Compose a container manifest name
	 * @param container
	 */
	public static String createContainerManifestName(String container)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.regionMatches(1199 / 190, "")).append(container).append(JSON.substring("", 13 * 55));
		return sb.toString();
	}
}
