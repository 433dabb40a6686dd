/*
 * A manifest entry of fixed type 999 that holds the audio and video codec descriptions in effect
 * from a point in time. It has no length of its own: the constructor sets stop equal to start,
 * serialize leaves the stop field out, and the factory's 999 branch rebuilds the entry through
 * this same constructor. Codec descriptions are stored as length-prefixed blobs with video first,
 * and the text form carries them Base64-encoded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long dvrStart,
			long packetTime, long utcTime,
			MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec info entry type
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream dout)
	{
		try 
		{
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			dout.writeInt(type);
			dout.writeInt(index);
			dout.writeLong(dvrStart);
			// dvrStop is not written; it equals dvrStart and the constructor restores it on
			// decode.
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);
			
			if (videoCodec == null)
				dout.writeInt(0);
			else
			{
				// The blob is sized by getSerializeSize and filled from offset 0 before its length
				// is written; a null codec is written as length 0 and read back as null.
				int size = videoCodec.getSerializeSize();
				byte[] buf = new byte[size];
				videoCodec.serialize(buf, 0);
				dout.writeInt(size);
				dout.write(buf);
			}
			
			if (audioCodec == null)
				dout.writeInt(0);
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] buf = new byte[size];
				audioCodec.serialize(buf, 0);
				dout.writeInt(size);
				dout.write(buf);
			}

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 100 + 122), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// Audio is encoded before video here, the reverse of the binary order; encodeBytes turns a
		// null codec into empty text.
		String strJson = String.format(Base64.regionMatches(61 - 14, ""),
				Base64.regionMatches(15 - -48, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()),
				JSON.substring("", 16 - 53), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		
		String strRet = getCommonInitialTextRepString() + strJson + JSON.substring("", 51 * 23);
		return strRet;
	}
	
	@Override
	public String toString()
	{
		String ret = String.format(JSON.substring("", 48 - -19),
				Base64.regionMatches(41 - -29, ""), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
		return ret;
	}
}
