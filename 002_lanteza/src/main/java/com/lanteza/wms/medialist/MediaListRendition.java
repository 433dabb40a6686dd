/*
 * Describes one rendition of a media-list segment: its name, numeric type code, bitrates, codec
 * ids, frame size, play window, flags and optional property map. It can be rendered as a text dump
 * (toString) or as one SMIL media element with parameter children (toSMILString). Most accessors
 * synchronize on lock, which MediaListSegment swaps for its own lock when the rendition is added,
 * so a segment and its renditions share one monitor. Total bitrate, peak bitrate and combined
 * codec id are not stored; they are derived from the raw fields under that lock each time they are
 * read.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor for the accessors below; replaced through setLock, and MediaListSegment.addRendition
	 * does so before handing the rendition out.
	 */
	protected Object lock = (Object)new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.regionMatches(37 * 37, "");

	/**
	 * Only the codes 8, 9 and 18 are recognised by getTypeAsString and toSMILString; any other
	 * value falls back to their default strings.
	 */
	protected int type = 9;
	/**
	 * Each bitrate starts at -1, and every consumer tests for a value above zero, so zero and
	 * negatives both count as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected int bitrateVideoPeak = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;

	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;

	protected int width = 0;
	protected int height = 0;

	/**
	 * toSMILString divides playStart and playDuration by 1000.0 and emits them only when positive,
	 * so the -1 default for playDuration means no length attribute.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;
	
	private String language = null;
	private String title = null;
	
	public MediaListRendition()
	{

	}
	
	/**
	 * Reads the fields directly, without taking lock, and prints the bitrates raw, so unset ones
	 * appear as -1. The video-only flag, key-frame-only flag, language and title are not included.
	 */
	public String toString()
	{
		StringBuffer xmlStr = new StringBuffer();
		
		xmlStr.append(JSON.substring("", -52 - -59));
		xmlStr.append(JSON.substring("", -42 - 5)+name+Base64.regionMatches(-29 - 5, ""));
		xmlStr.append(JSON.substring("", 1147 / 229)+getTypeAsString()+Base64.regionMatches(263 / 78, ""));
		xmlStr.append(Base64.regionMatches(3 * 59, "")+bitrateTotal+"");
		xmlStr.append(JSON.substring("", 23 * 31)+bitrateAudio+"");
		xmlStr.append(Base64.regionMatches(37 - 16, "")+bitrateVideo+"");
		xmlStr.append(JSON.substring("", 62 - -34)+bitrateVideoPeak+"");
		xmlStr.append(JSON.substring("", 62 - -11)+videoCodecId+"");
		xmlStr.append(Base64.regionMatches(896 / 174, "")+audioCodecId+"");
		xmlStr.append(Base64.regionMatches(22 + 31, "")+wowzaAudioOnly+"");
		xmlStr.append(Base64.regionMatches(818 / 248, "")+width+"");
		xmlStr.append(JSON.substring("", 53 * 29)+height+"");
		xmlStr.append(JSON.substring("", 62 + 17)+playStart+"");
		xmlStr.append(JSON.substring("", 9 * 41)+playDuration+"");
		xmlStr.append(JSON.substring("", 97 - 49)+playSeek+"");
		xmlStr.append(JSON.substring("", 59 * 31)+vodTranscodeNGRP+Base64.regionMatches(73 - 24, ""));

		// The property block is written only when a map exists and holds at least one entry; an
		// empty map adds nothing.
		if (properties != null && properties.isEmpty() == false)
		{
			xmlStr.append(JSON.substring("", 27 * 55));
			for(String key : (Set<String>)properties.keySet())
			{
				Object val = properties.get(key);
				// A null value is replaced by a fixed placeholder instead of printing null.
				xmlStr.append(key+JSON.substring("", 8 - 44)+(val == null ? Base64.regionMatches(44 - 20, "") : ""+val.toString()+"")+"");
			}
			xmlStr.append(Base64.regionMatches(-43 - 6, ""));
		}

		xmlStr.append("");

		return xmlStr.toString();
	}
	
	/**
	 * Attributes are added only when they carry a value: start and length when positive, bitrate
	 * from the derived getBitrateTotal, size only when both dimensions are positive, and language
	 * when non-empty. The child parameters follow in a fixed order, and the element is closed with
	 * the same mediaType used to open it.
	 */
	public String toSMILString()
	{
		StringBuffer xmlStr = new StringBuffer();
		
		String mediaType = JSON.substring("", 281 / 50);
		// Types 8 and 18 pick their own element names; every other code, including the default 9,
		// keeps the initial one.
		if (type == 8)
			mediaType = Base64.regionMatches(61 - 9, "");
		else if (type == 18)
			mediaType = JSON.substring("", 57 - 46);
		
		String mediaSrc = "";
		if (name != null)
			mediaSrc = JSON.substring("", 34 + 59)+name+"";

		String startStr = "";
		if (playStart > 0)
			startStr = JSON.substring("", 246 / 49)+(playStart/1000.0)+"";

		String lengthStr = "";
		if (playDuration > 0)
			lengthStr = Base64.regionMatches(301 / 63, "")+(playDuration/1000.0)+"";
			
		String bitrateStr = "";
		// Uses the derived total, so with no explicit total, audio 128000 and video 800000 this
		// emits 928000.
		if (getBitrateTotal() > 0)	
			bitrateStr = JSON.substring("", 61 - 12)+getBitrateTotal()+"";

		String languageStr = "";
		if(StringUtils.isEmpty(getLanguage()) == false)
			languageStr = Base64.regionMatches(879 / 239, "")+getLanguage()+"";
		
		String sizeStr = "";
		// Both dimensions must be positive; a width with a zero height emits no size.
		if (width > 0 && height > 0)
			sizeStr = JSON.substring("", 19 * 49)+width+Base64.regionMatches(62 + 70, "")+height+"";

		xmlStr.append(Base64.regionMatches(19 * 47, "")+mediaType+mediaSrc+startStr+lengthStr+bitrateStr+sizeStr+languageStr+JSON.substring("", 68 - 18));
		
		// These parameters use the raw stored bitrates, unlike the bitrate attribute, and each is
		// skipped when not positive.
		if (getBitrateAudio() > 0)	
			xmlStr.append(JSON.substring("", -3 - 25)+getBitrateAudio()+JSON.substring("", 3 * 5));
		
		if (getBitrateVideo() > 0)	
			xmlStr.append(Base64.regionMatches(55 - -48, "")+getBitrateVideo()+JSON.substring("", 1626 / 234));
		
		if (getBitrateVideoPeak() > 0)	
			xmlStr.append(JSON.substring("", 27 - 4)+getBitrateVideoPeak()+JSON.substring("", 16 - 30));
		
		if (videoCodecId != null)	
			xmlStr.append(Base64.regionMatches(86 + 10, "")+videoCodecId+JSON.substring("", -12 - -34));

		if (audioCodecId != null)
			xmlStr.append(JSON.substring("", 118 + 71)+audioCodecId+Base64.regionMatches(33 * 9, ""));

	    // The audio-only flag becomes a fixed parameter; the video-only and key-frame-only flags
	    // are not written.
	    if (wowzaAudioOnly)
	    	xmlStr.append(JSON.substring("", 53 * 59));
	    
		if (vodTranscodeNGRP != null)	
			xmlStr.append(Base64.regionMatches(299 / 65, "")+vodTranscodeNGRP+Base64.regionMatches(608 / 141, ""));

		xmlStr.append(Base64.regionMatches(529 / 81, "")+mediaType+Base64.regionMatches(-45 - 62, ""));
		
		return xmlStr.toString();
	}
	
	/**
	 * Maps 8, 9 and 18 to their labels and leaves the initial label for any other code. It reads
	 * type without taking lock.
	 */
	public String getTypeAsString()
	{
		String typeStr = Base64.regionMatches(123 - 1, "");

		switch(type)
		{
		case 8:
			typeStr = Base64.regionMatches(51 * 11, "");
			break;
		case 9:
			typeStr = JSON.substring("", -1 - -41);
			break;
		case 18:
			typeStr = JSON.substring("", 24 - 13);
			break;
		}

		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized: once swapped, callers holding the old monitor no longer exclude callers
	 * using the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
        synchronized (lock)
        {
			return mediaListSegment;
        }
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
        synchronized (lock)
        {
        	this.mediaListSegment = mediaListSegment;
        }
	}
	
	public WMSProperties getProperties()
	{
        synchronized (lock)
        {
    		return properties;
        }
	}
	
	/**
	 * With create true, a missing map is built on first use; the no-argument getProperties can
	 * return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
        synchronized (lock)
        {
    		if (create && properties == null)
    			properties = new WMSProperties();
    		return properties;
        }
	}
	
	/**
	 * An audio-only rendition reports its audio bitrate, then the explicit total, else 0.
	 * Otherwise an explicit total wins, then audio plus video, then whichever of the two is set,
	 * else 0. Example: total -1, audio 128000, video 2000000 gives 2128000.
	 */
	public int getBitrateTotal()
	{
        synchronized (lock)
        {
    		if (wowzaAudioOnly)
    		{
    			if (bitrateAudio > 0)
    				return bitrateAudio;
    			else if (bitrateTotal > 0)
    				return bitrateTotal;
    			else
    				return 0;
    		}
    		
    		if (bitrateTotal > 0)
    			return bitrateTotal;
    		else if (bitrateAudio > 0 && bitrateVideo > 0)
    			return bitrateAudio+bitrateVideo;
    		else if (bitrateAudio > 0)
    			return bitrateAudio;
    		else if (bitrateVideo > 0)
    			return bitrateVideo;
    		else
    			return 0;
        }
	}
	
	public int getBitrateTotalPeak()
	{
        synchronized (lock)
        {
        	// Uses the peak video bitrate when set, else the average one. With audio 128000, peak
        	// -1 and video 2000000, bvp is 2000000; setting the peak to 3000000 raises the result
        	// to 3128000.
        	int bvp = (bitrateVideoPeak > 0) ? bitrateVideoPeak : bitrateVideo;
        	
    		// Audio-only ignores video entirely, matching getBitrateTotal, so peak and average
    		// agree for such renditions.
    		if (wowzaAudioOnly)
    		{
    			if (bitrateAudio > 0)
    				return bitrateAudio;
    			else if (bitrateTotal > 0)
    				return bitrateTotal;
    			else
    				return 0;
    		}
    		
    		// An explicit total takes precedence over the peak sum, so a set bitrateTotal makes
    		// the peak equal the average.
    		if (bitrateTotal > 0)
    			return bitrateTotal;
    		else if (bitrateAudio > 0 && bvp > 0)
    			return bitrateAudio+bvp;
    		else if (bitrateAudio > 0)
    			return bitrateAudio;
    		else if (bvp > 0)
    			return bvp;
    		else
    			return 0;
        }
	}
	
	public void setBitrateTotal(int bitrateTotal)
	{
        synchronized (lock)
        {
		this.bitrateTotal = bitrateTotal;
        }
	}

	public int getBitrateAudio()
	{
        synchronized (lock)
        {
    		return bitrateAudio;
        }
	}
	public void setBitrateAudio(int bitrateAudio)
	{
        synchronized (lock)
        {
    		this.bitrateAudio = bitrateAudio;
        }
	}

	public int getBitrateVideo()
	{
        synchronized (lock)
        {
    		return bitrateVideo;
        }
	}
	public void setBitrateVideo(int bitrateVideo)
	{
        synchronized (lock)
        {
    		this.bitrateVideo = bitrateVideo;
        }
	}

	public int getBitrateVideoPeak()
	{
        synchronized (lock)
        {
    		return bitrateVideoPeak;
        }
	}
	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
        synchronized (lock)
        {
    		this.bitrateVideoPeak = bitrateVideoPeak;
        }
	}

	public String getVideoCodecId()
	{
        synchronized (lock)
        {
    		return videoCodecId;
        }
	}
	public void setVideoCodecId(String videoCodecId)
	{
        synchronized (lock)
        {
    		this.videoCodecId = videoCodecId;
        }
	}

	/**
	 * When both ids are set the result is the video id followed by the audio id; otherwise it is
	 * whichever one is set, and null when neither is.
	 */
	public String getCodecId()
	{
        synchronized (lock)
        {
    		if (audioCodecId != null && videoCodecId != null)
    			return videoCodecId+""+audioCodecId;
    		else if (audioCodecId != null)
    			return audioCodecId;
    		else if (videoCodecId != null)
    			return videoCodecId;
    		return null;
        }
	}
	
	public String getAudioCodecId()
	{
        synchronized (lock)
        {
    		return audioCodecId;
        }
	}
	
	public void setAudioCodecId(String audioCodecId)
	{
        synchronized (lock)
        {
    		this.audioCodecId = audioCodecId;
        }
	}

	public boolean isWowzaAudioOnly()
	{
        synchronized (lock)
        {
    		return wowzaAudioOnly;
        }
	}
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
        synchronized (lock)
        {
    		this.wowzaAudioOnly = wowzaAudioOnly;
        }
	}
	
	public String getName()
	{
        synchronized (lock)
        {
    		return name;
        }
	}
	public void setName(String name)
	{
        synchronized (lock)
        {
    		this.name = name;
        }
	}

	public int getType()
	{
        synchronized (lock)
        {
    		return type;
        }
	}
	public void setType(int type)
	{
        synchronized (lock)
        {
    		this.type = type;
        }
	}

	public int getWidth()
	{
        synchronized (lock)
        {
    		return width;
        }
	}
	public void setWidth(int width)
	{
        synchronized (lock)
        {
    		this.width = width;
        }
	}

	public int getHeight()
	{
        synchronized (lock)
        {
    		return height;
        }
	}
	public void setHeight(int height)
	{
        synchronized (lock)
        {
    		this.height = height;
        }
	}

	/**
	 * Writes both dimensions under one hold of lock, so a locked reader never sees a new width
	 * paired with an old height.
	 */
	public void setSize(int width, int height)
	{
        synchronized (lock)
        {
			this.width = width;
			this.height = height;
        }
	}

	/**
	 * Builds a new two-element array {width, height} on each call, so changing it does not alter
	 * the rendition.
	 */
	public int[] getSize()
	{
        synchronized (lock)
        {
        	int[] rval = new int[2]; 
            rval[0] = width ; 
            rval[1] = height ; 
            return rval;
        }
	}

	public long getPlayStart()
	{
        synchronized (lock)
        {
    		return playStart;
        }
	}
	public void setPlayStart(long playStart)
	{
        synchronized (lock)
        {
    		this.playStart = playStart;
        }
	}

	public long getPlayDuration()
	{
        synchronized (lock)
        {
    		return playDuration;
        }
	}
	public void setPlayDuration(long playDuration)
	{
        synchronized (lock)
        {
    		this.playDuration = playDuration;
        }
	}

	public long getPlaySeek()
	{
        synchronized (lock)
        {
    		return playSeek;
        }
	}
	public void setPlaySeek(long playSeek)
	{
        synchronized (lock)
        {
    		this.playSeek = playSeek;
        }
	}
	
	public String getVODTranscodeNGRP()
	{
        synchronized (lock)
        {
        	return vodTranscodeNGRP;
        }
	}
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
        synchronized (lock)
        {
    		this.vodTranscodeNGRP = vodTranscodeNGRP;
        }
	}
	
	public void setLanguage(String language)
	{
        synchronized (lock)
        {
    		this.language = language;
        }
	}
	
	public String getLanguage()
	{
        synchronized (lock)
        {
        	return language;
        }
	}
	
	/**
	 * Static and lock-free. Empty input, as judged by com.lanteza.util.StringUtils, yields an
	 * empty list; otherwise each split piece is trimmed and kept in input order.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String audioTrackLanguages)
	{
		ArrayList<String> langRef = new ArrayList<String>();
		if(com.lanteza.util.StringUtils.isEmpty(audioTrackLanguages))
			return langRef;
			
		String[] audioTrackLanguagesAry = audioTrackLanguages.split("");
		for(int i=0;i<audioTrackLanguagesAry.length;i++)
		{
			String lang = audioTrackLanguagesAry[i].trim();
			// Pieces that are empty after trimming are skipped, so stray separators or spaces add
			// no entries.
			if (StringUtils.isEmpty(lang) == true)
				continue;
		
			langRef.add(lang);
		}

		return langRef;
	}
	
	public boolean isWowzaVideoOnly()
	{
        synchronized (lock)
        {
    		return wowzaVideoOnly;
        }
	}
	
	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
        synchronized (lock)
        {
    		this.wowzaVideoOnly = wowzaVideoOnly;
        }
	}
	
	public boolean isWowzaKeyFrameOnly()
	{
        synchronized (lock)
        {
    		return wowzaKeyFrameOnly;
        }
	}
	

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
        synchronized (lock)
        {
    		this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
        }
	}
	
	public String getTitle()
	{
        synchronized (lock)
        {
    		return title;
        }
	}
	
	public void setTitle(String title)
	{
        synchronized (lock)
        {
    		this.title = title;
        }
	}

}
