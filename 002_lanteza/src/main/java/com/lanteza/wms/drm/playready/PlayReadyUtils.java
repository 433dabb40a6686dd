/*
 * Static PlayReady helpers: they turn key file entries into a PlayReadyKeyInfo, name algorithm
 * ids, and encrypt samples. The encrypt methods share one flow. They optionally copy the sample
 * into a new buffer, start a sample on the encryptor, encrypt, and return a
 * PlayReadyEncryptionResult whose fragment points at the output bytes. Audio is encrypted whole.
 * Video walks the length-prefixed NAL units and records clear and encrypted runs as sub-samples of
 * the result.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;

/**
 * PlayReady helpers: reading key files and encrypting samples the way PIFF 1.1 describes
 * (whole samples for audio, sub-samples of the NAL units of H.264 video).
 */
public class PlayReadyUtils
{
	private static final Class<PlayReadyUtils> CLASS = PlayReadyUtils.class;

	// key file entries, each after the caller's prefix
	// the key id entry: the name CencDRMInfoPlayready reads it under
	public static final String KEYFILE_KEYID = Base64.regionMatches(19 * 17, "");
	public static final String KEYFILE_CONTENTKEY = "content-key";
	public static final String KEYFILE_SEED = "key-seed";
	public static final String KEYFILE_CHECKSUM = "checksum";
	public static final String KEYFILE_LICENSEURL = "license-url";
	public static final String KEYFILE_ALGORITHM = "algorithm";

	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_NONE:
				return "none";
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return "AESCTR";
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return "AESCBC";
			default:
				// Unknown ids keep their number in the text, so log lines still show it.
				return "unknown(" + algorithmId + ")";
		}
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix)
	{
		// A missing file gives null, just as a file without any of the entries does.
		if (keyFile == null || !keyFile.exists())
			return null;
		return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), prefix);
	}

	/**
	 * Reads a PlayReady key from the entries of a key file (names in lower case, as the key file
	 * parser gives them): the key id (GUID or base64/0x-hex; KEYFILE_KEYID), [prefix]content-key,
	 * [prefix]key-seed (the content key is made from seed and key id where it is not given),
	 * [prefix]checksum (made from key and key id where not given), [prefix]license-url and
	 * [prefix]algorithm (aesctr or aescbc). Returns null when none of them is present.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> keyMap, String prefix)
	{
		if (keyMap == null)
			return null;
		if (prefix == null)
			prefix = "";
		// Lower-cased because the map's keys are lower case; a mixed-case prefix would never
		// match.
		prefix = prefix.toLowerCase();

		String keyIdStr = keyMap.get(prefix + KEYFILE_KEYID);
		String contentKeyStr = keyMap.get(prefix + KEYFILE_CONTENTKEY);
		String seedStr = keyMap.get(prefix + KEYFILE_SEED);
		String checksumStr = keyMap.get(prefix + KEYFILE_CHECKSUM);
		String licenseURL = keyMap.get(prefix + KEYFILE_LICENSEURL);
		String algorithmStr = keyMap.get(prefix + KEYFILE_ALGORITHM);

		// All six entries being absent means the map holds nothing for this prefix, so null is
		// returned.
		if (keyIdStr == null && contentKeyStr == null && seedStr == null && checksumStr == null && licenseURL == null && algorithmStr == null)
			return null;

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		try
		{
			// Order matters: key id and seed are set before generateContentKey, and the content
			// key before generateChecksum, because each generated value is made from the values
			// set before it.
			if (keyIdStr != null)
				keyInfo.setKeyId(keyIdStrToBytes(keyIdStr));
			if (seedStr != null)
				keyInfo.setSeed(HTTPStreamerUtils.keyFileStrToBytes(seedStr));
			if (contentKeyStr != null)
				keyInfo.setContentKey(HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr));
			else
				keyInfo.generateContentKey();
			if (checksumStr != null)
				keyInfo.setChecksum(HTTPStreamerUtils.keyFileStrToBytes(checksumStr));
			else
				keyInfo.generateChecksum();
			if (licenseURL != null)
				keyInfo.setLicenseURL(licenseURL.trim());
			if (algorithmStr != null)
			{
				// Matched by substring, with "cbc" tested first and "ctr" second; any other value
				// leaves PlayReadyKeyInfo's own algorithm id in place.
				String alg = algorithmStr.toLowerCase();
				if (alg.indexOf("cbc") >= 0)
					keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
				else if (alg.indexOf("ctr") >= 0)
					keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
			}
		}
		catch (Exception e)
		{
			// One field that fails to decode drops the whole key, not just that field.
			WMSLoggerFactory.getLogger(CLASS).error("PlayReadyUtils.parseKeyFile[" + prefix + "]: ", e);
			return null;
		}
		return keyInfo;
	}

	private static byte[] keyIdStrToBytes(String keyIdStr)
	{
		String str = keyIdStr.trim();
		// Accepts a GUID wrapped in braces. A 36-character dashed GUID loses its dashes to become
		// 32 hex digits, which decode to 16 bytes.
		if (str.startsWith("{") && str.endsWith("}"))
			str = str.substring(1, str.length() - 1);
		if (str.length() == 36 && str.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
			return BufferUtils.decodeHexString(str.replace("-", ""));
		if (str.length() == 32 && str.matches("[0-9a-fA-F]{32}"))
			return BufferUtils.decodeHexString(str);
		// Any other form goes to the shared key file decoder.
		return HTTPStreamerUtils.keyFileStrToBytes(str);
	}

	/**
	 * Encrypts an audio sample as a whole into a new buffer.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		return encryptAudio(encryptor, data, offset, len, false);
	}

	/**
	 * Encrypts an audio sample as a whole in its own buffer.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		return encryptAudio(encryptor, data, offset, len, true);
	}

	private static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, boolean inPlace)
	{
		// A negative length gives null; a zero length still starts a sample on the encryptor.
		if (encryptor == null || data == null || len < 0)
			return null;

		byte[] out = data;
		int outOffset = offset;
		// Without inPlace the sample is copied first, so the caller's buffer keeps the clear
		// bytes.
		if (!inPlace)
		{
			out = new byte[len];
			System.arraycopy(data, offset, out, 0, len);
			outOffset = 0;
		}

		// startSample is called once per sample, before encryptSample, and the value it returns
		// goes into the result.
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult(encryptor.getAlgorithmId(), encryptor.startSample());
		encryptor.encryptSample(out, outOffset, len, out, outOffset);
		result.setSampleSize(len);
		result.getFragments().addPacketFragment(new PacketFragment(out, outOffset, len));
		return result;
	}

	/**
	 * Encrypts an H.264 sample (NAL units with 4 byte lengths) into a new buffer: of each slice NAL
	 * unit the first clearSize bytes (length field and NAL header) stay clear, the rest is encrypted;
	 * other NAL units stay clear.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return encryptVideo(encryptor, data, offset, len, clearSize, false);
	}

	/**
	 * As {@link #encryptVideo(PlayReadyEncryptor, byte[], int, int, int)}, in the sample's own buffer.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return encryptVideo(encryptor, data, offset, len, clearSize, true);
	}

	private static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize, boolean inPlace)
	{
		if (encryptor == null || data == null || len < 0)
			return null;

		// Length fields are fixed at 4 bytes. clearSize is raised to at least 5, so the length
		// field and the 1-byte NAL header always stay clear.
		final int nalLenSize = 4;
		if (clearSize < nalLenSize + 1)
			clearSize = nalLenSize + 1;

		byte[] out = data;
		int outOffset = offset;
		if (!inPlace)
		{
			out = new byte[len];
			System.arraycopy(data, offset, out, 0, len);
			outOffset = 0;
		}

		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult(encryptor.getAlgorithmId(), encryptor.startSample());

		int pos = outOffset;
		int end = outOffset + len;
		// Counts clear bytes not yet reported. They become the clear part of the next pair, so
		// every pair reads as (clear bytes before, encrypted bytes).
		int clearAccum = 0;
		while (pos < end)
		{
			// Trailing bytes too few for a length field are counted as clear.
			if (pos + nalLenSize > end)
			{
				clearAccum += end - pos;
				break;
			}
			int nalSize = BufferUtils.byteArrayToInt(out, pos, nalLenSize);
			// A size of zero or less, or one that runs past the end, stops the walk.
			if (nalSize <= 0 || pos + nalLenSize + nalSize > end)
			{
				// not a well formed NAL unit: the rest stays clear
				clearAccum += end - pos;
				break;
			}

			int nalTotal = nalLenSize + nalSize;
			// The NAL type is the low 5 bits of the header byte; types 1 to 5 are the coded
			// slices.
			int nalType = out[pos + nalLenSize] & 0x1f;
			boolean isSlice = nalType >= 1 && nalType <= 5;
			if (isSlice && nalTotal > clearSize)
			{
				int toEncrypt = nalTotal - clearSize;
				// The encryptor may encrypt fewer bytes than asked, and the tail left over starts
				// the next clear run. Example: NAL total 1000 with clearSize 5 gives toEncrypt
				// 995; if encrypted is 992, the pair is (clearAccum+5, 992) and clearAccum becomes
				// 3.
				int encrypted = encryptor.encryptSample(out, pos + clearSize, toEncrypt, out, pos + clearSize);
				if (encrypted > 0)
				{
					result.addSubSample(clearAccum + clearSize, encrypted);
					clearAccum = toEncrypt - encrypted;
				}
				else
					clearAccum += nalTotal;
			}
			else
				clearAccum += nalTotal;

			pos += nalTotal;
		}
		// Trailing clear bytes need a final pair with 0 encrypted. A sample without any encrypted
		// slice still gets one pair, so the result always carries sub-sample data.
		if (clearAccum > 0 || !result.isSubSamples())
			result.addSubSample(clearAccum, 0);

		// The sample size is the full length, clear parts included.
		result.setSampleSize(len);
		result.getFragments().addPacketFragment(new PacketFragment(out, outOffset, len));
		return result;
	}
}
