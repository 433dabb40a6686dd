/*
 * Packetizes H.265 video from FLV-style AMF packets into RTP payloads, and builds the SDP
 * description for the track. handleAMFPacket reads one stream property on its first call, then
 * passes every packet to handleAMFPacketSingleOptimization. A configuration packet stores the
 * parsed HVCC parts and info in fields, and the info later sets the size of the NAL length prefix.
 * A media packet is scanned once to measure its NAL units. They are then sent as one aggregation
 * packet (type 48), or each unit goes out whole or split into fragmentation units (type 49). Every
 * output buffer reserves 12 bytes for the RTP header and is queued with addPendingBlock before
 * writePendingBlocks sends the queue.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Payload header type codes, shifted into bits 9–14 of the 2-byte payload header: 48 marks an
	 * aggregation packet and 49 a fragmentation unit.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI = 48;
	public static final int PAYLOADHEADERTYPE_FRAG = 49;
	
	/**
	 * Limit in bytes on a single NAL, on a whole aggregation payload, and (minus 3) on each
	 * fragment's data. With 1360, each fragment carries 1357 bytes, giving a 12+2+1+1357 = 1372
	 * byte buffer.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
    protected boolean isBalanced = true;
	protected int pendingCount = 0;
    protected int pendingSize = 0;
    protected long lastTimecode = -1L;
    
    /**
     * Overwritten from a stream property on the first handleAMFPacket call; the packet path does
     * not read it afterwards.
     */
    protected boolean singleOptimization = true;
	protected boolean inited = false;
	/**
	 * Stay null until a configuration packet arrives; until then NAL length prefixes are assumed
	 * to be 4 bytes.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

    public RTPPacketizerRFCXXXXH265()
    {
    	super();
    	// RTP payload type, used both when writing blocks and in the SDP lines.
    	sdpTypeId = 97;
    }
    
    @Override
    public int handleAMFPacket(OutputStream outputStream,IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
    {
    	// inited is set even when the stream or its properties are null, so the property is never
    	// read on later calls.
    	if(!inited)
    	{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					singleOptimization = props.getPropertyBoolean(Base64.regionMatches(5 * 47, ""), singleOptimization);
			}
			inited = true;
    	}
    	
    	return handleAMFPacketSingleOptimization(outputStream,stream,track,packet,timecode);
    }
    
    public int handleAMFPacketSingleOptimization(OutputStream outputStream,IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
    {
    	int bytesSent = 0;

    	// RTCP goes out before any size check, so even too-short packets report the RTCP bytes.
    	bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet,timecode);

	    try
	    {
	    	// Needs the 5-byte FLV video header plus at least a 4-byte length prefix.
	    	if (packet.getSize() < 9)
		    	return bytesSent;
	    	
	    	byte[] inBuf = packet.getData();
	    	int inBufSize = packet.getSize();
	    	
	        int videoCodec = packet.getFirstByte();
	        int videoCodecFrameType = packet.getSecondByte();

			FLVUtils.getVideoCodec(videoCodec);

	        if(FLVUtils.isVideoCodecConfig(videoCodec, videoCodecFrameType))
	        {
		        // A second-byte value of 0 marks the HVCC configuration record, which starts right
		        // after the 5-byte header.
		        if(videoCodecFrameType == 0)
		        {
		        	h265CodecConfigPart = H265Utils.breakApartHVCC(inBuf, 5, (inBufSize-5));
		        	h265CodecConfigInfo = H265Utils.decodeHVCC(inBuf, 5);
		        }
	        }
	        else if(!FLVUtils.isVideoCodecConfig(packet))
	        {
        		int timescale = track.getTimescale();
	        	// Adds the composition offset from the FLV header to the millisecond timecode,
	        	// then converts to the track timescale: (1000 + 40) * 90000 / 1000 = 93600.
	        	long tc = (timecode + FLVUtils.getVideoTimecodeOffset(inBuf)) * timescale / 1000L;
	        	
				lastTimecode = tc;
				int nalBlockLen = 4;
				
				if(h265CodecConfigInfo != null)
					nalBlockLen = h265CodecConfigInfo.getNALUnitLen();
	        	
				// calculate the packet sizes
				
				int minTid = 0x7fffffff;
				int minLid = 0x7fffffff;
	        	int offset = 5;
				int dataSize = 0;
				
				int pendingCount = 0;
				int pendingSize = 0;
				boolean useFragmentation = false;
        		boolean isFu = false;

				while(offset+nalBlockLen <= inBufSize)
				{
					dataSize = BufferUtils.byteArrayToInt(inBuf, offset, nalBlockLen);
					offset += nalBlockLen;
				
					// Stops on a unit no larger than its 2-byte NAL header, or on a length running
					// past the buffer.
					if(dataSize <= 2 || (offset + dataSize) > inBufSize)
						break;

        			// The 2-byte NAL header gives bit 15 (which sets isFu), layer id in bits 3–8
        			// and temporal id in bits 0–2; the minimums feed the aggregation header.
        			int firstByteType = BufferUtils.byteArrayToInt(inBuf, offset, 2);
        			
					int rtptid = (firstByteType & 0x07);
					int rtplid = ((firstByteType >> 3) & 0x3f);
					boolean rtpflag = ((firstByteType >> 15) & 0x0001)==1;

					if(rtpflag)
						isFu = true;
					if(rtplid < minLid)
						minLid = rtplid;
					if(rtptid < minTid)
						minTid = rtptid;
					
					if(dataSize > maxPacketSize)
					{
						useFragmentation = true;
			        }
					
					// Each aggregated unit costs a 2-byte size field plus its data.
					pendingSize += (2 + dataSize);
					pendingCount++;
					offset += dataSize;

					if(offset >= inBufSize)
						break;
				}

				// Adds the aggregation packet's own 2-byte payload header.
				pendingSize += 2; // PayloadHdr default size
				
				// Aggregates only with two or more units, none above the limit, and a total that
				// fits. Units of 100 and 200 bytes give 2+100+2+200+2 = 306 ≤ 1360, so one
				// 318-byte buffer.
				if(!useFragmentation && pendingCount > 1 && pendingSize <= maxPacketSize)
				{
					// encode as one aggregation packet
					int paySize = pendingSize;
					int pktSize = 12 + paySize;

					byte[] outBuf = new byte[pktSize];

					addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, pktSize, tc));
					
					int outbufPos = 0;
					// Payload header combines the F bit from isFu, type 48, the minimum layer id
					// and the minimum temporal id.
					BufferUtils.intToByteArray((isFu?0x8000:0x00) | (PAYLOADHEADERTYPE_MULTI << 9) | (minLid << 3) | minTid, outBuf, 12 + outbufPos, 2);
					outbufPos += 2;
					
					// Second pass rereads the same length-prefixed units from the start of the NAL
					// data and copies them behind 2-byte size fields.
					offset = 5;
					do
					{
						if(offset+nalBlockLen > inBufSize)
							break;
							
						int nalSize = BufferUtils.byteArrayToInt(inBuf, offset, nalBlockLen);
						offset += nalBlockLen;
						
						if(nalSize <= 0 || offset + nalSize > inBufSize)
							break;

						BufferUtils.intToByteArray(nalSize, outBuf, 12 + outbufPos, 2);
						outbufPos += 2;
			        	System.arraycopy(inBuf, offset, outBuf, 12 + outbufPos, nalSize);
			        	outbufPos += nalSize;
			        	
			        	offset += nalSize;
					}
					while(offset < inBufSize);
				}
				else
				{
					offset = 5;
					while(offset+nalBlockLen <= inBufSize)
					{
						int nalSize = BufferUtils.byteArrayToInt(inBuf, offset, nalBlockLen);
						offset += nalBlockLen;
						
						if(nalSize <= 0 || offset + nalSize > inBufSize)
							break;
	        			
	        			// A unit that fits is copied whole; its own NAL header serves as the
	        			// payload header.
	        			if(nalSize <= maxPacketSize)
	        			{
	        				// encode as one packet
		        			int pktSize = 12 + nalSize;
		        			
		        			byte[] outBuf = new byte[pktSize];

		        			addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, pktSize, tc));
		        			
		        			System.arraycopy(inBuf, offset, outBuf, 12, nalSize);
	    				}
		        		else
		        		{
		        			// split into fragmentation units
		        			int fragPos = 0;
	        				// Keeps the F, layer and tid bits (mask 0x81ff) of the original
	        				// header, swaps the 6-bit type for 49, and saves the original type for
	        				// the FU header.
	        				int payType = BufferUtils.byteArrayToInt(inBuf, offset + fragPos, 2);
	        				// The original 2-byte NAL header is not copied; fragments carry data
	        				// from byte 2 onward.
	        				fragPos += 2; // skip the NAL unit header
	        				
	        				int nuType = (payType >> 9) & 0x3f;
	        				payType = (payType & 0x81ff) | (PAYLOADHEADERTYPE_FRAG<<9);

					        int frag = 0;
	        				
	        				do
	        				{
	        					// The 3 bytes are the 2-byte payload header plus the 1-byte FU
	        					// header. For a 3000-byte NAL at a limit of 1360, fragments carry
	        					// 1357, 1357 and 284 bytes.
	        					int paySize = maxPacketSize - 3;
	        					
	        					if(fragPos + paySize > nalSize)
	        						paySize = nalSize - fragPos;
	        					
	        					int pktSize = 12 + 2 + 1 + paySize;
	        					
	        					byte[] outBuf = new byte[pktSize];
	        					
	        					addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, pktSize, tc));
	        					
	        					BufferUtils.intToByteArray(payType, outBuf, 12, 2);
	        					
	        					// FU header: 0x80 on the first fragment, 0x40 on the one reaching
	        					// the end of the NAL, low 6 bits the original NAL type.
	        					outBuf[12 + 2] = (byte)((frag==0?0x80:0x00) | ((fragPos + paySize)>=nalSize?0x40:0x00) | (nuType & 0x3f));
	        					
	        					System.arraycopy(inBuf, offset + fragPos, outBuf, 12 + 2 + 1, paySize);
								
	            				frag++;
	        					fragPos += paySize;
	            			}
	        				while(fragPos < nalSize);
	    				}

						offset += nalSize;
						if(offset >= inBufSize)
							break;
		        	}
		        }

				// write out all the pending packets
	            bytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 37 * 13), e);
		}
		
		return bytesSent;
    }

	@Override
	public int flushPackets(OutputStream outputStream,IMediaStream stream, RTPTrack track)
	{
		// Nothing is held between calls, because each packet writes its own blocks, so there is
		// nothing to flush.
		return 0;
	}
 
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int duration, int timescale)
	{
        StringBuffer sdpCollection = new StringBuffer();
        
		// Falls back to a 90000 clock rate when none is given.
		if(timescale <= 0)
			timescale = 90000;
		
        try
        {
        	double videoFrameRate = 0.0;
        	String videoSize = null;
        	String videoSizes = null;
        	String fmtpCollection = "";
			boolean displaySize = false;
			
			if(track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					
					if(appInstance != null)
					{
						// Application RTP property choosing display dimensions over frame
						// dimensions for the size attributes.
						displaySize = appInstance.getRTPProperties().getPropertyBoolean(JSON.substring("", 38 + 124), displaySize);
					}
				}
			}
			
			long timeCode = (packet==null)?0:packet.getAbsTimecode();
			
			// HVCC data is read from offset 5; a config packet under 7 bytes is ignored.
			if(configPacket != null && configPacket.getSize() >= 7)
			{
				int firstByte = 5;
				H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(configPacket.getData(), firstByte, configPacket.getSize()-firstByte);

				if(h265CodecConfigParts != null)
				{
					// Decode failures are swallowed so that the VPS/SPS/PPS parameter sets below
					// are still added.
					try
					{
						H265CodecConfigInfo h265CodecConfigInfo =  H265Utils.decodeHVCC(configPacket.getData(), firstByte);
						if(h265CodecConfigInfo != null)
						{	
							videoFrameRate = h265CodecConfigInfo.frameRate;
							if(displaySize)
							{
								videoSize = h265CodecConfigInfo.displayWidth+""+h265CodecConfigInfo.displayHeight;
								videoSizes = JSON.substring("", 49 * 33)+h265CodecConfigInfo.displayHeight+""+h265CodecConfigInfo.displayWidth;
							}
							else
							{
								videoSize = h265CodecConfigInfo.getFrameWidth()+""+h265CodecConfigInfo.getFrameHeight();
								videoSizes = JSON.substring("", 125 - 94)+h265CodecConfigInfo.getFrameHeight()+""+h265CodecConfigInfo.getFrameWidth();
							}
							
						  	fmtpCollection += JSON.substring("", 38 - 33)+h265CodecConfigInfo.getProfileSpace(-1);
						  	fmtpCollection += Base64.regionMatches(-37 - 58, "")+h265CodecConfigInfo.getProfileId(-1);
						  	fmtpCollection += Base64.regionMatches(9 - -57, "")+h265CodecConfigInfo.getTierFlag(-1);
						  	fmtpCollection += JSON.substring("", 49 * 59)+h265CodecConfigInfo.getLevelId(-1);
						  	
			            	// Interop constraint and profile compatibility bytes are appended as
			            	// lowercase hex.
			            	int[] interopConstraints = h265CodecConfigInfo.getInteropConstraints(-1);
						  	fmtpCollection += Base64.regionMatches(23 + 9, "");
			            	for (int pos=0;pos<interopConstraints.length;pos++)
			            	{
			            		String nxt = Integer.toHexString(interopConstraints[pos] & 0x0ff);
			            		if (nxt.length()<2)
			            			nxt=""+nxt;
					            fmtpCollection += nxt;
			            	}
					            	
			            	int[] profileCompatibilityInd = h265CodecConfigInfo.getProfileCompatibilityFlag(-1);
						  	fmtpCollection += Base64.regionMatches(2 + 8, "");
			            	
			            	for (int pos=0;pos<profileCompatibilityInd.length;pos++)
			            	{
			            		String nxt = Integer.toHexString(profileCompatibilityInd[pos] & 0x0ff);
			            		if (nxt.length()<2)
			            			nxt=""+nxt;
					            fmtpCollection += nxt;
			            	}
						}
					}
					catch(Exception e)
					{
						
					}

					// Each parameter set is appended only when non-empty.
					String sprop = h265CodecConfigParts.getSpropVPS();
					if(sprop.length() > 0)
						fmtpCollection += Base64.regionMatches(22 - 56, "")+sprop;
					sprop = h265CodecConfigParts.getSpropSPS();
					if(sprop.length() > 0)
						fmtpCollection += JSON.substring("", 55 * 17)+sprop;
					sprop = h265CodecConfigParts.getSpropPPS();
					if(sprop.length() > 0)
						fmtpCollection += Base64.regionMatches(13 - 8, "")+sprop;
				}
			}

			// When the config record gave no sizes, falls back to the stream's video track info
			// and to its positive width and height.
			if(videoSizes == null || videoSize == null)
			{
				if(stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if(rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if(videoTrack != null)
						{
							if(videoSizes == null)
							{
								String tmpVideoSizes = videoTrack.getTrackInfo(JSON.substring("", 61 * 49));
								
								if(tmpVideoSizes != null)
									videoSizes = tmpVideoSizes;
							}
							
							if(videoSize == null)
							{
								int videoWidth = videoTrack.getFrameWidth();
								int videoHeight = videoTrack.getFrameHeight();
								
								if(displaySize)
								{
									videoWidth = videoTrack.getDisplayWidth();
									videoHeight = videoTrack.getDisplayHeight();
								}
								
								if(videoWidth>0 && videoHeight>0)
									videoSize = videoWidth+""+videoHeight;
							}
						}
					}
				}
			}

			 if(fmtpCollection.startsWith(""))
				 fmtpCollection = fmtpCollection.substring(1);

            // Emits the rtpmap line with the clock rate, then the fmtp line, and then the size and
            // frame-rate lines only when those values exist.
            sdpCollection.append(Base64.regionMatches(43 + 31, "") + sdpTypeId + Base64.regionMatches(163 / 37, "") + timescale + JSON.substring("", 61 * 51));
            sdpCollection.append(Base64.regionMatches(-25 - -54, "") + sdpTypeId+" "+fmtpCollection +Base64.regionMatches(-32 - -48, ""));
            if(videoSizes != null)
            	sdpCollection.append(JSON.substring("", 15 - -2)+videoSizes+JSON.substring("", -55 - -51));

            if (videoSize != null)
                sdpCollection.append(JSON.substring("", 27 + 114) + sdpTypeId + " "+videoSize+JSON.substring("", 1053 / 158));
            if(videoFrameRate > 0)
                sdpCollection.append(Base64.regionMatches(-3 - 51, "") + videoFrameRate+Base64.regionMatches(47 * 29, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(29 * 45, ""), e);
        }
        
		// Built even after an exception, holding whatever SDP text was gathered.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();

        rtpDescribeInfo.setSDPStr(sdpCollection.toString());
        rtpDescribeInfo.setTimescale(timescale);
        rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

}
