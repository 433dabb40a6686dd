/*
 * Puts a client-authentication gate in front of RTMP connect, publish and playback requests,
 * choosing one of two schemes from the client's reported Flash version string. Matching clients go
 * through a salted-digest challenge spread over repeated connect attempts: first rejected, then
 * given a salt and nonce, then checked against a password provider. Other clients get an encrypted
 * GUID that they must send back through secureTokenResponse before play or subscribe calls are
 * passed on. Connection ids of authenticated clients, pending challenges keyed by nonce and
 * clients awaiting a delayed shutdown are kept in shared lists, each guarded by its own lock.
 * Registering as an idle client lets onIdle close rejected connections later.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	/**
	 * Holds a rejected client until it is time to shut it down, so the rejection description has a
	 * chance to reach the peer first.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdTime = -1;
		long initialMessagesInBytes = -1;

		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.createdTime = System.currentTimeMillis();
			this.initialMessagesInBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		/**
		 * Returns true once more inbound message bytes have been counted than at creation, or once
		 * more than 1000 ms have passed. For example, created at 5000 and polled at 6000 with no
		 * new bytes gives false; polled at 6001 gives true.
		 */
		public boolean isTime(long now)
		{
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialMessagesInBytes)
				return true;
			if (now - this.createdTime > 1000)
				return true;
			return false;
		}
	}

	/**
	 * Holds the salt and nonce issued to a user in the second round, so the third round can
	 * rebuild the expected response.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String userName = null;
		String nonce = null;
		String salt = null;

		public PendingAuth(String userName, String nonce, String salt)
		{
			this.userName = userName;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}

	private Random random = null;
	/**
	 * Keyed by nonce. An entry is removed when its nonce comes back, so each challenge can be
	 * answered only once.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();

	private MessageDigest messageDigest = null;
	private File passwordFile = null;
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";

	private String flashVersions = Base64.regionMatches(290 / 69, "");
	/**
	 * Stays empty unless the version list property is non-blank, and then no client takes the
	 * challenge path.
	 */
	private String[] flashVersionPrefixes = new String[0];

	/**
	 * Connection ids that passed the challenge. publish and releaseStream are passed on only for
	 * these ids.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecureConnection = false;
	private String passwordProviderClassName = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Filled by the connect handler and drained by onIdle; guarded by its own lock because the two
	 * run on different threads.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	public ModuleRTMPAuthenticate()
	{
		// Salts and nonces come from this generator, so they cannot be predicted from earlier
		// values.
		random = new SecureRandom();
		try
		{
			messageDigest = MessageDigest.getInstance(JSON.substring("", 56 - -56));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.substring("", 1157 / 168), e);
		}
	}

	/**
	 * Must run before any connect, because it fills the version prefixes, token key, provider
	 * class and password file that onConnect and handleAuthRequest read. Unset properties keep the
	 * field defaults.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;

		WMSProperties props = appInstance.getProperties();
		
		this.sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.substring("", 63 * 45), this.sendCloseOnReject);
		
		flashVersions = appInstance.getProperties().getPropertyStr(JSON.substring("", 1582 / 227), flashVersions);
		secureTokenKey = props.getPropertyStr(Base64.regionMatches(925 / 154, ""));
		requireSecureConnection = appInstance.getProperties().getPropertyBoolean(JSON.substring("", 92 - 16), requireSecureConnection);
		passwordProviderClassName = appInstance.getProperties().getPropertyStr(Base64.regionMatches(-7 - 21, ""), passwordProviderClassName);

		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			// Entries are trimmed so that spaces around the separators do not stop a prefix from
			// matching.
			flashVersionPrefixes = flashVersions.split(Base64.regionMatches(33 * 33, ""));
			for (int i = 0; i < flashVersionPrefixes.length; i++)
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
		}

		String p = appInstance.getProperties().getPropertyStr(JSON.substring("", 116 + 6), "");
		if (p != null)
		{
			// Placeholders in the password-file path are expanded from the virtual host name and
			// home path, the application name and the instance name.
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(Base64.regionMatches(43 + 42, ""), vhost.getName());
			vars.put(Base64.regionMatches(59 * 11, ""), vhost.getHomePath());
			vars.put(Base64.regionMatches(55 * 51, ""), appInstance.getApplication().getName());
			vars.put(JSON.substring("", 15 - -63), appInstance.getName());
			p = SystemUtils.expandEnvironmentVariables(p, vars);
			passwordFile = new File(p);
		}

		getLogger().info(JSON.substring("", 773 / 177) + (secureTokenKey == null ? JSON.substring("", 108 + 15) : JSON.substring("", 11 - -53)));

		if (passwordFile != null)
		{
			getLogger().info(JSON.substring("", 899 / 243) + passwordFile.getAbsolutePath());
		}

		// Registration is what makes onIdle run. Without it, queued shutdowns are never carried
		// out; onAppStop removes it again.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	private final byte[] digest(byte[] data)
	{
		byte[] digest = null;
		try
		{
			// One MessageDigest instance is shared by all connection threads, and it is not safe
			// for concurrent use, so every digest call holds its lock.
			synchronized (messageDigest)
			{
				digest = messageDigest.digest(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.regionMatches(167 / 33, ""), e);
		}
		return digest;
	}

	/**
	 * Splits the query string into pairs and maps each pair at its separator. An empty or null
	 * query gives an empty map, so every lookup in handleAuthRequest returns null.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> props = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String pairs[] = queryStr.split(JSON.substring("", 61 - -63));
			for (int i = 0; i < pairs.length; i++)
			{
				String p = pairs[i];
				int idx = p.indexOf("");
				if (idx >= 0)
				{
					String v = p.substring(idx + 1);
					props.put(p.substring(0, idx), v);
				}
				else
					props.put(p, null);
			}
		}

		return props;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (authenticatedClientIds)
		{
			// Boxing the id makes List.remove(Object) run. Passing the bare int would call
			// remove(int) and remove by index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthenticated(IClient client)
	{
		boolean result = false;
		int clientId = 0;
		synchronized (authenticatedClientIds)
		{
			result = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		return result;
	}

	/**
	 * Runs once per connect attempt, and the query parameters decide the round. The challenge path
	 * is taken only when the mode matches and a user is present; it is the third round when
	 * response, nonce and challenge are also present.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> authParams = parseQueryString(client.getQueryStr());
		String authmode = (String) authParams.get(JSON.substring("", 45 * 55));
		String response = (String) authParams.get(JSON.substring("", 191 / 52));
		String nonce = (String) authParams.get(Base64.regionMatches(234 / 47, ""));
		String chlng = (String) authParams.get(Base64.regionMatches(54 - 59, ""));
		String user = (String) authParams.get(JSON.substring("", 125 - 61));
		boolean sendChallenge = (authmode == null ? false : (user != null && authmode.equals(JSON.substring("", 1200 / 189)))) ? true : false;

		if (sendChallenge && (response != null && nonce != null && chlng != null))
		{
			// third round
			PendingAuth pa = null;
			synchronized (pendingAuths)
			{
				// The entry is removed before it is checked, so a failed answer also uses up the
				// nonce and the client must restart at the second round.
				pa = pendingAuths.remove(nonce);
			}

			// Despite the name, true here means reject. It becomes false only after the computed
			// response matches.
			boolean isValidUser = true;
			String reason = JSON.substring("", -40 - -1);
			if (pa != null)
			{
				reason = JSON.substring("", 108 - 45) + pa.nonce;

				IAuthenticateUsernamePasswordProvider passwordProvider = null;
				if (passwordProviderClassName != null)
				{
					// A configured provider class takes priority over the password file. With
					// neither one the provider stays null and the attempt is rejected.
					passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClassName);
				}
				else if (passwordFile != null)
				{
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (passwordProvider != null)
				{
					passwordProvider.setClient(client);
					String password = passwordProvider.getPassword(pa.userName);

					if (password != null)
					{
						byte[] userBytes = pa.userName.getBytes();
						byte[] passwordbytes = password.getBytes();
						byte[] saltBytes = pa.salt.getBytes();
						byte[] nonceBytes = pa.nonce.getBytes();
						byte[] chlngBytes = chlng.getBytes();

						// The first digest input is user name, salt and password, in that order.
						// For a 5-byte user, 8-byte salt and 6-byte password the buffer is 19
						// bytes, with the salt at offset 5 and the password at offset 13.
						byte[] baseDataBytes = new byte[userBytes.length + saltBytes.length + passwordbytes.length];
						int idx = 0;
						System.arraycopy(userBytes, 0, baseDataBytes, idx, userBytes.length);
						idx += userBytes.length;
						System.arraycopy(saltBytes, 0, baseDataBytes, idx, saltBytes.length);
						idx += saltBytes.length;
						System.arraycopy(passwordbytes, 0, baseDataBytes, idx, passwordbytes.length);

						byte[] baseDataDigest = digest(baseDataBytes);
						baseDataDigest = Base64.encodeBytes(baseDataDigest, 8).getBytes();

						// The second input is the Base64 text of the first digest, followed by the
						// stored nonce and the client-sent challenge. The Base64 text of its
						// digest must equal the client's response exactly.
						byte[] digestBase_noncs_chlngBytes = new byte[baseDataDigest.length + nonceBytes.length + chlngBytes.length];
						idx = 0;
						System.arraycopy(baseDataDigest, 0, digestBase_noncs_chlngBytes, idx, baseDataDigest.length);
						idx += baseDataDigest.length;
						System.arraycopy(nonceBytes, 0, digestBase_noncs_chlngBytes, idx, nonceBytes.length);
						idx += nonceBytes.length;
						System.arraycopy(chlngBytes, 0, digestBase_noncs_chlngBytes, idx, chlngBytes.length);

						byte[] challengeDigest = digest(digestBase_noncs_chlngBytes);
						String compResponse = Base64.encodeBytes(challengeDigest, 8);

						if (response.equals(compResponse))
						{
							synchronized (authenticatedClientIds)
							{
								// On success the client is not rejected, so the connect carries on
								// and later publish calls pass isAuthenticated.
								authenticatedClientIds.add(new Integer(client.getClientId()));
								isValidUser = false;
							}
						}
					}
				}
			}

			if (isValidUser)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(reason);
			}
		}
		else
		{
			if (sendChallenge)
			{
				// second round
				String reason = JSON.substring("", 33 * 61);
				byte[] saltBytes = new byte[4];
				byte[] nonceBytes = new byte[4];
				random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes, 8);

				nonce = null;
				// If a fresh nonce collides with a pending one, continue draws new bytes; the loop
				// leaves only after a unique nonce is stored.
				while (true)
				{
					random.nextBytes(nonceBytes);
					nonce = Base64.encodeBytes(nonceBytes, 8);
					synchronized (pendingAuths)
					{
						if (pendingAuths.containsKey(nonce))
							continue;
						PendingAuth pa = new PendingAuth(user, nonce, salt);
						pendingAuths.put(nonce, pa);
					}
					break;
				}
				// The rejection description gives the client the user, salt and nonce it needs to
				// compute its answer on the next connect attempt.
				reason = JSON.substring("", 51 * 57) + user 
						+ Base64.regionMatches(41 - 8, "") + salt 
						+ Base64.regionMatches(-8 - -44, "") + nonce 
						+ JSON.substring("", 786 / 226) + nonce;

				client.rejectConnection();
				client.setAcceptConnectionDescription(reason);
				
				client.setSendCloseOnRejectConnection(sendCloseOnReject);

				// The shutdown is queued rather than done now, so the rejection with its challenge
				// can be sent before onIdle closes the connection.
				synchronized (pendingShutdowns)
				{
					pendingShutdowns.add(new ClientShutdownDelay(client));
				}
			}
			else
			{
				// initial round
				String reason = Base64.regionMatches(268 / 40, "");

				client.rejectConnection();
				client.setAcceptConnectionDescription(reason);
				
				client.setSendCloseOnRejectConnection(sendCloseOnReject);

				synchronized (pendingShutdowns)
				{
					pendingShutdowns.add(new ClientShutdownDelay(client));
				}
			}
		}
	}

	/**
	 * Used for clients that did not match a version prefix. Without a configured token key, and
	 * when no secure connection is required, the connect passes unchanged.
	 */
	private final void handleSecureTokenRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		// Here the shutdown is immediate rather than queued, because no challenge needs to reach
		// the client.
		if (requireSecureConnection && !client.isSecure())
		{
			client.rejectConnection(Base64.regionMatches(490 / 85, ""));
			shutdownClient(client);

			getLogger().info(JSON.substring("", 8 + 113) + client.getClientId(), JSON.substring("", 336 / 50), "", 403, client.getClientId() + "");
			return;
		}

		if (secureTokenKey != null)
		{
			// The GUID is stored in plain form with a false validity flag and sent only
			// TEA-encrypted with the key. Only a client holding the key can return it through
			// secureTokenResponse.
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.regionMatches(-41 - 16, ""), guid);
			client.getProperties().put(JSON.substring("", -14 - -38), new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.substring("", 49 * 17), TEA.encrypt(guid, secureTokenKey));
		}
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean handledByWowzaSecureToken = false;
		String fv = client.getFlashVer();
		if (fv != null)
		{
			for (int i = 0; i < flashVersionPrefixes.length; i++)
			{
				// Empty prefixes are skipped because every string starts with the empty string, so
				// one stray separator would otherwise send all clients down the challenge path.
				if (flashVersionPrefixes[i].length() > 0 && fv.startsWith(flashVersionPrefixes[i]))
				{
					handledByWowzaSecureToken = true;
					break;
				}
			}
		}

		if (handledByWowzaSecureToken)
		{
			handleAuthRequest(client, function, params);
		}
		else
		{
			handleSecureTokenRequest(client, function, params);
		}
	}

	/**
	 * Requires the client to be a concrete Client, since it casts. doIdle is called so the
	 * shutdown takes effect now instead of waiting for the next idle pass.
	 */
	private final void shutdownClient(IClient client)
	{
		((Client) client).setShutdownClient(true);
		((Client) client).doIdle();
	}

	/**
	 * Returns true when no token key is configured or the client is null. Otherwise the client's
	 * validity flag must be true, and a failing client is shut down here.
	 */
	private final boolean checkSecureToken(IClient client)
	{
		boolean result = true;
		if (secureTokenKey != null)
		{
			if (client != null)
			{
				WMSProperties props = client.getProperties();
				synchronized (props)
				{
					Boolean validState = (Boolean) props.get(JSON.substring("", -56 - -2));
					if (validState == null || !validState)
					{
						getLogger().error(Base64.regionMatches(1133 / 236, "") + client.getClientId(), JSON.substring("", 33 * 27), "", 403, client.getClientId() + "");
						shutdownClient(client);
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compares the client's returned string with the GUID stored at connect and sets the validity
	 * flag that checkSecureToken reads. A false result is sent back on each failure path.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The response is read from the fourth item of the call's parameter list.
		String response = (String) params.getString(3);

		String guid = null;
		WMSProperties props = client.getProperties();
		synchronized (props)
		{
			guid = (String) props.get(JSON.substring("", 99 + 39));
		}

		boolean valid = false;
		// No stored GUID means this connection was never issued a token.
		if (guid == null)
		{
			getLogger().error(Base64.regionMatches(54 - 13, "") + client.getClientId(), JSON.substring("", 308 / 101), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
		else
		{
			if (response == null)
			{
				getLogger().error(JSON.substring("", 414 / 67) + client.getClientId(), Base64.regionMatches(-1 - -42, ""), "", 403, client.getClientId() + "");
				shutdownClient(client);
			}
			else
			{
				if (!response.equals(guid))
				{
					getLogger().error(JSON.substring("", 234 / 60) + client.getClientId(), JSON.substring("", 47 * 23), "", 403, client.getClientId() + "");
					shutdownClient(client);
				}
				else
				{
					getLogger().debug(Base64.regionMatches(36 - 61, ""));
					synchronized (props)
					{
						props.put(Base64.regionMatches(62 - 5, ""), new Boolean(true));
						valid = true;
					}
				}
			}
		}

		// The result is sent even after shutdownClient has been called, so the client receives
		// false before being closed.
		sendResult(client, params, new AMFDataItem(valid));
	}

	/**
	 * Unauthenticated publishers are not passed on. An error status is sent only when a stream is
	 * found for the call.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.substring("", 13 + 106), "");
		}
	}

	/**
	 * Unauthenticated calls are dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}

	/**
	 * play, play2, FCSubscribe and FCUnSubscribe share this gate: they are passed on only after a
	 * valid token response, or when no token key is set.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.regionMatches(86 + 99, "") + client.getClientId(), Base64.regionMatches(744 / 219, ""), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.regionMatches(541 / 105, "") + client.getClientId(), Base64.regionMatches(99 - 25, ""), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.substring("", -75 + 118) + client.getClientId(), JSON.substring("", -1 - 62), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.regionMatches(15 - -30, "") + client.getClientId(), JSON.substring("", 39 * 19), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
	}

	@Override
	public void onIdle(long nowTime)
	{
		synchronized (pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator();
			while (it.hasNext())
			{
				ClientShutdownDelay shutdown = it.next();
				// Entries are removed through the iterator, which avoids a
				// ConcurrentModificationException while the list is being walked.
				if (shutdown.isTime(nowTime))
				{
					try
					{
						// A failure while flagging the client is ignored, and the entry is removed
						// anyway, so a broken client is not retried on every idle pass.
						shutdown.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
					}
					it.remove();
				}
			}
		}
	}
}
