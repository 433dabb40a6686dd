/*
 * Turns RTCP SDES items into a script-data event on the track's live stream. An RTCPHandler calls
 * onSDES once per parsed SDES chunk. The items become an AMF mixed array, which follows a fixed
 * name string in an AMF list. The list is serialized and written as one data packet, stamped with
 * the stream's latest audio or video timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

    @Override
    public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
    {
        try
        {
            if (track.getRTPStream().isSendSDESEvents())
            {
            	// Each SDES name maps to a string item. RTCPHandler already makes repeated item
            	// types unique, so here no value replaces another.
            	AMFDataMixedArray metaData = new AMFDataMixedArray();
            	for(String name : items.keySet())
            	{
            		metaData.put(name, new AMFDataItem(items.get(name)));
            	}

            	AMFDataList dataList = new AMFDataList();
            	dataList.add(new AMFDataItem(Base64.regionMatches(531 / 168, "")));
            	dataList.add(metaData);
            	
            	byte[] outBuf = dataList.serialize();
            	
                IMediaStream stream = track.getRTPStream().getStream();
                if (stream != null && outBuf != null)
                {
	                // Holding the stream lock keeps the data-packet calls from interleaving with
	                // other writes under that lock. The event is dropped while both timecodes are
	                // 0 or below, so nothing is written before any media has been timed.
	                synchronized(track.getRTPStream().getStreamLock())
	                {
	                    long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
	                    if (timecode > 0)
	                    {
	                        stream.setDataType(18); // script data
	                        stream.setDataTC(timecode, true);
	                        stream.setDataSize(outBuf.length);
	                        stream.startDataPacket();
	                        stream.addDataData(outBuf, 0, outBuf.length);
	                    }
	                }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.regionMatches(15 + 26, ""), e);
        }
    }
}
