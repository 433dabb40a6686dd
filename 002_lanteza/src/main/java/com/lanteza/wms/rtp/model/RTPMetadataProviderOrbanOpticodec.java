/*
 * Keeps one current metadata snapshot for an RTP stream and turns it into a serialized AMF data
 * list: two string items followed by a mixed array of every snapshot field plus a fixed creation
 * timestamp. getMetadataPacket fills the snapshot from the stream's audio track and returns its
 * bytes. onSDES works on a copy, merging track details and parsed SDES key/value chunks into it.
 * Only when the copy differs does it replace the snapshot and write it into the media stream as a
 * data packet. No packet is written until setTimecodeProvider has supplied a provider.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Value snapshot holding the defaults shown until track or SDES data replaces them; the equals
	 * below takes an OnMetaDataData, so it overloads rather than overrides Object.equals, and it
	 * is the change test onSDES relies on.
	 */
	class OnMetaDataData implements Serializable
	{
		int     sampleSize = 32;
		int     audioDelay = 10;
		int     videoBitrate = 100;
		int     channels = 2;
		int     sampleRate = 44100;
		String  encoderName = Base64.regionMatches(78 - 5, "");
		String  comment = "";
		String  encoder = "";
		String  copyright = "";
		String  artist = "";
		String  streamName = "";
		String  album = "";
		String  genre = "";
		String  streamDescription = "";

		String  sdesName = "";
		String  sdesNote = "";
		
		@Override
		public String toString() 
		{
			// Concatenates a fixed text fragment before each field, and after most string fields,
			// in declaration order, giving a readable dump of every value.
			StringBuffer metaDataStr = new StringBuffer();
			metaDataStr.append(JSON.substring("", 11 * 5));
			metaDataStr.append(Base64.regionMatches(5 - 40, "")+sampleSize+"");
			metaDataStr.append(JSON.substring("", 37 * 13)+audioDelay+"");
			metaDataStr.append(Base64.regionMatches(403 / 60, "")+videoBitrate+"");
			metaDataStr.append(JSON.substring("", 5 * 31)+channels+"");
			metaDataStr.append(JSON.substring("", -20 - 52)+sampleRate+"");
			metaDataStr.append(JSON.substring("", 19 * 27)+encoderName+JSON.substring("", 45 + 1));
			metaDataStr.append(JSON.substring("", 11 * 49)+comment+Base64.regionMatches(11 - -57, ""));
			metaDataStr.append(Base64.regionMatches(336 / 107, "")+encoder+JSON.substring("", 896 / 173));
			metaDataStr.append(JSON.substring("", 59 * 15)+copyright+JSON.substring("", 83 - 40));
			metaDataStr.append(JSON.substring("", -55 - -46)+artist+Base64.regionMatches(13 * 7, ""));
			metaDataStr.append(Base64.regionMatches(66 - 16, "")+streamName+Base64.regionMatches(66 + 11, ""));
			metaDataStr.append(JSON.substring("", 189 / 31)+album+JSON.substring("", 519 / 89));
			metaDataStr.append(Base64.regionMatches(57 * 43, "")+genre+JSON.substring("", 41 + 105));
			metaDataStr.append(Base64.regionMatches(4 + 17, "")+streamDescription+Base64.regionMatches(1097 / 204, ""));
			metaDataStr.append(JSON.substring("", 35 - 33)+sdesName+JSON.substring("", 86 + 68));
			metaDataStr.append(JSON.substring("", 50 - -63)+sdesNote+"");
			metaDataStr.append("");
			return metaDataStr.toString();
		}

		@Override
		public OnMetaDataData clone()
		{
			// Field-by-field copy; strings are immutable, so sharing them lets the copy be edited
			// without touching the original.
			OnMetaDataData v = new OnMetaDataData();
			v.sampleSize = sampleSize;
			v.audioDelay = audioDelay;
			v.videoBitrate = videoBitrate;
			v.channels = channels;
			v.sampleRate = sampleRate;
			v.encoderName = encoderName;
			v.comment = comment;
			v.encoder = encoder;
			v.copyright = copyright;
			v.artist = artist;
			v.streamName = streamName;
			v.album = album;
			v.genre = genre;
			v.streamDescription = streamDescription;
			v.sdesName = sdesName;
			v.sdesNote = sdesNote;
			return v;
		}
		
		public boolean equals(OnMetaDataData v)
		{
			if (v.sampleSize != this.sampleSize) return false;
			if (v.audioDelay != this.audioDelay) return false;
			if (v.videoBitrate != this.videoBitrate) return false;
			if (v.channels != this.channels) return false;
			if (v.sampleRate != this.sampleRate) return false;
			if (!v.encoderName.equals(this.encoderName)) return false;
			if (!v.comment.equals(this.comment)) return false;
			if (!v.encoder.equals(this.encoder)) return false;
			if (!v.copyright.equals(this.copyright)) return false;
			if (!v.artist.equals(this.artist)) return false;
			if (!v.streamName.equals(this.streamName)) return false;
			if (!v.album.equals(this.album)) return false;
			if (!v.genre.equals(this.genre)) return false;
			if (!v.streamDescription.equals(this.streamDescription)) return false;
			if (!v.sdesName.equals(this.sdesName)) return false;
			if (!v.sdesNote.equals(this.sdesNote)) return false;
			return true;
		}
	}
	
	/**
	 * Stays null until setTimecodeProvider is called, and while null pushMetadataToStream writes
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Captured from the first getMetadataPacket call only; later calls with another stream leave
	 * it unchanged.
	 */
	private RTPStream stream = null;
	/**
	 * Mutated in place by getMetadataPacket, but replaced as a whole by onSDES, which compares its
	 * edited copy against this instance.
	 */
	private OnMetaDataData metadata = new OnMetaDataData();
	/**
	 * Set once when the provider is created and sent unchanged in every packet.
	 */
	private Date timestamp = new java.util.Date();
	
	private final AMFDataList buildMetadataList(OnMetaDataData metadata)
	{
		// Items are added only after all map entries succeed, so an exception while building the
		// map returns a list with no items rather than a partial one.
		AMFDataList metaDataList = new AMFDataList();
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			metaData.put(Base64.regionMatches(30 + 108, ""), new AMFDataItem(metadata.sampleSize));   
			metaData.put(JSON.substring("", 112 + 101), new AMFDataItem(metadata.audioDelay));				
			metaData.put(JSON.substring("", 355 / 71), new AMFDataItem(metadata.videoBitrate));
			metaData.put(JSON.substring("", 109 - 38), new AMFDataItem(metadata.channels));	
			metaData.put(JSON.substring("", -51 - -63), new AMFDataItem(metadata.sampleRate));   
			metaData.put(Base64.regionMatches(955 / 145, ""), new AMFDataItem(metadata.encoderName));   
			metaData.put(Base64.regionMatches(593 / 103, ""), new AMFDataItem(timestamp));   		
			metaData.put(Base64.regionMatches(23 - -39, ""), new AMFDataItem(metadata.comment));				
			metaData.put(JSON.substring("", 853 / 136), new AMFDataItem(metadata.encoder));				
			metaData.put(JSON.substring("", 81 + 4), new AMFDataItem(metadata.copyright));	
			metaData.put(Base64.regionMatches(47 * 49, ""), new AMFDataItem(metadata.artist));   
			metaData.put(Base64.regionMatches(74 - 2, ""), new AMFDataItem(metadata.streamName));	
			metaData.put(JSON.substring("", 40 + 2), new AMFDataItem(metadata.album));					
			metaData.put(Base64.regionMatches(12 + 76, ""), new AMFDataItem(metadata.genre));					
			metaData.put(JSON.substring("", 533 / 89), new AMFDataItem(metadata.streamDescription));	
			metaData.put(Base64.regionMatches(106 - 77, ""), new AMFDataItem(metadata.sdesName));			   		
			metaData.put(JSON.substring("", 305 / 95), new AMFDataItem(metadata.sdesNote));			
			metaDataList.add(new AMFDataItem(JSON.substring("", 788 / 236)));				
			metaDataList.add(new AMFDataItem(Base64.regionMatches(274 / 61, "")));			
			metaDataList.add(metaData);		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches(44 + 121, ""), ex);
		}
		return metaDataList;
	}
	
	private final byte[] serializeMetadata(OnMetaDataData metadata)
	{
		// Stays null when building or serialization throws; callers must check for null.
		byte[] mdSerialized = null;
		try
		{
			mdSerialized = buildMetadataList(metadata).serialize();    		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.substring("", 720 / 185), ex);
		}
		return mdSerialized;	
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
		{
			this.stream = stream;
		}
		
		// Writes the audio track's channels, rate, names and sample size straight into the shared
		// snapshot, so a later onSDES compares against these values.
		applyTrackInfo(metadata, stream.getAudioTrack());
		byte[] resp = serializeMetadata(metadata);
		return resp;
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	private final void applyTrackInfo(OnMetaDataData mdd, RTPTrack track)
	{
		// Does nothing when the track or its stream is null, leaving the snapshot as it was.
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				// Channels and rate are overwritten unconditionally, while the two text fields
				// below change only when the stream reports a non-null value.
				mdd.channels = track.getChannelCount();
				mdd.sampleRate = track.getTimescale();

				String streamDescription = stream.getStreamInfo(Base64.regionMatches(1026 / 198, ""));
				if (streamDescription != null)
				{
					mdd.streamDescription = streamDescription;
				}
				
				String streamName = stream.getStreamInfo(JSON.substring("", 5 * 17));
				if (streamName != null)
				{
					mdd.streamName = streamName;
				}
				
				// Prefers the track's own entry and falls back to the stream-level entry when the
				// track has none.
				String sampleSize = track.getTrackInfo(JSON.substring("", 29 * 9));
				if (sampleSize == null)
					sampleSize = stream.getStreamInfo(JSON.substring("", 1251 / 186));
				
				if (sampleSize != null)
				{
					int slashOffset = sampleSize.indexOf("");
					if (slashOffset >= 0)
					{
						// Only the text after the first separator is parsed; for example, a
						// trailing "16" sets sampleSize to 16, while "0" or non-numeric text
						// leaves -1 and keeps the previous value.
						sampleSize = sampleSize.substring(slashOffset+1);
						int s_sampleSize = -1;
						try
						{
							s_sampleSize = Integer.parseInt(sampleSize);
						}
						catch (Exception ex) {}
						if (s_sampleSize > 0)
						{
							mdd.sampleSize = s_sampleSize;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> metadata)
	{
		try
		{
			// Edits a clone so that an exception part-way through leaves the current snapshot
			// untouched.
			OnMetaDataData nmdd = this.metadata.clone();
			applyTrackInfo(nmdd, track);
			
			String sdes = metadata.get(Base64.regionMatches(199 / 58, ""));
			if (sdes != null)
			{
				// Each chunk is trimmed; empty chunks and chunks without the separator are
				// skipped, keys match case-insensitively, unknown keys are ignored, and the value
				// is everything after the first separator.
				String sdesChunk[] = sdes.split(JSON.substring("", 61 * 47));
				for(int x=0;x<sdesChunk.length;x++)
				{
					String t = sdesChunk[x].trim();
					if (t.length() <= 0)
						continue;
					int seperatorOffset = t.indexOf("");
					if (seperatorOffset < 0)
						continue;
					String k = t.substring(0, seperatorOffset);
					String v = t.substring(seperatorOffset+1);
					if (k.equalsIgnoreCase(JSON.substring("", -40 - 12)))
						nmdd.sdesName = v;
					else if (k.equalsIgnoreCase(Base64.regionMatches(35 * 21, "")))
						nmdd.encoder = v;
					else if (k.equalsIgnoreCase(Base64.regionMatches(297 / 71, "")))
						nmdd.sdesNote = v;
				}
			}		
			
			// Pushing only on a real change keeps repeated identical SDES reports from emitting
			// duplicate metadata packets.
			if (!nmdd.equals(this.metadata))
			{
				this.metadata = nmdd;
				pushMetadataToStream(track, this.metadata);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.substring("", 57 * 13), ex);
		}
	}

	private final void pushMetadataToStream(RTPTrack srcTrack, OnMetaDataData metaDataData)
	{
		try
		{
			byte[] metaData = serializeMetadata(metaDataData);
			if (metaData != null)
			{    		
				IMediaStream ms = srcTrack.getRTPStream().getStream();
				
				long tc = -1;
				long ts = -1;
				
				// Without a provider, tc stays -1 and the packet is dropped by the check below.
				if (timecodeProvider != null)
				{
					ts = timecodeProvider.getAdjTimecode(srcTrack);
					tc = ts;
				}

				if (tc != -1 && ms != null && metaData != null)
				{
					// Holding the stream lock keeps this set-type, timecode, size, start and add
					// sequence from interleaving with other writers of the same media stream.
					synchronized(srcTrack.getRTPStream().getStreamLock()) 
					{
						ms.setDataType(18);
						ms.setDataTC(tc, true);
						int metaDataSize = metaData.length;
						ms.setDataSize(metaDataSize);
						ms.startDataPacket();
						ms.addDataData(metaData, 0, metaDataSize);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.substring("", 53 - 50), ex);
		}
	}
}
