/*
 * Holds one stream's Common Encryption state: algorithm, IV, key and key ID (or lists of them for
 * rotation), an optional repeater block, and a map of named ICencDRMInfo objects. loadFromKeyFile
 * fills it from the stream's key file and hands DRM-specific entries to the PlayReady, VCAS and
 * Widevine classes. During streaming, updateKey is called with frame numbers to pick the active
 * key, either from the loaded lists or by generating and caching keys through a DRM that supports
 * key generation. Each key change is pushed to every registered DRM through updateKeyInfo.
 * serialize and deserialize convert the whole state, DRM objects included, to and from a versioned
 * byte layout.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The current key, its Base64 text and the current KID always describe one active key; the
 * rotation code swaps all three together and then notifies the DRMs.
 */
public class CencInfo implements IEncryptionInfo
{
	// algorithm ids
	public static final int ALGORITHMID_NONE = 0x0000;
	/**
	 * Values stored in algorithm, written as a 4-byte integer by serializeTo.
	 */
	public static final int ALGORITHMID_CTR = 0x0001;
	public static final int ALGORITHMID_CBC = 0x0002;

	// algorithms
	private int algorithm = ALGORITHMID_NONE;
	/**
	 * Derived from algorithm by setAlgorithm; empty for ALGORITHMID_NONE and for unknown ids.
	 */
	private String algorithmString = "";

	// iv info
	private byte[] ivBytes = null;
	
	// repeated packet encryption info
	private byte[] encRepeaterBytes = null;
	
	// encryption key
	private String encKeyString = null;
	/**
	 * Kept in step with encKeyString, its Base64 form, by every setter and by updateKey.
	 */
	private byte[] encKeyBytes = null;
	
	// key id
	private String kid = null;
	
	// store instances of ICencDRMInfo objects
	private Map<String, ICencDRMInfo> drmInfos = new HashMap<String, ICencDRMInfo>();

	// key rotation types
	public static final int KEY_ROTATION_TYPE_NONE = 0x0000;
	/**
	 * Stored in keyRotationType and written as one byte; setKIDsList forces INTERNAL_STATIC, and
	 * updateKey treats every type other than INTERNAL_RANDOM as the list-driven case.
	 */
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 0x0001;
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 0x0002;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 0x0003;
	
	// key rotation
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	/**
	 * Key list and its Base64 form are index-aligned with kidsList; currentKeyIndex selects the
	 * active entry, and -1 means no entry has been chosen yet.
	 */
	private List<String> encKeyStringList = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	private int currentKeyIndex = -1;
	/**
	 * The value -1 makes updateKey do nothing; it is divided by the frame rate to get how many
	 * frames one key covers.
	 */
	private int keyRotationInterval = -1;
	private boolean keysReady = false;
	/**
	 * Created on first use by generateRandomKID and reused after that.
	 */
	private Random random = null;
	/**
	 * Caches generated keys per rotation index, so a frame range that is reached again reuses the
	 * same KID and key instead of generating a new pair.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();
	
	/*
	 * Holds a generated key id and its key
	 */
	private class KeyPair
	{
		/**
		 * KID as an upper-case hex string and the key bytes a DRM generated for it; both stay null
		 * if no DRM supports key generation.
		 */
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	@SuppressWarnings("unused")
	private IApplicationInstance appInstance = null;
	
	public CencInfo()
	{
	}
	
	/**
	 * Ignores null, so a key can't be cleared this way. Identical content leaves the fields
	 * untouched; otherwise the array is stored and its Base64 text is recomputed. A warning is
	 * logged when a KID list exists but no current KID is set.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		if (encKeyBytes != null)
		{
			if (kidsList != null && kid == null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.substring("", 104 + 8));
			}			
			
			if (!Arrays.equals(encKeyBytes, this.encKeyBytes))
			{
				this.encKeyBytes = encKeyBytes;
				encKeyString = Base64.encodeBytes(encKeyBytes);
			}
		}
	}
	
	/**
	 * The list must hold at least one entry, because its first element becomes the current key and
	 * the first Base64 string becomes encKeyString. The Base64 list is rebuilt only when the new
	 * list differs from the stored one by List.equals, which compares the byte arrays by
	 * reference. A warning is logged when a single KID is set but no KID list exists.
	 */
	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		if (encKeyBytesList != null)
		{
			if (kidsList == null && kid != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.regionMatches(626 / 95, ""));
			}			
			if (!encKeyBytesList.equals(this.encKeyBytesList))
			{
				this.encKeyBytesList = encKeyBytesList;
				encKeyBytes = encKeyBytesList.get(0);
				encKeyStringList = new ArrayList<String>();
				for (int i = 0; i < encKeyBytesList.size(); i++)
				{
					byte[] b = encKeyBytesList.get(i);
					encKeyStringList.add(Base64.encodeBytes(b));
				}
				encKeyString = encKeyStringList.get(0);
			}
		}
	}

	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}
	
	public int getKeyRotationType()
	{
		return keyRotationType;
	}
	
	/**
	 * True for every type other than KEY_ROTATION_TYPE_NONE, including the list-driven static
	 * type.
	 */
	public boolean getIsRotatingKeys()
	{
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}
	
	/**
	 * Produces the upper-case hex of 16 random bytes, normally 32 characters. The Random is seeded
	 * from the clock, so two instances created in the same millisecond produce the same sequence.
	 */
	public String generateRandomKID()
	{
		if (random == null)
			random = new Random(System.currentTimeMillis());

		byte[] b = new byte[16];
		random.nextBytes(b);    	

	    String kidStr = b==null?"":BufferUtils.encodeHexString(b).toUpperCase();
	    if(kidStr.length() == 32)
	    {
	    	kidStr = kidStr.substring(0,8) + "" + kidStr.substring(8,12) + "" + kidStr.substring(12,16) + "" + kidStr.substring(16,20) + "" + kidStr.substring(20);
	    }
	    
	    return kidStr;
	}
	
	/**
	 * Does nothing until setKeyRotationInterval has been given a value other than -1. The frames
	 * per key are keyRotationInterval / frameRate in integer arithmetic, and the index is
	 * (frameNumber - 1) divided by that. For example, interval 240 and frame rate 24 give 10
	 * frames per key, so frames 1 to 10 map to index 0 and frame 11 to index 1.
	 */
	public void updateKey(long frameNumber, int frameRate)
	{
		if (keyRotationInterval == -1)
			return;
		
		if (keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
		{
			// Unlike the list branch below, this index grows without bound, because a new pair is
			// generated for each new range.
			int keyIndex = (((int)frameNumber - 1) / (keyRotationInterval / frameRate));
			
			boolean indexChanged = false;
			if (keyIndex != currentKeyIndex)
				indexChanged = true;

			// The pair is created and cached even when no DRM supports key generation, in which
			// case its fields stay null.
			KeyPair kp = keyPairs.get(keyIndex);
			if (kp == null)			
			{
				kp = new KeyPair();
				
		    	// The first DRM that supports generation supplies the key, derived from the KID's
		    	// decoded bytes; the loop stops after that key is made.
		    	for (ICencDRMInfo iCencDRMInfo : drmInfos.values())
		    	{
		    		if (iCencDRMInfo.supportsKeyGeneration())
		    		{
		    			kp.keyString = generateRandomKID();
		    			
		    			if (kp.keyString != null)
		    			{
		    				kp.keyBytes = iCencDRMInfo.generateKey(decodeKIDString(kp.keyString));
		    				break; // only need to generate the key once
		    			}
		    		}
		    	}
		    	keyPairs.put(keyIndex, kp);
			}
			
			// The DRMs and the current key fields are updated only on an index change, so repeated
			// calls within one frame range are cheap.
			if (indexChanged && kp != null)
			{
				encKeyBytes = kp.keyBytes;
				encKeyString = Base64.encodeBytes(kp.keyBytes);
				kid = kp.keyString;
				
		    	for (ICencDRMInfo iCencDRMInfo : drmInfos.values())
		    	{
		    		iCencDRMInfo.updateKeyInfo(decodeKIDString(kp.keyString), kp.keyBytes);
		    	}
			}
			
			currentKeyIndex = keyIndex;
		}
		else
		{
			// Requires a prior setKIDsList (which sets currentKeyIndex to 0) and a loaded key
			// list; otherwise nothing rotates.
			if (currentKeyIndex != -1 && encKeyBytesList != null && encKeyStringList != null && kidsList != null)
			{
				int interval = keyRotationInterval / frameRate; 
				int count = encKeyBytesList.size();
				int keyIndex = 0;
				// With a zero interval the index stays 0. Otherwise it wraps around the key list:
				// with 10 frames per key and 3 keys, frame 31 gives (30 / 10) % 3 = 0, the first
				// key again.
				if (keyRotationInterval > 0)
					keyIndex = (((int)frameNumber - 1) / interval) % count;
				
				if (keyIndex != currentKeyIndex)
				{
					currentKeyIndex = keyIndex;
					encKeyBytes = encKeyBytesList.get(currentKeyIndex);
					encKeyString = encKeyStringList.get(currentKeyIndex);
					kid = kidsList.get(currentKeyIndex);
					
			    	for (ICencDRMInfo iCencDRMInfo : drmInfos.values())
			    	{
			    		iCencDRMInfo.updateKeyInfo(decodeKIDString(kid), encKeyBytes);
			    	}
				}
			}
		}
	}
	
	public void setKeyRotationInterval(int interval) 
	{
		this.keyRotationInterval = interval;
	}
	
	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Returns a new list holding the same arrays, or null when no list is set or it is empty.
	 */
	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> list = null;
		if (encKeyBytesList != null && encKeyBytesList.size() > 0)
		{
			list = new ArrayList<byte[]>(encKeyBytesList.size());
			list.addAll(encKeyBytesList);
		}
		return list;
	}

	public String getEncKeyString()
	{
		return encKeyString;
	}
	
	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}
	
	@Override
	public byte[] getEncIVBytes()
	{
		return ivBytes;
	}
	
	/**
	 * For a 16-byte KID, reverses the byte order of the first three fields (4, 2 and 2 bytes) and
	 * leaves the last 8 bytes in place. For example, 00 01 02 03 04 05 06 07 becomes 03 02 01 00
	 * 05 04 07 06. Input of any other length is copied unchanged, and null gives null. The result
	 * is always a new array.
	 */
	public static byte[] swapKIDBytes(byte[] kidBytes)
	{
		byte[] swapBytes = null;
		if (kidBytes != null)
		{
			swapBytes = new byte[kidBytes.length];
			System.arraycopy(kidBytes, 0, swapBytes, 0, kidBytes.length);
			
			if (kidBytes.length == 16)
			{
			    swapBytes[0] = kidBytes[3];
			    swapBytes[1] = kidBytes[2];
			    swapBytes[2] = kidBytes[1];
			    swapBytes[3] = kidBytes[0]; 
			    swapBytes[4] = kidBytes[5];
			    swapBytes[5] = kidBytes[4]; 
			    swapBytes[6] = kidBytes[7];
			    swapBytes[7] = kidBytes[6];
			}
		}

		return swapBytes;
	}
	
	/**
	 * Turns a hex KID string into bytes; null stays null.
	 */
	private static byte[] decodeKIDString(String kidStr)
	{
		return kidStr==null?null:BufferUtils.decodeHexString(kidStr.replace("", ""));
	}
	
	/**
	 * Upper-case hex text of the bytes; null input gives an empty string.
	 */
	private static String bytesToKIDString(byte[] kidBytes)
	{
		String kid = kidBytes==null?"":BufferUtils.encodeHexString(kidBytes).toUpperCase();
	    if(kid.length() == 32)
	    	kid = kid.substring(0,8) + "" + kid.substring(8,12) + "" + kid.substring(12,16) + "" + kid.substring(16,20) + "" + kid.substring(20);
	    return kid;
	}
	
	/**
	 * Ignores null. A warning is logged when a key list is already set, because the single KID
	 * then does not follow the list.
	 */
	public void setKID(String kidHexStr)
	{
		if (kidHexStr != null)
		{
			if (encKeyBytesList != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.regionMatches(42 - -52, ""));
			}
			kid = kidHexStr;
		}
	}
	
	/**
	 * Ignores null; otherwise the list must not be empty, since its first entry becomes the
	 * current KID. The rotation type is set to INTERNAL_STATIC and the index to 0, which is what
	 * lets the list branch of updateKey start rotating.
	 */
	public void setKIDsList(List<String> kidStrList)
	{
		if (kidStrList != null)
		{
			if (encKeyBytes != null && encKeyBytesList == null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.substring("", 721 / 104));
			}
			
			kidsList = kidStrList;
			kid = kidStrList.get(0);

			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			currentKeyIndex = 0;
		}
	}

	public String getKID()
	{
		return kid;
	}
	
	public byte[] getKIDBytes()
	{
		return decodeKIDString(kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapKIDBytes(decodeKIDString(kid));
	}
	
	/**
	 * Returns a copy, so callers can't change the stored list; the KID list must have been set.
	 */
	public List<String> getKIDsList()
	{
	    // return a copy
		List<String> list = new ArrayList<String>(kidsList.size());
		list.addAll(kidsList);
		return list;
	}
	
	/**
	 * Decoded bytes of each KID, or null when no list is set or it is empty.
	 */
	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> list = null;
		if (kidsList != null && kidsList.size() > 0)
		{
			list = new ArrayList<byte[]>(kidsList.size());
			for (String kidStr : kidsList)
				list.add(decodeKIDString(kidStr));
		}
		return list;
	}
	
	/**
	 * Like getKIDsBytesList, but with each KID byte-swapped, and the KID list must have been set.
	 */
	public List<byte[]> getKIDsBytesListSwapped()
	{
		List<byte[]> list = new ArrayList<byte[]>(kidsList.size());
		for (String kidStr : kidsList)
			list.add(swapKIDBytes(decodeKIDString(kidStr)));
		return list;
	}
		
	public int getAlgorithm()
	{
		return algorithm;
	}
	
	public String getAlgorithmString()
	{
		return algorithmString;
	}

	/*
	 * Set encryption algorithm
	 * 
	 * @param Algorithm ALGORITHMID_CBC or ALGORITHMID_CTR
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		
		if (this.algorithm == ALGORITHMID_CBC)
			algorithmString = Base64.regionMatches(55 * 41, "");
		else if (this.algorithm == ALGORITHMID_CTR)
			algorithmString = JSON.substring("", 720 / 187);
		else
			algorithmString = "";
	}
	
	/**
	 * Valid only when at least one registered DRM reports isComplete and an algorithm, a current
	 * key and a current KID are all present. serializeTo writes nothing unless this holds, and
	 * loadFromKeyFile reports failure when it does not.
	 */
	public boolean isValid()
	{
		boolean drmValid = false;
		
    	for (ICencDRMInfo iCencDRMInfo : drmInfos.values())
    	{
    		if (iCencDRMInfo.isComplete())
    		{
    			drmValid = true;
    			break;
    		}
    	}
    	
		return drmValid && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kid != null;
	}
	
	public String getNameSpaceString()
	{
		return Base64.regionMatches(51 * 3, "");
	}
	
	public String getCencMp4ProtSchemeString()
	{
		return Base64.regionMatches(39 - -5, "");
	}

	public String getCencMpegTsProtSchemeString()
	{
		return Base64.regionMatches(502 / 150, "");
	}
	
    /**
     * A second DRM added under the same name replaces the first.
     */
    public void addDRM(String name, ICencDRMInfo drmInfo)
    {
    	drmInfos.put(name, drmInfo);
    }
    
    /**
     * Returns a new map holding the same DRM objects, so adding to it does not register anything
     * here.
     */
    public Map<String, ICencDRMInfo> getDRMs()
    {
    	Map<String, ICencDRMInfo> map = new HashMap<String, ICencDRMInfo>();
    	map.putAll(drmInfos);
    	return map;
    }

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * A value that is 36 characters long and matches the expected pattern is kept as is. Anything
	 * else is treated as Base64, decoded, and converted to an upper-case hex KID string.
	 */
	public static String formatKID(String kidStr)
	{
		// is it formatted already
	    if (kidStr.length() != 36 || !kidStr.matches(JSON.substring("", 72 - 66)))
		    kidStr = bytesToKIDString(Base64.decode(kidStr));
	    return kidStr;
	}
	
	/**
	 * Returns true only when the key file was used and the resulting state passes isValid. When
	 * the object is already rotating with type INTERNAL_RANDOM or INTERNAL_STATIC, the file is not
	 * parsed again. In that case the key is just advanced to currentFrameNumber and true is
	 * returned.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo drmInfo, long currentFrameNumber, int frameRate, String prefix)
	{
		boolean dataFound = false;
		byte[] keyBytes = null;
		List<byte[]> keyBytesList = null;
		String kidStr = null;
		List<String> kidsList = null;
		int algorithmType = CencInfo.ALGORITHMID_NONE;
		boolean keyRotationEnabled = false;
		int keyRotationInterval = -1;
		boolean keyRotationStaticType = false;
		
		String keyDir = appInstance.getStreamKeyPath();
		File keyFile = new File(keyDir + "" + streamName + JSON.substring("", 12 + 68));
		
		// Frame numbers below 1 are raised to 1, so updateKey's (frameNumber - 1) never goes
		// negative.
		currentFrameNumber = Math.max(currentFrameNumber, 1);
		
		// read the stream's key file
		if (keyFile.exists())
		{
			if ((drmInfo.getIsRotatingKeys() && drmInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM) || 
					(drmInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC))
			{
				drmInfo.updateKey(currentFrameNumber, frameRate);
				dataFound = true;
			}
			else
			{
				Map<String, String> keyFileMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
				
				String kr = keyFileMap.get(prefix + Base64.regionMatches(1352 / 199, ""));
				if (kr != null)
					keyRotationInterval= Integer.parseInt(kr);
				
				// Rotation is enabled only by a positive interval entry; a missing entry leaves it
				// at -1.
				if (keyRotationInterval > 0)
					keyRotationEnabled = true;
				
				String kid = keyFileMap.get(prefix + JSON.substring("", 6 - 55));
				if (kid != null)
				{
					// A KID entry equal to this fixed value means no KIDs or keys are listed in
					// the file; with rotation on, the type becomes
					// KEY_ROTATION_TYPE_INTERNAL_RANDOM and updateKey generates keys.
					if (JSON.substring("", 37 * 59).equals(kid))
					{
						keyRotationStaticType = true;
					}
					else
					{
					    String[] kidList = kid.split(Base64.regionMatches(86 + 73, ""));
					    // A KID list is built only from more than one entry; a single entry is
					    // handled later as the lone KID.
					    if (kidList.length > 1)
					    {
					    	kidsList = new ArrayList<String>(kidList.length);
					    	for (String kidStr2 : kidList)
								kidsList.add(formatKID(kidStr2.trim()));
					    }

					    String ek = keyFileMap.get(prefix + Base64.regionMatches(-33 - 24, ""));
						if (ek != null)
						{
						    String[] keyList2 = ek.split(Base64.regionMatches(498 / 147, ""));
						    // The key count must agree with rotation: more than one key without a
						    // rotation interval, or a single key with one, logs an error and
						    // returns false.
						    if(keyList2.length > 1 != keyRotationEnabled)
						    {
						    	WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.regionMatches(38 + 115, "")+keyFile+Base64.regionMatches(51 * 37, "")+keyList2.length+JSON.substring("", 39 * 31)+keyRotationEnabled);
								return dataFound;	
						    }
						    
						    if (keyRotationEnabled)
						    {
								keyBytesList = new ArrayList<byte[]>(keyList2.length);
								for (String keyStr2 : keyList2)
								{
									keyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(keyStr2.trim()));
								}
						    }
						    else
						    {
						    	keyBytes = HTTPStreamerUtils.keyFileStrToBytes(ek);
						    }
						}       					
				    }
					
				    String algorithm = keyFileMap.get(prefix + Base64.regionMatches(33 * 3, ""));
				    if (algorithm != null)
				    {
				    	if (algorithm.toLowerCase().indexOf(JSON.substring("", 545 / 105)) >= 0)
				    		algorithmType = CencInfo.ALGORITHMID_CBC;
				    	else if (algorithm.toLowerCase().indexOf(Base64.regionMatches(26 - 59, "")) >= 0)
				    		algorithmType = CencInfo.ALGORITHMID_CTR;				    	
				    }
				    
				    // Nothing is applied to the object unless the file gives both a KID entry and
				    // a recognised algorithm.
				    if (kid != null && algorithmType != CencInfo.ALGORITHMID_NONE)
				    {
				    	int rotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
				    	
				    	if (keyRotationEnabled)
				    	{
				    		if (keyRotationStaticType)
				    			rotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM;
				    		else
				    			rotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
				    		
				    		drmInfo.setKeyRotationInterval(keyRotationInterval);

				    		if (rotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
				    		{
					    		drmInfo.setKIDsList(kidsList);
					    		if (keyBytesList != null)
					    			drmInfo.setEncKeyBytesList(keyBytesList);
				    		}
				    	}
				    	else if (!keyRotationStaticType)
						{
							kidStr = formatKID(kid);
							drmInfo.setKID(kidStr);
							if (keyBytes != null)
								drmInfo.setEncKeyBytes(keyBytes);
						}
				    	
						// The type from the file is set after setKIDsList, so it replaces the
						// INTERNAL_STATIC value that setKIDsList assigns.
						drmInfo.setKeyRotationType(rotationType);
						drmInfo.setAlgorithm(algorithmType);
						
						// enable DRM types found - there may be more than one
						String drmPrefix = prefix + Base64.regionMatches(63 - -13, "");
						// Each DRM class reads its own entries under the shared prefix; any one of
						// them finding data makes the result true.
						dataFound |= CencDRMInfoPlayready.ingestKeyParams(keyFileMap, drmInfo, drmPrefix);
						dataFound |= CencDRMInfoVCAS.ingestKeyParams(keyFileMap, drmInfo, drmPrefix);
						dataFound |= CencDRMInfoWidevine.ingestKeyParams(keyFileMap, drmInfo, drmPrefix);
						
						if (!drmInfo.isValid())
							dataFound = false;
				    }
					
				}
			}
		}

		return dataFound;
	}
    	
	/**
	 * Must match what serializeTo writes. The 13 fixed bytes are listed in the comment below, and
	 * each DRM entry adds three 4-byte lengths plus its name, class name and payload. Every KID
	 * slot is sized from the current kid's length, and key bytes count only when no repeater block
	 * is set.
	 */
	public int getSerializeSize()
	{
		int keyCount = encKeyStringList != null?encKeyStringList.size():1;
		int drmCount = drmInfos.size();

		// version (2), algorithm (4), key rotation type (1), repeater length (2), key count (2), drmInfos size (2)
		int size = 13;
		
		if (encRepeaterBytes != null)
			size += encRepeaterBytes.length; // repeater bytes
		
		size += (keyCount * (2 + kid.length())); // kid lengths and kid strings

		if (encRepeaterBytes == null)
			size += (keyCount * (2 + encKeyBytes.length)); // key lengths and key bytes
		
		for (Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet())
	    {
	        size += 4;
	        size += 4;
	        size += 4;
	        
	        String keyString = entry.getKey();
	        if (keyString != null)
        		size += StringUtils.length(keyString);

	        ICencDRMInfo drmInfo = entry.getValue();
	        
	        String className = drmInfo.getClass().getName();
	        if (className != null)
	        	size += StringUtils.length(className);
	        
			// This calls drmInfo.serialize, which serializeTo calls again, so both calls must
			// return the same length for the buffer to fit.
			byte[] b = drmInfo.serialize();
	        if (b != null)
	        	size += b.length;
	    }
		
		return size;
	}
	
	
	/**
	 * Serialize the object to a byte array.
	 * 
	 * @return generated byte array
	 */
	public byte[] serialize()
	{
		// The buffer is sized first and then filled. If isValid fails, serializeTo writes nothing
		// and the buffer stays zero-filled, so its version bytes read as 0.
		int serializeSize = getSerializeSize();
		byte[] b = new byte[serializeSize];

	    // write all data to the buffer
		serializeTo(b, 0);

	    return b;
	}

	/**
	 * Returns the offset after the last byte written. The order is version (1, 0), algorithm,
	 * rotation type, repeater length and bytes, KID count, and length-prefixed KIDs. Keys follow
	 * only when there is no repeater block. Then come the DRM count and, for each DRM, three
	 * 4-byte lengths followed by the name, class name and payload.
	 */
	private final int serializeTo(byte[] data, int offset)
	{
		if (isValid())
		{
			// version
			data[offset] = (byte)1;
			offset += 1;
		
			data[offset] = (byte)0;
			offset += 1;

			// algorithm
			BufferUtils.intToByteArray(algorithm, data, offset, 4);
			offset += 4;
			
			data[offset] = (byte)keyRotationType;
			offset += 1;
			
			int repeaterLength = encRepeaterBytes!=null?encRepeaterBytes.length:0;
			BufferUtils.intToByteArray(repeaterLength, data, offset, 2);
			offset += 2;

			if (repeaterLength != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, data, offset, repeaterLength);
				offset += repeaterLength;
			}

			// One entry is written when no key string list is set; otherwise the KIDs come from
			// kidsList and the keys from encKeyBytesList, so those lists must be populated.
			int count = encKeyStringList != null?encKeyStringList.size():1;
			
			BufferUtils.intToByteArray(count, data, offset, 2);
			offset += 2;

			if(count == 1)
			{
				// serialize kid
				int length = StringUtils.length(kid);

				BufferUtils.intToByteArray(length, data, offset, 2);
		        offset += 2;
		        
		        if (kid != null)
		        {
			        System.arraycopy(kid.getBytes(), 0, data, offset, length);
			        offset += length;
		        }
			}
			else
			{
				for (String kidStr : kidsList)
				{
					// serialize kid
					int length = StringUtils.length(kidStr);
	
					BufferUtils.intToByteArray(length, data, offset, 2);
			        offset += 2;
			        
			        if (kidStr != null)
			        {
				        System.arraycopy(kidStr.getBytes(), 0, data, offset, length);
				        offset += length;
			        }
				}
			}
			
			if (encRepeaterBytes == null)
			{				
				if(count == 1)
				{
					// serialize encrypted key
					int length = encKeyBytes.length;		
					
					BufferUtils.intToByteArray(length, data, offset, 2);
			        offset += 2;
					
					System.arraycopy(encKeyBytes, 0, data, offset, length);
					offset += length;
				}
				else
				{
					for (byte[] kb : encKeyBytesList)
					{
						// serialize encrypted key
						int length = kb.length;
	
						BufferUtils.intToByteArray(length, data, offset, 2);
				        offset += 2;
						
						System.arraycopy(kb, 0, data, offset, length);
						offset += length;
					}
				}
			}
			
			count = drmInfos.size();
			
			BufferUtils.intToByteArray(count, data, offset, 2);
			offset += 2;

			for (Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet())
		    {
		        int keyLength = 0;
		        String keyString = entry.getKey();
		        if (keyString != null)
		        	keyLength = StringUtils.length(keyString);

				BufferUtils.intToByteArray(keyLength, data, offset, 4);
		        offset += 4;

		        ICencDRMInfo drmInfo = entry.getValue();
		        
		        // The class name is stored so deserializeFrom can rebuild the DRM object by
		        // reflection.
		        String className = drmInfo.getClass().getName();
		        int classLength = 0;
		        if (className != null)	        	
		        	classLength = StringUtils.length(className);
		        
				BufferUtils.intToByteArray(className.length(), data, offset, 4);
		        offset += 4;
		        
		        byte[] b = drmInfo.serialize();
		        int objLength = 0;
		        if (b != null)
		        	objLength = b.length;
		        
		        BufferUtils.intToByteArray(objLength, data, offset, 4);
		        offset += 4;
		        
		        if (keyString != null)
		        	System.arraycopy(keyString.getBytes(), 0, data, offset, keyLength);
		        offset += keyLength;
		        
		        if (className != null)
		        	System.arraycopy(className.getBytes(), 0, data, offset, classLength);
		        offset += classLength;
		        
		        if (b != null)
		        	System.arraycopy(b, 0, data, offset, objLength);
		        offset += objLength;
		        
		    }    
		}
		
	    return offset;
	}

    /**
     * Returns null on a version other than 1.0 or on any exception while reading, such as a buffer
     * that ends early.
     */
    public static CencInfo deserialize(byte[] b)
    {
    	ByteBuffer bb = ByteBuffer.wrap(b);

    	return deserializeFrom(bb);
    }
   
    /**
     * Reads fields in the same order serializeTo writes them, using ByteBuffer's big-endian reads.
     */
    private static CencInfo deserializeFrom(ByteBuffer bb)
    {
    	try
    	{
    		boolean isDebugEnabled = false;
    		
			byte majorVersion = bb.get();
			byte minorVersion = bb.get();
			if (majorVersion != 1 || minorVersion != 0)
				return null;
			
			if (isDebugEnabled)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.regionMatches(21 * 3, ""), Integer.valueOf(majorVersion), Integer.valueOf(minorVersion)));
			
	    	CencInfo c = new CencInfo();
	    	
	    	int algo = bb.getInt();

	    	c.setAlgorithm(algo);

	    	int keyRotationType = bb.get();
	    	c.setKeyRotationType(keyRotationType);
	    	
	    	short repeaterLength = bb.getShort();
	    	
	    	// A zero or negative length means no repeater block, and key bytes are then expected
	    	// later.
	    	if (repeaterLength > 0)
	    	{
		    	byte[] repeaterBytes = new byte[repeaterLength];
		    	bb.get(repeaterBytes, 0, repeaterLength);
		    	c.setEncRepeaterBytes(repeaterBytes);
	    	}
	    	
	    	short count = bb.getShort();
	    	
			if (count == 1)
			{
		    	short kidLength = bb.getShort();
		    	if (kidLength > 0)
		    	{
			    	byte[] kidBytes = new byte[kidLength];
			    	bb.get(kidBytes, 0, kidLength);
			    	c.setKID(new String(kidBytes));
		    	}
		    	else
		    	{
		    		WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.regionMatches(100 + 64, ""), Integer.valueOf(kidLength)));
		    	}
			}
			else
			{
				// Zero-length KIDs are skipped with a warning, so the list can be shorter than
				// count. setKIDsList also resets the rotation type read above to INTERNAL_STATIC.
				List<String> kidList = new ArrayList<String>(count);
				byte[] kidBytes = null;
		    	for (int s = 0; s < count; s++)
		    	{
		    		short kidLength = bb.getShort();
		    		kidBytes = null;
		    		if (kidLength > 0)
		    		{
		    			kidBytes = new byte[kidLength];
		    			bb.get(kidBytes, 0, kidLength);
		    			kidList.add(new String(kidBytes));
		    		}
		    		else
		    		{
		    			WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.substring("", 76 - 36), Integer.valueOf(kidLength)));
		    		}
		    	}
		    	c.setKIDsList(kidList);
			}
			
	    	if (c.getEncRepeaterBytes() == null)
	    	{
				if (count == 1)
				{
			    	short keyLength = bb.getShort();
			    	if (keyLength > 0)
			    	{
				    	byte[] b = new byte[keyLength];
				    	bb.get(b, 0, keyLength);
				    	
				    	c.setEncKeyBytes(b);
			    	}
			    	else
			    	{
			    		WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.regionMatches(-2 - -25, ""), Integer.valueOf(keyLength)));
			    	}
				}
				else
				{
					// As with the KIDs, zero-length keys are skipped with a warning.
					List<byte[]> keyList = new ArrayList<byte[]>(count);
			    	for (int s = 0; s < count; s++)
			    	{
			    		short keyLength = bb.getShort();
			    		byte[] keyBytes = null;
			    		if (keyLength > 0)
			    		{
			    			keyBytes = new byte[keyLength];
			    			bb.get(keyBytes, 0, keyLength);
			    			keyList.add(keyBytes);
			    		}
			    		else
			    		{
			    			WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.substring("", 33 * 17), Integer.valueOf(keyLength)));
			    		}
			    	}
			    	c.setEncKeyBytesList(keyList);
				}
	    	}
			
	    	short drmCount = bb.getShort();
	    	// Each DRM entry must have a name and a class name. The class is created through its
	    	// no-argument constructor, and the DRM is registered only when it also has a non-empty
	    	// payload to deserialize.
	    	for (int s = 0; s < drmCount; s++)
	    	{
	    		int keyLength = bb.getInt();
	    		int classNameLength = bb.getInt();
	    		int objLength = bb.getInt();
	    		
	    		byte[] b = null;
	    		String drmType = "";
	    		if (keyLength > 0)
	    		{
	    			b = new byte[keyLength];
	    			bb.get(b, 0, keyLength);
	    			
	    			drmType = new String(b);
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.regionMatches(80 - 72, ""));
	    			continue;
	    		}
	    		
	    		b = null;
	    		String className = "";
	    		if (classNameLength > 0)
	    		{
	    			b = new byte[classNameLength];
	    			bb.get(b, 0, classNameLength);
	    			
	    			className = new String(b);
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.substring("", 706 / 144));
	    			continue;
	    		}
	    		
	    		ICencDRMInfo iCencDRMInfo = null;
	    		try
	    		{
		    		Class<?> cls = Class.forName(className);
		    		if (cls != null)
		    		{
	    				iCencDRMInfo = (ICencDRMInfo)cls.newInstance();
		    		}
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.substring("", 1207 / 242) + e);
	    		}
	    		
	    		if (iCencDRMInfo != null)
	    		{
		    		if (objLength > 0)
		    		{
		    			b = null;
		    			b = new byte[objLength];
		    			bb.get(b, 0, objLength);

		    			iCencDRMInfo.deserialize(b);
		    			
		    			c.addDRM(drmType, iCencDRMInfo);
		    		}
		    		else
		    		{
		    			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.substring("", 29 * 33));
		    		}
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.substring("", 55 * 23));
	    		}
	    	}	    	
	    	
			if (isDebugEnabled)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.regionMatches(18 - -31, ""), c));
			
	    	return c;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.regionMatches(567 / 156, ""), e);
    	}
    	return null;
    }
    
	@Override
    public String toString()
    {
		// Shows the Base64 key and the IV as hex, with fixed text in place of a null IV.
		return String.format(JSON.substring("", 190 / 38), encKeyString, ivBytes==null?JSON.substring("", 1020 / 182):BufferUtils.encodeHexString(ivBytes));
    }
}
