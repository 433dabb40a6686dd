/*
 * Extends the provider with an init step, a path test through canHandle, and stored request-filter
 * and authentication-method strings.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public void setRequestFilters(String requestFilters);
	public String getRequestFilters();
	public void setAuthenticationMethod(String authenticationMethod);
	public String getAuthenticationMethod();
}
