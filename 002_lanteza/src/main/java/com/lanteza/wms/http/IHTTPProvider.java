/*
 * A pluggable HTTP handler: it receives its properties, is told when it is bound to or unbound
 * from a vhost host and port, and answers each request through onHTTPRequest.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void setProperties(WMSProperties properties);
	public void onBind(IVHost vhost, HostPort hostPort);
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
