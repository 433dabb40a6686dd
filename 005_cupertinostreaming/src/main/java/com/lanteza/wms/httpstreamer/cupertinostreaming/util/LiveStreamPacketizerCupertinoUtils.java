/*
 * Supports HLS live packetizing: it holds the playlist tag texts and the placeholder and filename
 * patterns, and it builds an encryption descriptor from a per-stream key file. It also reads a
 * chunk's index and stream mode back from its filename, maps stream modes to extensions, and
 * rounds durations to whole seconds. It builds CODECS strings from video and audio codec info, and
 * it encrypts a chunk's block list in place. The only shared mutable state is the static
 * initProvider flag, which encryptChunk2 reads and clears on its first call with non-null
 * encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Read by encryptChunk2 and set to false after the first attempt to register the BouncyCastle
	 * provider, whether or not that attempt threw, so later calls skip registration while it stays
	 * false.
	 */
	public static boolean initProvider = true;
	public static final String CODEC_H264_ID = "";
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public final static String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * Playlist version tag whose {ext-x-version} placeholder is substituted with the actual
	 * version number before the line is written.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public final static String PLAYLISTINDEPENDENTSEGMENTSSTR = "#EXT-X-INDEPENDENT-SEGMENTS";
	public final static String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR = "#EXTINF";
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public final static String PLAYLISTSTART = "";
	public final static String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";
	
	public final static String PLAYLISTSTREAMINF = "";
	public final static String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public final static String PLAYLISTMEDIA = "";
	public final static String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public final static String PLAYLIST_GROUPID_VIDEO = "videoGroup";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER ="{rendition}";
	public static final String LANGUAGEPLACHOLDER ="{language}";
	public static final String TITLEPLACHOLDER ="{title}";
	
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	
	public static final String NGRPEPLACHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
	
	public static final String PARAMETERDELIMITERKEY = "_";

	public static final String DVRKEY = "";

	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";	
	
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";	
	public static final String SECURETOKENKEY = "";
	
	/**
	 * Key tag template whose method and key URL come from the {encmethod} and {enckeyurl}
	 * placeholders; the next constant adds an explicit IV attribute through {encIV}.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	/**
	 * Two spellings of the PlayReady header tag that share one header placeholder, so the same
	 * substitution fills either.
	 */
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
	public static final String ENCPLAYREADYHEADERMSFT = "#EXT-X-PLAYREADYHEADER:"+ENCPLAYREADYHEADERPLACEHOLDER;

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * Appended to a stream-info line once {resolution-width} and {resolution-height} are replaced
	 * by the display size.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
		
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";

	public static final String BITRATEPLACEHOLDER ="{bitrate}";
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";
	/**
	 * Media names end in "_{index}{ext}", which is the shape chunkFilenameToIndex reverses by
	 * reading the digits between the last underscore and the last dot.
	 */
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";

	/**
	 * Absolute chunk URL built from domain, application, instance, stream and filename, followed
	 * by the query string; URLPATTERN_RELATIVE keeps only the filename and query.
	 */
	public static final String URLPATTERN = 
		DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";
	
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={caption_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	/**
	 * Reads an optional key file from the application instance's stream key path and turns its
	 * entries into a CupertinoEncInfo. Each setting is looked up under several alternative names
	 * in a fixed order, and the first non-null value wins. The result is null unless PlayReady key
	 * info was parsed, or both a key URL and a key string were found.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance,String fullname)
	{
		CupertinoEncInfo encInfo = null;
		
		String enckeyurl = null;
		String enckeybytestr = null;
		byte[] enckeybytes = null;
		byte[] encIVBytes = null;
		String enckeyid = null;
		String enckeyidBytes = null;
		int encmethod = 0;
		boolean useEmptyUrlProperty = false;
		PlayReadyKeyInfo playreadykeyinfo = null;
		
		String keyPath = appInstance.getStreamKeyPath();
		// The file name is the stream's full name plus a fixed suffix under the key path; if the
		// file is absent every local keeps its initial null, false or 0 value and the method
		// returns null.
		File keyFile = new File(keyPath+"/"+fullname+JSON.substring("", -41 - 44));
		if(keyFile.exists())
		{
			Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		
			// Four alternative entry names are tried for the key URL, and a later name is
			// consulted only when all earlier ones are missing.
			enckeyurl = keys.get(Base64.regionMatches(-35 - -24, " $;"));
			if(enckeyurl == null)
			{
				enckeyurl = keys.get(Base64.regionMatches(447 / 99, ""));
				if(enckeyurl == null)
				{
					enckeyurl = keys.get(Base64.regionMatches(76 + 53, ""));
					if(enckeyurl == null)
						enckeyurl = keys.get(Base64.regionMatches(8 - -37, ""));
				}
			}		
			enckeyid = keys.get(JSON.substring("", 19 * 5));
			if(enckeyid == null)
				enckeyid = keys.get(Base64.regionMatches(76 - 68, ""));

			enckeyidBytes = keys.get(JSON.substring("", 425 / 86));
			if(enckeyidBytes == null)
				enckeyidBytes = keys.get(JSON.substring("", 57 - 30));
			
			String keyType = keys.get(JSON.substring("", 35 - 62));
			if(keyType == null)
				keyType = keys.get(Base64.regionMatches(25 * 57, ""));
			
			String encMethodStr = keys.get(Base64.regionMatches(285 / 45, ""));
			if(encMethodStr == null)
				encMethodStr = keys.get(Base64.regionMatches(11 * 49, ""));
			
			enckeybytestr = keys.get(JSON.substring("", 1302 / 230));
			if(enckeybytestr == null)
				enckeybytestr = keys.get(Base64.regionMatches(21 - 38, ""));
			
			String enckeyIVBytesStr = keys.get(JSON.substring("", 774 / 112));
			if(enckeyIVBytesStr == null)
				enckeyIVBytesStr = keys.get(Base64.regionMatches(15 - 53, ""));
			
			// A key string that starts with either of two recognised two-character prefixes has
			// them stripped before its length is checked. Any other length is only logged, leaving
			// the key bytes null while the string itself is still passed on.
			if(enckeybytestr != null)
			{
				if(enckeybytestr.startsWith(Base64.regionMatches(-55 - -48, "")) || enckeybytestr.startsWith(JSON.substring("", 75 - 62)))
					enckeybytestr = enckeybytestr.substring(2);

				// 16 key bytes as hex digits
				if(enckeybytestr.length() == 32)
				{
					enckeybytes = BufferUtils.decodeHexString(enckeybytestr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", 1215 / 190)+keyFile+Base64.regionMatches(371 / 74, "")+enckeybytestr.length());
				}
			}
			
			if (enckeyIVBytesStr != null) 
			{
				// The IV follows the key's rules: an optional two-character prefix is dropped, and
				// exactly 32 hex digits give 16 IV bytes; any other length is logged and the IV
				// stays unset.
				if(enckeyIVBytesStr.startsWith(JSON.substring("{4", 47 * 5)) || enckeyIVBytesStr.startsWith(Base64.regionMatches(-34 - -46, "")))
					enckeyIVBytesStr = enckeyIVBytesStr.substring(2);

				if(enckeyIVBytesStr.length() == 32)
				{
					encIVBytes = BufferUtils.decodeHexString(enckeyIVBytesStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", 5 + 87)+keyFile+Base64.regionMatches(35 * 25, "")+enckeyIVBytesStr.length());
				}
			}
			
			if(encMethodStr != null)
			{
				// The method name is upper-cased and trimmed before matching, so case and
				// surrounding spaces in the file do not matter. An unrecognised name logs a
				// warning and leaves the code at 0.
				String encMethodUpper = encMethodStr.toUpperCase().trim();
				
				if(encMethodUpper.equals(JSON.substring("", -2 - 59)))
					encmethod = 0;
				else if(encMethodUpper.equals(JSON.substring("", 1121 / 184)))
					encmethod = 1;
				else if(encMethodUpper.equals(Base64.regionMatches(233 / 45, "")))
					encmethod = 2;
				else if(encMethodUpper.equals(Base64.regionMatches(674 / 172, "")))
					encmethod = 101;
				else if(encMethodUpper.equals(JSON.substring("", 522 / 77)))
					encmethod = 102;
				else if(encMethodUpper.equals(Base64.regionMatches(219 / 50, "")))
					encmethod = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches(37 * 59, "")+encMethodStr+Base64.regionMatches(406 / 122, ""));
			}
			else if(enckeybytes != null)
			{
				// With no method named but a key that decoded successfully, the code defaults to
				// 1; a key of the wrong length leaves the bytes null and the method at 0.
				encmethod = 1; 
			}

			if(keyType != null)
			{
				// The key type is lowercased before the prefix test, so matching ignores case; a
				// match sets useEmptyUrlProperty on the result.
				keyType = keyType.toLowerCase();
				if(keyType.startsWith("") || keyType.startsWith(""))
					useEmptyUrlProperty = true;
			}
			
			// Only the codes 100, 101 and 102 read PlayReady key info, taken from the same parsed
			// map.
			if(encmethod == 100 || encmethod == 101 || encmethod == 102)
				playreadykeyinfo = PlayReadyUtils.parseKeyFile(keys, Base64.regionMatches(21 * 29, ""));

		}
		
		if(playreadykeyinfo != null || (enckeyurl != null && enckeybytestr != null))
		{
			encInfo = new CupertinoEncInfo(encmethod, enckeybytestr, enckeybytes, enckeyurl, enckeyid, enckeyidBytes, useEmptyUrlProperty);
			if(playreadykeyinfo != null)
				encInfo.setPlayReadyKeyInfo(playreadykeyinfo);
			// The IV is attached only when it decoded to 16 bytes; otherwise the descriptor
			// carries none.
			if(encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		
		return encInfo;
	}


	/**
	 * Extracts the numeric text between the last underscore and the last dot. For example,
	 * "media_12.ts" gives 12. It returns -1 when there is no underscore, when the last dot comes
	 * before it ("a.b_c"), or when the text is not a valid long.
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		long index = -1;
		int ndx1 = filename.lastIndexOf("_");
		if(ndx1 >= 0)
		{
			int ndx2 = filename.lastIndexOf(".");
			if(ndx2 >= 0 && ndx1 < ndx2)
			{
				String sindex = filename.substring(ndx1 + 1, ndx2);
				try
				{
					index = Long.parseLong(sindex);
				}
				catch (Exception e) {}
			}
		}
		return index;
	}


	/**
	 * Chooses a stream mode from the extension, taken from the last dot onward, and defaults to 1
	 * when there is no dot or nothing matches. The three prefix checks run in sequence without
	 * else, so when more than one matches the last check wins.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;
		int ndx = filename.lastIndexOf(".");
		if (ndx >= 0)
		{
			try
			{
				String ext = filename.substring(ndx);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(JSON.substring("", 47 - 3)))
						streamMode = 3;
					if (ext.startsWith(Base64.regionMatches(31 * 13, "")))
						streamMode = 2;
					if (ext.startsWith(JSON.substring("", 35 + 16)))
						streamMode = 4;
				}
			}
			catch (Exception e)
			{
			}
		}
		return streamMode;
	}	


	/**
	 * Reverse of chunkFilenameToStreamMode: modes 2, 3 and 4 each get their own extension, and
	 * every other mode, including 1, keeps the default assigned first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = JSON.substring("", 585 / 95);
		switch (streamMode)
		{
			case 2:
				ext = Base64.regionMatches(-5 - -23, "");
				break;
			case 3:
				ext = JSON.substring("", 49 * 51);
				break;
			case 4:
				ext = JSON.substring("", 37 - -64);
				break;
		}
		return ext;
	}
	
	/**
	 * Rounds to the nearest second but never returns less than 1. For example, 1499 ms gives 1,
	 * 1500 ms gives 2, and 0 or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int durationSeconds = (int)Math.round(millis / 1000.0);
		if(durationSeconds <= 0)
		{
			durationSeconds = 1;
		}
		return durationSeconds;
	}


	/**
	 * Like millisToSecondsDuration but always rounds up, so 1001 ms gives 2; zero and negative
	 * inputs still give 1.
	 */
	public static int millisToSecondsCeilDuration(long millis)
	{
		int durationSeconds = (int)Math.ceil(millis / 1000.0);
		if(durationSeconds <= 0)
		{
			durationSeconds = 1;
		}
		return durationSeconds;
	}
	

	/**
	 * Builds a resolution string from the display width and height only when both are positive; a
	 * null codec info or an unknown size gives null.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if(videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			
			if(width > 0 && height > 0)
			{
				resolutionStr = width + "" +height;
			}
		}
		return resolutionStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
	{
		// Convenience overload that passes false for useBaseProfileLevel30.
		return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
	}

	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoProfile, int videoLevel, int streamMode)
	{
		return codecInfoVideoToCodecsStr(videoCodecId, videoProfile, videoLevel, streamMode, false);
	}

	/**
	 * Handles only codec id 7, and any other id gives null. In stream mode 2 the result is a
	 * prefix followed by the hex of three bytes {profile, 0, level}; profile 100 and level 31
	 * encode bytes 0x64, 0x00 and 0x1F. In other modes the result is a fixed string when
	 * useBaseProfileLevel30 is set, else "profile.level" in decimal when both are positive.
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoProfile, int videoLevel, int streamMode, boolean useBaseProfileLevel30)
	{
		String codecsStr = null;
		
		switch(videoCodecId)
		{
			case 7:
				if (streamMode == 2)
				{
					byte[] data = new byte[3];
					data[0] = (byte)videoProfile;
					data[2] = (byte)videoLevel;
					codecsStr = Base64.regionMatches(81 - 18, "") + BufferUtils.encodeHexString(data);
				}
				if (codecsStr == null)
				{
					if (useBaseProfileLevel30)
						codecsStr = Base64.regionMatches(-56 - -13, "");
					else if(videoProfile > 0 && videoLevel > 0)
						codecsStr = Base64.regionMatches(-6 - 61, "") + videoProfile + "." + videoLevel;
				}
				break;
		}
		
		return codecsStr;
	}


	/**
	 * Same forms as the integer overload, but in mode 2 the hex comes from three bytes of the
	 * codec config starting at index 1. That needs a config of at least 4 bytes; with a shorter or
	 * missing config, or any other mode, the decimal profile.level fallback is used.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean useBaseProfileLevel30)
	{
		String codecsStr = null;
		
		if (videoCodecInfo != null)
		{
			switch(videoCodecInfo.getCodecId())
			{
				case 7:
					if (streamMode == 2)
					{
						byte[] config = videoCodecInfo.getCodecConfig();
						if(config != null && config.length >= 4)
						{
							if (useBaseProfileLevel30)
							{
								// The config is copied before bytes 1 and 3 are overwritten with
								// 66 and 30, so the array held by the codec info is left
								// unchanged.
								byte spsBytes[] = new byte[config.length];
								System.arraycopy(config, 0, spsBytes, 0, spsBytes.length);
								spsBytes[1] = (byte) 66;
								spsBytes[3] = (byte) 30;
								config = spsBytes;
							}
							codecsStr = JSON.substring("", 760 / 171) + BufferUtils.encodeHexString(config, 1, 3);
						}
					}
					if (codecsStr == null)
					{
						if (useBaseProfileLevel30)
						{
							codecsStr = Base64.regionMatches(56 - 32, "");
						}
						else
						{
							int level = videoCodecInfo.getVideoLevel();
							int profile = videoCodecInfo.getVideoProfile();
							if(level > 0 && profile > 0)
								codecsStr = JSON.substring("", 37 * 21) + profile + "." + level;
						}
					}
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * Converts between the two CODECS forms according to the stream mode. The input must not be
	 * null, because toLowerCase is called on it. Whenever parsing fails, the input string is
	 * returned unchanged.
	 */
	public static String codecInfoVideoToCodecsStr(String codecs, int streamMode)
	{
		String codecsStr = codecs;

		// Mode 2 turns "prefix.100.31" into the prefix through the first dot plus the hex of {100,
		// 0, 31}; both numbers must parse and be positive.
		if(streamMode == 2)
		{
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(574 / 124, "")))
			{
				int ndx1 = codecs.indexOf(".");
				if (ndx1 >= 0)
				{
					int ndx2 = codecs.indexOf(".", ndx1 + 1);
					if (ndx2 >= 0)
					{
						String profileStr = codecs.substring(ndx1 + 1, ndx2);
						String levelStr = codecs.substring(ndx2 + 1);
						
						int profile = -1;
						int level = -1;
						
						try
						{
							profile = Integer.parseInt(profileStr);
							level = Integer.parseInt(levelStr);
						}
						catch (Exception e)
						{
						}
						
						if(profile > 0 && level > 0)
						{
							byte[] data = new byte[3];
							data[0] = (byte)profile;
							data[2] = (byte)level;
							codecsStr = codecs.substring(0, ndx1 + 1) + BufferUtils.encodeHexString(data);
						}
					}
				}
			}
		}
		else
		{
			// Any other mode goes the opposite way, accepting only a single-dot form. The hex
			// after the dot is decoded, and bytes 0 and 2 are written as decimal "profile.level";
			// these are signed Java bytes.
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(-17 - -37, "")))
			{
				int ndx1 = codecs.indexOf(".");
				if (ndx1 >= 0)
				{
					int ndx2 = codecs.indexOf(".", ndx1 + 1);
					if (ndx2 < 0)
					{
						String codecConfigStr = codecs.substring(ndx1 + 1);
						
						byte[] config = new byte[3];
						try
						{
							config = BufferUtils.decodeHexString(codecConfigStr);
						}
						catch (Exception e)
						{
						}
						if (config != null && config.length >= 3)
						{
							codecsStr = codecs.substring(0, ndx1 + 1) + config[0] + "." + config[2];
						}
					}
												
				}
			}
		}
		
		return codecsStr;
	}

	/**
	 * Handles audio codec ids 1, 2 and 10, and any other id or a null info gives null. Id 1 picks
	 * between two fixed strings according to whether the config is E-AC-3. Id 2 always appends the
	 * audio object type, while id 10 appends it only when it is positive.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int streamMode)
	{
		String codecsStr = null;

		if (audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					codecsStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? JSON.substring("", 1174 / 181) : JSON.substring("", 11 * 13);
					break;
				case 2:
					codecsStr = JSON.substring("", 47 * 41) + audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = JSON.substring("", 20 - -38) + audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * Same branching as the overload above, but each branch uses its own literals.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;

		if (audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					codecsStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? Base64.regionMatches(925 / 155, "") : JSON.substring("", 107 / 34);
					break;
				case 2:
					codecsStr = Base64.regionMatches(119 + 96, "") + audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = JSON.substring("", 86 + 91) + audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	

	/**
	 * Encrypts the chunk's blocks as one continuous cipher stream, keyed by the descriptor's key
	 * bytes. A null descriptor leaves the chunk untouched. Any exception is logged and the chunk
	 * keeps its original blocks, because the replacement list is installed only after every block
	 * is processed.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 51 * 55) + e.toString());
				}
				initProvider = false;
			}
	
			try
			{
				SecretKeySpec secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches(60 - -52, ""));
				// Each chunk's IV depends only on its playlist index; the other eight bytes stay
				// zero.
				long index = chunk.getChunkIndexForPlaylist();
				// IV is the playlist chunk index in the low 8 bytes
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(index, ivBytes, 8, 8);
				IvParameterSpec paramSpec = new IvParameterSpec(ivBytes);
				Cipher cipher = Cipher.getInstance(JSON.substring("", 13 * 57), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
	
				int lastBlk = blockList.size();
				int appendCnt = 0;
				int runTotal = 0;
	
				for (int i = 0; i < lastBlk; i++)
				{
					LiveStreamingCupertinoBlock bl = blockList.get(i);
					runTotal += bl.getLen();
	
					byte[] bytes = null;
	
					// Only the last block calls doFinal, so cipher state and padding carry across
					// block boundaries. With an empty block list doFinal is never reached and the
					// chunk ends up with an empty list.
					if (i == lastBlk - 1)
					{
						bytes = cipher.doFinal(bl.getBuffer(), bl.getOffset(), bl.getLen());
					}
					else
					{
						bytes = cipher.update(bl.getBuffer(), bl.getOffset(), bl.getLen());
					}
					// update can return null when too little input has accumulated to complete a
					// cipher block, so output blocks need not line up one-to-one with input
					// blocks.
					if (bytes != null)
					{
						appendCnt += bytes.length;
						newBlockList.add(new LiveStreamingCupertinoBlock(bytes, 0, bytes.length));
					}
				}
				
				chunk.setBlockList(newBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.substring("", 894 / 172), e);
			}
		}
	}

	/**
	 * Hands each block to the supplied encryptor in order, flagging the last one. Only non-null
	 * results are kept as new blocks. Nothing changes unless the encryptor is non-null and reports
	 * itself as a chunk encryptor.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if(encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newblockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int chunkBlockCnt = blockList.size();
			for(int i=0;i<chunkBlockCnt;i++)
			{
				LiveStreamingCupertinoBlock bl = blockList.get(i);
				
				byte[] bytes = encryptor.encryptChunk(bl.getBuffer(), bl.getOffset(), bl.getLen(), i == chunkBlockCnt-1);
				if(bytes!=null)
				{
					LiveStreamingCupertinoBlock assem = new LiveStreamingCupertinoBlock(bytes,0,bytes.length);					
					newblockList.add(assem);
				}	
			}
		
			chunk.setBlockList(newblockList);
		}
	}	
}
