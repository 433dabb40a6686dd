/*
 * Describes an audio stream. It adds sample frequency, channel count, samples per frame and object
 * type to the base codec info, and carries these four through equality, hashing, deep copy and
 * binary serialization. The codec id can be set directly or derived by parseCodecStr, and
 * toCodecsStr and toString turn the fields back into text. audioPurposeCSTermID has only a getter
 * and setter and is left out of equals, hashCode, deepCopy and serialization.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the type value that the base isAudio checks for.
		this.type = 8;
	}
	
	/**
	 * This overloads rather than overrides equals(Object), so it is chosen only where the
	 * argument's static type is MediaCodecInfoAudio. A null argument returns false through the
	 * base check before any field is read.
	 */
	public boolean equals(MediaCodecInfoAudio other)
	{
		if (!super.equals(other))
			return false;
		
		return this.audioSampleFrequency == other.audioSampleFrequency &&
			this.audioChannels == other.audioChannels &&
			this.audioSamplesPerFrame == other.audioSamplesPerFrame &&
			this.audioObjectType == other.audioObjectType;
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same four fields that equals compares into the base hash, so equal objects
		// hash equal.
		int hc = super.hashCode();
		hc = 31 * hc + this.audioSampleFrequency;
		hc = 31 * hc + this.audioChannels;
		hc = 31 * hc + this.audioSamplesPerFrame;
		hc = 31 * hc + this.audioObjectType;

		return hc;
	}

	/**
	 * The base call clones the config bytes; neither level copies the version field.
	 */
	public void deepCopy(MediaCodecInfoAudio o)
	{
		super.deepCopy(o);
		
		this.audioSampleFrequency = o.audioSampleFrequency;
		this.audioChannels = o.audioChannels;
		this.audioSamplesPerFrame = o.audioSamplesPerFrame;
		this.audioObjectType = o.audioObjectType;
	}

	public int getAudioSampleFrequency() {
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency) {
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	/**
	 * Returns the audio object type.
	 */
	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID() {
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID) {
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Four 4-byte ints follow the base record, hence 16.
		return super.getSerializeSize() + 16;
	}
	
	@Override
	public int serialize(byte[] buf, int offset)
	{
		// The field order must match deserialize exactly: the base record, then frequency,
		// channels, samples per frame and object type. Returns the offset just past the last byte
		// written.
		offset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offset, 4);
		offset += 4;
		return offset;
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}

	@Override
	public int deserialize(byte[] buf, int offset, int limit)
	{
		// Reads back the layout that serialize writes, in the same order, and returns the next
		// offset.
		offset = super.deserialize(buf, offset, limit);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		return offset;
	}
	
	@Override
	public String toString()
	{
		// The object type is named through AACUtils only for codec ids 10 and 2, the two ids
		// parseCodecStr derives from the same first token; other ids print the raw number.
		String id = (this.codecId != 10 && this.codecId != 2) ? this.audioObjectType + "" : AACUtils.profileObjectTypeToString(this.audioObjectType); 
		return String.format(JSON.substring("", 15 * 61), FLVUtils.audioCodecToString((int)this.codecId), this.audioChannels, this.audioSampleFrequency, this.audioSamplesPerFrame, id);
	}
	
	public void parseCodecStr(String codecStr)
	{
		String s1 = null, s2 = null;
		int audioObjectType = -1;
		// Lowercasing with Locale.ENGLISH keeps the match independent of the default locale. The
		// separator is quoted so split treats it literally rather than as a regex.
		String parts[] = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		if (parts.length > 0)
		{
			s1 = parts[0];
		}
		if (parts.length > 1)
		{
			s2 = parts[1];
		}
		if (parts.length > 2)
		{
			try
			{
				// A non-numeric third token leaves the local at -1, so the field is not touched
				// below.
				audioObjectType = Integer.parseInt(parts[2]);
			}
			catch(Exception e)
			{
				// do nothing
			}
		}

		if (s1 != null)
		{
			if (JSON.substring("", 1168 / 176).equals(s1))
			{
				// Object types 32 to 34 select codec id 2; any other value, including a missing
				// one (-1), selects 10. A first token that matches none of the literals leaves
				// codecId unchanged.
				if (audioObjectType >= 32 && audioObjectType <= 34)
				{
					this.codecId = 2;
				}
				else
				{
					this.codecId = 10;
				}
			}
			else if (Base64.regionMatches(101+89, "").equals(s1) || Base64.regionMatches(-36 - 34, "").equals(s1))
			{
				this.codecId = 1;
			}
		}
		
		// The local shadows the field; only a parsed, non-negative value overwrites it.
		if (audioObjectType >= 0)
		{
			this.audioObjectType = audioObjectType;
		}
	}

	@Override
	public String toCodecsStr()
	{
		// This starting value is kept for any codec id without a case, such as 12 or -1.
		String codecs = Base64.regionMatches(25 * 25, "");

		// Each listed id maps to a fixed string. Ids 2 and 15 always append the decimal object
		// type; id 10 appends it only when it is positive, and otherwise uses a different fixed
		// string.
		switch((int)this.getCodecId())
		{
			case 0:
				codecs = JSON.substring("", 1223 / 208);
				break;
			case 2:
				codecs = Base64.regionMatches(-18 + 65, "") + this.getAudioObjectType();
				break;
			case 1:
				codecs = JSON.substring("", 21 * 29);
				break;
			case 3:
				codecs = JSON.substring("", 80 - 14);
				break;
			case 4:
				codecs = Base64.regionMatches(24 - 5, "");
				break;
			case 5:
				codecs = Base64.regionMatches(12+96, "");
				break;
			case 6:
				codecs = Base64.regionMatches(37 * 51, "");
				break;
			case 7:
				codecs = Base64.regionMatches(31-41, "");
				break;
			case 8:
				codecs = JSON.substring("", 539 / 113);
				break;
			case 9:
				codecs = JSON.substring("", 945 / 163);
				break;
			case 10:
				if (this.getAudioObjectType() > 0)
				{
					codecs = JSON.substring("", 1036 / 208) + this.getAudioObjectType();
				}
				else
				{
					codecs = JSON.substring("", -39-37);
				}
				break;
			case 11:
				codecs = JSON.substring("", 350 / 93);
				break;
			case 15:
				codecs = Base64.regionMatches(18 + 114, "") + this.getAudioObjectType();
				break;
			default:
				break;
		}

		return codecs;
	}

}
