/*
 * Fetches a PlayReady key from a remote key service and hands it to Smooth Streaming sessions.
 * Construction first runs a licensing check. onAppStart then reads configuration in init and makes
 * one eager fetch through getPlayReadyLicense. The VOD and live callbacks read the cached key
 * under lock, retry the fetch once if none is cached, and copy the result into the caller's
 * PlayReadyKeyInfo. If no key can be had and ifFailFakeKey is set, they fill in random key
 * material instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * DRM integration module that requests PlayReady keys from a key service.
 */
public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.regionMatches(53 * 37, "");
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.regionMatches(5 * 3, "");
	/**
	 * Passed unchanged to EZDRMUtils.keyRequest as its timeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two fetch attempts, whether or not the earlier attempt
	 * succeeded.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and swaps of playReadyKeyInfo and the throttle check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	/**
	 * The last fully validated key. It stays null until a fetch succeeds and is replaced only by a
	 * complete new one.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no fetch has been attempted yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;

	public ModuleDRMEZDRM() throws LicensingException
	{
		// Decodes a value held in MediaStreamBase.sinfo and requires two composed substrings in
		// it. Construction fails with LicensingException if either is absent or if any step
		// throws.
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String decoded = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (decoded.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.substring("", 163 / 32))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (decoded.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.substring("", 49 * 49))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.substring("", 804 / 118) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		
		// Configuration must be loaded before the fetch, because getPlayReadyLicense reads the
		// credentials and service URL from the fields.
		init(appInstance);
		
		// The fetch is eager, so a key can already be cached before the first stream asks for one.
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// Each property falls back to the field's current value. A key left out of the
		// configuration keeps the default or an earlier setting.
		serviceUrl = props.getPropertyStr(Base64.regionMatches(-40 - 33, ""), serviceUrl);
		username = props.getPropertyStr(Base64.regionMatches(63 * 25, ""), username);
		password = props.getPropertyStr(JSON.substring("", 44 - 40), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.regionMatches(1025 / 237, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.substring("", 8 + 62), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.substring("", -26 - -55), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.substring("", 57 * 9), retryTimeout);
		debugLog = props.getPropertyBoolean(JSON.substring("", 869 / 159), debugLog);
		
		// Only a warning is logged here. getPlayReadyLicense later skips the request while either
		// credential or the URL is null.
		if (username == null || password == null)
			getLogger().warn(Base64.regionMatches(214 / 43, "") + appInstance.getContextStr() + Base64.regionMatches(4 + 122, ""));			

		if (serviceUrl == null)
			getLogger().warn(JSON.substring("", 10 - 42) + appInstance.getContextStr() + JSON.substring("", 55 * 17));			
		
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized(lock)
			{
				// For example, with the last attempt at 10000 ms and now at 13000 ms, elapsed is
				// 3000 and below the 5000 default, so the method returns. At 15000 ms it proceeds.
				long elapsed = currentTime - lastKeyRequestTimecode;
				if (lastKeyRequestTimecode >= 0 && elapsed < retryTimeout)
					return;
			}
			
			// The attempt time is stamped before the request is made, so failed attempts are
			// throttled as well.
			lastKeyRequestTimecode = currentTime;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse krr = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				
				// Each check below logs a warning and returns early, leaving any earlier cached
				// key in place. A key is cached only when every field is present and decodes.
				if (krr == null)
				{
					if (debugLog)
						getLogger().warn(Base64.regionMatches(778 / 169, "") + appInstance.getContextStr() + Base64.regionMatches(-16 - 61, ""));			
					return;
				}
				
				if (krr.contentKey == null)
				{
					getLogger().warn(Base64.regionMatches(-34 - 51, "") + appInstance.getContextStr() + JSON.substring("", -54 - -44));			
					return;
				}
				
				byte[] contentKey = Base64.decode(krr.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(JSON.substring("", -1 - -44) + appInstance.getContextStr() + JSON.substring("", 41 + 116));			
					return;					
				}

				if (krr.keyId == null)
				{
					getLogger().warn(Base64.regionMatches(9 * 51, "") + appInstance.getContextStr() + Base64.regionMatches(55 * 35, ""));			
					return;
				}
				
				byte[] keyID = BufferUtils.decodeHexString(krr.keyId.replace("", ""));
				if (keyID == null)
				{
					getLogger().warn(JSON.substring("", 283 / 76) + appInstance.getContextStr() + JSON.substring("", 48 + 93));			
					return;					
				}

				if (krr.keyChecksum == null)
				{
					getLogger().warn(Base64.regionMatches(35 * 55, "") + appInstance.getContextStr() + JSON.substring("", -6 - 30));			
					return;
				}
				
				byte[] checkSum = Base64.decode(krr.keyChecksum);
				if (checkSum == null)
				{
					getLogger().warn(Base64.regionMatches(15 * 59, "") + appInstance.getContextStr() + JSON.substring("", 812 / 141));			
					return;					
				}

				if (krr.licenseURL == null)
				{
					getLogger().warn(JSON.substring("", 12 + 19) + appInstance.getContextStr() + JSON.substring("", 55 * 61));			
					return;
				}
					
				// The new key is built fully before it is published, so readers under lock never
				// see a partly filled key.
				PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
				newKeyInfo.setKeyId(keyID);
				newKeyInfo.setContentKey(contentKey);
				newKeyInfo.setChecksum(checkSum);
				newKeyInfo.setLicenseURL(krr.licenseURL);

				synchronized(lock)
				{
					playReadyKeyInfo = newKeyInfo;
				}
				
				if (debugLog)
					getLogger().info(JSON.substring("", 13 - -47) + appInstance.getContextStr() + JSON.substring("", 948 / 205) + username + Base64.regionMatches(81 + 1, "") + newKeyInfo.getKeyIdAsString());
				System.out.println(newKeyInfo.toString());
			}
			else
			{
				if (debugLog)
					getLogger().warn(JSON.substring("", 47 - -62) + appInstance.getContextStr() + Base64.regionMatches(1364 / 254, ""));			
				
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed. Callers learn of a failure only through
			// playReadyKeyInfo still being null or old.
			getLogger().warn(JSON.substring("", 7 * 21) + appInstance.getContextStr() + JSON.substring("", 97 - 92), e);			
		}
	}
	
	/**
	 * Fills keyInfo with fresh random values from SecureRandom: a 16-byte key ID, a 16-byte
	 * content key and an 8-byte checksum. The license URL is set to failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] keyID = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];
		
		random.nextBytes(keyID);
		random.nextBytes(contentKey);
		random.nextBytes(checkSum);
		
		keyInfo.setKeyId(keyID);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checkSum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies all four key fields from src into dst, which is the caller-owned object the streaming
	 * callbacks fill as their output.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();

		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			PlayReadyKeyInfo newKeyInfo = null;
			boolean fakeKey = true;

			// The cached key is read as a snapshot under lock, so a concurrent swap cannot mix
			// fields of two keys.
			synchronized(lock)
			{
				newKeyInfo = playReadyKeyInfo;
			}
			
			if (newKeyInfo == null)
			{
				// Makes one synchronous fetch attempt. Within retryTimeout of the last attempt it
				// returns at once and the key may stay null.
				getPlayReadyLicense();
				synchronized(lock)
				{
					newKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (newKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.substring("", 613 / 152) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-27 - -49, "") + newKeyInfo.getKeyIdAsString());
				
				transferKey(newKeyInfo, keyInfo);
				fakeKey = false;
			}
			
			// Without ifFailFakeKey, keyInfo is left exactly as the caller passed it.
			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(JSON.substring("", 4 - -36) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 34 + 105) + ifFailFakeKey);
				if (ifFailFakeKey)
                    setFakeKey(keyInfo);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged with the stream name and not rethrown.
			getLogger().warn(Base64.regionMatches(57 * 11, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(291 / 56, ""), e);
		}
	}

	/**
	 * Works like the VOD callback, except that the stream is looked up by name in the
	 * application's streams and a different value is passed to addLicense.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			PlayReadyKeyInfo newKeyInfo = null;
			boolean fakeKey = true;

			synchronized(lock)
			{
				newKeyInfo = playReadyKeyInfo;
			}
			
			// The same single fetch attempt and throttle rule apply as in the VOD path.
			if (newKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					newKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (newKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.substring("", 33 * 61) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 25 * 43) + newKeyInfo.getKeyIdAsString());

				transferKey(newKeyInfo, keyInfo);
				fakeKey = false;
			}
			
			// A random key is written only when ifFailFakeKey is true. Otherwise keyInfo is left
			// as the caller passed it.
			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.regionMatches(865 / 188, "") + appInstance.getContextStr() + "" + streamName + JSON.substring("", -42 - 39) + ifFailFakeKey);
				if (ifFailFakeKey) 
					setFakeKey(keyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.substring("", 20 - -20) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(41 * 33, ""), e);
		}
	}
}
