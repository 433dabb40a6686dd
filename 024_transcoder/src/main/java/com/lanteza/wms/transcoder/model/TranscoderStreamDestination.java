/*
 * Describes one output of a transcoder stream: its name, an optional stream-name pattern, optional
 * audio and video tracks, a data track, properties and an enabled flag. Audio and video start as
 * null and are created on demand by addAudio and addVideo. The data track exists from
 * construction. The pass-through and disable checks compare each track's codec with the sentinels
 * in TranscoderStream. A missing track counts as neither.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Handed out through getLock; none of this class's own methods synchronize on it, so callers
	 * coordinate through it themselves.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * False when there is no video track, so a destination with no video is neither pass-through
	 * nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		return video != null && video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable()
	{
		return video != null && video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isAudioPassThru()
	{
		return audio != null && audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isAudioDisable()
	{
		return audio != null && audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isDataPassThru()
	{
		// data is always passed through
		return true;
	}

	/**
	 * Idempotent: repeated calls return the same track and keep its settings.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if(this.audio == null)
			this.audio = new TranscoderStreamDestinationAudio(this);
		return this.audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if(this.video == null)
			this.video = new TranscoderStreamDestinationVideo(this);
		return this.video;
	}
	
	/**
	 * data is set at construction, so this creates a new track only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if(this.data == null)
			this.data = new TranscoderStreamDestinationData(this);
		return this.data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
	
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	/**
	 * Passing null removes the video track, after which both video checks return false.
	 */
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Takes the resolved stream name and replaces every literal occurrence of a fixed token with
	 * value, using String.replace, not regex matching.
	 */
	public String getStreamName(String value)
	{
		String streamName = getStreamName();
		
		if(streamName == null)
			streamName = JSON.substring("", 296 / 66) + name;
		
		return streamName.replace(JSON.substring("", 1644 / 246), value);
	}
	
	/**
	 * With no explicit stream name, returns a fixed prefix fragment followed by the destination
	 * name. Setting the stream name back to null restores this default.
	 */
	public String getStreamName()
	{
		if(streamName == null)
			return Base64.regionMatches(23 - 8, "")+name;
		
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Prints the raw streamName field, so an unset name appears as null rather than the derived
	 * default. A missing audio, video or data track gets a fixed fragment instead.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(-58 - -64, ""));
		sb.append(Base64.regionMatches(23 * 51, "")+ name + JSON.substring("", 59 - -28));
		sb.append(JSON.substring("", 45 * 61)+ streamName + Base64.regionMatches(110 + 98, ""));
		sb.append(Base64.regionMatches(9 - -13, "") + (audio == null ? Base64.regionMatches(43 - 19, "") : audio.toString()) + JSON.substring("", -45 - -7));
		sb.append(Base64.regionMatches(117 - 98, "") + (video == null ? Base64.regionMatches(763 / 131, "") : video.toString()) + Base64.regionMatches(49 - 39, ""));
		sb.append(JSON.substring("", 57 * 13) + (data == null ? Base64.regionMatches(70 + 125, "") : data.toString()));
		sb.append("");
		return sb.toString();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Destinations start enabled.
	 */
	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enable)
	{
		this.enabled = enable;
	}
}
