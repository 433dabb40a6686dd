/*
 * Rebuilds a DvrManifestEntry from its binary form by reading the version byte and the entry type,
 * then choosing a layout by type. Types 8, 9 and 18 give chunk entries, 0 a metadata entry, 998 a
 * time map entry and 999 a codec entry. Each branch reads the fields in the order the matching
 * serialize writes them, so a change on one side needs the same change here. Unknown types,
 * metadata records without metadata bytes and any read failure all produce null, and read failures
 * are also logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buff)
	{
		byte[] b = null;
		try 
		{
			// The version decides whether packetTime and utcTime are present, and for time maps
			// chunkIndex as well; version 1 records leave them at 0.
			byte serializeVer = buff.get();
			int entryType = buff.getInt();
			
			switch(entryType)
			{
				// chunk entries
				case 8: 
				case 9: 
				case 18: 
				{
					// common part
					int index = buff.getInt();
					long dvrStart = buff.getLong();
					long dvrStop = buff.getLong();
					
					long packetTime = 0;
					long utcTime = 0;
					if (serializeVer > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					
					// Each string is an int length followed by that many bytes, and length 0 means
					// null; the text is decoded with the platform default charset.
					int serLength = buff.getInt();
					String cont = null;
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						cont = new String(b);
					}
					serLength = buff.getInt();
					String art = null;
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						art = new String(b);
					}
					// The size int is always read so that later reads stay aligned, even when no
					// artifact is built.
					serLength = buff.getInt();
					DvrChunkArtifact artifact = null;
					// An artifact is rebuilt only when both the container and the artifact strings
					// are present; if either is missing, it is dropped.
					if (cont != null && art != null)
						artifact = new DvrChunkArtifact(cont, art, serLength);
					
					DvrEncryptionInfoHolder encInfoHolder = null;
					serLength = buff.getInt();
					// A zero length means the entry had no encryption holder; otherwise the holder
					// decodes its own nested layout from the copied slice.
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						encInfoHolder = new DvrEncryptionInfoHolder();
						encInfoHolder.deserialize(b);
					}
					
					return new DvrManifestChunkEntry(entryType, index, dvrStart, dvrStop, packetTime, utcTime,
							artifact, encInfoHolder);
				}
				// metadata entry
				case 0:
				{
					// common part
					int index = buff.getInt();
					long dvrStart = buff.getLong();
					
					long packetTime = 0;
					long utcTime = 0;
					if (serializeVer > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					
					int serLength = buff.getInt();
					String cont = null;
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						cont = new String(b);
					}
					serLength = buff.getInt();
					String art = null;
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						art = new String(b);
					}
					serLength = buff.getInt();
					DvrChunkArtifact artifact = null;
					if (cont != null && art != null)
						artifact = new DvrChunkArtifact(cont, art, serLength);
					
					byte[] metadata = null;
					serLength = buff.getInt();
					if (serLength > 0)
					{
						metadata = new byte[serLength];
						buff.get(metadata, 0, serLength);
					}
					else
						return null;
					
					return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, metadata);
				}
				// time map entry
				case 998:
				{
					// common part
					int index = buff.getInt();
					long dvrStart = buff.getLong();
					
					// In version 2 records chunkIndex comes before packetTime, unlike in the other
					// types.
					int chunkIndex = 0;
					long packetTime = 0;
					long utcTime = 0;
					if (serializeVer > 1)
					{
						chunkIndex = buff.getInt();
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					
					TimeMapRecord tmr = null;
					int serLength = buff.getInt();
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						tmr = new TimeMapRecord();
						// The record decodes from the copied slice, reading serLength bytes from
						// offset 0.
						tmr.deserialize(b, 0, serLength);
					}
					
					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, tmr);
				}
				// codec info entry
				case 999:
				{
					// common part
					int index = buff.getInt();
					// Type 999 records store no stop time, matching
					// DvrManifestCodecEntry.serialize.
					long dvrStart = buff.getLong();
					
					long packetTime = 0;
					long utcTime = 0;
					if (serializeVer > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					
					MediaCodecInfoVideo videoCodec = null;
					// The video blob comes before the audio blob, in the order
					// DvrManifestCodecEntry.serialize writes them.
					int serLen = buff.getInt();
					if (serLen > 0)
					{
						byte[] buf = new byte[serLen];
						buff.get(buf, 0, serLen);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(buf, 0, serLen);
					}
					
					MediaCodecInfoAudio audioCodec = null;
					serLen = buff.getInt();
					if (serLen > 0)
					{
						byte[] buf = new byte[serLen];
						buff.get(buf, 0, serLen);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(buf, 0, serLen);
					}
					
					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
				}
				
				default:
				{
					// Unrecognised types return null with nothing logged, leaving the buffer just
					// past the type field.
					return null;
				}
			}
		}
		catch (Exception e) 
		{
			// Underflow from a short or corrupt buffer ends up here, and the caller gets null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 59 * 29), e);
		}
		
		return null;
	}
}
