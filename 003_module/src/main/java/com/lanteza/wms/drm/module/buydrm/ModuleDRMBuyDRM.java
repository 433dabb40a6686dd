/*
 * Supplies PlayReady key data to the Cupertino, Smooth Streaming and MPEG-DASH encryption
 * callbacks, for both VOD and live streams, by looking each stream name up in a BuyDRMKeyCache.
 * onAppStart must run before any callback, because it reads the application properties, builds the
 * cache and starts a daemon BuyDRMWorker. onAppStart also picks the key source: a pluggable
 * IBuyDRMStreamNameToKeyInfo class, or else a stream-name map file. Each callback checks its
 * protocol flag and isSetupGood, asks the cache for a response and switches on its status. Only
 * status 1 copies the key into the protocol's structure, notifies the IBuyDRMStreamActionNotify
 * listeners and registers a license on the stream. Statuses 3 and 5 can instead write random keys
 * when ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Application module that looks up PlayReady key information from BuyDRM and applies it to
 * Cupertino, Smooth Streaming and MPEG-DASH streams, both VOD and live.
 */
public class ModuleDRMBuyDRM extends ModuleBase {

    public static final String BUYDRM_SERVICEURL = "";
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";

	public static final String CR = "\n";
	
	/**
	 * These defaults are overridden in onAppStart by application properties. isSetupGood needs
	 * serviceUrl, userKey and serverKey all to be non-null.
	 */
	private String serviceUrl = JSON.substring("", -41 - 1);
	/**
	 * Stays null unless a property or setUserKey supplies it. While it is null, isSetupGood fails,
	 * so every streaming callback returns after a warning.
	 */
	private String userKey = null;
	private String serverKey = JSON.substring("", 17 - 38);
	/**
	 * Prepended to the hashed input in keyIdGenSharedSecret(appInstance, streamName), so changing
	 * it changes every key id derived there.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed prefix in onAppStart to form playReadyDrmKey.
	 */
	private String drmKeyPrefix = JSON.substring("", -25 - -46);
	
	private IApplicationInstance appInstance = null;
	/**
	 * Filled in onAppStart with the vhost, application and instance names. getEnvMap returns this
	 * live map, while copyEnvMap returns a detached copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no name-to-key class is configured and a map file name is given; otherwise it
	 * stays null.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor handed out by getLock; isServerAvailable waits on it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once in onAppStart, so setWorkInterval afterwards does not reach the
	 * running worker.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000; // 30 minutes
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, lookup statuses 3 and 5 get a random key with failLicenseURL instead of leaving
	 * the chunk's key data untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.substring("", 11 * 19);
	private int requestTimeout = 5000;
	private int readTimeout = 5000;
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license check passes, and used by keyIdGenRandom.
	 */
	private Random random = null;

	/**
	 * A HashSet, so registering the same listener instance twice keeps one entry; guarded by
	 * synchronizing on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean logKeyDetails = true;
	
	/**
	 * All three protocols start disabled; each callback returns at once unless its flag was turned
	 * on by a property.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
	
	/**
	 * Package-private key under which the PlayReady entry is stored in a CencInfo DRM map and
	 * searched by hasPlayReadyDrm. It is null until onAppStart sets it.
	 */
	String playReadyDrmKey = null;
	
	/**
	 * Protected so subclasses can read it; its value comes from a property in onAppStart.
	 */
	protected boolean matchedStreamsUseSameKey = false;
	
	/**
	 * Runs a license check against values held in MediaStreamBase.sinfo. If either check fails, or
	 * anything in the check throws, construction fails with a LicensingException, so no module
	 * instance exists without a passing check.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
        try
        {
            String n = (String) MediaStreamBase.sinfo.get("");
            BigInteger nNum = (BigInteger) MediaStreamBase.sinfo.get("");

            String decN = RTMPRequestAdapter.fS(nNum.toByteArray(), n);
            if (decN.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.substring("", 4 + 1))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            if (decN.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.substring("", 872 / 148))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
        }
        catch (Exception e)
        {
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        
        random = new SecureRandom();		
	}
	
	/**
	 * Every field the callbacks depend on is set here: appInstance, keyCache and playReadyDrmKey.
	 * Each property read falls back to the field's current value, so an absent property keeps the
	 * default shown in the field declarations.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.regionMatches(41 * 59, "")+appInstance.getContextStr() + "");
	    WMSProperties properties = appInstance.getProperties();
		serviceUrl = properties.getPropertyStr(JSON.substring("", 37 * 19), serviceUrl);
		userKey = properties.getPropertyStr(JSON.substring("", -36 - -54), userKey);
		serverKey = properties.getPropertyStr(Base64.regionMatches(269 / 59, ""), serverKey);
		debugLog = properties.getPropertyBoolean(Base64.regionMatches(11 + 30, ""), debugLog);
		logKeyDetails = properties.getPropertyBoolean(Base64.regionMatches(17 - -63, ""), logKeyDetails);
		pathDelimiter = properties.getPropertyStr(Base64.regionMatches(9 - 1, ""), pathDelimiter);
                nameDelimiter = properties.getPropertyStr(Base64.regionMatches(4 + 3, ""), nameDelimiter);
		workInterval = properties.getPropertyInt(JSON.substring("", 7 * 41), workInterval);
		cacheTimeout = properties.getPropertyInt(JSON.substring("", -48 - -50), cacheTimeout);
		matchedStreamsUseSameKey = properties.getPropertyBoolean(Base64.regionMatches(427 / 90, ""), matchedStreamsUseSameKey);
		ifFailFakeKey = properties.getPropertyBoolean(Base64.regionMatches(23 - -44, ""), ifFailFakeKey);
		failLicenseURL = properties.getPropertyStr(JSON.substring("", 1129 / 174), failLicenseURL);
		requestTimeout = properties.getPropertyInt(JSON.substring("", 738 / 124), requestTimeout);
		readTimeout = properties.getPropertyInt(JSON.substring("", 461 / 121), readTimeout);
		keyIdGenSharedSecret = properties.getPropertyStr(Base64.regionMatches(11 * 25, ""), keyIdGenSharedSecret);
		drmKeyPrefix = properties.getPropertyStr(JSON.substring("", 886 / 224), drmKeyPrefix);
		// Depends on drmKeyPrefix having been read on the line before; the result is the map key
		// used by applyCencKeyInfo and hasPlayReadyDrm.
		playReadyDrmKey = JSON.substring("", 599 / 90) + drmKeyPrefix;
		
		smoothStreamingEnabled = properties.getPropertyBoolean(Base64.regionMatches(213 / 39, ""), smoothStreamingEnabled);
		cupertinoEnabled = properties.getPropertyBoolean(Base64.regionMatches(68 + 2, ""), cupertinoEnabled);
		mpegDashEnabled = properties.getPropertyBoolean(Base64.regionMatches(907 / 228, ""), mpegDashEnabled);

		// Optional list of listener class names. Each entry is trimmed, empty entries are skipped,
		// and each remaining entry is instantiated through addActionListener(String).
		String ls = properties.getPropertyStr(JSON.substring("", 45 - -63), null);
		if (ls != null)
		{
			String[] lsA = ls.split("");
			for (int i = 0; i < lsA.length; i++)
			{
				String l = lsA[i].trim();
				if (l.length() > 0)
					addActionListener(l);
			}
		}		
		
        // Gives the shared map-file registry its name delimiter before the map file is loaded
        // further down.
        BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		if (userKey == null)
			getLogger().error(Base64.regionMatches(-36 - -56, ""));
                
        BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables available for expansion in the map-file path, filled from the vhost, its home
		// path, the application and the instance.
		Map<String, String> driReplaceMap = new HashMap<String, String>();
		driReplaceMap.put(JSON.substring("", 615 / 148), appInstance.getVHost().getName());
		driReplaceMap.put(Base64.regionMatches(-4 - 10, ""), appInstance.getVHost().getHomePath());
		driReplaceMap.put(JSON.substring("", 69 + 4), appInstance.getApplication().getName());
		driReplaceMap.put(JSON.substring("", 96 + 118), appInstance.getName());
		// A configured class name takes precedence: the map-file property is then never read and
		// streamMapFile stays null.
		String streamNameToKeyInfoClassName = properties.getPropertyStr(JSON.substring("", 51 - 16));
		if (streamNameToKeyInfoClassName != null)
		{
	    	try {
	    		Class<?> provClass = Class.forName(streamNameToKeyInfoClassName);
	    		if (provClass != null)
	    		{
	    			// Needs a public no-argument constructor. A class that is not an
	    			// IBuyDRMStreamNameToKeyInfo fails the cast, is logged below and leaves
	    			// streamNameToKeyInfo null, so isSetupGood then returns false.
	    			streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)provClass.newInstance();
	    			if (streamNameToKeyInfo != null)
	    				streamNameToKeyInfo.init(appInstance);
	    		}
	    		else
	    			getLogger().warn(Base64.regionMatches(54 - 3, "")+streamNameToKeyInfoClassName);
	    	} catch (Exception e) {
	    		getLogger().error(JSON.substring("", 42 - 54), e);
	    	}
		}
		else
		{

			// Defaults to an empty string, so a missing property follows the same path as an empty
			// one: a warning, and no map file.
			String groupMapFilename = properties.getPropertyStr(Base64.regionMatches(-38 - 28, ""), "");
	        if (groupMapFilename != null && !groupMapFilename.isEmpty())
	        {
	        	// Expands variables from driReplaceMap before the path becomes a File, so one
	        	// setting can point to a different file per vhost or application.
	        	groupMapFilename = SystemUtils.expandEnvironmentVariables(groupMapFilename, driReplaceMap);
		        streamMapFile = new File(groupMapFilename);
				if (debugLog)
					getLogger().info(JSON.substring("", 30 - -7)+streamMapFile.getAbsolutePath());
	        }
	        else
	        {
	        	getLogger().warn(Base64.regionMatches(-64 - 32, ""));
	        }
		}
		
		// Registers or loads the map file with the singleton before the cache is created, so the
		// first lookup can find it.
		if (streamMapFile != null)
		{
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		}
		
		// Two entries below both receive the instance name, under different keys.
		envMap.put(Base64.regionMatches(-8 - -10, ""), appInstance.getVHost().getName());
		envMap.put(Base64.regionMatches(38 - 28, ""), appInstance.getApplication().getName());
		envMap.put(Base64.regionMatches(19 - -50, ""), appInstance.getName());
		envMap.put(Base64.regionMatches(464 / 107, ""), appInstance.getName());
				
		// Cache and worker are built last, after all configuration is read. They receive this
		// module, from which they can read the settings through its getters.
		keyCache = new BuyDRMKeyCache(this);
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// Daemon thread, so it does not keep the JVM alive; onAppStop stops it explicitly.
		worker.setDaemon(true);
		worker.setName(Base64.regionMatches(-53 - -10, ""));
		worker.start();
	}

	/**
	 * Derives a deterministic 16-byte key id. It hashes the shared secret, vhost name, context
	 * string and stream name joined together, then copies the MD5 digest's 16 bytes. The same four
	 * inputs always yield the same id. A null secret is concatenated as the text "null", as Java
	 * string conversion does.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] md5Bytes = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);				
		byte[] keyIdBytes = new byte[16];
		System.arraycopy(md5Bytes, 0, keyIdBytes, 0, keyIdBytes.length);
		return keyIdBytes;
	}
	
	/**
	 * Unlike the hash-based variant, two calls for the same stream give unrelated ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// assign a random keyid each time
		byte[] keyIdBytes = new byte[16];
	 	random.nextBytes(keyIdBytes);
	 	return keyIdBytes;
	}
	
	/**
	 * Example: a map file is configured but userKey was never set, so the result is false.
	 * Likewise, with all three keys set but neither a map file nor a name-to-key class, the result
	 * is false.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null));
	}
	
	/**
	 * A shallow copy, so callers can add entries without touching envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> copyEnvMap = new HashMap<String, String>();
		copyEnvMap.putAll(envMap);
		return copyEnvMap;
	}
	
	/**
	 * Creates the PlayReadyKeyInfo on demand so the chunk always ends up with one. It marks the
	 * chunk with encryption method 101, then copies every key field from the response.
	 */
	private final void applyKeyInfo(CupertinoEncInfo chunkInfo, BuyDRMKeyCacheResponse resp)
	{
		PlayReadyKeyInfo playReadyKeyInfo = chunkInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			chunkInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		chunkInfo.setEncMethod(101);
		
		// apply buydrm resp to our protocol data
		playReadyKeyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());		
	}

	/**
	 * Same field copy as the Cupertino variant, but into a caller-supplied PlayReadyKeyInfo, which
	 * must not be null.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse resp)
	{
		playReadyKeyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());		
	}
	
	/**
	 * Fills the chunk with a random 16-byte key id, a 16-byte content key and an 8-byte checksum,
	 * with failLicenseURL as the license URL. WRMDSID and custom attributes are left as they were.
	 */
	protected void setFakeKey(CupertinoEncInfo chunkInfo)
	{			
		// assign a random keyid each time
		Random rand = new SecureRandom();
		byte[] keyIdBytes = new byte[16];
		byte[] contentKeyBytes = new byte[16];
		byte[] checksum = new byte[8];
	 	rand.nextBytes(keyIdBytes);
	 	rand.nextBytes(contentKeyBytes);
	 	rand.nextBytes(checksum);
	 	
	 	PlayReadyKeyInfo playReadyKeyInfo = chunkInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			chunkInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		chunkInfo.setEncMethod(101);		
		playReadyKeyInfo.setKeyId(keyIdBytes);
		playReadyKeyInfo.setContentKey(contentKeyBytes);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(this.failLicenseURL);
	}

	/**
	 * Same random key as above, written straight into an existing PlayReadyKeyInfo.
	 */
	protected void setFakeKey(PlayReadyKeyInfo info)
	{			
		// assign a random keyid each time
		Random rand = new SecureRandom();
		byte[] keyIdBytes = new byte[16];
		byte[] contentKeyBytes = new byte[16];
		byte[] checksum = new byte[8];
	 	rand.nextBytes(keyIdBytes);
	 	rand.nextBytes(contentKeyBytes);
	 	rand.nextBytes(checksum);
	 	
		info.setKeyId(keyIdBytes);
		info.setContentKey(contentKeyBytes);
		info.setChecksum(checksum);
		info.setLicenseURL(this.failLicenseURL);
	}

	
	// Cupertino Streaming

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo chunkInfo, long chunkDuration, int serial)
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.substring("", 37 * 61)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(5 * 63, ""));
			return;
		}
		
		// The session's properties are passed, but no CencInfo, since Cupertino key data lives in
		// chunkInfo.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), null, JSON.substring("", 51 + 67));
		if (resp == null)
		{
			getLogger().warn(JSON.substring("", 566 / 85)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(828 / 157, ""));
			return;
		}
		
		boolean applied = false;
		// Each of statuses 0 to 5 except 4 has its own branch; any other value, 4 included,
		// returns at once.
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(Base64.regionMatches(19 - 45, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", -28 - 8));
			break;
		case 1:
			if (debugLog)
				getLogger().info(Base64.regionMatches(24 - 28, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 287 / 70));			
			// The summary given to listeners, built from the response's key id string, content id,
			// media id and adaptive group.
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			// One info line with vhost, context, stream, session, key id, content id, media id and
			// adaptive group, written only while logKeyDetails is true.
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(Base64.regionMatches(19 - -21, ""));
				logLine.append(JSON.substring("", 610 / 174)+appInstance.getVHost().getName()+Base64.regionMatches(-58 - -52, ""));
				logLine.append(JSON.substring("", 112 - 83)+appInstance.getContextStr()+Base64.regionMatches(2 - -49, ""));
				logLine.append(Base64.regionMatches(785 / 119, "")+streamName+JSON.substring("", 55 * 47));
				logLine.append(JSON.substring("", 439 / 93)+httpSession.getSessionId()+Base64.regionMatches(-48 - -38, ""));
				logLine.append(JSON.substring("", 38 + 77)+buyDRMKeyInfo.getKeyId()+JSON.substring("", 68 + 43));
				logLine.append(Base64.regionMatches(525 / 137, "")+buyDRMKeyInfo.getContentId()+Base64.regionMatches(19 - 59, ""));
				logLine.append(Base64.regionMatches(43 * 3, "")+buyDRMKeyInfo.getMediaId()+Base64.regionMatches(25 * 39, ""));
				logLine.append(Base64.regionMatches(7 * 21, "")+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			// Listeners run before the key is applied. Their exceptions are swallowed inside the
			// notify method, so a failing listener cannot stop the chunk from getting its key.
			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			applyKeyInfo(chunkInfo, resp);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.regionMatches(584 / 121, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(27 - 60, ""));			
			break;
		// Statuses 3 and 5 log the response's status text. A fake key, if written, leaves applied
		// false, so no license is registered for it.
		case 3:
			getLogger().warn(JSON.substring("", 49 + 32)+appInstance.getContextStr()+""+streamName+JSON.substring("", 105 + 119)+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(chunkInfo);			
			break;
		case 5:
			getLogger().warn(JSON.substring("", 39 - -29)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(26 + 3, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(chunkInfo);			
			break;
		default:
			return;
		}
		
		// Only status 1 registers a license (count 10) on the session's stream, and only if the
		// session has a stream.
		if (applied)
		{
			IMediaStream mediaStream = httpSession.getStream();
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
			
		return;
	}

	// Smooth Streaming
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.substring("", 25 - 51)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(29 * 39, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, JSON.substring("", 39 * 5));
		if (resp == null)
		{
			getLogger().warn(JSON.substring("", 25 * 49)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(539 / 118, ""));
			return;
		}
		
		boolean applied = false;
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(JSON.substring("", 266 / 52)+appInstance.getContextStr()+""+streamName+JSON.substring("", 52 - 18));
			break;
		case 1:
			if (debugLog)
				getLogger().info(Base64.regionMatches(59 * 37, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-58 - 39, ""));			
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(JSON.substring("", 39 - 26));
				logLine.append(JSON.substring("", 108 - 7)+appInstance.getVHost().getName()+Base64.regionMatches(45 * 27, ""));
				logLine.append(Base64.regionMatches(106 - 11, "")+appInstance.getContextStr()+JSON.substring("", 733 / 107));
				logLine.append(JSON.substring("", 53 * 57)+streamName+Base64.regionMatches(767 / 233, ""));
				logLine.append(JSON.substring("", 63 * 53)+httpSession.getSessionId()+Base64.regionMatches(52 - 3, ""));
				logLine.append(JSON.substring("", -21 - 54)+buyDRMKeyInfo.getKeyId()+Base64.regionMatches(42 - 44, ""));
				logLine.append(Base64.regionMatches(59 - 30, "")+buyDRMKeyInfo.getContentId()+Base64.regionMatches(13 * 35, ""));
				logLine.append(JSON.substring("", 30 - -21)+buyDRMKeyInfo.getMediaId()+JSON.substring("", 675 / 101));
				logLine.append(JSON.substring("", 249 / 69)+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			applyKeyInfo(playReadyKeyInfo, resp);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.regionMatches(73 + 121, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 372 / 54));			
			break;
		case 3:
			getLogger().warn(JSON.substring("", 86 - 59)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(49 * 41, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);			
			break;
		case 5:
			getLogger().warn(Base64.regionMatches(671 / 164, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 109 + 28)+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);			
			break;
		default:
			return;
		}
		
		if (applied)
		{
			IMediaStream mediaStream = httpSession.getStream();
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
	}

	/**
	 * If the CencInfo has no key id yet, this PlayReady key also becomes the CENC key: algorithm
	 * 1, its content key, and its key id. Otherwise only the PlayReady DRM entry is added, and the
	 * existing key id and key stay unchanged.
	 */
	private final void applyCencKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready playReadyDRMInfo = new CencDRMInfoPlayready();
			playReadyDRMInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(playReadyDrmKey, playReadyDRMInfo);
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(playReadyKeyInfo.getContentKey());
			cencInfo.setKID(playReadyKeyInfo.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready playReadyDRMInfo = new CencDRMInfoPlayready();
			playReadyDRMInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(playReadyDrmKey, playReadyDRMInfo);
		}
	}
	
	/**
	 * A CencInfo whose key id is null is therefore reported as lacking PlayReady, even if its DRM
	 * map has the entry, and the callback goes on to add one.
	 */
	private final boolean hasPlayReadyDrm(CencInfo cencInfo)
	{
		boolean retval = false;
		// the DRM entries are only checked once the cenc header has a key id
		if (cencInfo.getKID() != null)
		{
			Iterator<String> keys = cencInfo.getDRMs().keySet().iterator();
			while(keys.hasNext())
			{
				String k = keys.next();
				if (k.equals(playReadyDrmKey))
				{
					retval = true;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Same flow as the other VOD callbacks, but it works on a CencInfo and skips the lookup
	 * entirely when PlayReady data is already present.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo chunkInfo, long chunkDuration)
	{
		if (!mpegDashEnabled)
			return;

		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches(116 + 107, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-41 - -13, ""));
			return;
		}
		
		// if we have playready we don't need to try to get it again
		if (hasPlayReadyDrm(chunkInfo))
		{
			return;
		}
		
		// This is the only lookup that passes the chunk's CencInfo to the cache.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), chunkInfo, JSON.substring("", 27 * 21));
		if (resp == null)
		{
			getLogger().warn(Base64.regionMatches(45 * 37, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(106 - 84, ""));
			return;
		}
		
		boolean applied = false;
		PlayReadyKeyInfo playReadyKeyInfo;
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(Base64.regionMatches(27 * 55, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 98 + 18));
			break;
		case 1:
			if (debugLog)
				getLogger().info(Base64.regionMatches(969 / 232, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 15 * 63));			
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(JSON.substring("", 13 * 49));
				logLine.append(JSON.substring("", 13 * 11)+appInstance.getVHost().getName()+Base64.regionMatches(99 + 91, ""));
				logLine.append(JSON.substring("", 568 / 157)+appInstance.getContextStr()+Base64.regionMatches(66 + 89, ""));
				logLine.append(Base64.regionMatches(116 + 26, "")+streamName+Base64.regionMatches(51 * 5, ""));
				logLine.append(JSON.substring("", 9 - -44)+httpSession.getSessionId()+Base64.regionMatches(57 * 9, ""));
				logLine.append(Base64.regionMatches(60 + 61, "")+buyDRMKeyInfo.getKeyId()+Base64.regionMatches(50 - 47, ""));
				logLine.append(Base64.regionMatches(55 * 17, "")+buyDRMKeyInfo.getContentId()+Base64.regionMatches(39 - -5, ""));
				logLine.append(Base64.regionMatches(21 * 35, "")+buyDRMKeyInfo.getMediaId()+JSON.substring("", 435 / 66));
				logLine.append(JSON.substring("", 49 + 86)+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
			// A fresh PlayReadyKeyInfo is built for each chunk and then attached to the CENC data
			// under playReadyDrmKey.
			playReadyKeyInfo = new PlayReadyKeyInfo();
			applyKeyInfo(playReadyKeyInfo, resp);
			applyCencKeyInfo(playReadyKeyInfo, chunkInfo);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.regionMatches(-45 - -12, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 1267 / 220));
			break;
		case 3:
			getLogger().warn(Base64.regionMatches(-65 - -33, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 23 * 43)+resp.getStatusStr());			
			if (ifFailFakeKey)
			{
				// The fake key goes through applyCencKeyInfo as well, so with no existing key id
				// it becomes the chunk's CENC content key.
				playReadyKeyInfo = new PlayReadyKeyInfo();
				setFakeKey(playReadyKeyInfo);
				applyCencKeyInfo(playReadyKeyInfo, chunkInfo);					
			}
			break;
		case 5:
			getLogger().warn(Base64.regionMatches(35 * 11, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(567 / 106, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
			{
				playReadyKeyInfo = new PlayReadyKeyInfo();
				setFakeKey(playReadyKeyInfo);
				applyCencKeyInfo(playReadyKeyInfo, chunkInfo);					
			}
			break;
		// Here an unknown status falls through to the license step instead of returning; applied
		// is still false, so nothing more happens.
		default:
			break;
		}
		
		if (applied)
		{
			IMediaStream mediaStream = httpSession.getStream();
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
		
		return;		
	}
	
	// Cupertino Streaming

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo chunkInfo, long chunkTime, int serial)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches(429 / 73, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 229 / 62));
			return;
		}
		
		// The session argument is null for live chunks; the cache keys the lookup on the stream
		// name.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.regionMatches(-47 - -34, ""));
		if (resp == null)
		{
			getLogger().warn(Base64.regionMatches(36 + 82, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 274 / 57));
			return;
		}
		
		boolean applied = false;
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(JSON.substring("", 1509 / 223)+appInstance.getContextStr()+""+streamName+JSON.substring("", 230 / 47));
			break;
		case 1:
			if (debugLog)
				getLogger().info(Base64.regionMatches(-38 - 51, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(38 - -52, ""));			
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(JSON.substring("", 59 * 45));
				logLine.append(Base64.regionMatches(37 * 3, "")+appInstance.getVHost().getName()+JSON.substring("", 40 - 16));
				logLine.append(Base64.regionMatches(-48 - -42, "")+appInstance.getContextStr()+JSON.substring("", 60 + 43));
				logLine.append(JSON.substring("", 40 - 54)+streamName+Base64.regionMatches(112 / 33, ""));
				logLine.append(Base64.regionMatches(-61 - -2, "")+buyDRMKeyInfo.getKeyId()+Base64.regionMatches(104 + 14, ""));
				logLine.append(JSON.substring("", -30 - 24)+buyDRMKeyInfo.getContentId()+Base64.regionMatches(31 * 13, ""));
				logLine.append(JSON.substring("", -20 - 42)+buyDRMKeyInfo.getMediaId()+JSON.substring("", 94 - 80));
				logLine.append(JSON.substring("", 21 * 57)+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			applyKeyInfo(chunkInfo, resp);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(JSON.substring("", 32 - -27)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-52 - 31, ""));			
			break;
		case 3:
			getLogger().warn(Base64.regionMatches(57 - 5, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(48 + 38, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(chunkInfo);			
			break;
		case 5:
			getLogger().warn(JSON.substring("", 52 - 13)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(388 / 90, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(chunkInfo);			
			break;
		default:
			return;
		}
		
		if (applied)
		{
			// Looked up by name because there is no session. A name with no published stream skips
			// the license, which uses count 9 for live.
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
			
		return;
	}

	/**
	 * The appInstance parameter shadows the field here, so the lookup, the log lines and the
	 * stream search all use the caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.substring("", 53 * 29)+appInstance.getContextStr()+""+streamName+JSON.substring("", 6 + 43));
			return;
		}
		
		// Smooth Streaming live passes neither properties nor a CencInfo to the cache.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, null, null, Base64.regionMatches(27 * 59, ""));
		if (resp == null)
		{
			getLogger().warn(JSON.substring("", 97 + 69)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(62 - -37, ""));
			return;
		}
		
		boolean applied = false;
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(Base64.regionMatches(329 / 60, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 701 / 183));
			break;
		case 1:
			if (debugLog)
				getLogger().info(JSON.substring("", 41 * 15)+appInstance.getContextStr()+""+streamName+JSON.substring("", 37 * 49));			
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(JSON.substring("", -56 - 7));
				logLine.append(Base64.regionMatches(55 * 9, "")+appInstance.getVHost().getName()+JSON.substring("", 55 * 13));
				logLine.append(JSON.substring("", 51 * 25)+appInstance.getContextStr()+Base64.regionMatches(7 * 7, ""));
				logLine.append(Base64.regionMatches(15 + 42, "")+streamName+JSON.substring("", 623 / 113));
				logLine.append(Base64.regionMatches(-25 + 105, "")+buyDRMKeyInfo.getKeyId()+JSON.substring("", 112 + 71));
				logLine.append(JSON.substring("", 730 / 239)+buyDRMKeyInfo.getContentId()+Base64.regionMatches(11 * 61, ""));
				logLine.append(JSON.substring("", 104 - 52)+buyDRMKeyInfo.getMediaId()+JSON.substring("", 11 * 59));
				logLine.append(JSON.substring("", 17 * 47)+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			applyKeyInfo(playReadyKeyInfo, resp);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(JSON.substring("", 55 - 44)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(19 * 59, ""));			
			break;
		case 3:
			getLogger().warn(Base64.regionMatches(30 - 11, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 538 / 114)+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);			
			break;
		case 5:
			getLogger().warn(Base64.regionMatches(106 + 81, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(39 - -32, "")+resp.getStatusStr());			
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);			
			break;
		default:
			return;
		}
		
		if (applied)
		{
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
			
		return;
	}

	/**
	 * Live counterpart of the DASH VOD callback. Unlike the VOD path, it passes no CencInfo to the
	 * lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo chunkInfo, long chunkTime)
	{
		if (!mpegDashEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.substring("", 122 + 36)+appInstance.getContextStr()+""+streamName+JSON.substring("", 22 + 25));
			return;
		}

		// if we have playready we don't need to try to get it again
		if (hasPlayReadyDrm(chunkInfo))
		{
			return;
		}
		
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.substring("", -58 - -11));
		if (resp == null)
		{
			getLogger().warn(JSON.substring("", 48 - -61)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(49 * 41, ""));
			return;
		}
		
		boolean applied = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		switch (resp.getStatus())
		{
		case 0:
			getLogger().warn(JSON.substring("", 888 / 156)+appInstance.getContextStr()+""+streamName+JSON.substring("", 77 + 108));
			break;
		case 1:
			if (debugLog)
				getLogger().info(JSON.substring("", 11 * 13)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(57 - 23, ""));			
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
			if (logKeyDetails)
			{
				StringBuffer logLine = new StringBuffer();
				logLine.append(Base64.regionMatches(-31 - 30, ""));
				logLine.append(Base64.regionMatches(92 - 37, "")+appInstance.getVHost().getName()+JSON.substring("", 446 / 118));
				logLine.append(Base64.regionMatches(41 + 89, "")+appInstance.getContextStr()+Base64.regionMatches(57 + 22, ""));
				logLine.append(JSON.substring("", 49 + 61)+streamName+JSON.substring("", 73 + 66));
				logLine.append(Base64.regionMatches(61 * 39, "")+buyDRMKeyInfo.getKeyId()+JSON.substring("", 1497 / 229));
				logLine.append(JSON.substring("", 774 / 127)+buyDRMKeyInfo.getContentId()+JSON.substring("", 1334 / 214));
				logLine.append(Base64.regionMatches(276 / 60, "")+buyDRMKeyInfo.getMediaId()+Base64.regionMatches(23 * 37, ""));
				logLine.append(Base64.regionMatches(44 - 19, "")+buyDRMKeyInfo.getAdaptiveGroup()+"");
				logLine.append("");
				getLogger().info(logLine.toString());
			}
			notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
			playReadyKeyInfo = new PlayReadyKeyInfo();
			applyKeyInfo(playReadyKeyInfo, resp);
			applyCencKeyInfo(playReadyKeyInfo, chunkInfo);
			applied = true;
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.regionMatches(390 / 96, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", 27 * 23));			
			break;
		case 3:
			getLogger().warn(Base64.regionMatches(-44 - 9, "")+appInstance.getContextStr()+""+streamName+JSON.substring("", -25 - -1)+resp.getStatusStr());			
			if (ifFailFakeKey)
			{
				playReadyKeyInfo = new PlayReadyKeyInfo();
				setFakeKey(playReadyKeyInfo);
				applyCencKeyInfo(playReadyKeyInfo, chunkInfo);					
			}
			break;
		case 5:
			getLogger().warn(JSON.substring("", -21 - 1)+appInstance.getContextStr()+""+streamName+JSON.substring("", 45 * 29)+resp.getStatusStr());			
			if (ifFailFakeKey)
			{
				playReadyKeyInfo = new PlayReadyKeyInfo();
				setFakeKey(playReadyKeyInfo);
				applyCencKeyInfo(playReadyKeyInfo, chunkInfo);					
			}
			break;
		default:
			return;
		}
		
		if (applied)
		{
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
			
		return;
	}
	
	/**
	 * Trims the key cache. keyCache is null before onAppStart, so calling this earlier throws a
	 * NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Drops every cached key, so the next chunk of each stream triggers a new lookup.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and clears the reference, so a second stop does nothing. The key cache is
	 * left as it is.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Returns true once the shared lock is free, so it blocks while another thread holds the
	 * monitor from getLock.
	 */
	public boolean isServerAvailable()
	{
		boolean retval = false;
		synchronized(lock)
		{
			retval = true;
		}
		return retval;
		
		
	}
	
	/**
	 * Exposes the monitor that isServerAvailable waits on.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String wrmServiceUrl)
	{
		this.serviceUrl = wrmServiceUrl;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String wrmServerKey)
	{
		this.serverKey = wrmServerKey;
	}
        
        public String getKeyIdGenSharedSecret()
        {
                return keyIdGenSharedSecret;
        }

        /**
         * Changes the ids produced by later calls to keyIdGenSharedSecret(appInstance,
         * streamName); ids already produced are not affected.
         */
        public void setKeyIdGenSharedSecret(String wrmKeyIdGenSharedSecret)
        {
                this.keyIdGenSharedSecret = wrmKeyIdGenSharedSecret;
        }
	
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	
        public void setPathDelimiter(String pathDelimiter)
        {
                this.pathDelimiter = pathDelimiter;
        }
	
        public String getNameDelimiter()
        {
                return nameDelimiter;
        }

        /**
         * Updates only this field. BuyDRMStreamNameMapFiles received its delimiter in onAppStart,
         * and this call does not pass the new one on.
         */
        public void setNameDelimiter(String nameDelimiter)
        {
                this.nameDelimiter = nameDelimiter;
        }
        
	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * Has no effect on a worker already started, which kept the value given to it in onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	/**
	 * Read on every failed lookup, so the change applies to the next chunk.
	 */
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	/**
	 * Returns the live map; changes made by callers are seen by everything else that reads it.
	 * copyEnvMap gives a detached copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String wrmUserKey)
	{
		this.userKey = wrmUserKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * A non-null provider satisfies isSetupGood's map-or-provider condition. Unlike onAppStart,
	 * this does not call its init method.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	/**
	 * Stores only the value; whether an existing cache sees it depends on how the cache reads it.
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads and instantiates the named class reflectively and registers it. A missing class, a
	 * missing no-argument constructor or a wrong type is logged as an error rather than thrown.
	 */
	public void addActionListener(String classAndPackageName)
	{
    	try {
    		Class<?> actionClass = Class.forName(classAndPackageName);
    		if (actionClass != null)
    		{
    			IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify)actionClass.newInstance();
    			if (actionListener != null)
    				addActionListener(actionListener);
    		}
    		else
    			getLogger().warn(JSON.substring("", 1086 / 235)+appInstance.getContextStr()+JSON.substring("", 826 / 192)+classAndPackageName);
    	} catch (Exception e) {
    		getLogger().error(Base64.regionMatches(104 + 36, "")+appInstance.getContextStr()+Base64.regionMatches(67 - 8, "")+classAndPackageName+" ", e);
    	}
		
	}

	/**
	 * Registering an instance already in the set has no effect.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * Takes effect for notifications that start after this call, because running notifications
	 * iterate a snapshot.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}

	/**
	 * Copies the listeners under the set's lock and calls them after releasing it. A listener can
	 * then add or remove listeners without a ConcurrentModificationException, and a slow listener
	 * does not block registration. Exceptions are swallowed per listener, so one failure skips no
	 * others. Call order follows HashSet iteration and is unspecified.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}

	/**
	 * Same snapshot-then-call pattern, invoking the Cupertino VOD callback on each listener.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}

	/**
	 * Same snapshot-then-call pattern, invoking the DASH VOD callback; it runs before the key is
	 * written into the chunk's CENC data.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}

	/**
	 * Live variant: listeners receive the stream name, since live chunks have no HTTP session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}


	/**
	 * Same live pattern, invoking the Cupertino live callback with the stream name.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}

	/**
	 * Same live pattern, invoking the DASH live callback before the chunk's CencInfo is updated.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}

		Iterator<IBuyDRMStreamActionNotify> i = listeners.iterator(); 
		while (i.hasNext())
		{
			try {
				i.next().onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
			} catch (Exception e) { }
		}
	}

}
