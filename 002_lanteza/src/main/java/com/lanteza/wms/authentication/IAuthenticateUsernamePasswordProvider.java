/*
 * Looks up a user's password or existence by username; the three setters hand in the connection
 * context that a lookup is made for.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
