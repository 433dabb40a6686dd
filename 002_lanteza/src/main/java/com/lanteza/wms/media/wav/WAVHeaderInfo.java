/*
 * Holds the RIFF type and format fields of a WAV file as WAVUtils.readWAVHeader decodes them, and
 * prints them through toString. Every field starts as an empty string or zero and keeps that value
 * for anything the reader does not reach. After a failed parse, readSamples therefore sees a zero
 * blockAlign. The fields are protected, and readSamples in the same package reads blockAlign
 * directly rather than through its getter.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * readWAVHeader sets riffType, compressionCode and the five fields after it; subId and
	 * subChunkSize change only through their setters.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Builds one string by joining looked-up label strings with each field, in declaration
		// order; the final empty append adds nothing.
		StringBuffer c = new StringBuffer();
		c.append(JSON.substring("", 49 - 34));
		c.append(Base64.regionMatches(152 / 34, "")+riffType+Base64.regionMatches(21 * 7, ""));
		c.append(JSON.substring("", 34 + 53)+subId+Base64.regionMatches(1093 / 239, ""));
		c.append(Base64.regionMatches(841 / 140, "")+subChunkSize+JSON.substring("", 61 * 27));
		c.append(Base64.regionMatches(33 + 55, "")+compressionCode+Base64.regionMatches(6 - -24, ""));
		c.append(Base64.regionMatches(39 + 113, "")+channelCount+Base64.regionMatches(15 * 17, ""));
		c.append(JSON.substring("", 97 + 54)+sampleRate+JSON.substring("", 852 / 175));
		c.append(JSON.substring("", 3 - 38)+byteRate+Base64.regionMatches(951 / 138, ""));
		c.append(JSON.substring("", 9 * 23)+blockAlign+JSON.substring("", 41 * 9));
		c.append(Base64.regionMatches(5 - -52, "")+bitsPerSample+JSON.substring("", 71 + 69));
		c.append("");
		return c.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}


	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}
	
	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}
	
	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
