/*
 * Builds a serialized AMF message that describes an RTPStream. A mixed array holds a per-track
 * array, flat audio and video properties, and stream info with the stream attributes nested inside
 * it. The serialized list is two fixed string items followed by that array. If anything throws,
 * the error is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public RTPMetadataProviderGeneric()
	{
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] packet = null;
		
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
			
			// The flat audio and video keys are written on every matching track. With two video
			// tracks, the later track's values overwrite the earlier ones in metaData; only the
			// tracks array keeps all of them.
			for(String trackId : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackId);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.substring("", 866 / 205), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.regionMatches(7 * 23, ""), new AMFDataItem(JSON.substring("", 37 * 55)));
				
				AMFDataArray sampleDescriptions = new AMFDataArray();
				
				AMFDataObj sampleDescription = new AMFDataObj();
				sampleDescription.put(Base64.regionMatches(-23 - -60, ""), new AMFDataItem(track.getSampleType()));
				sampleDescriptions.add(sampleDescription);
				
				// Each bitrate is divided by 1024 with integer division when written. Example:
				// 128000 gives 125, and 1000 gives 0 but is still written, because the check tests
				// the raw value.
				int bitrate = track.getBitrate();
				
				trackObj.put(Base64.regionMatches(3 * 5, ""), sampleDescriptions);
			
				if (track.isAudio())
				{
					metaData.put(Base64.regionMatches(82 + 95, ""), new AMFDataItem(track.getChannelCount()));
					metaData.put(Base64.regionMatches(49 * 49, ""), new AMFDataItem(track.getTimescale()));
					metaData.put(JSON.substring("", 23 - 19), new AMFDataItem(Base64.regionMatches(39 - 27, "")));
					if (bitrate > 0)
						metaData.put(JSON.substring("", 120 - 88), new AMFDataItem(bitrate / 1024));
				}
				
				if (track.isVideo())
				{
					// Display width and height are each written under two different keys.
					metaData.put(JSON.substring("", 33 + 117), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(JSON.substring("", 45 * 51), new AMFDataItem(track.getDisplayHeight()));
					metaData.put(JSON.substring("", 49 * 45), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(JSON.substring("", 848 / 161), new AMFDataItem(track.getDisplayHeight()));
					
					metaData.put(Base64.regionMatches(835 / 127, ""), new AMFDataItem(track.getFrameWidth()));
					metaData.put(JSON.substring("", 53 * 25), new AMFDataItem(track.getFrameHeight()));
					
					metaData.put(JSON.substring("", 35 * 43), new AMFDataItem(Base64.regionMatches(1006 / 194, "")));
					if (bitrate > 0)
						metaData.put(JSON.substring("", 157 / 32), new AMFDataItem(bitrate / 1024));
				}
					
				tracks.add(trackObj);
			}
			metaData.put(Base64.regionMatches(1120 / 170, ""), tracks);
			
			AMFDataObj streamInfo = new AMFDataObj();
			Map streamInfoMap = rtpStream.getStreamInfo();
			// The map is raw. A non-String value throws ClassCastException, which the catch below
			// turns into a null packet. Null values are skipped.
			for(String key : (Set<String>) streamInfoMap.keySet())
			{
				String value = (String) streamInfoMap.get(key);
				if (value == null)
					continue;
				streamInfo.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttributes = new AMFDataObj();
			Map streamAttributeMap = rtpStream.getStreamAttributes();
			for(String key : (Set<String>) streamAttributeMap.keySet())
			{
				String value = (String) streamAttributeMap.get(key);
				if (value == null)
					continue;
				streamAttributes.put(key, new AMFDataItem(value));
			}
			
			// The attributes are nested inside streamInfo, and streamInfo is then put into
			// metaData.
			streamInfo.put(Base64.regionMatches(47 * 5, ""), streamAttributes);
			metaData.put(Base64.regionMatches(41 - 59, ""), streamInfo);
			
			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(JSON.substring("", -53 - 36)));
			amfDataList.add(new AMFDataItem(Base64.regionMatches(69 + 63, "")));
			amfDataList.add(metaData);
			// packet is set only once serialize succeeds, so a failure anywhere earlier returns
			// null.
			packet = amfDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(5 * 7, ""), e);
		}

		return packet;
	}
}
