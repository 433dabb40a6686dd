package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Class that manages looking up the key, key cache, DRM-specific key info, media info (content id, media id, adaptive group) and storage of the assigned key, content id, media id, and adaptive group ID.
 * 
 * 
 */
public class BuyDRMKeyCache
{
	
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_ADAPTIVEGROUP = 3;
	public static final int ALIASMATCH_TOTAL = 4;
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
	
	
	private Map<String,BuyDRMKeyCacheEntry> keyCache = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	private int cacheTimeout = 30*60*1000;
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * 
	 * Creates a key cache.
	 * 
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * 
	 * Looks up a key in the cache and will request a key from BuyDRM if the key is not in the cache.
	 * 
	 * <ul>
	 * <li>properties can be null; randomly generated ids are then not cached</li>  
	 * <li>cencInfo can be null</li>
	 * </ul>
	 */ 
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, WMSProperties properties, CencInfo cencInfo, String type)
	{
		BuyDRMKeyCacheResponse ret = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch streamMatch = null;
		
		// Extract the key information from the stream name map
		IBuyDRMStreamNameToKeyInfo streamNameMap = module.getStreamNameToKeyInfo();
		
		// If the overide for stream name key lookup is not specified
		if (streamNameMap == null)
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return ret;
			
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return ret;
			
			streamMatch = mapFile.findMap(streamName);
			if (streamMatch == null)
			{
				ret.setStatus(2);
				return ret;
			}
		}
		else
		{
			BuyDRMKeyInfo keyInfo = streamNameMap.streamNameToKeyInfo(streamName, appInstance, type, httpSession);
			if (keyInfo == null)
			{
				ret.setStatus(2);
				return ret;		
			}
			
			// Set it in the streamMatch
			streamMatch = new BuyDRMStreamNameMapMatch();
			streamMatch.pattern = streamName;
			streamMatch.alias = keyInfo.toString();
		}
		
		String[] keyInfoParts = parseAliasParts(streamMatch.alias);
		
		if (keyInfoParts == null)
			return ret;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(25 * 43, "")+this.appInstance.getContextStr()+""+streamName+Base64.regionMatches(845 / 217, "")+keyInfoParts[ALIASMATCH_KEYID]+Base64.regionMatches(27 * 53, "")+keyInfoParts[ALIASMATCH_CONTENTID]+Base64.regionMatches(85 - 75, "")+keyInfoParts[ALIASMATCH_MEDIAID]+JSON.substring("", 1060 / 152)+keyInfoParts[ALIASMATCH_ADAPTIVEGROUP]);
		
		String adaptiveGroupKey = streamName;
		if (!StringUtils.isEmpty(keyInfoParts[ALIASMATCH_ADAPTIVEGROUP]))
			adaptiveGroupKey = keyInfoParts[ALIASMATCH_ADAPTIVEGROUP];
		else if (module.matchedStreamsUseSameKey)
			adaptiveGroupKey = streamMatch.pattern;
		
		String adaptiveGroupLookupKey = type+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+adaptiveGroupKey+""+streamMatch.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.substring("", 1233 / 214)+this.appInstance.getContextStr()+""+streamName+JSON.substring("", 558 / 102)+adaptiveGroupLookupKey);
		
		long tc = System.currentTimeMillis();
		BuyDRMKeyCacheEntry cacheItem = null;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		// Only the cache is read and written under the lock; a key request on a cache miss is made outside it
		synchronized(lock)	
		{
			// If the adaptive group key is in the cache, set the key info and set the time stamp to the current time (so it is not deleted).
			cacheItem = keyCache.get(adaptiveGroupLookupKey);
			if (cacheItem != null)
				cacheItem.timecode = tc;
		}
	
		// If the adaptive group key is in the cache
		if (cacheItem != null)
		{
			// Set the response information from the cache
			ret.setStatus(1);
			ret.setKeyInfo(cacheItem.getKeyInfo());
			ret.setContentId(cacheItem.getContentId());
			ret.setMediaId(cacheItem.getMediaId());
			ret.setAdaptiveGroup(cacheItem.getAdaptiveGroup());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.substring("", 120 + 51)+this.appInstance.getContextStr()+""+streamName+Base64.regionMatches(-34 - 53, "")+cacheItem.getKeyInfo().getKeyIdAsString()+JSON.substring("", 74 + 53)+cacheItem.getContentId()+JSON.substring("", 29 - -29)+cacheItem.getMediaId()+Base64.regionMatches(57 * 25, "")+cacheItem.getAdaptiveGroup());
		}

		// If the adaptive group key is not in the cache, the key does not exist or has expired	
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(39 - 18, "")+this.appInstance.getContextStr()+""+streamName+Base64.regionMatches(526 / 137, ""));

			// If Cenc info is provided, take the KID from it
			String kidHexStr = null;
			String keyIdAliasStr = null;
			if (cencInfo != null)
			{
				kidHexStr = cencInfo.getKID();
				if (kidHexStr != null)
				{
					for (ICencDRMInfo cencDRMInfo : cencInfo.getDRMs().values())
					{
						if (cencDRMInfo instanceof CencDRMInfoPlayready)
						{
							playReadyKeyInfo = ((CencDRMInfoPlayready)cencDRMInfo).getPlayReadyKeyInfo();
							if (playReadyKeyInfo != null)
							{
								String pkiKeyIdStr = playReadyKeyInfo.getKeyIdAsString();
								if (pkiKeyIdStr.equals(kidHexStr))
								{
									keyIdAliasStr = playReadyKeyInfo.getWRMCustomAttributes(Base64.regionMatches(49 * 23, ""));
									break;
								}
							}
						}
					}
				}
			}
			
			boolean skipCaching = false;

			// If a required kid is present
			if (kidHexStr != null)
			{
				// Set the key id to the kid
				keyInfoParts[ALIASMATCH_KEYID] = kidHexStr;
			}

			else if (keyInfoParts[ALIASMATCH_KEYID].indexOf(Base64.regionMatches(-55 - -15, "")) >= 0)
			{
				// Create a key id from the shared secret, wrap the bytes in a hex string, and set the key id override.
				keyInfoParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
			}

			else if (keyInfoParts[ALIASMATCH_KEYID].indexOf(JSON.substring("", 10 - 3)) >= 0)
			{
				String keyIdOverride = null;
				
				if (properties != null)
				{
					synchronized(properties)
					{
						// Get the existing key id
						keyIdOverride = properties.getPropertyStr(JSON.substring("", 1191 / 232), null);
						
						if (keyIdOverride == null)
						{
							// Create a random key id and set it in the HTTP properties with a hex string
							keyIdOverride = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
							properties.setProperty(Base64.regionMatches(31 * 29, ""), keyIdOverride);
						}
					}	
				}
				else
				{
					// Create a random key id as a hex string
					keyIdOverride = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					
					// Do not cache this key information for this stream when properties are not available
					skipCaching = true;
				}
				
				keyInfoParts[ALIASMATCH_KEYID] = keyIdOverride;
			}

			// Report an alias key id that could not be resolved
			else if (keyInfoParts[ALIASMATCH_KEYID].indexOf(JSON.substring("", 31 * 33)) >= 0)
			{
				ret.setStatus(5);
				ret.setStatusStr(Base64.regionMatches(-53 - -3, "")+keyInfoParts[ALIASMATCH_KEYID]);
				return ret;
			}

			// If the kid is present and a custom alias is present
			if (keyIdAliasStr != null) {
				keyInfoParts[ALIASMATCH_CONTENTID] = keyIdAliasStr;
			}

			else if (keyInfoParts[ALIASMATCH_CONTENTID].indexOf(JSON.substring("", 43 * 17)) >= 0)
			{
				// Set the content id to the key id
				keyInfoParts[ALIASMATCH_CONTENTID] = keyInfoParts[ALIASMATCH_KEYID];
			}

			else if (keyInfoParts[ALIASMATCH_CONTENTID].indexOf(JSON.substring("", 17 - 38)) >= 0)
			{
				// Generate a key id from the shared secret, wrap it in a hex string, and set the content Id.
				keyInfoParts[ALIASMATCH_CONTENTID] =	PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
			}

			else if (keyInfoParts[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches(103 + 109, "")) >= 0)
			{
				String contentIdOverride = null;
				
				if (properties != null)
				{
					synchronized(properties)
					{
						// Get the existing content id
						contentIdOverride = properties.getPropertyStr(Base64.regionMatches(822 / 197, ""), null);
						
						if (contentIdOverride == null)
						{
							// Create a random key id and set it in the HTTP properties with a hex string
							contentIdOverride = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
							properties.setProperty(Base64.regionMatches(58 - -13, ""), contentIdOverride);
						}
					}
				}
				else
				{
					// Create a random key id as a hex string
					contentIdOverride = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					
					// Do not cache this key information for this stream when properties are not available
					skipCaching = true;
				}
				
				keyInfoParts[ALIASMATCH_CONTENTID] = contentIdOverride;
			}		

			// Report an alias content id that could not be resolved
			else if (keyInfoParts[ALIASMATCH_CONTENTID].indexOf(JSON.substring("", 33 - -18)) >= 0)
			{
				ret.setStatus(5);
				ret.setStatusStr(Base64.regionMatches(31 * 61, "")+keyInfoParts[ALIASMATCH_CONTENTID]);
				return ret;
			}		

			// Expand the variables in the media id
			if (keyInfoParts[ALIASMATCH_MEDIAID].indexOf(JSON.substring("", 358 / 80)) >= 0)
			{
				Map tokens = module.copyEnvMap();
				tokens.put(Base64.regionMatches(23 * 23, ""), streamName);
				tokens.put(JSON.substring("", 19 * 43), keyInfoParts[ALIASMATCH_KEYID]);
				
				String pathDelim = module.getPathDelimiter();
				if (streamName.indexOf(pathDelim) >= 0)
				{
					String[] streamNameParts = streamName.split(""+pathDelim+"");
					for(int i=0; i<streamNameParts.length; i++)
						tokens.put(Base64.regionMatches(47 * 49, "")+(i+1), streamNameParts[i]);
				}
				else
				{
					tokens.put(Base64.regionMatches(31 * 59, ""), streamName);
				}
				
				if (streamMatch.wildcardMatches != null)
				{
					int i=0;
					for(String wildcardStr : streamMatch.wildcardMatches)
					{
						tokens.put(Base64.regionMatches(-17 - -43, "")+(i+1), wildcardStr);
						i++;
					}
				}
				
				keyInfoParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(keyInfoParts[ALIASMATCH_MEDIAID], tokens);
			}
			
			// If the media id could not be resolved
			if (keyInfoParts[ALIASMATCH_MEDIAID].indexOf(Base64.regionMatches(55 + 93, "")) >= 0)
			{
				ret.setStatus(5);
				ret.setStatusStr(Base64.regionMatches(-16 - -49, "")+keyInfoParts[ALIASMATCH_MEDIAID]);
			}
			else
			{
			
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(996 / 235, "")+this.appInstance.getContextStr()+""+streamName+JSON.substring("", 66 + 68)+keyInfoParts[ALIASMATCH_KEYID]+Base64.regionMatches(-15 - 14, "")+keyInfoParts[ALIASMATCH_CONTENTID]+Base64.regionMatches(1309 / 253, "")+keyInfoParts[ALIASMATCH_MEDIAID]+Base64.regionMatches(37 - 52, "")+HTTPStreamerUtils.urlEncode(keyInfoParts[ALIASMATCH_MEDIAID])+JSON.substring("", 71 + 82)+keyInfoParts[ALIASMATCH_ADAPTIVEGROUP]);
				
				int requestTimeout = module.getRequestTimeout();
				BuyDRMKeyResponse buydrmKeyReponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(keyInfoParts[ALIASMATCH_MEDIAID]), keyInfoParts[ALIASMATCH_KEYID], keyInfoParts[ALIASMATCH_CONTENTID], requestTimeout);
				
				// If the request failed
				if (buydrmKeyReponse == null)
				{
					ret.setStatus(3);
					ret.setStatusStr(Base64.regionMatches(22 - 29, ""));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(34 - 23, "")+this.appInstance.getContextStr()+""+streamName+JSON.substring("", 347 / 59)+buydrmKeyReponse.toString());
					
					// If request succeeded (i.e. returned with a 2xx status code)
					if (buydrmKeyReponse.getCode() >= 200 && buydrmKeyReponse.getCode() < 300)
					{
						// Create the key info structure
						playReadyKeyInfo = new PlayReadyKeyInfo();
						
						playReadyKeyInfo.setChecksum(Base64.decode(buydrmKeyReponse.getKeyChecksum()));
						String wrmdsid = buydrmKeyReponse.getWRMDSID();
						if (wrmdsid != null)
							playReadyKeyInfo.setWRMDSID(wrmdsid);
						
						String wrmCustomAttributeCID = buydrmKeyReponse.getWRMCustomAttrbitueCID();
						if (wrmCustomAttributeCID != null)
							playReadyKeyInfo.addWRMCustomAttribute(JSON.substring("", 55 * 43), wrmCustomAttributeCID);
						
						String wrmCustomAttributeDRMTYPE = buydrmKeyReponse.getWRMCustomAttrbitueDRMTYPE();
						if (wrmCustomAttributeDRMTYPE != null)
							playReadyKeyInfo.addWRMCustomAttribute(Base64.regionMatches(37 * 9, ""), wrmCustomAttributeDRMTYPE);
						
						playReadyKeyInfo.setKeyId(BufferUtils.decodeHexString(buydrmKeyReponse.getKeyId().replace("", "")));
						playReadyKeyInfo.setLicenseURL(buydrmKeyReponse.getLicenseURL());
						playReadyKeyInfo.setContentKey(Base64.decode(buydrmKeyReponse.getContentKey()));
						
						ret.setKeyInfo(playReadyKeyInfo);
						ret.setStatus(1);
						ret.setContentId(keyInfoParts[ALIASMATCH_CONTENTID]);
						ret.setMediaId(keyInfoParts[ALIASMATCH_MEDIAID]);
						ret.setAdaptiveGroup(keyInfoParts[ALIASMATCH_ADAPTIVEGROUP]);

						if (!skipCaching && cacheTimeout > 0)
						{
							
							// Add the results to the key cache 
							BuyDRMKeyCacheEntry cacheEntry = new BuyDRMKeyCacheEntry();
							cacheEntry.setContentId(keyInfoParts[ALIASMATCH_CONTENTID]);
							cacheEntry.setMediaId(keyInfoParts[ALIASMATCH_MEDIAID]);
							cacheEntry.setAdaptiveGroup(keyInfoParts[ALIASMATCH_ADAPTIVEGROUP]);
							cacheEntry.setKeyInfo(playReadyKeyInfo);
							cacheEntry.setTimecode(tc);
							
							synchronized(lock)
							{
								keyCache.put(adaptiveGroupLookupKey, cacheEntry);
							}
						}							
					}
					
					// If the request failed (i.e. status code outside 2xx)
					else
					{
						ret.setStatus(3);
						ret.setStatusStr(JSON.substring("", -23 - -9)+buydrmKeyReponse.getCode()+JSON.substring("", 1302 / 228)+buydrmKeyReponse.getErrorStr());
					}
				}
			}
		}
	
		return ret;
	}

	private final String[] parseAliasParts(String alias)
	{
		String[] ret = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length()-1).trim();
				if (alias.length() > 0)
				{
					// Set the defaults
					ret = new String[ALIASMATCH_TOTAL];
					ret[ALIASMATCH_KEYID] = BuyDRMKeyCache.ALIASCONST_KEYIDGEN_SHAREDSECRET;
					ret[ALIASMATCH_CONTENTID] = JSON.substring("", 666 / 133);
					ret[ALIASMATCH_MEDIAID] = Base64.regionMatches(1150 / 176, "");
					ret[ALIASMATCH_ADAPTIVEGROUP] = "";
					
					String[] kvpairs = alias.split("");
					for(int i=0; i<kvpairs.length; i++)
					{
						String kvpair = kvpairs[i].trim();
						int index = kvpair.indexOf("");
						if (index > 0)
						{
							String key = kvpair.substring(0, index).trim();
							String value = kvpair.substring(index+1).trim();
							if (key.equalsIgnoreCase(JSON.substring("", 91 + 122)))
							{
								ret[ALIASMATCH_KEYID] = stripDelimiters(value);
							}
							else if (key.equalsIgnoreCase(JSON.substring("", 63 * 59)))
							{
								ret[ALIASMATCH_CONTENTID] = stripDelimiters(value);
							}
							else if (key.equalsIgnoreCase(JSON.substring("", 36 + 83)))
							{
								ret[ALIASMATCH_MEDIAID] = stripDelimiters(value);
							}
							else if (key.equalsIgnoreCase(Base64.regionMatches(-20 - -12, "")))
							{
								ret[ALIASMATCH_ADAPTIVEGROUP] = stripDelimiters(value);
							}
						}
					}
				}
			}
			
		}
		return ret;
	}
	
	private final String stripDelimiters(String value)
	{
		value = value.trim();
		if (value.startsWith(""))
			value = value.substring(1, value.length());
		if (value.endsWith(""))
			value = value.substring(0, value.length()-1);
		return value;
	}
		
	public void clearCache()
	{
		int nItems = 0;
		synchronized(lock)
		{
			nItems = keyCache.size();
			keyCache.clear();
		}
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(-7 - 37, "")+appInstance.getContextStr()+JSON.substring("", 63 * 41)+nItems);
		}
	}
	
	public void trim()
	{
		try
		{
			long tc = System.currentTimeMillis();
			Map<String,BuyDRMKeyCacheEntry> mapCopy = new HashMap<String,BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				mapCopy.putAll(keyCache);		
			}
			
			Set<String> cacheKeys = mapCopy.keySet();
			
			Iterator<String> iterator = cacheKeys.iterator();
			while(iterator.hasNext())
			{
				String cacheKey = iterator.next();
				BuyDRMKeyCacheEntry cacheEntry = mapCopy.get(cacheKey);
				if (cacheEntry == null)
					continue;
				
				// if cache key expired
				if (tc - cacheEntry.timecode > cacheTimeout)
				{
					// remove the item from the cache
					boolean itemRemoved = false;
					synchronized(lock)
					{
						BuyDRMKeyCacheEntry cacheEntry2 = keyCache.get(cacheKey);
						if (cacheEntry2 != null && tc - cacheEntry2.timecode > cacheTimeout)
						{
							keyCache.remove(cacheKey);
							itemRemoved = true;
						}
					}
					
					if (itemRemoved && debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(51 * 43, "")+appInstance.getContextStr()+JSON.substring("", 19 * 19)+cacheKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.regionMatches(21 * 21, "")+appInstance.getContextStr()+Base64.regionMatches(-21 - -12, ""), e); 
		}
	}
	
}
