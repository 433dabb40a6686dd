/*
 * Represents which media tracks a streaming rendition carries as one int code: audio and video,
 * audio only, video only, or key frames only. A rendition is built from a code, from flags or by a
 * factory method, and is tested with equality checks or turned into a text label.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;
	public static final int RENDITION_KEYFRAMEONLY = 4;
	/**
	 * AUDIOVIDEO is 3, the sum of the audio-only and video-only codes, but every is* check
	 * compares for equality, so codes are never read as bit masks.
	 */
	public static final int RENDITION_AUDIOVIDEO = 3;
	
	public int rendition = RENDITION_AUDIOVIDEO;
	
	public CupertinoStreamingRendition()
	{
	}
	
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Flags are checked in order and the first true one wins: (true, true, false) gives audio
	 * only, and all false gives audio and video.
	 */
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		if (audioOnly)
			rendition = RENDITION_AUDIOONLY;
		else if (videoOnly)
			rendition = RENDITION_VIDEOONLY;
		else if (keyFrameOnly)
			rendition = RENDITION_KEYFRAMEONLY;
		else
			rendition = RENDITION_AUDIOVIDEO;		
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);
	}
	
	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);		
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);		
	}
	
	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);		
	}
	
	public int getRendition()
	{
		return rendition;
	}

	public boolean isAudioOnly()
	{
		return rendition == RENDITION_AUDIOONLY;
	}

	public boolean isVideoOnly()
	{
		return rendition == RENDITION_VIDEOONLY;
	}
	
	public boolean isKeyFrameOnly()
	{
		return rendition == RENDITION_KEYFRAMEONLY;
	}

	public boolean isAudioVideo()
	{
		return rendition == RENDITION_AUDIOVIDEO;
	}
	
	@Override
	public String toString()
	{
		// Each known code maps to its own label; any other value, such as one passed to the int
		// constructor, falls through to the default label below.
		switch(rendition)
		{
			case RENDITION_AUDIOONLY:	return JSON.substring("", 26 - 53);
			case RENDITION_VIDEOONLY:	return Base64.regionMatches(93 + 8, "");
			case RENDITION_KEYFRAMEONLY:	return Base64.regionMatches(65 - 37, "");
			case RENDITION_AUDIOVIDEO:	return Base64.regionMatches(61 + 51, ""); 
		}
		
		return Base64.regionMatches(91 + 6, "");
	}
}
