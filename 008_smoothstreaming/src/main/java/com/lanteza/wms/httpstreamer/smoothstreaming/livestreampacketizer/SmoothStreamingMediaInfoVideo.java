/*
 * Holds the metadata of a Smooth Streaming video track and converts it to and from a versioned
 * binary form. serialize always writes version 2, which ends with the display width and height
 * after the length-prefixed codec private data. deserialize also accepts version 1 data, taking
 * the display size from the coded size. Errors are logged; deserialize then returns the partly
 * filled object and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
		
	public SmoothStreamingMediaInfoVideo()
	{
	}

	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo p = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bais);
			
			byte ver = dis.readByte(); // version

			p.videoBitrate = dis.readInt();
			// Display size starts equal to the coded size, so version 1 data, which has no display
			// fields, still gets usable values.
			p.videoWidth = p.displayWidth = dis.readInt();
			p.videoHeight = p.displayHeight = dis.readInt();
			p.videoTrackDuration = dis.readLong();
			p.videoFourCC = dis.readUTF();
			// A zero or negative length leaves videoCodecPrivateData null.
			short sz = dis.readShort();
			if (sz > 0)
			{
				p.videoCodecPrivateData = new byte[sz];
				dis.read(p.videoCodecPrivateData);
			}
			// Only version 2 or later carries its own display size, which overrides the copy made
			// above.
			if (ver > 1)
			{
				p.displayWidth = dis.readInt();
				p.displayHeight = dis.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.substring("", 1238 / 233), e);
		}
		
		return p;
	}
	
	public byte[] serialize()
	{ 
		byte[] data = null;
				
		try
		{		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// The field order must match deserialize; display size goes last so that readers of
			// version 1 layouts find the earlier fields in place.
			dos.writeByte((byte)2); // version
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			// A null FourCC is written as empty, so it comes back as "".
			dos.writeUTF(videoFourCC == null?"":videoFourCC);
			if (videoCodecPrivateData != null)
			{
				// The private data length is written as a two-byte short before the bytes
				// themselves.
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			
			data = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.regionMatches(10 + 66, ""), e);
		}

		return data;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
		
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
		
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
