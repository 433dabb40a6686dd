/*
 * Holds the key material and header settings for one PlayReady-protected stream, and turns them
 * into derived keys, header records and a compact binary form. A content key can be derived from a
 * key id and seed with generateContentKey, and its checksum from the key id and content key with
 * generateChecksum, so the key must exist before the checksum is made. getWRMHeaderStr builds the
 * header text, getProtectionWRMHeaderBytes wraps it in a length-prefixed record set, and
 * getProtectionEnvelopeBytes places that record set after a 50-byte envelope header and the
 * license URL. serialize and deserialize round-trip only the algorithm, IV length, key id, seed,
 * content key, checksum and license URL, not the header namespace, version, DSID or custom
 * attributes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{

	public static final int CONTENT_KEY_SIZE = 16;	// 16 bytes (128-bit)
	public static final int SEED_TRUNC_SIZE = 30;	// 30bytes

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = ""; //$NON-NLS-1$
	public static final String WRMHEADER_VERSION_4000 = ""; //$NON-NLS-1$
	public static final String WRMHEADER_VERSION_4100 = ""; //$NON-NLS-1$
	
	public static final int ALGORITHMID_NONE = 0x00;
	public static final int ALGORITHMID_CTR = 0x01;
	public static final int ALGORITHMID_CBC = 0x02;

	public static final int EMPTYLICENSELEN = 10240;
	
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;
	
	/**
	 * Compared with ALGORITHMID_NONE by isComplete and turned into header text by
	 * PlayReadyUtils.algorithmIdToString; it starts as CTR.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	private int ivLen = 16;

	/**
	 * Guarded by synchronizing on the map itself in the add and get methods; getWRMHeaderStr emits
	 * one entry per key in the map's iteration order when the map is not empty.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = KEYPARAMPREFIX_SMOOTHSTREAMING;
	private String wrmHeaderXMLNS = Base64.regionMatches(45 - -1, ""); //$NON-NLS-1$
	private String wrmHeaderVersion = Base64.regionMatches(57 - -25, ""); //$NON-NLS-1$
	private String wrmDsid = null;

	private boolean unused = false;
	
	public PlayReadyKeyInfo()
	{		
	}
	
	/**
	 * Null-tolerant comparison: two nulls are equal, one null is not, otherwise the first
	 * argument's equals decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 != null && o2 != null)
			return o1.equals(o2);
		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo pri = (PlayReadyKeyInfo)obj;
		// Custom attributes are left out here and in hashCode, so the two stay consistent: objects
		// differing only in custom attributes are equal and hash alike.
		return algorithmId == pri.algorithmId
				&& ivLen == pri.ivLen
				&& StringUtils.equals(licenseURL, pri.licenseURL)
				&& StringUtils.equals(wrmCustomAttributeXMLNS, pri.wrmCustomAttributeXMLNS)
				&& StringUtils.equals(wrmHeaderXMLNS, pri.wrmHeaderXMLNS)
				&& StringUtils.equals(wrmHeaderVersion, pri.wrmHeaderVersion)
				&& StringUtils.equals(wrmDsid, pri.wrmDsid)

				&& Arrays.equals(keyId, pri.keyId)
				&& Arrays.equals(seed, pri.seed)
				&& Arrays.equals(contentKey, pri.contentKey)
				&& Arrays.equals(checksum, pri.checksum)
				;
	}
	
	@Override
	public int hashCode()
	{
		// Folds the same fields equals compares, in a fixed order with multiplier 31; null strings
		// add 0 and Arrays.hashCode handles null arrays.
		int hash = algorithmId;
		
		hash = hash * 31 + ivLen;
		hash = hash * 31 + (licenseURL==null?0:licenseURL.hashCode());
		hash = hash * 31 + (wrmCustomAttributeXMLNS==null?0:wrmCustomAttributeXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderXMLNS==null?0:wrmHeaderXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderVersion==null?0:wrmHeaderVersion.hashCode());
		hash = hash * 31 + (wrmDsid==null?0:wrmDsid.hashCode());
		
		hash = hash * 31 + Arrays.hashCode(keyId);
		hash = hash * 31 + Arrays.hashCode(seed);
		hash = hash * 31 + Arrays.hashCode(contentKey);
		hash = hash * 31 + Arrays.hashCode(checksum);

		return hash;
	}
	
	@Override
	public String toString()
	{
		// Lists key id, content key and checksum both as hex and as Base64, then license URL,
		// algorithm id and seed; a null content key, checksum or seed is replaced by a fixed
		// literal rather than being encoded.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 63 - -13)); //$NON-NLS-1$
		sb.append(JSON.substring("", 35 * 27) + getKeyIdAsString() + Base64.regionMatches(55 * 9, "")); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Base64.regionMatches(7 + 115, "") + (contentKey==null?Base64.regionMatches(107 - 51, ""):BufferUtils.encodeHexString(contentKey)) + Base64.regionMatches(119 + 28, "")); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.substring("", 4 + 109) + (contentKey==null?JSON.substring("", 122 + 30):Base64.encodeBytes(contentKey)) + JSON.substring("", 4 - -47)); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Base64.regionMatches(43 * 57, "") + (checksum==null?JSON.substring("", 19 * 57):BufferUtils.encodeHexString(checksum)) + JSON.substring("", 55 * 45)); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.substring("", 610 / 137) + (checksum==null?JSON.substring("", 35 * 55):Base64.encodeBytes(checksum)) + JSON.substring("", 182 / 52)); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Base64.regionMatches(434 / 138, "") + licenseURL + JSON.substring("", 342 / 96)); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.substring("", 96 + 41) + algorithmId + Base64.regionMatches(353 / 51, "")); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Base64.regionMatches(31 + 18, "") + (seed==null?Base64.regionMatches(112 - 40, ""):BufferUtils.encodeHexString(seed)) + ""); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(""); //$NON-NLS-1$
		return sb.toString();
	}
	
	/**
	 * The seed is not required, because a content key set directly is enough; the checksum and
	 * license URL are required.
	 */
	public boolean isComplete()
	{
		return	   contentKey!=null 
				&& keyId!=null 
				&& algorithmId!=ALGORITHMID_NONE 
				&& checksum!=null 
				&& licenseURL!=null; 
	}
	
	/**
	 * Leaves contentKey unchanged when either input is missing, so an existing key is not cleared.
	 */
	public void generateContentKey()
	{
		if (keyId!=null && seed!=null)
			contentKey = generateContentKey(keyId, seed);
	}
	
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey = null;
		if (keyId!=null && seed!=null)
		{
			// The swapped copy is what gets hashed, so callers passing the stored key id see no
			// change to it.
			keyId = getKeyIdSwapped(keyId);
			// The seed is cut or zero-padded to exactly 30 bytes: a 20-byte seed leaves bytes 20
			// to 29 as zero, a 40-byte seed loses its last 10 bytes.
			byte[] truncatedSeed = new byte[SEED_TRUNC_SIZE];
			System.arraycopy(seed, 0, truncatedSeed, 0, Math.min(truncatedSeed.length, seed.length));
			// Allocated before the try, so if the digest lookup or hashing throws, the error is
			// logged and this 16-byte array is still returned with whatever bytes had been
			// written.
			contentKey = new byte[CONTENT_KEY_SIZE];
			try 
			{
				// Three digests over growing inputs are built: seed+keyId, seed+keyId+seed, and
				// seed+keyId+seed+keyId, each after a reset so no earlier input carries over.
				MessageDigest digest = MessageDigest.getInstance(JSON.substring("", 69 - 52)); //$NON-NLS-1$
				digest.reset();
				digest.update(truncatedSeed);
				digest.update(keyId);
				byte[] dig1 = digest.digest();
				digest.reset();
				digest.update(truncatedSeed);
				digest.update(keyId);
				digest.update(truncatedSeed);
				byte[] dig2 = digest.digest();
				digest.reset();
				digest.update(truncatedSeed);
				digest.update(keyId);
				digest.update(truncatedSeed);
				digest.update(keyId);
				byte[] dig3 = digest.digest();	
				// Each key byte i is the XOR of bytes i and i+16 of all three digests, so the loop
				// reads 32 bytes of every digest and the chosen algorithm must produce at least
				// that many.
				for(int i=0; i < CONTENT_KEY_SIZE; i++) 
					contentKey[i] = (byte) (  dig1[i] 
					                        ^ dig1[i+CONTENT_KEY_SIZE] 
				        	                ^ dig2[i] 
				            	            ^ dig2[i+CONTENT_KEY_SIZE] 
				                	        ^ dig3[i] 
				                    	    ^ dig3[i+CONTENT_KEY_SIZE]);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches(620 / 117, ""), e); //$NON-NLS-1$
			}
		}
		return contentKey;
	}

	public void generateChecksum() 
	{
		// Even when this guard passes with only one input present, the static overload returns
		// null and the stored checksum becomes null.
		if (contentKey!=null || keyId!=null)
			checksum = generateChecksum(keyId, contentKey);
	}

	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] checksum = null;
		if (contentKey!=null && keyId!=null)
		{
			// Called before the cipher lookup below, which asks for a cipher from a named
			// provider.
			PlayReadyEncryptor.initProvider();
			try
			{					
				Cipher cipher = Cipher.getInstance(JSON.substring("", 432 / 84), ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (cipher != null)
				{
					// The content key itself is the cipher key, so its length must be one the
					// cipher accepts, otherwise init throws and null is returned after logging.
					SecretKeySpec aesKey = new SecretKeySpec(contentKey, Base64.regionMatches(116 - 48, "")); //$NON-NLS-1$
					keyId = getKeyIdSwapped(keyId);
					cipher.init(Cipher.ENCRYPT_MODE, aesKey);
					// The checksum is the first 8 bytes of the encrypted swapped key id; a shorter
					// result leaves the checksum null.
					byte[] encKeyId = cipher.doFinal(keyId);
					if (encKeyId!=null && encKeyId.length>=8)
					{
						checksum = new byte[8];
						System.arraycopy(encKeyId, 0, checksum, 0, checksum.length); 
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches(669 / 206, ""), e); //$NON-NLS-1$
			}					
			
		}
		return checksum;
	}
	
	public static String getKeyIdAsString(byte keyId[])
	{
		// Upper-case hex of the bytes; only a 16-byte id (32 hex digits) is regrouped, into runs
		// of 8, 4, 4, 4 and 12 digits, and any other length is returned as plain hex.
		String strKeyId = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase(); //$NON-NLS-1$
		if (strKeyId.length()==32)
		{
			strKeyId = strKeyId.substring(0, 8) + "" //$NON-NLS-1$
					+ strKeyId.substring(8, 12) + "" //$NON-NLS-1$
					+ strKeyId.substring(12, 16) + "" //$NON-NLS-1$
					+ strKeyId.substring(16, 20) + "" //$NON-NLS-1$
					+ strKeyId.substring(20);
		}
		return strKeyId;
	}
	
	/**
	 * Same formatting as the static overload, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String strKeyId = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase(); //$NON-NLS-1$
		if (strKeyId.length()==32)
		{
			strKeyId = strKeyId.substring(0, 8) + "" //$NON-NLS-1$
					+ strKeyId.substring(8, 12) + "" //$NON-NLS-1$
					+ strKeyId.substring(12, 16) + "" //$NON-NLS-1$
					+ strKeyId.substring(16, 20) + "" //$NON-NLS-1$
					+ strKeyId.substring(20);
		}
		return strKeyId;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}
	
	/**
	 * Returns a copy, never the input array; for a 16-byte id the first four bytes are reversed
	 * and bytes 4-5 and 6-7 are each swapped, giving the mixed-endian layout of a GUID's first
	 * three fields. For example 00 01 02 03 04 05 06 07 ... becomes 03 02 01 00 05 04 07 06 ...,
	 * with bytes 8 to 15 unchanged. Other lengths are copied as they are.
	 */
	public static byte[] getKeyIdSwapped(byte[] bytes)
	{
		byte[] swappedBytes = null;
		if (bytes!=null)
		{
			swappedBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, swappedBytes, 0, bytes.length);
			if (bytes.length == 16) 
			{
				swappedBytes[0] = bytes[3];
				swappedBytes[1] = bytes[2];
				swappedBytes[2] = bytes[1];
				swappedBytes[3] = bytes[0];
				swappedBytes[4] = bytes[5];
				swappedBytes[5] = bytes[4];
				swappedBytes[6] = bytes[7];
				swappedBytes[7] = bytes[6];
			}
		}
		return swappedBytes;
	}
	
	public byte[] getKeyIdSwapped()
	{
		return getKeyIdSwapped(keyId);
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	/**
	 * Missing values become empty text, except the key length, which falls back to 16 when there
	 * is no key id.
	 */
	public String getWRMHeaderStr(boolean onDemand)
	{
		String wrmhStr = ""; //$NON-NLS-1$
		String checksumBase64 = checksum==null?"":Base64.encodeBytes(checksum); //$NON-NLS-1$
		String licUrlStr = licenseURL==null?"":licenseURL; //$NON-NLS-1$
		int keyIdLen = (keyId==null?16:keyId.length);
		String keyIdB64Swapped = ""; //$NON-NLS-1$
		// The header carries the Base64 of the swapped key id, not the stored byte order.
		if (keyId!=null) 
			keyIdB64Swapped = Base64.encodeBytes(getKeyIdSwapped());
		String customDataStr = ""; //$NON-NLS-1$
		if (wrmCustomAttributes.size()>0)
		{
			// Each attribute is written as its key, its value, then its key again, between an
			// opening and a closing piece carrying the custom attribute namespace.
			customDataStr = Base64.regionMatches(61 + 63, "") + wrmCustomAttributeXMLNS + JSON.substring("", 538 / 132); //$NON-NLS-1$ //$NON-NLS-2$
			for(String key : wrmCustomAttributes.keySet())
			{
				String val = wrmCustomAttributes.get(key);
				customDataStr += "" + key + "" + val + JSON.substring("", 39 * 31) + key + "";
			}
			customDataStr += Base64.regionMatches(4 + 101, "");
		}
		String dsidStr = ""; //$NON-NLS-1$
		if (wrmDsid!=null)
			dsidStr = JSON.substring("", 27 * 41) + wrmDsid + JSON.substring("", 66 - 32);
		// The on-demand branch overwrites the wrmHeaderVersion field, so later non-on-demand
		// headers, equals, hashCode and clone all see the changed version.
		if (onDemand)
		{
			wrmHeaderVersion = JSON.substring("", -31 - 11);
			wrmhStr = getWRMHeaderOnDemandStr(wrmHeaderXMLNS, wrmHeaderVersion);
		}
		else
		{
			// Full header: namespace, version, key length, algorithm name, swapped key id, license
			// URL, optional DSID, custom attributes and checksum, joined in that order.
			wrmhStr = JSON.substring("", 47 * 47) + wrmHeaderXMLNS //$NON-NLS-1$
					+ JSON.substring("", 46 - -8) + wrmHeaderVersion //$NON-NLS-1$
					+ JSON.substring("", 9 * 49) + keyIdLen //$NON-NLS-1$
					+ JSON.substring("", 109 + 66) + PlayReadyUtils.algorithmIdToString(algorithmId) //$NON-NLS-1$
					+ JSON.substring("", -54 - 1) + keyIdB64Swapped //$NON-NLS-1$
					+ JSON.substring("", 123 + 121) + licUrlStr //$NON-NLS-1$
					+ JSON.substring("", 9 + 107) + dsidStr //$NON-NLS-1$
					+ customDataStr
					+ JSON.substring("", 358 / 94) + checksumBase64 //$NON-NLS-1$
					+ JSON.substring("", 1127 / 193);	    				 //$NON-NLS-1$
		}
		return wrmhStr;
	}
	
	/**
	 * Builds the on-demand header with a fixed namespace and version instead of this object's
	 * fields.
	 */
	static public String getWRMHeaderOnDemandStr()
	{
		return getWRMHeaderOnDemandStr(JSON.substring("",
                772 / 237), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	static public String getWRMHeaderOnDemandStr(String xmlns, String version)
	{
		return JSON.substring("", 48 + 37) + xmlns //$NON-NLS-1$
				+ Base64.regionMatches(41 * 41, "") + version //$NON-NLS-1$
				+ Base64.regionMatches(122 - 50, ""); //$NON-NLS-1$
	}
	
	/**
	 * Always null in this class, so the license-record branch of getProtectionHeaderBytes produces
	 * nothing unless a subclass overrides this.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	public byte[] getProtectionEnvelopeBytes(String licUrlStr)
	{
		return getProtectionEnvelopeBytes(false, licUrlStr, null);
	}	
	
	public byte[] getProtectionEnvelopeBytes(boolean onDemand,String licUrlStr)
	{
		return getProtectionEnvelopeBytes(onDemand, licUrlStr, null);
	}

	public byte[] getProtectionEnvelopeBytes(String licUrlStr, byte[] elsKey)
	{
		return getProtectionEnvelopeBytes(false, licUrlStr, elsKey);
	}	
	
	/**
	 * On any exception the error is logged; the result is null if it happens before allocation,
	 * for example when licUrlStr is null, or a partly filled array if it happens later.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean onDemand, String licUrlStr, byte[] elsKey)
	{
		byte[] protEnv = null;
		try
		{
			// Passing 40 as flags makes the header record set carry a second record with a 40-byte
			// zeroed body, 44 extra bytes in all.
			byte wrmHeaderBytes[] = getProtectionHeaderBytes(onDemand, 40);
			byte[] licUrlBytes = licUrlStr.getBytes(JSON.substring("", 17 - 7));
			int licUrlLen = licUrlBytes.length - 2;				// compensate for BOM
			// 50 is the fixed part: 4 magic bytes, 4 + 4 + 2 + 2 + 4 bytes of fields, a 24-byte
			// key slot, and 2 + 4 bytes of lengths. For a URL encoding to 62 bytes (60 after the
			// BOM) and a 254-byte header, the total is 364.
			int protEnvLen = 50 + licUrlLen + wrmHeaderBytes.length;
			protEnv = new byte[protEnvLen];
			int curOffset = 0;
			
			// envelope header
			protEnv[curOffset++] = 'P';
			protEnv[curOffset++] = 'R';
			protEnv[curOffset++] = 'E';
			protEnv[curOffset++] = 7;
			
			// The total length is written twice, in the first two 4-byte fields.
			BufferUtils.intToByteArray(	protEnvLen, protEnv, curOffset, 4, true);
			curOffset += 4;

			BufferUtils.intToByteArray(	protEnvLen, protEnv, curOffset, 4, true);
			curOffset += 4;
			
			BufferUtils.intToByteArray(	2, protEnv, curOffset, 2, true);
			curOffset += 2;

			BufferUtils.intToByteArray(	1, protEnv, curOffset, 2, true);
			curOffset += 2;
			
			BufferUtils.intToByteArray(	2, protEnv, curOffset, 4, true);
			curOffset += 4;
			
			// key, stored in reverse byte order
			if (elsKey!=null)
				for(int i=0; i < elsKey.length; i++)
					protEnv[curOffset + i] = elsKey[(elsKey.length) - i - 1];
			// The key slot is always 24 bytes wide whether or not a key is given; a null key
			// leaves it zeroed, and a key longer than 24 bytes would run into the length fields
			// written next.
			curOffset += 24;

			BufferUtils.intToByteArray(	licUrlLen, protEnv, curOffset, 2, true);
			curOffset += 2;

			BufferUtils.intToByteArray(	wrmHeaderBytes.length, protEnv, curOffset, 4, true);
			curOffset += 4;

			// this is assumed to be widechar
			for(int i =0; i < licUrlLen / 2; i++)
			{
				// Each two-byte unit after the two BOM bytes is copied with its two bytes swapped;
				// with an odd byte count the last byte is not copied and stays zero.
				protEnv[curOffset + (i << 1) + 0] = licUrlBytes[2 + (i << 1) + 1];
				protEnv[curOffset + (i << 1) + 1] = licUrlBytes[2 + (i << 1) + 0];
			}			

			curOffset += licUrlLen;
			
			System.arraycopy(wrmHeaderBytes, 0, protEnv, curOffset, wrmHeaderBytes.length);
			curOffset += wrmHeaderBytes.length;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.substring("", 55 - 17), e);
		}
		return protEnv;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		// Defaults: not on-demand, a header record, and no second record.
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}

	public byte[] getProtectionHeaderBytes(int flags)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, flags);
	}
	
	public byte[] getProtectionHeaderBytes(boolean onDemand, int flags)
	{
		return getProtectionHeaderBytes(onDemand, PLAYREADYOBJECT_WRMHEADER, flags);
	}

	/**
	 * Only PLAYREADYOBJECT_WRMHEADER and PLAYREADYOBJECT_LICENSE build anything; any other type,
	 * and a license type with no ELS header, returns null.
	 */
	public byte[] getProtectionHeaderBytes(boolean onDemand, int type, int flags)
	{
		byte[] headerBytes = null;
		try
		{
			String headerStr = null;		
			if (type == PLAYREADYOBJECT_WRMHEADER)
			{
				headerStr = getWRMHeaderStr(onDemand);
				headerBytes = PlayReadyKeyInfo.getProtectionWRMHeaderBytes(headerStr,	flags);
			}
			else if (type == PLAYREADYOBJECT_LICENSE)
			{
				byte[] elsHeader = getELSHeader();
				if (elsHeader!=null)
				{
					// License layout: 4-byte total length, record count 1, record type 3, 2-byte
					// body length, then the body, so 10 bytes of framing.
					int headerLen = 10 + elsHeader.length;
					headerBytes = new byte[headerLen];
					int curOffset = 0;
					
					BufferUtils.intToByteArray(	headerLen, headerBytes, curOffset, 4, true);
					curOffset += 4;
					
					headerBytes[curOffset++] = 1;	// record count 
					headerBytes[curOffset++] = 0;	// record count 

					headerBytes[curOffset++] = 3;	// record type 
					headerBytes[curOffset++] = 0;	// record type 
					
					BufferUtils.intToByteArray(	elsHeader.length, headerBytes, curOffset, 2, true);
					curOffset += 2;

					System.arraycopy(elsHeader, 0, headerBytes, curOffset,
							elsHeader.length);
					
					curOffset += elsHeader.length;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.substring("", -36 - -26), e);
		}		
		return headerBytes;
	}

	static public byte[] getProtectionWRMHeaderBytes(String wrmHeader, int flags)
	{
		byte protHeader[] = null;
		try
		{
			// The first two encoded bytes are taken as a BOM and skipped, and the remaining units
			// are byte-swapped into the record the same way as the license URL in the envelope.
			byte wrmHeaderBytes[] = wrmHeader.getBytes(JSON.substring("", 92 + 24));
			int wrmHeaderLen = wrmHeaderBytes.length - 2;				// compensate for BOM
			
			// Example: a header encoding to 202 bytes gives wrmHeaderLen 200 and totalLen 210;
			// with flags 40 the second record adds 4 + 40 and totalLen becomes 254.
			int totalLen = 10 + wrmHeaderLen + (flags>0?(4 + flags):0);
			protHeader = new byte[totalLen];
			int curOffset = 0;
			
			BufferUtils.intToByteArray(	totalLen, protHeader, curOffset, 4, true);
			curOffset += 4;
			
			// The record count is 2 only when a second record is appended.
			byte type = 0x01;
			if (flags>0)
				type++;
			protHeader[curOffset++] = type;			// record count 
			protHeader[curOffset++] = 0;			// record count 
			
			protHeader[curOffset++] = 1;			// record type
			protHeader[curOffset++] = 0;			// record type 
			
			BufferUtils.intToByteArray(	wrmHeaderLen, protHeader, curOffset, 2, true);
			curOffset += 2;
			
			// this is assumed to be widechar
			for(int i =0; i < wrmHeaderLen / 2; i++)
			{
				protHeader[curOffset + (i << 1) + 0] = wrmHeaderBytes[2 + (i << 1) + 1];
				protHeader[curOffset + (i << 1) + 1] = wrmHeaderBytes[2 + (i << 1) + 0];
			}			
			curOffset += wrmHeaderLen;
			
			// second record: type 3 followed by its length, body left zeroed
			if (flags>0)
			{
				protHeader[curOffset++] = 3;			// record type 
				protHeader[curOffset++] = 0;			// record type 
				protHeader[curOffset++] = (byte)(flags & 0xFF);			// record length 
				protHeader[curOffset++] = (byte)((flags >> 8) & 0xFF);	// record length 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.substring("",
                    5 * 37), e);
		}
		return protHeader;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId; 
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId; 		
	}
	
	@Override
	public int getEncryptionType()
	{
		// Matches the encType byte written by serialize and the only case deserialize accepts.
		return 2;
	}
	
	@Override
	public int getSerializeSize()
	{
		// 20 = 2 leading bytes, 4 for the algorithm, 4 for the IV length and 2 length bytes for
		// each of the five variable fields; nulls add only their zero length.
		return 	 20										// header
				+ ArrayUtils.length(keyId) 
				+ ArrayUtils.length(seed) 
				+ ArrayUtils.length(contentKey) 
				+ ArrayUtils.length(checksum) 
				+ StringUtils.length(licenseURL);
	}
	
	@Override
	public byte[] serialize()
	{
		// Sized by getSerializeSize, so the two methods must change together.
		byte[] bytes = new byte[getSerializeSize()];
		int pos = 0;
		pos = serialize(bytes, pos);
		return bytes;		
	}
	
	@Override
	public int serialize(byte[] bytes, int pos)
	{
		int length = 0;
		
		// The first byte is read back by deserialize as the version and the second as the
		// encryption type; version 1 means no flags short follows.
		bytes[pos++] = 1;
		bytes[pos++] = 2;
		
		BufferUtils.intToByteArray(algorithmId, bytes, pos, 4); pos += 4;
		BufferUtils.intToByteArray(ivLen, bytes, pos, 4); pos += 4;
		
		length = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(length, bytes, pos, 2); pos += 2;
		if (keyId!=null)
		{
			System.arraycopy(keyId, 0, bytes, pos, length);
			pos += length;			
		}
		
		length = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(length, bytes, pos, 2); pos += 2;
		if (seed!=null)
		{
			System.arraycopy(seed, 0, bytes, pos, length);
			pos += length;			
		}

		length = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(length, bytes, pos, 2); pos += 2;
		if (contentKey!=null)
		{
			System.arraycopy(contentKey, 0, bytes, pos, length);
			pos += length;			
		}

		length = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(length, bytes, pos, 2); pos += 2;
		if (checksum!=null)
		{
			System.arraycopy(checksum, 0, bytes, pos, length);
			pos += length;			
		}

		// The license URL's stored length comes from StringUtils.length while its bytes come from
		// getBytes() in the platform charset, which deserialize also uses to rebuild it.
		length = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(length, bytes, pos, 2); pos += 2;
		if (licenseURL!=null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, bytes, pos, length);
			pos += length;			
		}

		return pos;
	}
	
	/**
	 * Returns null on an unknown encryption type or when the buffer runs out or otherwise throws;
	 * exceptions are logged, not raised.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer bb)
	{
		try
		{
			boolean debug = false;
			
			byte version = 0;
			byte encType = 0;
			short flags = 0;			
			version = bb.get();
			encType = bb.get();
			// Versions 2 and up carry a 2-byte flags field after the type, which is read and
			// otherwise ignored; data from serialize is version 1 and has none.
			if (version>=2)
				flags = bb.getShort();
			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.substring("",
                        19 * 45), (int)version, (int)encType, flags));
			
			PlayReadyKeyInfo pri = null;
			switch(encType)
			{
				case 0x02:
					{
						int algorithmId = bb.getInt();
						int ivLen = bb.getInt();
	
						// Lengths are read as signed shorts, so a zero or negative length leaves
						// the field null and consumes no bytes for it.
						short keyIdLen = bb.getShort();
						byte[] keyId = null;
						if (keyIdLen>0)
						{
							keyId = new byte[keyIdLen];
							bb.get(keyId, 0, keyIdLen);
						}
						
						short seedLen = bb.getShort();
						byte[] seed = null;
						if (seedLen>0)
						{
							seed = new byte[seedLen];
							bb.get(seed, 0, seedLen);
						}
	
						short contentKeyLen = bb.getShort();
						byte[] contentKey = null;
						if (contentKeyLen>0)
						{
							contentKey = new byte[contentKeyLen];
							bb.get(contentKey, 0, contentKeyLen);
						}
						
						short checksumLen = bb.getShort();
						byte[] checksum = null;
						if (checksumLen>0)
						{
							checksum = new byte[checksumLen];
							bb.get(checksum, 0, checksumLen);
						}
						
						short licenseURLLen = bb.getShort();
						String licenseURL = null;
						if (licenseURLLen>0)
						{
							byte[] tmp = new byte[licenseURLLen];
							bb.get(tmp);
							licenseURL = new String(tmp);
						}
	
						// Only the serialized fields are restored; the header namespace, version,
						// DSID and custom attributes keep their defaults.
						pri = new PlayReadyKeyInfo();
						pri.setAlgorithmId(algorithmId);
						pri.setIvLen(ivLen);
						pri.setKeyId(keyId);
						pri.setSeed(seed);
						pri.setContentKey(contentKey);
						pri.setChecksum(checksum);
						pri.setLicenseURL(licenseURL);
						
						if (debug)
							WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.substring("",
									9 * 17), pri));
					}
					break;
			}
			
			return pri;
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.substring("", 829 / 254), e);
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh object rather than using Object.clone: each byte array is copied so the
		// copies share no array, strings are shared as they are, and custom attributes are copied
		// entry by entry.
		PlayReadyKeyInfo obj = new PlayReadyKeyInfo();
		obj.algorithmId = algorithmId;
		obj.ivLen = ivLen;
		obj.licenseURL = licenseURL;
		obj.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		obj.wrmHeaderXMLNS = wrmHeaderXMLNS;
		obj.wrmHeaderVersion = wrmHeaderVersion;
		obj.wrmDsid = wrmDsid;
		obj.addWRMCustomAttributes(getWRMCustomAttributes());
		
		if (keyId!=null)
		{
			obj.keyId = new byte[keyId.length]; 
			System.arraycopy(keyId, 0, obj.keyId, 0, obj.keyId.length);
		}
			
		if (seed!=null)
		{
			obj.seed = new byte[seed.length]; 
			System.arraycopy(seed, 0, obj.seed, 0, obj.seed.length);
		}
		
		if (contentKey!=null)
		{
			obj.contentKey = new byte[contentKey.length]; 
			System.arraycopy(contentKey, 0, obj.contentKey, 0, obj.contentKey.length);
		}
		
		if (checksum!=null)
		{
			obj.checksum = new byte[checksum.length]; 
			System.arraycopy(checksum, 0, obj.checksum, 0, obj.checksum.length);
		}
		
		return obj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeNS;
	}

	public void addWRMCustomAttribute(String key, String val)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, val);
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(attributes);
		}
	}
	
	/**
	 * Returns a new map filled under the lock, so callers can iterate or change it without
	 * affecting this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			map.putAll(wrmCustomAttributes);
		}
		return map;
	}

	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(key);
		}
	}

	public String getWRMDSID()
	{
		return wrmDsid;
	}

	public void setWRMDSID(String wrmDsid)
	{
		this.wrmDsid = wrmDsid;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
