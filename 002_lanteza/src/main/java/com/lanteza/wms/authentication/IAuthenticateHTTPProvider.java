/*
 * Checks an HTTP request on a vhost, with the response at hand, and returns a boolean verdict.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateHTTPProvider
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
