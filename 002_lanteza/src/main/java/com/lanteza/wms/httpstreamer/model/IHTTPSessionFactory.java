/*
 * Factory whose single method returns an IHTTPStreamerSession instance.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance();
}
