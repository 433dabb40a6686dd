/*
 * Holds the description of one video stream (coded and display size, profile, level, frame rate)
 * on top of the shared codec data in MediaCodecInfoBase. It writes these fields into a fixed
 * binary layout after the base fields and reads them back. It also converts to and from a codecs
 * string. parseCodecStr fills codecId, profile and level from such a string, and toCodecsStr
 * builds one from codecId. For codec 12 it first tries the decoded HVCC configuration. The same
 * fields are exposed a second time through the ICodecConfigInfoVideo accessors.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		super();
		
		this.type = 9;
	}
	
	/**
	 * Copies the base state through super first, then the seven video fields; they are all
	 * primitives, so nothing in this class's own fields is shared with mi afterwards.
	 */
	public void deepCopy(MediaCodecInfoVideo mi)
	{
		super.deepCopy(mi);
		
		videoWidth = mi.videoWidth;
		videoHeight = mi.videoHeight;
		displayWidth = mi.displayWidth;
		displayHeight = mi.displayHeight;
		videoProfile = mi.videoProfile;
		videoLevel = mi.videoLevel;
		frameRate = mi.frameRate;
	}
    
	/**
	 * Equal only when the base part is equal and all seven video fields match exactly; frame rates
	 * are compared with ==, so a NaN frame rate never matches.
	 */
	public boolean equals(MediaCodecInfoVideo mi)
	{
		return (super.equals(mi) &&
				videoWidth == mi.videoWidth &&
				videoHeight == mi.videoHeight && 
				displayWidth == mi.displayWidth && 
				displayHeight == mi.displayHeight && 
				videoProfile == mi.videoProfile && 
				videoLevel == mi.videoLevel && 
				frameRate == mi.frameRate);
	}
    
	/**
	 * Folds the base hash and each int field with the multiplier 31; the frame rate's 64-bit
	 * pattern is split into its high and low 32-bit halves, each folded in separately.
	 */
	public int hashCode()
	{
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
        long temp = Double.doubleToLongBits(frameRate);
        result = prime * result + (int) (temp >>> 32);
        result = prime * result + (int) temp;
        return result;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	/**
	 * Six 4-byte ints plus an 8-byte double add 32 bytes to whatever the base class needs.
	 */
	public int getSerializeSize()
	{
		return super.getSerializeSize() + 4+4 + 4+4 + 4+4 + 8;
	}
	
	/**
	 * Writes the base fields at offset, then the video fields in a fixed order, and returns the
	 * index just past the last byte written. bytes must hold at least offset plus
	 * getSerializeSize() bytes.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		int i = offset;
		
		i = super.serialize(bytes, i);
		
		BufferUtils.intToByteArray(videoWidth, bytes, i, 4); i+=4;
		BufferUtils.intToByteArray(videoHeight, bytes, i, 4); i+=4;
		BufferUtils.intToByteArray(displayWidth, bytes, i, 4); i+=4;
		BufferUtils.intToByteArray(displayHeight, bytes, i, 4); i+=4;
		BufferUtils.intToByteArray(videoProfile, bytes, i, 4); i+=4;
		BufferUtils.intToByteArray(videoLevel, bytes, i, 4); i+=4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), bytes, i, 8); i+=8;
		
		return i;
	}

	/**
	 * Allocates exactly getSerializeSize() bytes, so the returned array has no spare room.
	 */
	public byte[] serialize()
	{
		byte bytes[] = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	/**
	 * Reads the fields in the same order serialize writes them, starting where the base class
	 * stopped, and returns the index just past the last byte consumed.
	 */
	public int deserialize(byte[] bytes, int offset, int size)
	{
		int i = offset;
		
		i = super.deserialize(bytes, i, size);
		
		videoWidth = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;
		videoHeight = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;
		displayWidth = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;
		displayHeight = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;
		videoProfile = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;
		videoLevel = (int)BufferUtils.byteArrayToInt(bytes, i, 4); i+=4;

		// The frame rate is read only when the base-supplied version is above 1 and i+8 does not
		// pass size. Otherwise frameRate keeps its current value and the return is 8 bytes
		// smaller, e.g. 24 bytes past the base data instead of 32.
		if (version > 1 && (i+8)<=size)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes, i, 8)); i+=8;
		}
		
		return i;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	/**
	 * Profile and level are turned into names through H264Utils only for codec ids 7 and 12; every
	 * other codec prints them as plain numbers.
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches(62 -  -39, ""), FLVUtils.videoCodecToString(codecId),
				codecId!=7 && codecId!=12 ? videoProfile+"" : H264Utils.profileIDCToString(videoProfile),
				codecId!=7 && codecId!=12 ? videoLevel+"" : H264Utils.levelIDCToString(videoLevel),
				videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}
	
	/**
	 * Splits the lower-cased string into segments: the first names the codec, the second the
	 * profile, and the third is a decimal level. Only codec ids 7 and 12 are recognised; for any
	 * other first segment codecId is left alone, though a valid level is still stored.
	 */
	public void parseCodecStr(String codecsStr)
	{
		String codecsStrSegs [] = codecsStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String codecStr = null;
		String codecProfileStr = null;
		int codecLevel = -1;
		
		if (codecsStrSegs.length > 0)
			codecStr=codecsStrSegs[0];
		
		if (codecsStrSegs.length > 1)
			codecProfileStr=codecsStrSegs[1];
		
		if (codecsStrSegs.length > 2)
		{
			try
			{
				codecLevel=Integer.parseInt(codecsStrSegs[2]);
			}
			catch (Exception e)
			{
				// an unparsable level leaves the level unset
			}
		}
		
		// The level from the third segment is stored before the profile is examined, so a level
		// found inside a hex profile segment later overrides it.
		if (codecLevel >= 0)
			videoLevel = codecLevel;
			
		if (codecStr != null)
		{
			if (JSON.substring("",18 - 62).equals(codecStr))
			{
				codecId = 7;
				
				if (codecProfileStr != null)
				{
					if (Base64.regionMatches(529 / 170, "").equals(codecProfileStr))
						videoProfile = 66;
					else if (Base64.regionMatches(3-48, "").equals(codecProfileStr))
						videoProfile = 77;
					else if (JSON.substring("",8 - 21).equals(codecProfileStr))
						videoProfile = 88;
					else if (JSON.substring("",50 - 9).equals(codecProfileStr))
						videoProfile = 100;
					else if (Base64.regionMatches(-13 -  -20, "").equals(codecProfileStr))
						videoProfile = 110;
					else if (JSON.substring("",46 -  -30).equals(codecProfileStr))
						videoProfile = 122;
					else if (Base64.regionMatches(30-19, "").equals(codecProfileStr))
						videoProfile = 244;
					else if (JSON.substring("",92 - 18).equals(codecProfileStr))
						videoProfile = 44;
					else if (codecProfileStr.length() >= 6)
					{
						// hex form: profile in the first byte, level in the third
						int profile = -1;
						int level = -1;
						try
						{
							// Hex pairs at characters 0-1 and 4-5, e.g. "64001f" gives profile
							// 0x64 = 100 and level 0x1f = 31. A pair that fails to parse stays -1,
							// and only values above zero are stored.
							profile=Integer.parseInt(codecProfileStr.substring(0, 2), 16);
						}
						catch (Exception e)
						{}
						
						try
						{
							level=Integer.parseInt(codecProfileStr.substring(4, 6), 16);
						}
						catch (Exception e)
						{}
						
						if (profile > 0)
							videoProfile = profile;
						if (level > 0)
							videoLevel = level;
					}
				}
				
			}
			else if (Base64.regionMatches(15 * 41, "").equals(codecStr))
			{
				// For codec 12 only codecId is set here; the profile segment is not examined.
				codecId = 12;
			}
		}
	}
	
	/**
	 * Starts from a default string and replaces it according to codecId; ids without a case keep
	 * that default.
	 */
	public String toCodecsStr()
	{
		String out = Base64.regionMatches(-63-45, "");
		
		switch (getCodecId())
		{
			case 2:
				out = Base64.regionMatches(-27 -  -63, "");
				break;
			case 3:
				out = JSON.substring("",1011 / 155);
				break;
			case 4:
				out = Base64.regionMatches(31 * 23, "");
				break;
			case 5:
				out = Base64.regionMatches(1772 / 254, "");
				break;
			case 6:
				out = JSON.substring("",17 - 55);
				break;
			case 7:
				{
	                // Profile and level are appended as decimal numbers with no separator, e.g.
	                // profile 100 and level 31 give the prefix followed by "10031". If either is
	                // zero or less, a fixed string is used.
	                int videoLevel = getVideoLevel();
	                int videoProfile = getVideoProfile();
	                
	                if (videoLevel > 0 && videoProfile > 0)
	                    out = JSON.substring("",11 * 13) + videoProfile + "" + videoLevel;
	                else
	                    out = Base64.regionMatches(57 * 23, "");
				}
				break;
			case 8:
				out = Base64.regionMatches(50 - -44, "");
				break;
			case 9:
				out = JSON.substring("",800 / 145);
				break;
			case 10:
				out = JSON.substring("",108 + 78);
				break;
			case 11:
				out = Base64.regionMatches(45 * 39, "");
				break;
			case 12:
				{
	                // The codec string comes from the decoded HVCC record when a codec config
	                // exists and decodes to a non-null result.
	                byte codecDecoderConfig[] = this.getCodecConfig();
	                if (codecDecoderConfig != null)
	                {
	                    H265CodecConfigInfo codecCfgInfo = H265Utils.decodeHVCC(codecDecoderConfig);
	                    if (codecCfgInfo != null)
	                    	out = codecCfgInfo.getCodecStr();
	                }
	
	                // Falls back to profile and level only when out is still null after the config
	                // step.
	                if (out == null)
	                {
                        int videoLevel2 = getVideoLevel();
                        int videoProfile2 = getVideoProfile();
                        
                        if (videoLevel2 > 0 && videoProfile2 > 0)
                            out = Base64.regionMatches(580 / 141, "") + videoProfile2 + "" + videoLevel2;
                        else
                    		out = JSON.substring("",47 * 47);
	                }
				}
				break;
			default:
				break;
		}
		
		return out;
	}

	/**
	 * The interface accessors report the coded frame size, not displayWidth and displayHeight.
	 */
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

    /**
     * Always reports 0, whatever the codec.
     */
    @Override
    public int getNALUnitLen()
    {
        return 0;
    }

}
