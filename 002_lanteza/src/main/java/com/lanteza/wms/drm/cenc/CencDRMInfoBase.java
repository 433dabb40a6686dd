/*
 * Carries the fields shared by DRM systems whose keys come from elsewhere: system id, license URL,
 * pssh data and current key id. getMPEGDashCPSubElements wraps getPsshData in a version 0 pssh box
 * and base64-encodes it. serialize and deserialize move all four fields through one
 * length-prefixed byte layout. readKeyParams fills an instance from key file entries, and
 * subclasses then decide with isComplete whether it is usable.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * What the DRM systems that take their keys from elsewhere (Widevine, Verimatrix VCAS) have in
 * common: system id, license URL, pssh data and the current key id, their serialized form, and
 * the MPEG-DASH &lt;cenc:pssh&gt; element (base64 of the whole pssh box).
 */
public abstract class CencDRMInfoBase implements ICencDRMInfo
{
	/**
	 * These two constants are written as the first two bytes of serialize output, and deserialize
	 * stops on any other pair.
	 */
	public static final int SERIALIZE_TYPE = 1;
	public static final int SERIALIZE_VERSION = 1;

	protected String systemId = null;
	protected String url = null;
	protected byte[] psshData = null;
	protected byte[] kid = null;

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

	@Override
	public void setPsshData(byte[] data)
	{
		this.psshData = data;
	}

	@Override
	public byte[] getPsshData(boolean forPackaged)
	{
		// Returns a copy, so callers cannot change the stored array; forPackaged is ignored here,
		// though CencDRMInfoWidevine overrides this method.
		return psshData == null ? null : psshData.clone();
	}

	public byte[] getKID()
	{
		return kid;
	}

	@Override
	public String getNameSpaces()
	{
		return null;
	}

	@Override
	public String getMPEGDashCPSubElements(boolean forPackaged)
	{
		// Goes through getPsshData, so a subclass's generated data (Widevine builds one from the
		// key id) ends up in the box.
		byte[] data = getPsshData(forPackaged);
		if (data == null || systemId == null)
			return null;
		byte[] box = buildPsshBox(data);
		// Null as well when the system id does not decode to 16 bytes.
		return box == null ? null : "<cenc:pssh>" + Base64.encodeBytes(box, 8) + "</cenc:pssh>";
	}

	/**
	 * The whole pssh box (version 0) of this system with the given data.
	 */
	protected byte[] buildPsshBox(byte[] data)
	{
		// Strips the dashes of a GUID: 36 characters become 32 hex digits, which decode to 16
		// bytes.
		byte[] systemIdBytes = BufferUtils.decodeHexString(systemId.replace("-", ""));
		if (systemIdBytes == null || systemIdBytes.length != 16)
			return null;
		int dataLen = data == null ? 0 : data.length;
		// The 32 header bytes are size (4), 'pssh' (4), version and flags (4), system id (16) and
		// data size (4); for example, 20 data bytes make a 52-byte box whose size field is 52.
		byte[] box = new byte[32 + dataLen];
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		System.arraycopy("pssh".getBytes(StandardCharsets.US_ASCII), 0, box, 4, 4);
		// Version 0 and flags 0, so no key id list follows the system id.
		BufferUtils.intToByteArray(0, box, 8, 4);
		System.arraycopy(systemIdBytes, 0, box, 12, 16);
		BufferUtils.intToByteArray(dataLen, box, 28, 4);
		if (dataLen > 0)
			System.arraycopy(data, 0, box, 32, dataLen);
		return box;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return false;
	}

	@Override
	public byte[] generateKey(byte[] kid)
	{
		return null;
	}

	@Override
	public void updateKeyInfo(byte[] kid, byte[] ck)
	{
		// Only the key id is kept; ck is not stored by this class.
		this.kid = kid;
	}

	@Override
	public byte[] serialize()
	{
		// Missing fields are written with zero length, and deserialize turns a zero length back
		// into null.
		byte[] sysBytes = systemId == null ? new byte[0] : systemId.getBytes(StandardCharsets.UTF_8);
		byte[] urlBytes = url == null ? new byte[0] : url.getBytes(StandardCharsets.UTF_8);
		byte[] pssh = psshData == null ? new byte[0] : psshData;
		byte[] kidBytes = kid == null ? new byte[0] : kid;

		// The layout is type (1), version (1), then system id, URL and key id each after a 2-byte
		// length, and pssh data after a 4-byte length, all big-endian. Example: a 36-character
		// system id, no URL, no pssh and a 16-byte key id give 2+2+36+2+4+2+16 = 64 bytes.
		ByteBuffer bb = ByteBuffer.allocate(2 + 2 + sysBytes.length + 2 + urlBytes.length + 4 + pssh.length + 2 + kidBytes.length);
		bb.put((byte)SERIALIZE_TYPE);
		bb.put((byte)SERIALIZE_VERSION);
		bb.putShort((short)sysBytes.length);
		bb.put(sysBytes);
		bb.putShort((short)urlBytes.length);
		bb.put(urlBytes);
		bb.putInt(pssh.length);
		bb.put(pssh);
		bb.putShort((short)kidBytes.length);
		bb.put(kidBytes);
		return bb.array();
	}

	@Override
	public void deserialize(byte[] buffer)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			// Bytes are read signed, which matches because both constants are 1.
			int type = bb.get();
			int version = bb.get();
			if (type != SERIALIZE_TYPE || version != SERIALIZE_VERSION)
			{
				WMSLoggerFactory.getLogger(getClass()).warn(getClass().getSimpleName() + ".deserialize: unknown type/version: " + type + "/" + version);
				return;
			}
			// Fields are read in serialize's order. A short or corrupt buffer throws and is logged
			// below, and any fields read before the failure keep their new values.
			byte[] b = new byte[bb.getShort()];
			bb.get(b);
			this.systemId = b.length > 0 ? new String(b, StandardCharsets.UTF_8) : null;
			b = new byte[bb.getShort()];
			bb.get(b);
			this.url = b.length > 0 ? new String(b, StandardCharsets.UTF_8) : null;
			b = new byte[bb.getInt()];
			bb.get(b);
			this.psshData = b.length > 0 ? b : null;
			b = new byte[bb.getShort()];
			bb.get(b);
			this.kid = b.length > 0 ? b : null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".deserialize: ", e);
		}
	}

	/**
	 * Reads the system id (under the name CencDRMInfoPlayready reads it), [keyBase]-license-url and
	 * [keyBase]-pssh-data (base64 or 0x-hex)
	 * from a key file's entries into drmInfo; false where none of them is there.
	 */
	protected static boolean readKeyParams(Map<String, String> keyMap, String keyBase, CencDRMInfoBase drmInfo)
	{
		String sysId = keyMap.get(keyBase + JSON.substring("", 55 + 92));
		String licenseUrl = keyMap.get(keyBase + "-license-url");
		String pssh = keyMap.get(keyBase + "-pssh-data");
		// If all three entries are missing, nothing exists for this keyBase; if any one is
		// present, the entries count as found, even when isComplete later turns them down.
		if (sysId == null && licenseUrl == null && pssh == null)
			return false;
		// The system id is stored trimmed and lowercased.
		if (!StringUtils.isEmpty(sysId))
			drmInfo.setSystemId(sysId.trim().toLowerCase());
		if (!StringUtils.isEmpty(licenseUrl))
			drmInfo.setURL(licenseUrl.trim());
		if (!StringUtils.isEmpty(pssh))
		{
			String p = pssh.trim();
			// A '0x' prefix means hex follows it; anything else is decoded as base64.
			drmInfo.setPsshData(p.startsWith("0x") ? BufferUtils.decodeHexString(p.substring(2)) : Base64.decode(p));
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Prints only the pssh length, not its bytes, and leaves the key id out.
		return "{" + getClass().getSimpleName() + ": systemId: " + systemId + " url: " + url + " psshData: " + (psshData == null ? 0 : psshData.length) + " bytes}";
	}
}
