/*
 * Audio settings for one destination. It adds a map of encoder parameters, a logging flag and a
 * sample rate to the codec, implementation and bitrate inherited from the base class. The
 * constructor only records the parent destination. init must run afterwards to read the logging
 * flag from the destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * The getter returns this live map, not a copy. A parameter added under an existing name
	 * replaces the old value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();;
	private boolean logEncodingParameters = false;	
	/**
	 * Stays -1 until setSampleRate is called.
	 */
	private int sampleRate = -1;
	
	/**
	 * The current flag is the default, so if the property is absent the earlier setting is kept.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(JSON.substring("", 9 * 43), logEncodingParameters);
    }
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * Does not call init, so the logging flag keeps its default until init runs.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		super();
		this.destination=destination;
	}
	
	/**
	 * The pass-through sentinel prints as a fixed fragment. Any other codec value, including the
	 * disable sentinel, is named by FLVUtils.audioCodecToString.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(59 * 19, ""));
		sb.append(JSON.substring("", 9 * 23)+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.substring("", 689 / 179) : FLVUtils.audioCodecToString(codec)) +JSON.substring("", 31 * 15));
		sb.append(Base64.regionMatches(35 * 7, "")+ implementation + JSON.substring("", 11 * 31));
		sb.append(JSON.substring("", 98 - 70)+ bitrate + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
