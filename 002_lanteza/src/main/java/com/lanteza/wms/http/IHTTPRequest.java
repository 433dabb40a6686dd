/*
 * Gives providers a read-only view of an incoming HTTP request, from parsed headers and parameters
 * down to the raw header and message bytes. A parameter can have several values, hence the
 * list-valued map. parseBodyForParams takes parameters from the body, optionally URL-decoded.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public Map<String, List<String>> getParameterMap();
	public void parseBodyForParams(boolean doUrlDecode);
	public String getProtocol();
	public int getServerPort();
	public String getRemoteAddr();
	public boolean isSecure();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public boolean isHeadRequest();
}
