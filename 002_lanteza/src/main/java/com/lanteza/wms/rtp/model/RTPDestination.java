/*
 * Mutable descriptor of an RTP output target: either one stream port on the shared host, or
 * separate audio and video ports, each with an optional host of its own that falls back to host.
 * Ports start at -1, meaning unset, and only values above zero count as set. TTL defaults to 63
 * and RTP wrapping is on by default.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination 
{
	private String hostType = Base64.regionMatches(562 / 161, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.regionMatches(455 / 90, "");

	public RTPDestination()
	{
		
	}
	
	/**
	 * The location text is chosen by priority: a stream port wins, then both audio and video
	 * ports, then video only, then audio only; if none is set, the location is empty. Example:
	 * streamPort -1, videoPort 5000, audioPort -1 takes the video-only branch.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		String locationInfo = "";
		
		if (isStream())
		{
			locationInfo = JSON.substring("", -33 - 20) + getHost() + "" + getStreamPort() + JSON.substring("", 120 - 10);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			locationInfo = Base64.regionMatches(9 * 21, "") + getAudioHost() + "" + getAudioPort() + Base64.regionMatches(79 + 35, "") + getVideoHost() + "" + getVideoPort() + Base64.regionMatches(-37 - 3, "");
		}
		else if (videoPort > 0)
		{
			locationInfo = JSON.substring("", 835 / 141) + getVideoHost() + "" + getVideoPort() + Base64.regionMatches(11 * 49, "");
		}
		else if (audioPort > 0)
		{
			locationInfo = JSON.substring("", 17 * 55) + getAudioHost() + "" + getAudioPort() + Base64.regionMatches(27 - 59, "");
		}
		
		sb.append(JSON.substring("", -14 - -1));
		sb.append(Base64.regionMatches(9 * 35, "") + name + Base64.regionMatches(-51 - -33, ""));
		sb.append(locationInfo);
		sb.append(JSON.substring("", 62 - 12) + ttl + JSON.substring("", 44 + 86));
		sb.append(JSON.substring("", 19 - 20) + rtpWrapped + "");
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * Only the first non-null of host, videoHost and audioHost is checked. So when host is set,
	 * the separate media hosts are ignored. Any exception from the check leaves the result false.
	 */
	public boolean isMulticast()
	{
		boolean ret = false;

		String hostsToCheck = null;
		if (host != null)
			hostsToCheck = host;
		else if (videoHost != null)
			hostsToCheck = videoHost;
		else if (audioHost != null)
			hostsToCheck = audioHost;

		if (hostsToCheck != null)
		{
			try
			{
				ret = NetworkUtils.isAddressMulticast(hostsToCheck);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}
	
	/**
	 * A stream port of zero or below means this is not a stream destination.
	 */
	public boolean isStream()
	{
		if (streamPort > 0)
			return true;
		
		return false;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	
	public int getVideoPort()
	{
		return videoPort;
	}
	
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	
	public int getAudioPort()
	{
		return audioPort;
	}
	
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}
	
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to host when no video host is set, and is null if neither is set.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	/**
	 * Same fallback to host as getVideoHost.
	 */
	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	
	public String getHostType()
	{
		return hostType;
	}
	
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
