/*
 * Holds the SEI NAL units and the AMF extra data map of one source video frame, next to the
 * decoded frame given at construction. Both start null, and the setters keep the very object
 * passed in, so null means nothing was attached and a later change to a passed-in list or map
 * shows through the getters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a source video frame carries beyond its picture, kept by timecode until the encoders
 * write the frame again: its SEI NAL units (captions) and the packet's extra data.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.extraData = extraData;
	}
}
