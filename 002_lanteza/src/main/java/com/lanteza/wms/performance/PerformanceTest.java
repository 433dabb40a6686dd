/*
 * Holds a resource name and an operating system name, both fixed at construction, plus a
 * WMSProperties created empty with each instance. Only the properties are exposed; the two names
 * are read only by toString.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test of the configuration: the resource it tests, the operating system it is for
 * and its properties.
 */
public class PerformanceTest
{
	private String resource = null;
	private String os = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String resource, String os)
	{
		this.resource = resource;
		this.os = os;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "PerformanceTest[" + resource + "," + os + "]";
	}
}
