/*
 * Supplies digest authentication with the plain passwords of the admin user file unless a wrapped
 * verifier is set, and refuses unknown users before any digest is checked.
 */
package com.lanteza.wms.rest.restserver;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * Verifier of HTTP digest authentication for the REST API: the secrets are the passwords of the
 * users of the server's admin password file (UsersConfig), as HTTPVerifierWowzaBasic reads them.
 */
public class HTTPVerifierWowzaDigest extends HttpDigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	@Override
	public char[] getWrappedSecret(String identifier)
	{
		// A wrapped verifier, when one is given, takes precedence over the password file.
		if (getWrappedVerifier() != null)
			return super.getWrappedSecret(identifier);

		return HTTPVerifierWowzaBasic.getUserPassword(identifier);
	}

	@Override
	public int verify(Request request, Response response)
	{
		// an unknown user has no secret to digest
		if (request.getChallengeResponse() != null && getWrappedSecret(getIdentifier(request, response)) == null)
			return RESULT_UNKNOWN;

		// Known users, and requests without a challenge response, go on to the normal digest
		// check.
		return super.verify(request, response);
	}
}
