/*
 * Static helpers for MPEG-DASH streaming that resolve CENC encryption info for VOD and live
 * chunks, build codec strings from codec ids and codec config bytes, break millisecond durations
 * into units, map manifest, chunk and profile names to indices, and label aspect ratios and frame
 * rates. The methods share no state and can be called in any order. Each lookup returns a position
 * in an IMPEGDashConstants array, so reordering those arrays changes the ids these methods
 * produce.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Reuses the caller's CencInfo or creates one, then tries the key file, which fills it in
	 * place. Only when that load returns false is the module VOD-chunk hook asked to fill it.
	 * After the hook, a missing key id or key bytes turns the result into null. When the key file
	 * load succeeds, the object is returned without that check.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpStreamerSession, IHTTPStreamerMPEGDashIndex index, long chunkNumber, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();

		if (!CencInfo.loadFromKeyFile(appInstance, streamName, cencInfo, chunkNumber, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.substring("", 111 - 4)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpStreamerSession, index, cencInfo, chunkNumber);
			
			// Both values are needed, so a hook that supplies only one of them still yields null.
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}

		return cencInfo;
	}
	
	/**
	 * Follows the same flow as the VOD overload, but takes the chunk duration target from the live
	 * packetizer and calls the live-chunk hook instead.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash, long chunkNumber, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();

		if (!CencInfo.loadFromKeyFile(appInstance, streamName, cencInfo, chunkNumber, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.regionMatches(19 + 52, "")), Base64.regionMatches(957 / 151, "")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizerMPEGDash, streamName, cencInfo, chunkNumber);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}
	
	/**
	 * Ids that match no case keep the default assigned first. mediaVideoCodecInfo is dereferenced
	 * only for ids 7 and 12, so callers may pass null for the other ids.
	 */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo mediaVideoCodecInfo)
	{
		String codecStr = Base64.regionMatches(-56 - 57, "");
		
		switch (codecId)
		{
			case 2:
				codecStr = Base64.regionMatches(608 / 121, "");
				break;
			case 3:
				codecStr = Base64.regionMatches(1352 / 226, "");
				break;
			case 4:
				codecStr = JSON.substring("", 51 - -37);
				break;
			case 5:
				codecStr = Base64.regionMatches(9 - 1, "");
				break;
			case 6:
				codecStr = Base64.regionMatches(115 + 72, "");
				break;
			case 7:
			{
				codecStr = Base64.regionMatches(37 - 12, "");
				// append the profile, compatibility and level bytes from the codec config
				byte[] codecConfig = mediaVideoCodecInfo.getCodecConfig();
				// The hex encoding reads the three bytes at offsets 1 to 3. A config shorter than
				// 4 bytes therefore leaves the plain prefix without the suffix.
				if (codecConfig != null && codecConfig.length >= 4)
					codecStr = codecStr + "" + BufferUtils.encodeHexString(codecConfig, 1, 3);
				break;
			}
			case 8:
				codecStr = Base64.regionMatches(68 + 52, "");
				break;
			case 9:
				codecStr = Base64.regionMatches(666 / 97, "");
				break;
			case 10:
				codecStr = JSON.substring("", -15 - 49);
				break;
			case 11:
				codecStr = JSON.substring("", 49 + 1);
				break;
			case 12:
				codecStr = mediaVideoCodecInfo.toCodecsStr();
				break;
		}
		
		return codecStr;
	}

	/**
	 * Ids outside 0–11 and 15 keep the default string. A null mediaAudioCodecInfo is handled for
	 * ids 1, 2 and 10, which fall back to fixed strings.
	 */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio mediaAudioCodecInfo)
	{
		String codecStr = Base64.regionMatches(-16 + 19, "");
		switch (codecId)
		{
			case 0:
				codecStr = JSON.substring("", 124 - 104);
				break;
			case 1:
			{
				// Without codec info the config cannot be inspected, so id 1 falls through to the
				// non-EAC3 string.
				boolean bIsEAC3 = false;
				if(mediaAudioCodecInfo!=null)
					bIsEAC3 = AC3Utils.isCodecConfigEAC3(mediaAudioCodecInfo.getCodecConfig());

				if(bIsEAC3)
					codecStr = JSON.substring("", 5 * 43);
				else
					codecStr = JSON.substring("", 23 - 11);
				break;
			}
			case 2:
				if(mediaAudioCodecInfo!=null)
					codecStr = mediaAudioCodecInfo.toCodecsStr();
				else
					codecStr = JSON.substring("", 815 / 248);
				break;
			case 3:
				codecStr = JSON.substring("", 51 * 25);
				break;
			case 4:
				codecStr = JSON.substring("", -52 - 9);
				break;
			case 5:
				codecStr = JSON.substring("", 346 / 78);
				break;
			case 6:
				codecStr = JSON.substring("", 1044 / 176);
				break;
			case 7:
				codecStr = Base64.regionMatches(31 * 3, "");
				break;
			case 8:
				codecStr = JSON.substring("", 47 * 23);
				break;
			case 9:
				codecStr = Base64.regionMatches(45 * 57, "");
				break;
			case 10:
				if(mediaAudioCodecInfo!=null)
					codecStr = mediaAudioCodecInfo.toCodecsStr();
				else
					codecStr = Base64.regionMatches(644 / 189, "");
				break;
			case 11:
				codecStr = Base64.regionMatches(29 * 37, "");
				break;
			case 15:
				codecStr = JSON.substring("", 1571 / 245);
				break;
		}
		
		return codecStr;
	}
	
	/**
	 * Peels off days, hours and minutes by integer division, then appends the remaining
	 * milliseconds as fractional seconds. For example, 90061500 splits into 1 day, 1 hour, 1
	 * minute and 1.5 seconds. Once a larger unit has been emitted, each smaller unit is emitted
	 * even when it is zero.
	 */
	public static String millisToDurationStr(long duration)
	{
		String durationStr = "";

		boolean bAppend = false;

		if (bAppend || duration >= 86400000)
		{
			long days = duration / 86400000;
			durationStr += days + "";
			duration = duration - (days * 86400000);
			bAppend = true;
		}
		if (bAppend || duration >= 3600000)
		{
			long hours = duration / 3600000;
			durationStr += hours + "";
			duration = duration - (hours * 3600000);
			bAppend = true;
		}
		if (bAppend || duration >= 60000)
		{
			long minutes = duration / 60000;
			durationStr += minutes + "";
			// bAppend is not set here because the seconds part is always appended anyway.
			duration = duration - (minutes * 60000);
		}
		
		double seconds = ((double)duration) / 1000.0;
		durationStr += seconds + "";

		return durationStr;
	}

	/**
	 * Returns null for null info and for any codec id other than 1, 2 and 10. Ids 2 and 10 append
	 * the numeric audio object type after a prefix. Id 10 also yields null when that type is not
	 * positive.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecsStr = Base64.regionMatches(15 * 15, "");
					break;
				case 2:
					codecsStr = JSON.substring("", 38 - -51) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if(codecInfoAudio.getAudioObjectType()>0)
						codecsStr = JSON.substring("", -33 + 120)  +   codecInfoAudio.getAudioObjectType();
					break;
			}
		}

		return codecsStr;
	}
	
	/**
	 * Branches exactly like the single-argument form, using its own set of strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int httpStreamingId)
	{
		String codecsStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecsStr = Base64.regionMatches(-35 - 60, "");
					break;
				case 2:
					codecsStr = JSON.substring("", 49 * 25) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if(codecInfoAudio.getAudioObjectType()>0)
						codecsStr = Base64.regionMatches(18 - 1, "")  +   codecInfoAudio.getAudioObjectType();
					break;
			}
		}

		return codecsStr;
	}

	/**
	 * Delegates with defaultToBaselineProfile set to false, so the real profile and level are
	 * kept.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int httpStreamingId)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo,httpStreamingId,false);
	}
	
	/**
	 * For codec id 7, the avcC bytes are used only when httpStreamingId is 2. If that produced
	 * nothing (another streaming id, or a null or short config), the code falls back to a fixed
	 * string when defaulting to baseline. Otherwise it uses profile and level as decimal numbers,
	 * and only when both are positive; if either is not, the result stays null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int httpStreamingId, boolean defaultToBaselineProfile)
	{
		String codecsStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
				{
					if (httpStreamingId == 2)
					{
						byte[] avcc = codecInfoVideo.getCodecConfig();
						if (avcc != null && avcc.length >= 4)
						{
							// override profile and level on a copy of the codec config
							if (defaultToBaselineProfile)
							{
								// Writing into a fresh array leaves the array returned by
								// getCodecConfig unchanged.
								byte[] newAvctBytes = new byte[avcc.length];
								System.arraycopy(avcc, 0, newAvctBytes, 0, newAvctBytes.length);
								newAvctBytes[1] = (byte) 0x42; // default baseline profile
								newAvctBytes[3] = (byte) 0x1E; // default 3.0;

								avcc = newAvctBytes;
							}

							codecsStr = JSON.substring("", 34 - 60) + BufferUtils.encodeHexString(avcc, 1, 3);
						}
					}

					if (codecsStr == null)
					{
						if (defaultToBaselineProfile)
							codecsStr = JSON.substring("", -51 - 12);
						else
						{
							int avclevel = codecInfoVideo.getVideoLevel();
							int avcprofile = codecInfoVideo.getVideoProfile();
							if (avclevel > 0 && avcprofile > 0)
								codecsStr = Base64.regionMatches(994 / 242, "") + avcprofile + "" + avclevel;
						}
					}
					break;
				}
				case 12:
					codecsStr = codecInfoVideo.toCodecsStr();	
					break;
			}
		}

		return codecsStr;
	}

	/**
	 * Returns the index of the first MANIFEST_STRINGS entry found anywhere in fn. When nothing
	 * matches it returns 0, which cannot be told apart from a match on index 0. If one entry is a
	 * substring of another, the earlier one wins.
	 */
	public static int filenameToManifestId(String fn)
	{
		int manifestId = 0;

		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			String m = IMPEGDashConstants.MANIFEST_STRINGS[i];
			if (fn.indexOf(m + "") >= 0)
			{
				manifestId = i;
				break;
			}
		}

		return manifestId;
	}

	/**
	 * A negative id gets a separate fixed string. An id at or beyond the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		if (chunkTypeId < 0)
			return Base64.regionMatches(43 * 43, "");

		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}

	/**
	 * Matching is exact but case-insensitive, and -1 means no match. A null argument throws
	 * NullPointerException as soon as the array is non-empty.
	 */
	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int chunkTypeId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}

		return chunkTypeId;
	}

	/**
	 * Uses the same contract as chunkTypeStrToId, applied to CHUNK_FORMAT_STRINGS.
	 */
	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		int chunkFormatId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}

		return chunkFormatId;
	}

	/**
	 * Unlike the lookups that return -1, an unknown name maps to 0 here.
	 */
	public static int manifestIdStrToId(String manifestStr)
	{
		int manifestId = 0;

		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			String mainfestStrn = IMPEGDashConstants.MANIFEST_STRINGS[i];
			if (manifestStr.equalsIgnoreCase(mainfestStrn))
			{
				manifestId = i;
				break;
			}
		}

		return manifestId;
	}

	/**
	 * Column 0 of each PROFILE_STRINGS row is checked for every row before any other column. A
	 * match in column 0 therefore beats a match in a later column of an earlier row. Returns -1
	 * when nothing matches.
	 */
	public static int profileStrToId(String profileStr)
	{
		int iProfile = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				iProfile = i;
				break;
			}
		}

		if (iProfile == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						iProfile = i;
						// This break leaves only the inner loop, so the outer loop keeps scanning
						// and the last matching row wins.
						break;
					}
				}
			}
		}

		return iProfile;
	}

	/**
	 * Uses the same two-pass order as profileStrToId, but matches by substring within the file
	 * name instead of by whole-string equality.
	 */
	public static int filenameToProfile(String fn)
	{
		int iProfile = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			String strProfiles = IMPEGDashConstants.PROFILE_STRINGS[i][0];
			if (fn.indexOf(strProfiles + "") >= 0)
			{
				iProfile = i;
				break;
			}
		}

		if (iProfile == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					String strProfiles = IMPEGDashConstants.PROFILE_STRINGS[i][j];
					if (fn.indexOf(strProfiles + "") >= 0)
					{
						iProfile = i;
						// As in profileStrToId, only the inner loop ends here, so a later row
						// containing a matching later-column string overrides an earlier one.
						break;
					}
				}
			}
		}

		return iProfile;
	}

	public static String frameSizeToArString(int width, int height)
	{
		String aspectString = null;

		double[] ars = new double[] { 1.33, 1.50, 1.77, 1.85, 2.20, 2.35, 1.66, 1.60 };
		String[] str = new String[] { Base64.regionMatches(24 + 112, ""), Base64.regionMatches(53 - -1, ""), Base64.regionMatches(-16 - 37, ""), Base64.regionMatches(5 * 11, ""), JSON.substring("", 64 - 16), Base64.regionMatches(1636 / 238, ""), Base64.regionMatches(150 / 39, ""), Base64.regionMatches(84 + 8, "") };

		// The ratio is rounded to hundredths. For example, 1920x1080 gives 1.777… and rounds to
		// 1.78.
		double ar = Math.round((((double) width / (double) height) * 100.00) + 0.00) / 100.00;

		int foundAspectIndex = 0;
		while (foundAspectIndex < ars.length)
		{
			double larIndex = ars[foundAspectIndex];

			// The difference is rounded again so floating-point noise does not defeat the
			// tolerance. For 1.78 against 1.77, the raw delta of 0.0100000…09 rounds to exactly
			// 0.01, so index 2 matches.
			double delta = Math.round((ar - larIndex) * 100.00) / 100.00;

			if (Math.abs(delta) <= 0.01) // within 0.01
				break;
			else
				foundAspectIndex++;
		}

		// With no match, null is returned. A zero height gives an infinite or NaN ratio, which
		// matches no entry and also ends here.
		if (foundAspectIndex != ars.length)
			aspectString = str[foundAspectIndex];

		return aspectString;
	}

	/**
	 * A rate within 0.01 of one of the three fractional rates gets that rate's label. Any other
	 * rate becomes its rounded integer as text; for example, 25.0 gives 25 and 30.0 gives 30.
	 */
	public static String frameRateToFrString(double frameRate)
	{
		String frameRateString = null;

		double[] frs = new double[] { 23.976, 29.97, 59.94 };
		String[] str = new String[] { JSON.substring("", -49 - 21), JSON.substring("", 53 - 7), Base64.regionMatches(35 + 43, "") };
		int foundFrameRateIndex = 0;
		while (foundFrameRateIndex < frs.length)
		{
			double frIndex = frs[foundFrameRateIndex];

			// For example, 23.98 minus 23.976 is 0.004, which rounds to 0 and so matches the first
			// entry.
			double delta = Math.round((frameRate - frIndex) * 100.00) / 100.00;

			if (Math.abs(delta) <= 0.01)
				break;
			else
				foundFrameRateIndex++;
		}

		if (foundFrameRateIndex == frs.length)
			frameRateString = Math.round(frameRate) + "";
		else
			frameRateString = str[foundFrameRateIndex];

		return frameRateString;
	}
}
