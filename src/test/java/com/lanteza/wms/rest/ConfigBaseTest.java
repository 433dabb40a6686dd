package com.lanteza.wms.rest;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The configuration file of a REST resource, named from the values its request URI puts in the key map.
 */
public class ConfigBaseTest
{
	@WMSConfig(xmlFilename = "{name}.xml")
	public static class NamedConfig extends ConfigBase
	{
	}

	@Test
	public void keyMapValueWithParentStepsKeepsTheFileInTheConfigFolder()
	{
		String basePath = ConfigBase.wowzaBasePath;
		File folder = new File(System.getProperty("java.io.tmpdir"), "configBaseTest" + File.separator + "conf").getAbsoluteFile();
		try
		{
			ConfigBase.wowzaBasePath = folder.getPath() + File.separator;
			NamedConfig config = new NamedConfig();
			config.addToStringKeyMap("name", "a/../../../other/Server");
			assertEquals(folder.toPath(), new File(config.getFilename()).toPath().normalize().getParent());
		}
		finally
		{
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
