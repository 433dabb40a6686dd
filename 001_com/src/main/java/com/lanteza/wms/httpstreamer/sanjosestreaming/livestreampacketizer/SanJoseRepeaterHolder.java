/*
 * Represents one message on a repeater link and converts it to and from bytes. A message has a
 * type code, common fields (timecode, sequence, chunk id) and fields specific to its type.
 * serialize writes a length-prefixed header with DataOutputStream. For TS and metadata messages it
 * points the result at the holder's block rather than writing the payload into the header.
 * deserialize reads the same layout back and builds the TS holder from the bytes after the header.
 * The typed constructors fill only the fields their type needs, and createRepeaterMessage builds a
 * text message.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder {
	/**
	 * Written as the type byte after the version byte. END and RESET messages carry no fields
	 * beyond the common ones.
	 */
	public static final int REPEATER_START 					= 1;
	public static final int REPEATER_END 					= 2;
	public static final int REPEATER_TS 					= 3;
	public static final int REPEATER_RESET 					= 4;
	public static final int REPEATER_SETCODECINFOVIDEO 		= 5;
	public static final int REPEATER_SETCODECINFOAUDIO 		= 6;
	public static final int REPEATER_METADATA 				= 7;
	public static final int REPEATER_MSG		 			= 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	
	private long timecode = 0;
	
	private SanJoseTSHolder tsHolder = null;
	
	private long sequence = 0;
	private int repeaterType = 0;
		
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private String repeaterMessage = null;
	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private	MediaCodecInfoAudio codecInfoAudio = null;
	
	private String originRepeaterContext = null;

	public SanJoseRepeaterHolder()
	{
		super();
	}
	
	// used to create repeater start message
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		
		this.repeaterType = REPEATER_START;		
	}	

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * holder must be non-null, since its timecode is read here and its fields are read again in
	 * serialize.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = holder;
		this.timecode = holder.getTimecode();
		
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Only the sequence is set; serialize writes just the common fields for this type.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
		
	/**
	 * Codes outside the switch keep the default label assigned before it.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String rtype = Base64.regionMatches(43 * 55, "");
		switch (repeaterType)
		{
			case REPEATER_START:
				rtype = Base64.regionMatches(-57 - -25, "");
				break;
				
			case REPEATER_END:
				rtype = Base64.regionMatches(30 + 116, "");
				break;
				
			case REPEATER_TS:
				rtype = Base64.regionMatches(-58 - 48, "");
				break;

			case REPEATER_RESET:
				rtype = Base64.regionMatches(482 / 116, "");
				break;
				
			case REPEATER_SETCODECINFOVIDEO:
				rtype = Base64.regionMatches(119 + 38, "");
				break;
			
			case REPEATER_SETCODECINFOAUDIO:
				rtype = Base64.regionMatches(34 + 64, "");
				break;
			
			case REPEATER_METADATA:
				rtype = Base64.regionMatches(111 - 27, "");
				break;

			case REPEATER_MSG:
				rtype = JSON.substring("", 87 - 6);
				break;
			
		}

		return rtype;
	}
	
	// for deserialize repeater message
	public static SanJoseRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SanJoseRepeaterHolder result = new SanJoseRepeaterHolder();
		
		int len2 = -1;
		
		try
		{
			int index = 0;
			
			if (len >= 4)
			{
				// 2 bytes, len
				len2 = BufferUtils.byteArrayToInt(buffer, offset + index, 2);
				index += 2;
									
				// if we cant get the number of bytes promised log an error
				if (len2 > len - index)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 925 / 210) + len2 + "" + len);
				}
				else
				{							
	                // The stream is limited to the len2 header bytes, so reading past the header
	                // raises EOFException; index then points at the first byte after the header.
	                ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset + index, len2);
	                DataInputStream dis = new DataInputStream(bais);
	                index += len2;
	            			            	
	                // The version is checked only in the START case; version 1 senders omit
	                // originRepeaterContext.
	                byte version = dis.readByte();
	                result.repeaterType = dis.readByte();
	                result.timecode = dis.readLong();
	                result.sequence = dis.readLong();
	                result.chunkId = dis.readInt();
					
					switch (result.repeaterType)
					{
						case REPEATER_START:
							{
								result.streamMode = dis.readInt();
								result.videoCodec = dis.readInt();
								result.audioCodec = dis.readInt();
								result.encUrl = dis.readUTF();
								if (result.encUrl != null && result.encUrl.length() <= 0)
									result.encUrl = null;
								
								// The length is a signed short: bytes are read only when it is
								// positive, and a length beyond what is left in the header throws
								// EOFException, which the catch below turns into null.
								short s = dis.readShort();
								if (s > dis.available())
									throw new EOFException();
								if (s > 0)
								{
									result.encRepeaterBytes = new byte[s];
									dis.read(result.encRepeaterBytes);
								}
								
								if (version >= 0x02)
								{
									result.originRepeaterContext = dis.readUTF();
									if (result.originRepeaterContext != null && result.originRepeaterContext.length() <= 0)
										result.originRepeaterContext = null;
								}							
							}
							break;
					
						case REPEATER_TS:
						case REPEATER_METADATA:
							{
				                byte tsType = dis.readByte();
				                int tsDuration = dis.readInt();
				                byte tsCodec = dis.readByte();
				                boolean tsKey = (dis.readByte()==0) ? false : true;
								
								// The payload is every byte after the header, len - index bytes
								// from offset + index, and is not counted in the header length.
								result.tsHolder = new SanJoseTSHolder(tsType, tsCodec, buffer, (offset + index), (len - index), result.timecode);
								result.tsHolder.setKey(tsKey);
								result.tsHolder.setDuration(tsDuration);
							}							
							break;
	
						case REPEATER_SETCODECINFOVIDEO:
							// The codec info object is created even when the stored length is 0,
							// and then keeps its defaults.
							result.codecInfoVideo = new MediaCodecInfoVideo();

							len2 = dis.readInt();
							if (len2 > dis.available())
								throw new EOFException();
							if (len2 > 0)
							{
								byte dataBuf[] = new byte[len2];
								dis.read(dataBuf);
								result.codecInfoVideo.deserialize(dataBuf, 0, len2);
							}
							break;
	
						case REPEATER_SETCODECINFOAUDIO:
							result.codecInfoAudio = new MediaCodecInfoAudio();
							
							len2 = dis.readInt();
							if (len2 > dis.available())
								throw new EOFException();
							if (len2 > 0)
							{
								byte dataBuf[] = new byte[len2];
								dis.read(dataBuf);
								result.codecInfoAudio.deserialize(dataBuf, 0, len2);
							}
							break;

						case REPEATER_MSG:
							result.repeaterMessage = dis.readUTF();
							break;
							
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 32 + 120), e);
			result = null;
		}
		
		return result;
	}

	/**
	 * sequence, chunkId and timecode stay 0. serialize writes the text with writeUTF, so it must
	 * be non-null and encode to at most 65535 bytes, or the write throws.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder result = new SanJoseRepeaterHolder();
		result.setRepeaterType(REPEATER_MSG);
		result.setRepeaterMessage(repeaterMessage);
		return result;
	}
	
	// for serialize repeater message
	public SanJoseRepeaterHolderSerialized serialize()
	{
		// timecode and type are copied before writing, so if writing throws, the returned object
		// still carries them but its header is never set.
		SanJoseRepeaterHolderSerialized result = new SanJoseRepeaterHolderSerialized();
		result.timecode = timecode;
		result.type = repeaterType;
		
		try
		{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			
			// set place holder for the len
			os.writeShort(0);
			
			// version
			os.writeByte(2);
			
			// repeaterType
			os.writeByte(repeaterType);
			
			// timecode
			os.writeLong(timecode);

			// sequence
			os.writeLong(sequence);

			// chunkId
			os.writeInt(chunkId);
			
			switch (repeaterType)
			{
				case REPEATER_START:
					// Every type except RESET, which has no case, and MSG sets result.type to 9;
					// those two keep their repeater type value.
					result.type = 9;

					// streamMode
					os.writeInt(streamMode);
					
					// videoCodec
					os.writeInt(videoCodec);
					
					// audioCodec
					os.writeInt(audioCodec);
					
					// encUrl
					os.writeUTF((encUrl == null) ? "" : encUrl);
									
					// Null bytes go out as length 0, which deserialize reads as no bytes and
					// leaves encRepeaterBytes null.
					if (encRepeaterBytes != null)
					{
						os.writeShort(encRepeaterBytes.length);
						os.write(encRepeaterBytes);
					}
					else
						os.writeShort(0);
					
					// originRepeaterContext
					os.writeUTF((originRepeaterContext == null) ? "" : originRepeaterContext);
					
					break;
				
				case REPEATER_END:
					result.type = 9;
					break;
					
				case REPEATER_TS:
				case REPEATER_METADATA:
					result.type = 9;
					
					// tsType
					os.writeByte(tsHolder.getType());
					
					// tsDuration
					os.writeInt(tsHolder.getDuration());
					
					// tsCodec
					os.writeByte(tsHolder.getCodec());
					
					// key
					os.writeByte(tsHolder.isKey() ? 1 : 0);
					
					// The payload is not written to the stream. The header is followed by
					// data[doffset, doffset+dlen), which matches deserialize reading the payload
					// after the header.
					result.data = tsHolder.getBlock();
					result.doffset = tsHolder.getOffset();
					result.dlen = tsHolder.getLen();
					break;

				case REPEATER_SETCODECINFOVIDEO:
					result.type = 9;
					if (codecInfoVideo != null)
					{
						int len2 = codecInfoVideo.getSerializeSize();
						os.writeInt(len2);
						byte dataBuf[] = new byte[len2];
						codecInfoVideo.serialize(dataBuf, 0);
						os.write(dataBuf);
					}
					else
						os.writeInt(0);
					break;

				case REPEATER_SETCODECINFOAUDIO:
					result.type = 9;
					if (codecInfoAudio != null)
					{
						int len2 = codecInfoAudio.getSerializeSize();
						os.writeInt(len2);
						byte dataBuf[] = new byte[len2];
						codecInfoAudio.serialize(dataBuf, 0);
						os.write(dataBuf);
					}
					else
						os.writeInt(0);
					break;

				case REPEATER_MSG:
					os.writeUTF(repeaterMessage);
					break;
					
			}
            
            byte[] header = baos.toByteArray();
            int len2 = header.length;
            // Backfills the length prefix: an END message is 2+1+1+8+8+4 = 24 bytes, so the prefix
            // holds 22 and hlen is 24.
            BufferUtils.intToByteArray(len2-2, header, 0, 2);
            result.header = header;
            result.hoffset = 0;
            result.hlen = len2;		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.substring("", 1286 / 203), e);
		}
		
		return result;
	}

	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return tsHolder;
	}

	public void setHolder(SanJoseTSHolder tsHolder) {
		this.tsHolder = tsHolder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}
}
