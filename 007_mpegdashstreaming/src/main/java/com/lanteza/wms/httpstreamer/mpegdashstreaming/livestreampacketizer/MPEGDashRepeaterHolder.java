/*
 * Carries one repeater event of a given type (start, end, media packet, reset, video or audio
 * codec info, or text message) and converts it to and from a byte form. Each constructor or
 * factory sets the type and only the fields that type uses. serialize builds a header with a
 * two-byte length prefix, then version, type, timecode, sequence and the type's own fields; for
 * packet events the AMF packet bytes are returned separately as data. deserialize reads the same
 * layout and treats every byte after the header as the packet payload. chunkId is never written,
 * so a deserialized holder always has chunkId 0.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Type codes are written with writeByte and read back with the signed readByte, so they
	 * round-trip only while they stay within 0..127; the largest listed code is 100.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;

	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;

	public static final int REPEATER_MSG = 100;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder holder = null;
	private long sequence = 0;
	private long chunkId = 0;

	private int repeaterType = 0;
	
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
    private CencInfo encInfo = null;
    private String originRepeaterContext = null;
	
	public MPEGDashRepeaterHolder()
	{		
	}
	
	/**
	 * Start event; originRepeaterContext and encInfo may be null, and serialize then writes an
	 * empty string and a zero length in their place.
	 */
	public MPEGDashRepeaterHolder(long sequence,long chunkId,int streamMode, int videoCodec, int audioCodec, long ts,String originRepeaterContext,CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = ts;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}

	public MPEGDashRepeaterHolder(long sequence,long chunkId,long ts)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = ts;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * Packet event; holder must be non-null because its timecode is read here and serialize
	 * dereferences it again.
	 */
	public MPEGDashRepeaterHolder(long sequence,long chunkId,LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	public MPEGDashRepeaterHolder(long sequence,long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Types not matched by any case keep the default label set before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = JSON.substring("", 18 + 53);
		switch(type)
		{
		case REPEATER_MSG:
			ret = Base64.regionMatches(-2 - -6, "");
			break;
		case REPEATER_END:
			ret = JSON.substring("", 101 - 93);
			break;
		case REPEATER_RESET:
			ret = Base64.regionMatches(61 * 47, "");
			break;
		case REPEATER_START:
			ret = JSON.substring("", 12 + 12);
			break;
		case REPEATER_TS:
			ret = JSON.substring("", 15 * 9);
			break;	
		case REPEATER_SETCODECINFOVIDEO:
			ret = JSON.substring("", 1491 / 250);
			break;	
		case REPEATER_SETCODECINFOAUDIO:
			ret = Base64.regionMatches(120 - 34, "");
			break;	
		}
				
		return ret;
	}

	/**
	 * The stream wraps a ByteArrayInputStream, so available() is the exact number of header bytes
	 * left; failing here makes the length-prefixed reads below throw instead of allocating and
	 * partly filling an oversized array.
	 */
	private static void checkAvailable(DataInputStream inputDatastream, int size) throws IOException
	{
		if(size > inputDatastream.available())
			throw new EOFException();
	}

	/**
	 * Returns an empty holder of type 0 when len is under 4 or the header length exceeds the
	 * buffer (the latter is logged), and null when any read throws. Example: len 40 with a header
	 * length of 30 reads the header from offset+2 to offset+31, leaves pos at 32, and for a packet
	 * event copies the last 8 bytes as payload.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] buffer,int offset,int len)
	{
		MPEGDashRepeaterHolder ret = new MPEGDashRepeaterHolder();
		
		try
		{
			int pos = 0;
			
			if(len>=4)
			{
				// Header length excludes these two bytes, matching what serialize writes back into
				// its first two bytes.
				int hlen = BufferUtils.byteArrayToInt(buffer, offset+pos, 2);
				pos+=2;
				
				if(hlen>(len-pos))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.regionMatches(-36 - -62, "")+hlen+""+len);
				}
				else
				{
					// Bounding the stream to the header keeps header reads from running into the
					// packet payload.
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset+pos, hlen);
					DataInputStream inputDatastream = new DataInputStream(bais);
					
					pos += hlen;
								
					// Version byte is read only to advance the stream; its value is not checked.
					inputDatastream.readByte();			// version
					ret.repeaterType = inputDatastream.readByte();
					ret.timecode = inputDatastream.readLong();
					ret.sequence = inputDatastream.readLong();
					switch(ret.repeaterType)
					{
					case REPEATER_START:
						ret.streamMode = inputDatastream.readInt();
						ret.videoCodec = inputDatastream.readInt();
						ret.audioCodec = inputDatastream.readInt();
						ret.originRepeaterContext = inputDatastream.readUTF();
						// serialize writes an empty string for a null context, so an empty string
						// is mapped back to null here.
						if(ret.originRepeaterContext != null && ret.originRepeaterContext.length()<=0)
							ret.originRepeaterContext = null;
		                int encLen = inputDatastream.readInt();
		                if(encLen > 0)
		                {
		                	checkAvailable(inputDatastream, encLen);
		                	byte[] encInfoData = new byte[encLen];
		                	inputDatastream.read(encInfoData);
		                	ret.encInfo = CencInfo.deserialize(encInfoData);
		                }
						break;
					case REPEATER_TS:
						long tcTS = inputDatastream.readLong();
						byte ltype = inputDatastream.readByte();
						byte codec = inputDatastream.readByte();
						boolean isKey = inputDatastream.readByte() != 0;
						// Payload length comes from the outer len, not from the header stream,
						// because serialize keeps packet bytes outside the header.
						int plen = len - pos;
						byte[] packetBuffer = new byte[plen];
						System.arraycopy(buffer, offset+pos, packetBuffer, 0, plen);
						AMFPacket packet = AMFPacket.deserializePacket(packetBuffer);
						ret.holder = new LiveStreamPacketizerPacketHolder(packet,ltype,codec, false,tcTS,0);
						// The key flag is restored separately because the holder constructor does
						// not take it.
						ret.holder.setKey(isKey);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						ret.codecInfoVideo = new MediaCodecInfoVideo();
						int vlen = inputDatastream.readInt();
						if(vlen > 0)
						{
		                	checkAvailable(inputDatastream, vlen);
		                	byte[] data = new byte[vlen];
		                	inputDatastream.read(data);
		                	ret.codecInfoVideo.deserialize(data,0,vlen);						
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						ret.codecInfoAudio = new MediaCodecInfoAudio();
						int alen = inputDatastream.readInt();
						if(alen > 0)
						{
		                	checkAvailable(inputDatastream, alen);
		                	byte[] data = new byte[alen];
		                	inputDatastream.read(data);
		                	ret.codecInfoAudio.deserialize(data,0,alen);
						}
						break;
					case REPEATER_MSG:
						ret.repeaterMessage = inputDatastream.readUTF();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including EOFException from a short header or checkAvailable, discards
			// the partly filled holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.regionMatches(29 * 23, ""),e);
			ret = null;
		}
		
		return ret;
	}

	/**
	 * Only type and message are set; timecode and sequence stay 0 and are written as such.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String message)
	{
		MPEGDashRepeaterHolder ret = new MPEGDashRepeaterHolder();
		ret.setRepeaterType(REPEATER_MSG);
		ret.setRepeaterMessage(message);
		return ret;
	}

	/**
	 * ret.type is 0x9 for start, end, packet and codec info events; reset and message events keep
	 * their repeater type (4 and 100). If writing fails, the error is logged and the result comes
	 * back without header fields set.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized ret = new MPEGDashRepeaterHolderSerialized();
		ret.timecode = timecode;
		ret.type = repeaterType;
		try
		{
		    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		    DataOutputStream outputDataStream = new DataOutputStream(byteStream);
		    
		    // Placeholder for the header length, overwritten after all fields are written.
		    outputDataStream.writeShort(0);
		    outputDataStream.writeByte(1);			// version
		    outputDataStream.writeByte(repeaterType);
		    outputDataStream.writeLong(timecode);
		    outputDataStream.writeLong(sequence);
		    switch(repeaterType)
		    {
		    case REPEATER_START:
		    	ret.type = 0x9;
			    outputDataStream.writeInt(streamMode);
			    outputDataStream.writeInt(videoCodec);
			    outputDataStream.writeInt(audioCodec);
			    // writeUTF cannot take null, so a missing context is written as an empty string.
			    outputDataStream.writeUTF(originRepeaterContext != null ? originRepeaterContext : "");
			    if(encInfo != null)
			    {
			    	byte[] encInfoData = encInfo.serialize();
	                outputDataStream.writeInt(encInfoData.length);
	                outputDataStream.write(encInfoData);
			    }
			    else
			    	outputDataStream.writeInt(0);
			    break;
		    case REPEATER_END:
		    	ret.type = 0x9;
	            break;
		    case REPEATER_RESET:
			    break;
		    case REPEATER_TS:
		    	ret.type = 0x9;
		    	// These four fields plus the packet bytes are what the packet case of deserialize
		    	// reads.
		    	outputDataStream.writeLong(holder.getTimecode());
		    	outputDataStream.writeByte(holder.getType());
		    	outputDataStream.writeByte(holder.getCodec());
		    	outputDataStream.writeByte(holder.isKey()?1:0);
		    	// Packet bytes are not appended to the header; the caller must send header then
		    	// data back to back, since deserialize expects the payload directly after the
		    	// header. If serializePacket returns null, the data fields are left as they were.
		    	byte[] pbuffer = holder.getPacket().serializePacket();
		        if(pbuffer != null)
		        {
		        	ret.data = pbuffer;
		        	ret.doffset = 0;
		        	ret.dlen = ret.data.length;
		        }
			    break;
		    case REPEATER_MSG:
		    	// A null message makes writeUTF throw NullPointerException, which is caught below
		    	// and leaves the header unset.
		    	outputDataStream.writeUTF(repeaterMessage);
			    break;
		    case REPEATER_SETCODECINFOVIDEO:
		    	ret.type = 0x9;
		    	if(codecInfoVideo != null)
		    	{
			    	// Length prefix then the bytes, matching deserialize's readInt, checkAvailable
			    	// and read; a null codec info writes length 0, which deserialize turns into an
			    	// empty info object.
			    	int l = codecInfoVideo.getSerializeSize(); 
		    		outputDataStream.writeInt(l);
		    		byte[] cdata = new byte[l];
		    		codecInfoVideo.serialize(cdata, 0);
		    		outputDataStream.write(cdata);
		    	}
		    	else
		    		outputDataStream.writeInt(0);
				break;
		    case REPEATER_SETCODECINFOAUDIO:
		    	ret.type = 0x9;
		    	if(codecInfoAudio != null)
		    	{
			    	int l = codecInfoAudio.getSerializeSize(); 
		    		outputDataStream.writeInt(l);
		    		byte[] cdata = new byte[l];
		    		codecInfoAudio.serialize(cdata, 0);
		    		outputDataStream.write(cdata);
		    	}
		    	else
		    		outputDataStream.writeInt(0);
		    	break;
		    }
		    
		    // serialize is done; now write the size of the serialized header
		    byte[] outBytes = byteStream.toByteArray();
	        int bLen = outBytes.length;
	        // Example: a start event with empty context and no encInfo is 2+1+1+8+8+4+4+4+2+4 = 38
	        // bytes, so 36 is written into the first two bytes.
	        BufferUtils.intToByteArray(bLen-2,outBytes,0,2);
			ret.header = outBytes;
			ret.hoffset = 0;
			ret.hlen = bLen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.regionMatches(16 - -53, ""),e);
		}

		return ret;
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
	public LiveStreamPacketizerPacketHolder getHolder() {
		return holder;
	}
	public void setHolder(LiveStreamPacketizerPacketHolder holder) {
		this.holder = holder;
	}
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	public long getChunkId() {
		return chunkId;
	}
	public void setChunkId(long chunkId) {
		this.chunkId = chunkId;
	}

	public int getRepeaterType() {
		return repeaterType;
	}
	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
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
    public CencInfo getEncInfo()
    {
    	return encInfo;
    }
	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}
	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}
}
