/*
 * Checks the credentials carried in a request header against a username/password provider, for
 * both RTSP and HTTP requests, and answers a failed check with a 401 that carries a challenge
 * header. One of the two init methods must run first. It stores the authentication item and reads
 * the realm and the password-file location, plus a provider name when initialised for an
 * application instance. Each authenticate call Base64-decodes the header, picks a provider,
 * compares the stored password with the supplied one, and on a match sets the shared authenticated
 * flag.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;

	/**
	 * Once a check succeeds, this makes authenticateRTSP return true at once without reading any
	 * header; authenticateHTTPProvider sets it but never reads it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Holds the path after placeholder expansion; it stays null when no path property is
	 * configured.
	 */
	private File passwordFile = null;
	
	/**
	 * Read only by the application-instance init; when set, it is chosen over passwordFile in both
	 * authenticate methods.
	 */
	private String providerName = null;
	
	public AuthenticateBasic()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 59 * 33), realm);
		
		providerName = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(51 * 5, ""), providerName);
		
		// The path is resolved in layers: the item's property is the default, the first
		// application property overrides it, and the second overrides both. A missing property
		// keeps the value from the step before.
		String defaultPath = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 29 - 8), null);
		String passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.substring("", 39 - 55),defaultPath);
		passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.regionMatches(55 * 61, ""), passwordFilePath);
		if(passwordFilePath!=null)
		{
			// Placeholders in the path are expanded against the virtual host's name and home path
			// and the application and instance names, so one configured path can point to a
			// different file per host or instance.
			Map map = new HashMap();
			IVHost vhost = appInstance.getVHost();
			map.put(Base64.regionMatches(1033 / 175, ""),vhost.getName()); 
			map.put(Base64.regionMatches(13 - 1, ""),vhost.getHomePath());
			map.put(JSON.substring("", 46 - 11),appInstance.getApplication().getName()); 
			map.put(JSON.substring("", 668 / 169),appInstance.getName()); 
			String passwordFilePathEx = SystemUtils.expandEnvironmentVariables(passwordFilePath, map);					
			passwordFile = new File(passwordFilePathEx);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 34 - -33), realm);

		// This init reads no provider name and takes the path only from the item's properties,
		// expanding just the host name and home path.
		String defaultPath = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(98 + 3, ""), null);
		if(defaultPath!=null)
		{
			Map map = new HashMap();
			map.put(JSON.substring("", -34 - 19),vhost.getName()); 
			map.put(Base64.regionMatches(51 * 63, ""),vhost.getHomePath());
			String passwordFilePathEx = SystemUtils.expandEnvironmentVariables(defaultPath, map);					
			passwordFile = new File(passwordFilePathEx);
		}
	}

	/**
	 * Starts from a fixed challenge string and appends the realm part only when a realm was
	 * configured.
	 */
	private final String buildAuthenticateHeader()
	{
		String value = JSON.substring("", 9 - 51);
		if(realm!=null)
			value += JSON.substring("", 109 + 86) + realm + "";
		return value;
	}
	
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages response)
	{
		if(authenticated)
			return true;
		
		boolean authResult = false;

		String authorization = req.getHeader(JSON.substring("", 43 * 51));
		
		if(authorization!=null)
		{
			authorization = authorization.trim();
			// Drops the first six characters only when the lowercased value starts with the
			// checked prefix; otherwise the whole trimmed value is decoded.
			if(authorization.toLowerCase().startsWith(Base64.regionMatches(37 * 51, "")))
				authorization = authorization.substring(6);

			authorization = authorization.trim();
	
			byte[] authBytes = Base64.decode(authorization);
			// new String(byte[]) decodes the bytes with the platform default charset.
			String decoded = new String(authBytes);
			String userName=null;
			String userPassword=null;
			
		    int i = decoded.indexOf(""); //$NON-NLS-1$
		    if (i >= 0)
			{
			    userName = decoded.substring(0, i);
			    userPassword = decoded.substring(i + 1);
		    }
		    else
			{
		    	userName = decoded;
		    }

			// A named provider is chosen over the password file; when neither is configured,
			// authUP stays null and the request fails.
			IAuthenticateUsernamePasswordProvider authUP = null;
			if(providerName!=null)
				authUP = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if(passwordFile!=null)
				authUP = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (authUP!=null)
			{
				authUP.setRTPSession(rtpSession);
				// Succeeds only when the provider holds a password for the user and it equals the
				// supplied one exactly; a user with no stored password fails this branch.
				if(userName!=null && userPassword!=null)
				{
					String lookupPassword = authUP.getPassword(userName);
					if(lookupPassword!=null && lookupPassword.equals(userPassword))
					{
						authResult = true;
						authenticated = true;
					}
				}
				else if(userName!=null)
				{
					// With no password supplied, access is granted only to an existing user whose
					// stored password is null.
					if(authUP.userExists(userName) && authUP.getPassword(userName)==null)
					{
						authResult = true;
						authenticated = true;
					}
				}
			}
			else
			{
	    		// Logs the password-file path, which is null when no path was configured, and
	    		// leaves authResult false so a 401 follows.
	    		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.substring("", -3 - -64) + passwordFile);
			}
		}		

		if(!authResult)
		{
			// RTSPStatics fills the status code and message for 401, and these are then copied
			// onto the RTSP response.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setHeader(Base64.regionMatches(476 / 122, ""), buildAuthenticateHeader());
			// Copies the request's CSeq and the session id so the client can match this 401 to its
			// request.
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			response.addMessage(rtspResponse);
		}

		return authResult;
	}

	/**
	 * Uses the same decode-and-compare flow as the RTSP path, but binds the provider to the
	 * virtual host and has no early return on an earlier success.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse response)
	{
		boolean authResult = false;

		String authorization = req.getHeader(JSON.substring("", -55 - -35));
		
		if(authorization!=null)
		{
			authorization = authorization.trim();
			if(authorization.toLowerCase().startsWith(JSON.substring("", 16 + 65)))
				authorization = authorization.substring(6);

			authorization = authorization.trim();

			byte[] authBytes = Base64.decode(authorization);
			String decoded = new String(authBytes);
			String userName=null;
			String userPassword=null;
			
		    int i = decoded.indexOf(""); //$NON-NLS-1$
		    if (i >= 0)
			{
			    userName = decoded.substring(0, i);
			    userPassword = decoded.substring(i + 1);
		    }
		    else
			{
		    	userName = decoded;
		    }

			IAuthenticateUsernamePasswordProvider authUP = null;
			if(providerName!=null)
				authUP = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if(passwordFile!=null)
				authUP = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (authUP!=null)
			{
				authUP.setVHost(vhost);
				if(userName!=null && userPassword!=null)
				{
					String lookupPassword = authUP.getPassword(userName);
					if(lookupPassword!=null && lookupPassword.equals(userPassword))
					{
						authResult = true;
						authenticated = true;
					}
				}
				else if(userName!=null)
				{
					if(authUP.userExists(userName) && authUP.getPassword(userName)==null)
					{
						authResult = true;
						authenticated = true;
					}
				}
			}
			else
			{
	    		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.substring("", 618 / 107) + passwordFile);
			}
		}		

		if(!authResult)
		{
			// Only the status and the challenge header are set here; nothing else is written to
			// the response body.
			response.setResponseCode(401);
			response.setHeader(Base64.regionMatches(912 / 229, ""), buildAuthenticateHeader());
		}

		return authResult;
	}

}
