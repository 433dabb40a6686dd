/*
 * getInstance keeps one manager per vhost name in a static map. Token definitions are loaded only
 * when that manager is first created, so later changes to the properties are not seen. Three maps
 * hold the runtime state: tokenList by token id, clientTokens from a client id to the token id it
 * registered with, and sessions by session id. unregisterClient links the first two by dropping
 * the client's token from tokenList.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * The secure tokens of one vhost.
 *
 * One-time tokens (HTTPSecureTokens, ModuleSecureToken2): the token list maps a token id to its token;
 * a token whose client has disconnected is dropped. The token definitions are read from the vhost's
 * properties, one group of three per definition name:
 *   secureTokenDef.[name].sharedSecret   the secret the token id is encrypted with (required)
 *   secureTokenDef.[name].doKill         disconnect the first client when the token is reused
 *   secureTokenDef.[name].doNotify       tell the first client when the token is reused
 *
 * Hashed tokens (ModuleCoreSecurity): the session map keeps the token that validated a session (an
 * HTTP streamer session, an RTSP session or an RTMP client id) until the session ends.
 */
public class SecureTokenManager
{
	public static final String DEF_PREFIX = "secureTokenDef.";
	public static final String DEF_SHAREDSECRET = ".sharedSecret";
	public static final String DEF_DOKILL = ".doKill";
	public static final String DEF_DONOTIFY = ".doNotify";

	/**
	 * Keyed by vhost name. Nothing here removes an entry, so a manager lives as long as the class.
	 */
	private static Map<String, SecureTokenManager> instances = new HashMap<String, SecureTokenManager>();

	/**
	 * tokenList is a synchronized map because callers get it directly. clientTokens and sessions
	 * are guarded by locking on themselves inside this class's methods.
	 */
	private Map<String, SecureToken> tokenList = Collections.synchronizedMap(new HashMap<String, SecureToken>());
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<Integer, String> clientTokens = new HashMap<Integer, String>();
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized(instances)
		{
			SecureTokenManager manager = instances.get(vhost.getName());
			if (manager == null)
			{
				manager = new SecureTokenManager();
				manager.loadSecureTokenDefs(vhost.getProperties());
				instances.put(vhost.getName(), manager);
			}
			return manager;
		}
	}

	private final void loadSecureTokenDefs(WMSProperties props)
	{
		if (props == null)
			return;

		// Walks a copy of the keys and picks those shaped secureTokenDef.[name].sharedSecret. For
		// example, secureTokenDef.live.sharedSecret gives the name live, and
		// secureTokenDef.live.doKill and secureTokenDef.live.doNotify are then read, each false
		// when absent.
		for (Object keyObj : props.keySet().toArray())
		{
			String key = keyObj.toString();
			if (!key.startsWith(DEF_PREFIX) || !key.endsWith(DEF_SHAREDSECRET))
				continue;

			String name = key.substring(DEF_PREFIX.length(), key.length() - DEF_SHAREDSECRET.length());
			// The key secureTokenDef..sharedSecret yields an empty name and is skipped.
			if (name.length() == 0)
				continue;

			SecureTokenDef def = new SecureTokenDef(name, props.getPropertyStr(key));
			def.setDoKill(props.getPropertyBoolean(DEF_PREFIX + name + DEF_DOKILL, false));
			def.setDoNotify(props.getPropertyBoolean(DEF_PREFIX + name + DEF_DONOTIFY, false));
			secureTokenDefs.put(name, def);
		}
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * A second registration for the same client id replaces the earlier token id in the map.
	 */
	public void registerClient(IClient client, SecureToken token)
	{
		synchronized(clientTokens)
		{
			clientTokens.put(Integer.valueOf(client.getClientId()), token.getId());
		}
	}

	public void unregisterClient(IClient client)
	{
		String tokenId = null;
		synchronized(clientTokens)
		{
			tokenId = clientTokens.remove(Integer.valueOf(client.getClientId()));
		}
		// A token leaves tokenList only if its client was registered; unregistering an unknown
		// client does nothing.
		if (tokenId != null)
			tokenList.remove(tokenId);
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		synchronized(sessions)
		{
			sessions.put(sessionId, secureToken);
		}
	}

	public void removeSession(String sessionId)
	{
		synchronized(sessions)
		{
			sessions.remove(sessionId);
		}
	}
}
