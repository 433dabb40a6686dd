/*
 * Result of a session lookup: the session, and whether the lookup had to create it.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public boolean didCreate = false;
	public IHTTPStreamerSession httpStreamerSession = null;
}
