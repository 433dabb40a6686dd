/*
 * Holds one set of encryption settings: the method code, key text and bytes, key URL, key format
 * and version, IV, an optional PlayReady key info and free-form properties. Static predicates
 * group the method codes for playlist reporting, key headers and PES handling. isValid and
 * setEncMethodIfNotSet decide whether the settings are usable. The encryptors below read the key
 * through getEncKeyBytes or getPlayReadyKeyInfo. Instances can be cloned, compared by value and
 * written to a versioned binary layout whose size getSerializeSize must predict exactly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady 
{
	/**
	 * Codes 0 to 2 are the plain methods and 100 to 102 the PlayReady variants; encMethod holds
	 * one of them, and the predicates below map each code to how it is signalled.
	 */
	public static final int 	METHOD_NONE							= 0;					// No Encryption
	public static final int 	METHOD_AES_128						= 1;					// Enc. Method: AES-128
	public static final int 	METHOD_SAMPLE_AES					= 2;					// Enc. Method: SAMPLE-AES
	public static final int 	METHOD_ENVELOPE_PLAYREADY			= 100;					// Enc. Method: [PlayReady Enveloping]
	public static final int 	METHOD_CHUNK_PLAYREADY				= 101;					// Enc. Method: [PlayReady Chunk Encryption]
	public static final int 	METHOD_SAMPLE_PLAYREADY				= 102;					// Enc. Method: [PlayReady Sample Encryption]

	
	public static final int 	ENCKEYBITLENGTH						= 128;
	/**
	 * Derived key size in bytes: 128 / 8 = 16.
	 */
	public static final int 	ENCKEYBYTELENGTH					= (ENCKEYBITLENGTH / Byte.SIZE);
	
	public static final String 	KEYPARAMPREFIX						= "";
	public static final String 	KEYPARAMPREFIX_PLAYREADY			= "";

	
	
	public static final String 	HASH_ALGO							= "";
	public static final String 	ENCRYPT_ALGO						= "";
	
	public static final int     PLAYREADY_SCRAMBLINGCNTRL			= 1;									// Scrambling control value for PES headers
	
	
	/**
	 * True only for AES-128, SAMPLE-AES, chunk PlayReady and sample PlayReady; METHOD_NONE,
	 * envelope PlayReady and any unknown code give false.
	 */
	public static boolean isMethodReportedInPlaylist(int method)
	{
		switch(method)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_CHUNK_PLAYREADY:
			case METHOD_SAMPLE_PLAYREADY:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * This predicate and the next two split the four playlist-reported methods so each is true in
	 * exactly one: AES-128 and SAMPLE-AES here, chunk PlayReady in the next, sample PlayReady in
	 * the one after.
	 */
	public static boolean isMethodReportedWithKeyHeader(int method)
	{
		switch(method)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
				return true;
			default:
				return false;
		}
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int method)
	{
		switch(method)
		{
			case METHOD_CHUNK_PLAYREADY:
				return true;
			default:
				return false;
		}
	}
	
	public static boolean isMethodReportedWithPlayReadyMicrosoftHeader(int method)
	{
		switch(method)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
			default:
				return false;
		}
	}
	
	
	/**
	 * Only sample PlayReady turns on zero-length PES packets here, and only it turns on scrambling
	 * control in the next predicate.
	 */
	public static boolean isMethodSendZeroLengthPES(int method)
	{
		switch(method)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
			
			default:
				return false;
		}
	}

	public static boolean isMethodSetScramblingCntrl(int method)
	{
		switch(method)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
			
			default:
				return false;
		}
	}	
	
	public static final String 	APPLE_KEYFORMAT_IDENTITY			= "";	
	
	/**
	 * Starts as METHOD_NONE; apart from the setter and the method-taking constructors, only the
	 * three-argument constructor and setEncMethodIfNotSet change it.
	 */
	private int 	encMethod 			= METHOD_NONE;
	private String 	encKeyFormat 		= null;
	private String 	encKeyFormatVersion	= null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * When set true by the constructor or setEncIVRandom, an IV is generated at once; setting it
	 * false keeps whatever IV is already held.
	 */
	private boolean encIVRandom				= false;
	
	
	/**
	 * Text form of the key; setEncKeyBytes keeps it as the hex of encKeyBytes, but setEncKey alone
	 * leaves encKeyBytes untouched.
	 */
	private String 	encKey				= null;
	private String 	encUrl				= null;
	private byte[]	encKeyBytes			= null;
	private byte[]	encIVBytes			= null;
	/**
	 * Compared, hashed and cloned, but not written by serialize.
	 */
	private byte[]	encRepeaterBytes	= null;

	/**
	 * Part of equals and hashCode, but not serialized.
	 */
	private boolean internal			= false;

	/**
	 * Created on the first getProperties call; left out of equals, hashCode and serialize, while
	 * clone copies its entries into a new instance.
	 */
	private WMSProperties properties	= null;
	
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	/**
	 * The default label is assigned first, so a code with no matching case returns it; each known
	 * code returns its own fixed label.
	 */
	public static String encMethodToString(int method)
	{
		String methodStr = JSON.substring("", 159);
		switch(method)
		{
			case METHOD_NONE:
				methodStr = JSON.substring("", 68);
				break;
			case METHOD_AES_128:
				methodStr = Base64.regionMatches(2915, "");
				break;
			case METHOD_SAMPLE_AES:
				methodStr = JSON.substring("", 17);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				methodStr = JSON.substring("", 101);
				break;
			case METHOD_CHUNK_PLAYREADY:
				methodStr = Base64.regionMatches(2745, "");
				break;
			case METHOD_SAMPLE_PLAYREADY:
				methodStr = Base64.regionMatches(54, "");
				break;
		}
		
		return methodStr;
	}
	
	
	public CupertinoEncInfo()
	{
		// A default instance has no key, URL or key bytes, so isValid stays false until key bytes
		// and a URL are set.
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey,byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		// This form always selects AES-128, whatever key is passed.
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey,byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public CupertinoEncInfo(int encMethod, String encKey,byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		
		this.encIVRandom = encIVRandom;
		// A random IV is drawn here, so two instances built with the same arguments and
		// encIVRandom true differ in encIVBytes and are not equal.
		if (this.encIVRandom)
			generateIV();
	}

	// Fills the IV with 16 random bytes
	private final void generateIV()
	{
		// Each call replaces encIVBytes with a new array, so an array obtained earlier from
		// getEncIVBytes is no longer this instance's IV.
		SecureRandom rand = new SecureRandom();
		this.encIVBytes = new byte[16];
		rand.nextBytes(this.encIVBytes);
	}

	/**
	 * Null-safe equality: two nulls are equal, exactly one null is not, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object objA, Object objB) 
	{
		if (objA == null && objB == null)
			return true;
		if (objA != null && objB != null)
			return objA.equals(objB);
		return false;
    }
	
	@Override
	public boolean equals(Object encInfo) 
	{
		if(encInfo==null || !(encInfo instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo infoObj = (CupertinoEncInfo)encInfo;
		
		// Every field except properties takes part; byte arrays are compared by content rather
		// than identity.
		boolean objequals = this.encMethod == infoObj.encMethod 
				&& this.internal == infoObj.internal
				&& StringUtils.equals(this.encKey, infoObj.encKey)
				&& StringUtils.equals(this.encUrl, infoObj.encUrl)
				
				&& StringUtils.equals(this.encKeyFormat, infoObj.encKeyFormat)
				&& StringUtils.equals(this.encKeyFormatVersion, infoObj.encKeyFormatVersion)
				&& this.encIVRandom == infoObj.encIVRandom

				&& Arrays.equals(this.encKeyBytes, infoObj.encKeyBytes)
				&& Arrays.equals(this.encRepeaterBytes, infoObj.encRepeaterBytes)
				
				&& Arrays.equals(this.encIVBytes, infoObj.encIVBytes)
				
				&& PlayReadyKeyInfo.equals(this.playReadyKeyInfo,infoObj.playReadyKeyInfo)
				;
		
		return objequals;
	}
	
	@Override
	public int hashCode() 
	{
		// Folds the same fields equals compares with a 31 multiplier; for example encMethod 1 then
		// internal false gives 31*(31*0+1)+0 = 31 after two steps.
		int result = 0;
		
		result = 31 * result + this.encMethod;
		result = 31 * result + (this.internal ? 1 : 0);
		
		result = 31 * result + (this.encKey==null ? 0 : this.encKey.hashCode());
		result = 31 * result + (this.encUrl==null ? 0 : this.encUrl.hashCode());

		result = 31 * result + (this.encKeyFormat==null ? 0 : this.encKeyFormat.hashCode());
		result = 31 * result + (this.encKeyFormatVersion==null ? 0 : this.encKeyFormatVersion.hashCode());
		result = 31 * result + (this.encIVRandom ? 1 : 0);
		
		result = 31 * result + Arrays.hashCode(this.encKeyBytes);
		result = 31 * result + Arrays.hashCode(this.encRepeaterBytes);
		result = 31 * result + Arrays.hashCode(this.encIVBytes);
		
		result = 31 * result + (this.playReadyKeyInfo==null ? 0 : this.playReadyKeyInfo.hashCode());
		
		return result;
	}
	
	
	@Override
	public CupertinoEncInfo clone()
	{
		// Strings are shared since they are immutable, while byte arrays and properties get new
		// storage, so writing into one copy's arrays does not change the other.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = this.encMethod;
		encInfo.encKeyFormat = this.encKeyFormat;
		encInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		encInfo.encIVRandom = this.encIVRandom;
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		encInfo.internal = this.internal;
		
		try
		{
			// If cloning the key info throws, the exception is dropped and the copy keeps a null
			// key info.
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch(Exception e){}
		
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		
		return encInfo;
	}
	
	
	public boolean isValid()
	{
		// PlayReady methods are valid only with a complete key info; key bytes and URL are not
		// consulted for them.
		if (this.encMethod == METHOD_ENVELOPE_PLAYREADY || this.encMethod == METHOD_CHUNK_PLAYREADY || this.encMethod == METHOD_SAMPLE_PLAYREADY)
		{
			if (this.playReadyKeyInfo != null)
				return this.playReadyKeyInfo.isComplete();
			return false;
		}
		
		// Every other code, METHOD_NONE included, needs both key bytes and a key URL.
		return this.encKeyBytes != null && this.encUrl != null;
	}
	
	
	public void setEncMethodIfNotSet()
	{
		// Same key-bytes-and-URL test as isValid, so an instance given only a key and URL becomes
		// a valid AES-128 one.
		if (this.encMethod == METHOD_NONE && this.encKeyBytes != null && this.encUrl != null)
			this.encMethod = METHOD_AES_128;
	}
	
	public String getEncKey() 
	{
		return encKey;
	}
	public void setEncKey(String encKey) 
	{
		this.encKey = encKey;
	}
	public String getEncUrl() 
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl) 
	{
		this.encUrl = encUrl;
	}
	@Override
	public byte[] getEncKeyBytes() 
	{
		// Own key bytes win; only for chunk PlayReady with no bytes set does this fall back to the
		// PlayReady content key. CupertinoEncryptorAES128.init passes this result to
		// SecretKeySpec, so a null here makes that init fail.
		byte encKeyBytes[] = this.encKeyBytes;
		if (encKeyBytes == null && this.encMethod == METHOD_CHUNK_PLAYREADY && this.playReadyKeyInfo != null)
			encKeyBytes = this.playReadyKeyInfo.getContentKey();
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		// Keeps encKey in step: a 16-byte key becomes a 32-character hex string, and null clears
		// it.
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;		
	}
	
	public byte[] getEncRepeaterBytes() 
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal() 
	{
		return internal;
	}
	public void setInternal(boolean internal) 
	{
		this.internal = internal;
	}
	public int getEncMethod() 
	{
		return encMethod;
	}
	public void setEncMethod(int encMethod) 
	{
		this.encMethod = encMethod;
	}
	public String getEncKeyFormat() 
	{
		return encKeyFormat;
	}
	public void setEncKeyFormat(String encKeyFormat) 
	{
		this.encKeyFormat = encKeyFormat;
	}
	public String getEncKeyFormatVersion() 
	{
		return encKeyFormatVersion;
	}
	public void setEncKeyFormatVersion(String encKeyFormatVersion) 
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public byte[] getEncIVBytes() 
	{
		return this.encIVBytes;
	}
	
	public void setEncIVBytes(byte[] encIVBytes) 
	{
		this.encIVBytes = encIVBytes;
	}
	
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	
	/**
	 * Fixed type code, the same value serialize writes as its second byte.
	 */
	public int getEncryptionType()
	{
		return 1;
	}
	
	
	public int getSerializeSize()
	{
		// Must match serialize byte for byte. Fixed overhead is 20 bytes (1 + 1 plus nine 2-byte
		// fields), so a 16-byte key with its 32-character hex text, a 16-byte IV and no URL,
		// format or key info gives 20 + 32 + 16 + 16 = 84.
		return 1		// version
				+ 1 		// encryption type
				+ 2 		// encIVRandom
				
				+ 2 		// encKey.length
				+ StringUtils.length(this.encKey)
				
				+ 2 		// encUrl.length 
				+ StringUtils.length(this.encUrl)
				
				+ 2 		// encKeyBytes.length 
				+ ArrayUtils.length(this.encKeyBytes)
				
				+ 2 		// encMethod 
				
				+ 2 		// encKeyFormat.length 
				+ StringUtils.length(this.encKeyFormat)
				
				+ 2 		// encKeyFormatVersion.length 
				+ StringUtils.length(this.encKeyFormatVersion)
				
				+ 2			// encIV.length 
				+ ArrayUtils.length(this.encIVBytes)
				
				+ 2 		// playReadyKeyInfoSize
				+ (this.playReadyKeyInfo == null ? 0 : this.playReadyKeyInfo.getSerializeSize())
				;
	}
	
	public byte[] serialize()
	{
		// Sizes the buffer from getSerializeSize so the offset-based writer fills it exactly.
		byte ret[] = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}
	
	private final static int CUPSERIALIZEVERSION = 2;
	
	/**
	 * Writes version, type and IV flag, then length-prefixed key text, URL and key bytes, then the
	 * method code, then format, format version, IV and serialized key info. ret must have
	 * getSerializeSize() bytes free from offset; returns the offset just past the last byte
	 * written.
	 */
	public int serialize(byte ret[], int offset)
	{
		int bytecount = 0;
		ret[offset++] = CUPSERIALIZEVERSION;
		ret[offset++] = 1;		// encryption type
		
		// Every length and the method code take two bytes, so each field must stay within what two
		// bytes hold; method codes up to 102 fit easily.
		BufferUtils.intToByteArray(this.encIVRandom ? 1 : 0, ret, offset, 2);
		offset += 2;
		
		int encKeySize = StringUtils.length(this.encKey);
		BufferUtils.intToByteArray(encKeySize, ret, offset, 2);
		offset += 2;
		
		if (this.encKey != null)
		{
			// The byte count copied is the character count measured above, the same count
			// getSerializeSize used.
			System.arraycopy(this.encKey.getBytes(), 0, ret, offset, encKeySize);
			offset += encKeySize;
		}
		
		
		int encUrlSize = StringUtils.length(this.encUrl);
		BufferUtils.intToByteArray(encUrlSize, ret, offset, 2);
		offset += 2;
		
		if (encUrl != null)
		{
			System.arraycopy(this.encUrl.getBytes(), 0, ret, offset, encUrlSize);
			offset += encUrlSize;
		}
		
		
		int encKeyBytesSize = ArrayUtils.length(this.encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesSize, ret, offset, 2);
		offset += 2;
		
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, ret, offset, encKeyBytesSize);
			offset += encKeyBytesSize;
		}
		
		BufferUtils.intToByteArray(this.encMethod, ret, offset, 2);
		offset += 2;
		
		
		int encKeyFormatSize = StringUtils.length(this.encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatSize, ret, offset, 2);
		offset += 2;
		
		if (this.encKeyFormat != null)
		{
			System.arraycopy(this.encKeyFormat.getBytes(), 0, ret, offset, encKeyFormatSize);
			offset += encKeyFormatSize;
		}
		
		int encKeyFormatVersionSize = StringUtils.length(this.encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionSize, ret, offset, 2);
		offset += 2;
		
		if (this.encKeyFormatVersion != null)
		{
			System.arraycopy(this.encKeyFormatVersion.getBytes(), 0, ret, offset, encKeyFormatVersionSize);
			offset += encKeyFormatVersionSize;
		}
		
		
		
		
		
		int encIVSize = ArrayUtils.length(this.encIVBytes);
		BufferUtils.intToByteArray(encIVSize, ret, offset, 2);
		offset += 2;
		
		if (this.encIVBytes != null)
		{
			System.arraycopy(this.encIVBytes, 0, ret, offset, encIVSize);
			offset += encIVSize;
		}
		
		// The key info is serialized once here and its actual length becomes the prefix, while the
		// buffer was sized from its getSerializeSize.
		byte[] playReadyKeyInfoBytes = null;
		if (this.playReadyKeyInfo != null)
			playReadyKeyInfoBytes = this.playReadyKeyInfo.serialize();
		
		
		int playReadyKeyInfoSize = playReadyKeyInfoBytes != null ? playReadyKeyInfoBytes.length : 0;
		BufferUtils.intToByteArray(playReadyKeyInfoSize, ret, offset, 2);
		offset += 2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, ret, offset, playReadyKeyInfoSize);
			offset += playReadyKeyInfoSize;
		}
		bytecount = offset;
		
		return bytecount;		
	}

	
	public boolean isEncIVRandom() 
	{
		return encIVRandom;
	}

	/**
	 * Turning this on always draws a fresh IV, even if one is already set; turning it off leaves
	 * the current IV.
	 */
	public void setEncIVRandom(boolean encIVRandom) 
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}
	
	
	public String getEncPlayReadyHeader()
	{
		// Returns the key info's protection header as Base64, or null when there is no key info or
		// no header bytes.
		if (this.playReadyKeyInfo != null)
		{
			byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (headerBytes != null)
				return Base64.encodeBytes(headerBytes, 8);
		}
		
		return null;
	}
	
	@Override
	public String toString() 
	{
		// Shows the method as number and label, byte arrays as hex and each null field as a
		// placeholder text.
		return String.format(JSON.substring("", 5), 
				encMethod, encMethodToString(encMethod), 
				encKey == null ? Base64.regionMatches(4, "") : encKey,
				encKeyBytes == null ? Base64.regionMatches(208, "") : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? Base64.regionMatches(39*61, "") : encUrl,
				encRepeaterBytes == null ? Base64.regionMatches(-33, "") : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? JSON.substring("", 64) : encKeyFormat,
				encKeyFormatVersion == null ? JSON.substring("", -52) : encKeyFormatVersion, 
				encIVRandom,
				encIVBytes == null ? Base64.regionMatches(122, "") : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo == null ? Base64.regionMatches(4, "") : playReadyKeyInfo
				);
	}

	
}
