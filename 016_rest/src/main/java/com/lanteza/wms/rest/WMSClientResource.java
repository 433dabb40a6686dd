/*
 * Extends Restlet's ClientResource. The constructor sets a basic challenge response once when
 * basic authentication is on. handleOutbound wraps every outgoing call so that a 401 carrying a
 * digest challenge gets one retry with the answer. Both paths act only when both username and
 * password are set; otherwise requests go out without credentials.
 */
package com.lanteza.wms.rest;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * A client resource of the REST API that authenticates as the user of its WMSClientSecurity:
 * basic authentication is sent with each request; for digest authentication the request that the
 * server refuses with a digest challenge is sent again with the answer to that challenge.
 */
public class WMSClientResource extends ClientResource
{
	protected WMSClientSecurity clientSecurity = null;

	public WMSClientResource(String uri, WMSClientSecurity clientSecurity)
	{
		super(uri);
		this.clientSecurity = clientSecurity;

		// Set once here, so basic credentials go with every request from this resource without
		// waiting for a challenge; if digest is also on, a digest challenge still triggers the
		// retry below.
		if (hasCredentials() && clientSecurity.isBasicAuth())
			setChallengeResponse(ChallengeScheme.HTTP_BASIC, clientSecurity.getUsername(), clientSecurity.getPassword());
	}

	private final boolean hasCredentials()
	{
		// Also covers a null clientSecurity, so the resource can be built without one and then
		// sends no credentials.
		return clientSecurity != null && clientSecurity.getUsername() != null && clientSecurity.getPassword() != null;
	}

	@Override
	public Response handleOutbound(Request request)
	{
		Response response = super.handleOutbound(request);

		// Retries only when the first reply is a 401, credentials exist and digest is enabled. For
		// example, with basic on and digest off, a 401 is returned unchanged.
		if (response != null && hasCredentials() && Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus()) && clientSecurity.isDigest())
		{
			for (ChallengeRequest challengeRequest : response.getChallengeRequests())
			{
				if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequest.getScheme()))
				{
					// answer the server's challenge and send the request again
					request.setChallengeResponse(new ChallengeResponse(challengeRequest, response, clientSecurity.getUsername(), clientSecurity.getPassword().toCharArray()));
					// There is at most one retry: the break stops after the first digest
					// challenge, and a second 401 goes back to the caller.
					response = super.handleOutbound(request);
					break;
				}
			}
		}
		return response;
	}
}
