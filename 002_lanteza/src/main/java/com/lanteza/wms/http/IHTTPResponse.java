/*
 * Lets a provider set headers and the status code, and write the body through an output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public void setResponseCode(int code);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
