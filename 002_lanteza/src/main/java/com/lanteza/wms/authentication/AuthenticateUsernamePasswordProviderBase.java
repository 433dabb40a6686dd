/*
 * Stores the context handed to a username/password provider in protected fields that subclasses
 * read, and leaves getPassword and userExists abstract for subclasses to implement.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/*
 * Base of the username/password lookups: keeps the connection the lookup is made for (an RTMP
 * client, an RTSP session or, for HTTP providers, the vhost) so that a provider can use it.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * All three fields start null and only the matching setter fills one, so a subclass may find
	 * any of them null.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	@Override
	public void setClient(IClient client)
	{
		this.client = client;
	}

	@Override
	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
