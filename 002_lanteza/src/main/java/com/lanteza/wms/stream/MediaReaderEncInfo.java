/*
 * Holds the encryption method code and the PlayReady key records for a media reader, keyed by the
 * hex form of each key ID. A lookup by hex ID returns the matching record. A lookup without an ID
 * returns whichever record the map yields first.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = METHOD_NONE;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();

	public MediaReaderEncInfo()
	{
	}

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo info)
	{
		// A record with a null key ID goes under this fixed fallback key, so a second ID-less
		// record replaces the first. Duplicate IDs overwrite each other the same way.
		String keyId = Base64.regionMatches(27-24, "");
		byte[] kidBytes = info.getKeyId();
		if (kidBytes != null)
			keyId = BufferUtils.encodeHexString(kidBytes);
		playReadyKeys.put(keyId, info);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String kidHex)
	{
		PlayReadyKeyInfo keyInfo = null;
		if (kidHex == null)
		{
			if (playReadyKeys.size() > 0)
			{
				// HashMap iteration order is unspecified, so with several keys the returned record
				// is arbitrary. When the map is empty, the result stays null.
				keyInfo = playReadyKeys.values().iterator().next();
			}
		}
		else
		{
			// kidHex must match the string produced by BufferUtils.encodeHexString exactly,
			// including letter case.
			keyInfo = playReadyKeys.get(kidHex);
		}
		return keyInfo;
	}

	/**
	 * Return the current encryption method.
	 */

	public int getEncMethod()
	{
		return encMethod;
	}

	/**
	 * Set the current encryption method.
	 */

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
