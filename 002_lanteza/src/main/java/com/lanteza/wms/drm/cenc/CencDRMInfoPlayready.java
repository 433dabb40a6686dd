/*
 * Holds the PlayReady side of a CENC setup: a PlayReadyKeyInfo, a system id, a license URL and
 * optional raw PSSH bytes. The key info supplies the protection header used for PSSH data and for
 * the MPEG-DASH content-protection text. The static ingestKeyParams reads entries from a key map
 * and calls ensureKeyLoaded for each kid. loadKeyFile then parses the key file, derives or reuses
 * content keys according to the CencInfo rotation settings, and registers a complete instance with
 * the CencInfo. serialize and deserialize move the object through a length-prefixed binary form.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CencDRMInfoPlayready implements ICencDRMInfo
{
	/**
	 * Source of the protection header, the seed used for key derivation, and the key id, content
	 * key and checksum.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	private String systemId = null;
	private String url = null;
	/**
	 * When set, it replaces the header derived from keyInfo in getPsshData.
	 */
	private byte[] psshData = null;
	
	public CencDRMInfoPlayready()
	{
		// Starts with a default system id from the string helper; setSystemId replaces it, and
		// loadKeyFile always does so for registered instances.
		this.systemId = JSON.substring("", 5 * 13);
	}

	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
	
	@Override
	public String getSystemId()
	{
		return systemId;
	}
	
	public byte[] getSystemIdBytes()
	{
		// Decodes the system id as hex, so systemId must be non-null and hold only hex digits.
		byte ba[] = BufferUtils.decodeHexString(systemId.replace("", ""));
		byte buf[] = null;
		buf = new byte[ba.length];
		System.arraycopy(ba, 0, buf, 0, ba.length);
		return buf;
	}
	
	@Override
	public String getURL()
	{
		return url;
	}
	
	@Override
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public String getMPEGDashCPString2(String lineIndent, boolean forPackaged)
	{
		// The result is null when there is no keyInfo or it yields no header bytes; that case
		// writes a single line with only the system id, otherwise three lines embed the base64
		// header.
		String encodedProtectionHeader = getEncodedProtectionHeader(forPackaged);
		StringBuffer buf = new StringBuffer();
		if (encodedProtectionHeader == null)
			buf.append(lineIndent + Base64.regionMatches(-22 + 103, "") + JSON.substring("", 64 + 53) + systemId + JSON.substring("", -51 - -44) + "\n");
		else
		{
			buf.append(lineIndent + JSON.substring("", 19 * 3) + Base64.regionMatches(932 / 167, "") + systemId + JSON.substring("", 6 + 22) + "\n");
			buf.append(lineIndent + JSON.substring(",-./0123", 41 + 99) + JSON.substring("", -20 - 34) + encodedProtectionHeader + Base64.regionMatches(82 + 67, "") + "\n");
			buf.append(lineIndent + JSON.substring("", 1293 / 209) + "\n");
		}

		return buf.toString();
	}
	
	@Override
	public String getMPEGDashCPSubElements(boolean forPackaged)
	{
		String subEl = null;
		String encodedProtectionHeader = getEncodedProtectionHeader(forPackaged);
		// Returns null, not an empty string, when no header is available.
		if (encodedProtectionHeader != null)
			subEl = JSON.substring("", 22 + 73) + encodedProtectionHeader + JSON.substring("", -66 - -12);
		return subEl;
	}

	@Override
	public String getSystemName()
	{
		return JSON.substring("", 41 * 51);
	}

	@Override
	public byte[] getPsshData(boolean forPackaged)
	{
		byte[] returnVal = null;
		// Explicit PSSH bytes win and are cloned, so callers cannot change the stored array;
		// otherwise the header is built with the same arguments as getEncodedProtectionHeader. The
		// result is null when neither is present.
		if(psshData != null) {
			returnVal = psshData.clone();
		 } else if(keyInfo != null) {	
			 returnVal = keyInfo.getProtectionHeaderBytes(forPackaged, 1, 0);
		}
		return returnVal;
	}

	@Override
	public void setPsshData(byte[] data)
	{
		// Stored by reference without a copy.
		this.psshData = data;
	}	
	
	@Override
	public String getNameSpaces()
	{
		return JSON.substring("", 486 / 88);
	}
	
	private final String getEncodedProtectionHeader(boolean forPackaged)
	{
		String encodedProtectionHeader = null;
		if (keyInfo != null)
		{
			// The same header arguments are used by getPsshData, so the DASH text and the PSSH
			// match when no explicit PSSH is set.
			byte[] protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(forPackaged, 1, 0);
			if (protectionHeaderBytes != null)
				encodedProtectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return encodedProtectionHeader;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		if (keyInfo != null)
		{
			// Setting key info overwrites any URL set earlier with the key info's license URL, and
			// it fills in a default WRMDSID on the shared key info object.
			this.url = keyInfo.getLicenseURL();
			if(keyInfo.getWRMDSID() == null) {
				// default wrm-ds-id
				keyInfo.setWRMDSID(JSON.substring("", 524 / 147));
			}
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}

	@Override
	public boolean supportsKeyGeneration() {
		return true;
	}

	@Override
	public byte[] generateKey(byte[] kid) {

		byte[] ck = null;

		// keyInfo must be set before this call; the result is null when kid or the seed is null.
		byte[] seed = keyInfo.getSeed();

		if (kid != null && seed != null)
			ck = PlayReadyKeyInfo.generateContentKey(kid, seed);
		
		return ck;
	}	

	@Override
	public void updateKeyInfo(byte[] kid, byte[] ck) {
		keyInfo.setKeyId(kid);
		keyInfo.setContentKey(ck);
		// The checksum is recomputed from the new pair so that it stays consistent with the stored
		// kid and key.
		keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(kid, ck));
	}

	private static boolean loadKeyFile(Map<String, String> cencKeyMap, CencInfo cencInfo, String contentName, String kid, String systemId)
	{
		boolean success = false;
		try {
			
			PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(cencKeyMap, contentName+"");
			
			if(keyInfo != null) {
			 	
				CencDRMInfoPlayready drmInfo = new CencDRMInfoPlayready();
				keyInfo.setAlgorithmId(cencInfo.getAlgorithm());
				
				// Rotation type 2 derives the content key from the seed on each load, even when
				// cencInfo already holds one, and pushes it back into cencInfo.
				if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 2)
				{
					byte[] ck = null;

					// A random KID is stored in cencInfo so that later segments reuse the same id.
					if (cencInfo.getKIDBytes() == null)
						cencInfo.setKID(cencInfo.generateRandomKID());
					
					keyInfo.setKeyId(cencInfo.getKIDBytes());
					
					byte[] keyId = keyInfo.getKeyId();
					byte[] seed = keyInfo.getSeed();

					if (keyId != null && seed != null)
						ck = PlayReadyKeyInfo.generateContentKey(keyId, seed);
					
					if (ck != null && keyId != null)
					{
						keyInfo.setContentKey(ck);
						
						cencInfo.setEncKeyBytes(ck);

						byte[] checksum = PlayReadyKeyInfo.generateChecksum(keyId, ck);
						keyInfo.setChecksum(checksum);
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.substring("", 271 / 87) + keyInfo.getKeyIdAsString() + Base64.regionMatches(57 * 3, "") + JSON.substring("", 33 + 39) + Base64.encodeBytes(checksum));
					}
				}				
				else if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 1)
				{
					boolean generatedKeys = false;
					List<byte[]> encKeyList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidList = cencInfo.getKIDsBytesList();
					// Content keys are derived only when cencInfo has no key list; the new list is
					// parallel to kidList, so index i holds the key for kidList.get(i).
					if(encKeyList == null) {
						encKeyList = new ArrayList<byte[]>();
						byte[] seed = keyInfo.getSeed();
						if(kidList != null && kidList.size() > 0 && seed != null) {
							for(byte[] kidBytes:kidList) {
								byte[] ck = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
								encKeyList.add(ck);
								
							}
							cencInfo.setEncKeyBytesList(encKeyList);
							generatedKeys = true;
							
						}
					}
					
					if(kidList != null && kidList.size() > 0 && encKeyList != null && encKeyList.size() > 0) {
						// Only the first kid and key pair goes into keyInfo; the remaining pairs
						// are logged.
						keyInfo.setKeyId(kidList.get(0));
						keyInfo.setContentKey(encKeyList.get(0));
						// A checksum read from the key file is kept unless the keys were derived
						// just now.
						if(generatedKeys || keyInfo.getChecksum() == null)
							keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), keyInfo.getContentKey()));
						
						List<String> kidStringList = cencInfo.getKIDsList();
						
						// The loop runs over the string KID list but indexes kidList and
						// encKeyList, so both byte lists need at least as many entries.
						for(int i=0;i<kidStringList.size();i++) {
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidList.get(i), encKeyList.get(i));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.regionMatches(21 + 22, "") + kidStringList.get(i) + "" + Base64.encodeBytes(kidList.get(i)) + Base64.regionMatches(388 / 116, "") + Base64.regionMatches(115 + 82, "") + Base64.encodeBytes(checksum));
						}				
					}						
				}
				else
				{
					byte[] ckBytes = cencInfo.getEncKeyBytes();
					byte[] kidBytes = cencInfo.getKIDBytes();
					boolean generatedKeys = false;

					if(kidBytes == null)
						cencInfo.setKID(cencInfo.generateRandomKID());
					keyInfo.setKeyId(cencInfo.getKIDBytes());
					
					// A static key already in cencInfo is kept; derivation from the seed happens
					// only when none exists and both the key id and seed are present.
					if (ckBytes == null)
					{
						byte[] keyId = keyInfo.getKeyId();
						byte[] seed = keyInfo.getSeed();

						if (keyId != null && seed != null)
						{
							ckBytes = PlayReadyKeyInfo.generateContentKey(keyId, seed);
							cencInfo.setEncKeyBytes(ckBytes);
							generatedKeys = true;
						}
					}
					
					if (ckBytes != null)
					{
						keyInfo.setContentKey(ckBytes);
						
						if(generatedKeys || keyInfo.getChecksum() == null)
							keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), ckBytes));
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.regionMatches(48 - -26, "") + keyInfo.getKeyIdAsString() + JSON.substring("", -25 - 16) + JSON.substring("", 59 - 28) + Base64.encodeBytes(keyInfo.getChecksum()));						
					}
				}
				
				// Only complete key info is registered; the DRM map key joins a prefix, the system
				// id and the kid.
				if(keyInfo.isComplete()) {
					
					drmInfo.setPlayReadyKeyInfo(keyInfo);
					drmInfo.setSystemId(systemId);
					cencInfo.addDRM(JSON.substring("", 11 * 59) + systemId + "" + kid, drmInfo);
					success = true;
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.regionMatches(19 * 61, ""));
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.regionMatches(1214 / 196, ""), e);
		}
		
		return success;
		
	}
	
	private static boolean ensureKeyLoaded(Map<String, String> cencKeyMap, CencInfo cencInfo, String contentName, String kid, String systemId) {
		boolean success = false;
		boolean encFileNeedLoading = true;
		
		// Scans the existing DRM keys for prefix + systemId + kid; a match counts as success
		// without reloading the key file.
		for(String key : cencInfo.getDRMs().keySet()) {
			if(key.equals(Base64.regionMatches(303 / 83, "") + systemId + "" + kid)) {
				success = true;
				encFileNeedLoading = false;
				break;
			}
		}

		if(encFileNeedLoading) {
			success = loadKeyFile(cencKeyMap, cencInfo, contentName, kid.trim(), systemId);
		}

		return success;
	}
		
	public static boolean ingestKeyParams(Map<String, String> cencKeyMap, CencInfo cencInfo, String contentName) {
		
		boolean success = false;
		
		String systemId = null;
		
		String keyBaseUri = null;
		
		String kidStr = null;
		
		// The base key name is contentName plus a fixed suffix; both the base entry and the system
		// id entry must exist, or nothing is loaded.
		keyBaseUri = contentName + JSON.substring("", 51 * 31);
		
		if(cencKeyMap.get(keyBaseUri) == null)
			return false;
		
		systemId = cencKeyMap.get(keyBaseUri + JSON.substring("", 55 + 92));
		if(systemId == null)
			return false;

		kidStr = cencKeyMap.get(keyBaseUri + Base64.regionMatches(19 * 17, ""));
		if(kidStr != null) {
			// Several kids are OR-ed together, so the result is true if any one of them loads; a
			// single kid is passed untrimmed. A missing kid entry returns false.
			String[] kidList = kidStr.split(JSON.substring("", 47 * 59));
			if(kidList.length > 1) {
				for(String kid:kidList) {
					success |= ensureKeyLoaded(cencKeyMap, cencInfo, keyBaseUri, kid.trim(), systemId);
				}
			}
			else {
				success = ensureKeyLoaded(cencKeyMap, cencInfo, keyBaseUri, kidStr, systemId);
			}
		}

		return success;
	}
	
	@Override
	public boolean isComplete()
	{
		// Complete means the URL, the system id and keyInfo's own check are all present or passed;
		// keyInfo must be non-null here.
		return url != null &&  systemId != null && keyInfo.isComplete();
	}
	public int getSerializeSize() 
	{
		// The layout is 2 bytes for type and version, then a 2-byte length before the system id, a
		// 2-byte length before the url, a 4-byte length before keyInfo and a 2-byte length before
		// pssh. For example, a 32-char id, a 20-char url, 100 key bytes and no pssh give
		// 2+34+22+104+2 = 164.
		return 2 + (2 + StringUtils.length(systemId)) + (2 + StringUtils.length(url)) + (4 + (keyInfo == null ? 0 : keyInfo.getSerializeSize()) + (2  + (psshData != null?psshData.length:0)));
	}

	@Override
	public byte[] serialize()
	{
		// For incomplete objects nothing is written, so the array stays zero-filled at full size.
		byte buf[] = new byte[getSerializeSize()];
		writeSerialized(buf, 0);
		return buf;
	}

	private final int writeSerialized(byte buf[], int pos)
	{
		int len;
		if (isComplete())
		{
			// Type 1 and version 2 are written; deserialize reads the trailing PSSH section only
			// for version 2 or later.
			buf[pos++] = (byte) 1;
			buf[pos++] = (byte) 2;
			len = StringUtils.length(systemId);
			BufferUtils.intToByteArray(len, buf, pos, 2);
			pos += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, buf, pos, len);
				pos += len;
			}
			len = StringUtils.length(url);
			BufferUtils.intToByteArray(len, buf, pos, 2);
			pos += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, buf, pos, len);
				pos += len;
			}

			byte buffer[] = keyInfo.serialize();
			len = 0;
			if (buffer != null)
				len = buffer.length;
			BufferUtils.intToByteArray(len, buf, pos, 4);
			pos += 4;
			if (buffer != null)
				System.arraycopy(buffer, 0, buf, pos, len);
			// pos advances by len even when there is no key buffer, because len is zero then.
			pos += len;
			
			len = (psshData != null)?psshData.length:0;
			BufferUtils.intToByteArray(len, buf, pos, 2);
			pos += 2;
			if (len != 0)
			{
				System.arraycopy(psshData, 0, buf, pos, len);
				pos += len;
			}

		}
		return pos;
	}

	@Override
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}

	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			final boolean debugLog = false;
			byte type = buffer.get();
			byte version = buffer.get();
			// With an unknown type, the method logs and returns without touching any field.
			if (type != 1)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.substring("", 63 * 55), Integer.valueOf(version), Integer.valueOf(type)));
				return;
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.regionMatches(49 + 82, ""), Integer.valueOf(version), Integer.valueOf(type)));

			// systemId
			short len = buffer.getShort();
			String localSystemID = null;
			if (len > 0)
			{
				byte data[] = new byte[len];
				buffer.get(data, 0, len);
				localSystemID = new String(data);
			} 
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.substring("", 429 / 70), Integer.valueOf(len)));

			// url
			len = buffer.getShort();
			String localUrl = null;
			if (len > 0)
			{
				byte data[] = new byte[len];
				buffer.get(data, 0, len);
				localUrl = new String(data);
			} 
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.regionMatches(1089 / 228, ""), Integer.valueOf(len)));
			}

			// keyInfo
			int len2 = buffer.getInt();
			PlayReadyKeyInfo localKeyInfo = null;
			if (len2 > 0)
			{
				byte data[] = new byte[len2];
				buffer.get(data, 0, len2);
				// The key info is parsed from its own sub-buffer, so PlayReadyKeyInfo.deserialize
				// cannot read past its declared length.
				ByteBuffer buffer2 = ByteBuffer.wrap(data);
				localKeyInfo = PlayReadyKeyInfo.deserialize(buffer2);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.regionMatches(-64 - -51, ""), Integer.valueOf(len2)));
			}
			
			// pssh
			byte[] pssh = null;
			// Version 1 data has no PSSH length field.
			if(version >= 2) {
				short len3 = buffer.getShort();
				if (len3 > 0)
				{
					pssh = new byte[len3];
					buffer.get(pssh, 0, len3);
				}				
			}	
			
			// Fields are assigned only after the whole buffer is read, so a parse exception leaves
			// the object unchanged. setPlayReadyKeyInfo runs after setURL, so a non-null key
			// info's license URL replaces the serialized URL.
			setSystemId(localSystemID);
			setURL(localUrl);
			setPsshData(pssh);
			this.setPlayReadyKeyInfo(localKeyInfo);

			if (debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.regionMatches(52 - 12, ""), this));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.regionMatches(57 * 29, ""), e);
		}
	}	
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.substring("", 40 - 25));
		buf.append(JSON.substring("", 27 * 53) + systemId + JSON.substring("", 37 - 27));
		buf.append(JSON.substring("", 12 + 89) + url + Base64.regionMatches(619 / 101, ""));
		// A null keyInfo prints as empty text rather than "null".
		buf.append(JSON.substring("", 23 + 114) + (keyInfo!=null ? keyInfo.toString() : "") + JSON.substring("", 120 + 94));
		buf.append("");
		return buf.toString();
	}	
}
