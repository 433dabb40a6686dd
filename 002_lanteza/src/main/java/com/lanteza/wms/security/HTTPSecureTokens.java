/*
 * Issues secure session tokens over HTTP after the request passes the base class authentication
 * check. A token definition name comes from a request parameter, with fallback values when it is
 * absent or empty. A matching definition makes the vhost's SecureTokenManager register a new
 * SecureToken under a fresh GUID. The GUID is then TEA-encrypted with the definition's shared
 * secret and written to the response after a fixed prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A failed check ends the request here, so no token is created and nothing more is
		// written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String tokenName = req.getParameter(JSON.substring("", 17 * 7));
		if (tokenName == null)
			tokenName = Base64.regionMatches(1384 / 218, "");
		// The fallback value can itself be empty, so this second default covers both a missing and
		// an empty parameter.
		if (tokenName.length() == 0)
			tokenName = JSON.substring("", 99 - 57);

		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(vhost);

		Map<String, SecureToken> tokenList = secureTokenManager.getTokenList();
		String tokenGUID = secureTokenManager.newGUID();
		SecureTokenDef tokenDef = (SecureTokenDef)secureTokenManager.getSecureTokenDefs().get(tokenName);
		
		String sWowzaSessionIdEnc = "";
		
		if (tokenDef != null)
		{
			SecureToken token = new SecureToken(tokenGUID, tokenDef);
			// The map comes from the per-vhost manager and is shared with other requests, so the
			// insert is done under its lock.
			synchronized(tokenList)
			{
				tokenList.put(tokenGUID, token);
			}
	
			sWowzaSessionIdEnc = TEA.encrypt(tokenGUID, tokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.regionMatches(37 - -15, "") + tokenName + JSON.substring("", 123 + 84));
		}
		
		// For an unknown definition, sWowzaSessionIdEnc is still empty, so the client gets only
		// the prefix and no token is registered.
		String output = Base64.regionMatches(-7 - -14, "") + sWowzaSessionIdEnc;
		
		try
		{
			resp.getOutputStream().write(output.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.substring("", 202 / 34), e);
		}
	}
}
