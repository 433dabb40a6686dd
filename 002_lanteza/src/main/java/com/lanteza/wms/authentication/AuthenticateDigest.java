/*
 * Checks digest-style credentials for RTSP sessions and HTTP provider requests by recomputing an
 * MD5 response from a looked-up password and comparing it with the client's value. init fills
 * realm, providerClassName and passwordFile from configuration, and must run before either
 * authenticate method. On failure each path answers 401 with a challenge carrying a fresh nonce.
 * The RTSP path keeps only the latest nonce in a field and remembers success for the whole
 * instance. The HTTP path records each issued nonce in a session map, and run() prunes idle
 * entries from it on the vhost's handler thread pool.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable only so that trimSessionsIfDue can hand this instance to a thread pool, which runs the
 * expired-session sweep in run().
 */
public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Per-nonce state for the HTTP path, stored in sessions under the nonce string it was created
	 * with.
	 */
	class HTTPProviderSessions
	{
		/**
		 * Stays -1 only until the constructor calls touch.
		 */
		long lastTouchTime = -1;
		/**
		 * Starts at 0, so the first accepted nonce count must parse to at least 1.
		 */
		long nonceCount = 0;
		String nonce = "";
		String clientNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			this.touch();
		}
		
		public void setCNonce(String clientNonce)
		{
			this.clientNonce = clientNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		// takes the request's nonce count (hex) only if it is above every count accepted with this nonce
		public synchronized boolean acceptNonceCount(String nc)
		{
			try
			{
				// Worked example: nc "00000001" parses to 1 and is accepted; sending it again
				// gives 1 <= 1 and is refused. A non-hex or empty value throws and is refused. The
				// method is synchronized so two concurrent requests cannot both accept the same
				// count.
				long count = Long.parseLong(nc, 16);
				if (count <= nonceCount)
					return false;
				nonceCount = count;
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		public boolean isTimeout()
		{
			// Example: touched at t, this is still false at t+600000 ms and becomes true one
			// millisecond later.
			return (System.currentTimeMillis() - lastTouchTime) > HTTPPROVIDERTIMEOUT;
		}
	}
	
	/**
	 * 600000 ms, so a nonce that sees no request for ten minutes is dropped by the next trim pass.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60 * 1000;
	/**
	 * Minimum gap of 5000 ms between two scheduled trim passes.
	 */
	public static final int TRIMTIME = 5 * 1000;
	public static final String NOUNCEKEY = "";
	
	/**
	 * Static, so one SecureRandom is shared by every instance.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	private AuthenticationItem authenticationItem = null;
	
	/**
	 * Once set, authenticateRTSP returns true for every later call on this instance without
	 * reading any header.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * The nonce from the most recent RTSP challenge. Each new challenge overwrites it, so only the
	 * latest one can succeed.
	 */
	private String nonce = null;
	/**
	 * Keyed by nonce. Every access is wrapped in synchronized(sessions) because request threads
	 * and the trim task share it.
	 */
	private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP request has been seen yet, and the first request only records the time.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;
	
	public AuthenticateDigest()
	{
	}
	
	private static String randomNonceSeed()
	{
		// 32 random bytes become 64 lowercase hex characters, high nibble first. For example, byte
		// 0xA3 becomes "a3".
		byte[] bytes = new byte[32];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		// Each lookup passes the current field value as its default, so an absent property leaves
		// realm and providerClassName unchanged (null after construction).
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(59 - -30, ""), realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 23 * 59), providerClassName);

		// Password-file path precedence: each lookup passes the previous result as its default. A
		// value from the second appInstance property wins over the first, which wins over the
		// item's own property.
		String itemPasswordFile = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 1396 / 213), null);
		String vhostPasswordFile = appInstance.getProperties().getPropertyStr(JSON.substring("", 19 * 13), itemPasswordFile);
		String appPasswordFile = appInstance.getProperties().getPropertyStr(Base64.regionMatches(0x479 / 0xED, ""), vhostPasswordFile);
		
		// With no password file configured, passwordFile stays null and only a provider class can
		// supply passwords.
		if (appPasswordFile != null)
		{
			// The vhost name, vhost home path, application name and instance name are substituted
			// into the path before the File is built.
			Map<String, String> tokens = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();

			tokens.put(Base64.regionMatches(98 + 1, ""), vhost.getName());
			tokens.put(JSON.substring("", -50 - -41), vhost.getHomePath());
			tokens.put(Base64.regionMatches(0x61 - 0x41, ""), appInstance.getApplication().getName());
			tokens.put(JSON.substring("", 56 - 38), appInstance.getName());
			
			appPasswordFile = SystemUtils.expandEnvironmentVariables(appPasswordFile, tokens);
			
			passwordFile = new File(appPasswordFile);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		// Vhost-level setup reads only the item's properties and offers just the vhost name and
		// home path as path tokens.
		this.authenticationItem = authenticationItem;

		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 722 / 163), realm);

		String vhostPasswordFile = this.authenticationItem.getProperties().getPropertyStr(JSON.substring("", 61 * 51), null);

		if (vhostPasswordFile != null)
		{
			Map<String, String> tokens = new HashMap<String, String>();

			tokens.put(JSON.substring("", 52 - -38), vhost.getName());
			tokens.put(JSON.substring("", 19 * 63), vhost.getHomePath());
			
			vhostPasswordFile = SystemUtils.expandEnvironmentVariables(vhostPasswordFile, tokens);
			
			passwordFile = new File(vhostPasswordFile);
		}
	}
	
	/**
	 * Builds the RTSP challenge header value. As a side effect it replaces the nonce field, which
	 * invalidates any earlier challenge from this instance.
	 */
	private final String buildChallenge(String ipAddressStr)
	{
		String challenge = Base64.regionMatches(-11 - 33, "");

		String realmAndOpaque = "";
		if (realm != null)
		{
			if (realmAndOpaque.length() > 0)
				realmAndOpaque += JSON.substring("", 0x193 / 84);
			realmAndOpaque += Base64.regionMatches(51 * 49, "") + realm + "";
		}

		if (realmAndOpaque.length() > 0)
			realmAndOpaque += Base64.regionMatches(33 - 48, "");

		String qopAndNonce = "";
		
		// The client IP, the current millisecond and 64 random hex characters all feed the hash.
		// Two challenges to the same IP in the same millisecond therefore still get different
		// nonces.
		nonce = MD5DigestUtils.generateHash(ipAddressStr + "" + System.currentTimeMillis()
				+ "" + Base64.regionMatches(55 + 53, "") + randomNonceSeed());

		qopAndNonce += Base64.regionMatches(-44 - 15, "") + nonce + "";

		challenge += realmAndOpaque + qopAndNonce;
		
		return challenge;
	}
	
	private final String unquoteValue(String val)
	{
		return unquote(val, false);
	}

	/**
	 * Traces: "\"abc\"" gives "abc"; unforced "abc" is returned as is; forced "abc" gives "b". Any
	 * quoted or forced value of length 2 or less gives "", and "" itself gives "".
	 */
	private final String unquote(String val, boolean forceUnquote)
	{
		if (val.length() > 0 && val.charAt(0) != '\"' && forceUnquote == false)
			return val;

		if (val.length() > 2)
			return val.substring(1, val.length()-1);
		return new String();
	}
	
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resps) 
	{
		if (authenticated)
			return true;
		
		boolean success = false;

		// With no such header the method goes straight to the 401 challenge below.
		String authHeader = req.getHeader(JSON.substring("", 3 - 48));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			
			// Strip the authentication scheme keyword

			if (authHeader.toLowerCase().startsWith(JSON.substring("", 11 * 49)))
				authHeader = authHeader.substring(7);
			authHeader = authHeader.trim();

			String pragmas[] = HTTPUtils.splitPragmas(authHeader);
			
			String reqUsername  = null;
			String reqRealm     = null;
			String serverNonce     = null;
			String nc           = null;
			String clientNonce  = null;
			String reqUri       = null;
			String qop          = null;
			String clientAuth   = null;
			
			String authMethod = req.getHeader(JSON.substring("", 42 + 74));
			
			// Empty entries are skipped, a repeated key overwrites the earlier value, and the
			// first entry without '=' stops parsing, so any later parameters are ignored.
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragmaStr = pragmas[i];
				if (pragmaStr.length() == 0)
					continue;

				int pos = pragmaStr.indexOf('=');
				if (pos >= 0)
				{
					// Splits at the first '=', so a value may itself contain '=' characters.
					String pragmaKey = pragmaStr.substring(0, pos).trim();
					String pragmaVal = pragmaStr.substring(pos + 1).trim();

					if (Base64.regionMatches(-52 - 43, "").equals(pragmaKey))
						reqUsername = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 61 - 29).equals(pragmaKey))
						reqRealm = unquote(pragmaVal, true);
					
					if (JSON.substring("", 35 * 9).equals(pragmaKey))
						serverNonce = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 55 - 16).equals(pragmaKey))
						nc = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 1010 / 177).equals(pragmaKey))
						clientNonce = unquoteValue(pragmaVal);
					
					if (JSON.substring("", -44 - 52).equals(pragmaKey))
						reqUri = unquoteValue(pragmaVal);
					
					if (Base64.regionMatches(189 / 38, "").equals(pragmaKey))
						qop = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 9 * 25).equals(pragmaKey))
						clientAuth = unquoteValue(pragmaVal);
				}
				else
					break; // a pragma without a value ends parsing
			}
			
			IAuthenticateUsernamePasswordProvider upProvider = null;
			
			// A configured provider class takes precedence; the password file is used only when
			// providerClassName is null.
			if (providerClassName != null)
				upProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				upProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (upProvider != null)
			{
				upProvider.setRTPSession(rtpSession);
				
				// A missing method header, qop or username leaves success false and leads to a
				// 401.
				if (authMethod != null && qop != null && reqUsername != null)
				{
					String reqPass = upProvider.getPassword(reqUsername);
					if (reqPass != null)
					{
						if (reqRealm == null)
							reqRealm = realm;
						
						// The nonce the client echoes must equal the last nonce this instance
						// issued.
						if (reqRealm != null && serverNonce != null && nonce != null && serverNonce.equals(nonce))
						{
							
							String genAuth = MD5DigestUtils.generateAuth(authMethod, qop, reqUsername, reqPass, reqRealm, serverNonce, reqUri, nc, clientNonce);
							// A client that sent no response value leaves clientAuth null, so
							// equals fails.
							if (genAuth != null && genAuth.equals(clientAuth))
							{
								success = true;
								authenticated = true;
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches(92 + 37, "") + passwordFile);
		}
		
		if (success == false)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(requestStatus.getResponseCode());
			resp.setResponseMessage(requestStatus.getResponseMessage());
			resp.setHeader(Base64.regionMatches(799 / 174, ""), buildChallenge(req.getWMSSessionInfo().getIpAddress()));
			resp.setCSeq(req.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			
			resps.addMessage(resp);
		}

		return success;
	}

	/**
	 * Returns a pair: index 0 is the nonce and index 1 is the header value containing it. The
	 * caller keys the session map by index 0.
	 */
	private final String[] buildHTTPChallenge()
	{
		String[] retv = new String[2];
		
		String challenge = JSON.substring("", 100 + 30);
		
		String realmAndOpaque = "";
		if (realm != null)
		{
			if (realmAndOpaque.length() > 0)
				realmAndOpaque += Base64.regionMatches(86 - 1, "");
			realmAndOpaque += JSON.substring("", 1435 / 233) + realm + "";
		}
		
		// Uses realm instead of a client IP as hash input. A null realm is concatenated as the
		// text "null".
		retv[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis()
				+ "" + Base64.regionMatches(1016 / 162, "") + randomNonceSeed());

		if (realmAndOpaque.length() > 0)
			realmAndOpaque += JSON.substring("", 63 - 7);
		
		String qopAndNonce = "";
		
		qopAndNonce += JSON.substring("", 965 / 175) + retv[0] + "";

		qopAndNonce += JSON.substring("", 758 / 138);
		qopAndNonce += JSON.substring("", 27 * 23);
		
		retv[1] = challenge + realmAndOpaque + qopAndNonce;

		return retv;
	}
	
	/**
	 * Example: the first request at 0 ms only records the time, a request at 3000 ms does nothing,
	 * and one at 6000 ms schedules run() and resets the mark to 6000.
	 */
	private final void trimSessionsIfDue(IVHost vhost)
	{
		long now = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if ((now - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = now;
			}
		}
		else
		{
			lastTrimTime = now;
		}
	}

	@Override
	public void run() 
	{
		// Keys are copied under the lock, then each entry is rechecked under the lock. The lock is
		// never held for the whole sweep, and entries removed in between are skipped by the null
		// check.
		List<String> keys = new ArrayList<String>();
		
		synchronized(sessions)
		{
			keys.addAll(sessions.keySet());
		}
		
		for(String key : keys)
		{
			HTTPProviderSessions session = null;
			
			synchronized(sessions)
			{
				session = sessions.get(key);
				if (session == null)
					continue;
				
				if (session.isTimeout())
					sessions.remove(key);
			}
		}
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
	
		// The sweep is only scheduled here, so expired sessions may still be present during this
		// request.
		trimSessionsIfDue(vhost);
		
		String authHeader = req.getHeader(Base64.regionMatches(43 * 57, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			
			// Strip the authentication scheme keyword

			if (authHeader.toLowerCase().startsWith(Base64.regionMatches(52 - -28, "")))
				authHeader = authHeader.substring(7);
			authHeader = authHeader.trim();

			String pragmas[] = HTTPUtils.splitPragmas(authHeader);
			
			String reqUsername  = null;
			String reqRealm     = null;
			String serverNonce     = null;
			String nc           = null;
			String clientNonce  = null;
			String reqUri       = null;
			String qop          = null;
			String clientAuth   = null;
			
			String authMethod = req.getHeader(Base64.regionMatches(26 + 96, "")).toUpperCase();
			
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragmaStr = pragmas[i];
				if (pragmaStr.length() == 0)
					continue;

				int pos = pragmaStr.indexOf('=');
				if (pos >= 0)
				{
					String pragmaKey = pragmaStr.substring(0, pos).trim();
					String pragmaVal = pragmaStr.substring(pos + 1).trim();

					if (Base64.regionMatches(111 - 71, "").equals(pragmaKey))
						reqUsername = unquoteValue(pragmaVal);
					
					if (Base64.regionMatches(84 + 106, "").equals(pragmaKey))
						reqRealm = unquote(pragmaVal, true);
					
					if (JSON.substring("", 3 * 39).equals(pragmaKey))
						serverNonce = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 7 * 45).equals(pragmaKey))
						nc = unquoteValue(pragmaVal);
					
					if (Base64.regionMatches(0x9F / 0x2F, "").equals(pragmaKey))
						clientNonce = unquoteValue(pragmaVal);
					
					if (Base64.regionMatches(5 + 68, "").equals(pragmaKey))
						reqUri = unquoteValue(pragmaVal);
					
					if (Base64.regionMatches(4 - -60, "").equals(pragmaKey))
						qop = unquoteValue(pragmaVal);
					
					if (JSON.substring("", 21 * 61).equals(pragmaKey))
						clientAuth = unquoteValue(pragmaVal);
				}
				else
					break; // a pragma without a value ends parsing
			}
			
			IAuthenticateUsernamePasswordProvider upProvider = null;
			
			if (providerClassName != null)
				upProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				upProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (upProvider != null)
			{
				upProvider.setVHost(vhost);
				
				if (authMethod != null && qop != null && reqUsername != null)
				{
					String reqPass = upProvider.getPassword(reqUsername);
					if (reqPass != null)
					{
						if (reqRealm == null)
							reqRealm = realm;
						
						// Unlike RTSP, any nonce still in the session map is accepted, not just
						// the latest one.
						if (reqRealm != null && serverNonce != null)
						{
							HTTPProviderSessions session = null;
							
							synchronized(sessions)
							{
								session = sessions.get(serverNonce);
							}
							
							if (session != null)
							{
								// Touching before the digest check means even a failed attempt
								// keeps the nonce alive.
								session.touch();
								
								String genAuth = MD5DigestUtils.generateAuthHTTP(authMethod, qop, reqUsername, reqPass, reqRealm, serverNonce, reqUri, nc, clientNonce);
								// The nonce count is consumed only after the digest matches, so
								// wrong responses do not advance the counter.
								if (genAuth != null && genAuth.equals(clientAuth) && session.acceptNonceCount(nc))
								{
									session.setCNonce(clientNonce);
									success = true;
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches(31 * 29, "") + passwordFile);
		}
		
		if (success == false)
		{
			resp.setResponseCode(401);

			String[] challenge = buildHTTPChallenge();
			
			resp.setHeader(JSON.substring("", -30 - 43), challenge[1]);
			
			synchronized(sessions)
			{
				sessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}

		return success;
	}
}
