/*
 * Checks basic-auth credentials by looking up the named user's stored password and comparing it
 * with the one sent; HTTPVerifierWowzaDigest reuses the same lookup for its digest secrets.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.SecretVerifier;

/**
 * Verifier of HTTP basic authentication for the REST API: the user name and password must be
 * those of a user of the server's admin password file (UsersConfig).
 */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	@Override
	public int verify(String identifier, char[] secret)
	{
		char[] password = getUserPassword(identifier);
		// No password means no such user, which is reported as unknown rather than invalid.
		if (password == null)
			return RESULT_UNKNOWN;

		return compare(secret, password) ? RESULT_VALID : RESULT_INVALID;
	}

	/**
	 * The password of a user of the admin password file, or null for an unknown user.
	 */
	public static char[] getUserPassword(String identifier)
	{
		if (identifier == null)
			return null;

		UserConfig user = null;
		try
		{
			user = UsersConfig.getUser(identifier);
		}
		catch (Exception e)
		{
			// no password file: no user is known
			WMSRestLogger.getLogger().warn("HTTPVerifierWowzaBasic.getUserPassword: " + e.toString());
		}

		// A user whose stored password is null cannot be verified, so it counts as unknown too.
		if (user == null || user.getPrivatePassword() == null)
			return null;

		return user.getPrivatePassword().toCharArray();
	}
}
