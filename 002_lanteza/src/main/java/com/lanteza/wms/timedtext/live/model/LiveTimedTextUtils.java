package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean doRenditionCheck)
	{
		String ingestType = defaultIngestType;
		MediaListRendition renditionInUse = null;
		
		LiveTimedTextProviderItem ret = null;
		
		// Get the appropriate rendition/...
		if (doRenditionCheck)
		{
			renditionInUse = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (renditionInUse != null)
			{
				WMSProperties renditionProperties = renditionInUse.getProperties();
				if (renditionProperties != null)
				{
					ingestType = renditionProperties.getPropertyStr(Base64.regionMatches(53 - -49, ""), ingestType);
				}
			}
		}
		
		// If we have a caption provider def for this thing...
		for (LiveTimedTextProviderItem item : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values())
		{
			if (item.getIngestType().equalsIgnoreCase(ingestType))
			{
				ret = item;
				break;
			}
		}
		
		// Return the result
		return ret;
	}
	
	
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName)
	{
		MediaListRendition captionRendition = null;
		
		try
		{
			MediaList mediaList = null;
			
			if (appInstance == null)
				return null;
	
			MediaStreamMap streamMap = appInstance.getStreams();
			if (streamMap == null)
				return null;
	
			Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(streamName);
	
			// If no streams are found, check for the prefixed name
			if (groups == null || groups.isEmpty())
			{
				String altStreamName = Base64.regionMatches(0x359/0xBA, "") + streamName;
				groups = streamMap.getNameGroups(altStreamName);
			}
	
			// If both are empty, then return
			if (groups == null || groups.isEmpty())
				return null;
	
			// Get the first one
			MediaStreamMapGroup msmg = groups.iterator().next();
			if (msmg == null)
				return null;
	
			mediaList = msmg.getMediaList();
	
			if (mediaList == null)
				return null;
	
			// Get the first segment...
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
				return null;
	
			// Get a list of renditions
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions == null || renditions.isEmpty())
				return null;
	
			// Now we can start to loop through our renditions
			for (MediaListRendition rendition : renditions)
			{
				if (isMatchingCaptionRendition(rendition, streamName))
				{
					captionRendition = rendition;
					break;
				}
			}
		}
		catch(Exception e)
		{
			captionRendition = null;
		}
		return captionRendition;
	}

	public static boolean isMatchingCaptionRendition(MediaListRendition mlr, String streamName)
	{
		// Check the rendition type
		if (mlr.getType() != 18)
			return false;

		// Is there a name to this rendition?
		String renditionName = mlr.getName();
		if (StringUtils.isEmpty(renditionName))
			return false;

		// Does it match the stream, plain or prefixed?
		if (!renditionName.equals(streamName) && !renditionName.equals(Base64.regionMatches(1 - -28, "") + streamName))
			return false;

		// Is there custom data associated
		WMSProperties properties = mlr.getProperties();
		if (properties == null || properties.isEmpty())
			return false;

		// Is the flag property set?
		if (properties.getPropertyBoolean(JSON.substring("", (52 - 32)), false))
			return true;
		else
			return false;
	}

}
