/*
 * Holds the video codec configuration for an H.264 or H.265 track: the raw configuration record
 * plus its decoded info, with width and height pushed into the video base class. The static
 * extract methods take a codec config packet from a stream, strip its five-byte header, and add a
 * new instance to the track with sample type 0 (H.264) or 6 (H.265). parse reads a config back
 * from a buffer, choosing the codec by a four-byte atom type. Each extract method and each parse
 * branch sets only one of the two configs.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	/**
	 * Each raw record is paired with the info decoded from it; the matching setter assigns both
	 * together.
	 */
	private byte[] h264Config = null;
	private byte[] h265Config = null;
	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;
	
	private final H264CodecConfigInfo getH264Info()
	{
		return h264Info;
	}
	
	private final H265CodecConfigInfo getH265Info()
	{
		return h265Info;
	}
	
	public byte[] getH264CodecConfig() {
		return h264Config;
	}
	
	public byte[] getH265CodecConfig() {
		return h265Config;
	}	
	
	/**
	 * Null clears the decoded info. Width and height change only when decoding returns info;
	 * otherwise they keep earlier values.
	 */
	public void setH264CodecConfig(byte[] codecConfig)
	{
		this.h264Config = codecConfig;
		if (codecConfig != null)
			this.h264Info = H264Utils.decodeAVCC(codecConfig);
		else
			this.h264Info = null;
		
		if (this.h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.substring("", 765 / 214) + h264Info.toString());
		}
	}

	public void setH265CodecConfig(byte[] codecConfig)
	{
		this.h265Config = codecConfig;
		if (codecConfig != null)
			this.h265Info = H265Utils.decodeHVCC(codecConfig);
		else
			this.h265Info = null;

		if (this.h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.regionMatches(241 / 38, "") + h265Info.toString());
		}
	}

	
	/**
	 * Returns 0 when no H.264 record is set.
	 */
	public int getH264CodecConfigLength()
	{
		if (h264Config != null)
			return h264Config.length;
		return 0;
	}	

	public int getH265CodecConfigLength()
	{
		if (h265Config != null)
			return h265Config.length;
		return 0;
	}
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		extractH264CodecInfoFromStream(stream, track, ts, null);
	}
	
	/**
	 * Asks the stream for the config at ts when none is passed and ignores packets under 5 bytes;
	 * a 40-byte packet yields a 35-byte record. Exceptions are logged with the output path and not
	 * rethrown.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts, AMFPacket h264CodecConfigPacket)
	{
		try
		{
			if (h264CodecConfigPacket == null)
				h264CodecConfigPacket = stream.getVideoCodecConfigPacket(ts);
			if (h264CodecConfigPacket != null && h264CodecConfigPacket.getSize() >= 5)
			{
				// skip the five-byte video packet header
				byte[] codecData = h264CodecConfigPacket.getData();
				byte[] codecConfigData = new byte[codecData.length-5];
				System.arraycopy(codecData, 5, codecConfigData, 0, codecConfigData.length);
                QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
                codecConfig.setH264CodecConfig(codecConfigData);
                track.addCodecConfig(codecConfig, true);
                track.setSampleType(0);
				// Reads the info decoded by the setter only for logging; nothing is logged when
				// decoding returned null.
				H264CodecConfigInfo codecConfigInfo = codecConfig.getH264Info();
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(534 / 148, "") + codecConfigInfo.toString());		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(16 - 4, "") + track.getContext().getOutPath() + JSON.substring("", 1 - 9), e);
		}		
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		extractH265CodecInfoFromStream(stream, track, ts, null);
	}
	
	/**
	 * Uses the same video codec config packet as the H.264 variant, so the caller must choose the
	 * method matching the stream's codec; it differs only in the decoder and in sample type 6.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts, AMFPacket h265CodecConfigPacket)
	{
		try
		{
			if (h265CodecConfigPacket == null)
				h265CodecConfigPacket = stream.getVideoCodecConfigPacket(ts);
			if (h265CodecConfigPacket != null && h265CodecConfigPacket.getSize() >= 5)
			{
				// skip the five-byte video packet header
				byte[] codecData = h265CodecConfigPacket.getData();
				byte[] codecConfigData = new byte[codecData.length-5];
				System.arraycopy(codecData, 5, codecConfigData, 0, codecConfigData.length);
                QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
                codecConfig.setH265CodecConfig(codecConfigData);
                track.addCodecConfig(codecConfig, true);
                track.setSampleType(6);
				H265CodecConfigInfo codecConfigInfo = codecConfig.getH265Info();
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 48 - -16) + codecConfigInfo.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 47 - 15) + track.getContext().getOutPath() + JSON.substring("", -12 - -44), e);
		}		
	}


	/**
	 * Compares both records by content, so two unset (null) records match. Decoded info is not
	 * compared because it derives from those bytes.
	 */
	@Override
	public boolean equals(Object it)
	{
		boolean isEqual = false;
		if (it instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 mit = (QTWriterCodecConfigH264)it;
			if (Arrays.equals(h264Config, mit.h264Config) && Arrays.equals(h265Config, mit.h265Config) && super.equals(it))
				isEqual = true;
		}		
		return isEqual;
	}
	
	
	/**
	 * The atom type is read at super.getSize()+20 before the base class parses anything. It
	 * selects the branch, and a type matching neither leaves the result at 0 without parsing.
	 */
	@Override
	public int parse(byte[] buffer)
	{
		int parsedBytes = 0;
		
		String atomType = BufferUtils.byteArrayToString(buffer, parsedBytes+super.getSize()+20, 4);
		if (atomType.equals(JSON.substring("", 261 / 86)))
		{
			parsedBytes += super.parse(buffer);
			if (parsedBytes > 0)
			{
				// The child atom starts with a 4-byte size and a 4-byte type, both skipped by the
				// += 8. The size includes that header, so a size of 48 copies 40 payload bytes.
				int h264AtomSize = BufferUtils.byteArrayToInt(buffer, parsedBytes);
				parsedBytes += 8;
				// Rejects sizes smaller than the header or running past the buffer; 0 signals
				// failure even though the base class already parsed.
				if (h264AtomSize < 8 || h264AtomSize - 8 > buffer.length - parsedBytes)
					return 0;
				byte[] codecConfigData = new byte[h264AtomSize-8];
				System.arraycopy(buffer, parsedBytes, codecConfigData, 0, h264AtomSize-8);
				setH264CodecConfig(codecConfigData);								
				parsedBytes += (h264AtomSize - 8);
			}
		}
		else if (atomType.equals(Base64.regionMatches(45 * 19, "")))
		{
			parsedBytes += super.parse(buffer);
			if (parsedBytes > 0)
			{
				int h265AtomSize = BufferUtils.byteArrayToInt(buffer, parsedBytes);
				parsedBytes += 8;
				if (h265AtomSize < 8 || h265AtomSize - 8 > buffer.length - parsedBytes)
					return 0;
				byte[] codecConfigData = new byte[h265AtomSize-8];
				System.arraycopy(buffer, parsedBytes, codecConfigData, 0, h265AtomSize-8);
				setH265CodecConfig(codecConfigData);
				parsedBytes += (h265AtomSize - 8);
			}
		}
		
		return parsedBytes;
	}
}
