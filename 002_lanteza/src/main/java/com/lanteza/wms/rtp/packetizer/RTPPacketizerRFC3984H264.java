/*
 * Converts FLV-style H.264 video packets into RTP payloads, with a choice between two strategies.
 * handleAMFPacket picks a strategy once, from a stream property. The single-optimization path
 * either packs a whole frame into one aggregation packet (type 24) or sends each NAL unit alone or
 * split into type-28 fragments. The multi path aggregates small NAL units as it goes and fragments
 * large ones. Codec configuration packets are only parsed, which updates the NAL length-prefix
 * size used by later frames. getDescribeInfo builds the SDP text for the track from the decoder
 * configuration record or the source stream's video track.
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
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on NAL bytes per RTP payload; fragment slices are this minus 2, leaving room for
	 * the two fragment header bytes.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units queued for aggregation by the multi path. They are drained by
	 * writePendingFragments, which removes each entry it writes.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * In the multi path, true splits a large NAL into equal-sized fragments; false fills each
	 * fragment to the maximum and leaves a short last one.
	 */
	protected boolean isBalanced = true;
	/**
	 * Running count and byte total of pendingFragments. The multi path resets both after every
	 * write, so they must stay in step with the list.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP-scaled timecode of the most recent frame, or -1 before any frame; it is set by both
	 * paths.
	 */
	protected long lastTimecode = -1;
	/**
	 * Defaults to the single-optimization path. It can be overridden once by a stream property on
	 * the first packet.
	 */
	protected boolean singleOptimization = true;
	
	public RTPPacketizerRFC3984H264()
	{
		super();
		
		// Dynamic RTP payload type, used in the SDP lines and passed to writePendingBlocks.
		sdpTypeId = 97;
	}

	/**
	 * Guards the one-time property read. h264CodecConfigPart and h264CodecConfigInfo hold the last
	 * decoder configuration record seen.
	 */
	protected boolean inited = false;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
    @Override
    public int handleAMFPacket(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
		// The property is read only on the first packet, so later changes to it have no effect on
		// this packetizer.
		if (!inited)
		{
			if (mediaStream != null)
			{
				WMSProperties streamProps = mediaStream.getProperties();
				if (streamProps != null)
				{
					// The current field value is the default, so a missing property keeps the
					// single-optimization path.
					singleOptimization = streamProps.getPropertyBoolean(Base64.regionMatches(-43 - -31, ""), singleOptimization);
				}
			}
			
			inited = true;
		}

		int retVal = 0;
		if (singleOptimization)
		{
			retVal = handleAMFPacketSingleOptimization(outputStream,mediaStream, rtpTrack, amfPacket, timecode);
		}
		else
		{
			retVal = handleAMFPacketMultiOptimization(outputStream,mediaStream, rtpTrack, amfPacket, timecode);
		}
    	
		return retVal;
    }
    
	/**
	 * Like the single path, but NAL units are aggregated incrementally as they are read instead of
	 * after a first counting pass.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int sentBytes = 0;
		
		// RTCP goes out before any check of the packet, so it is sent even for packets that
		// produce no RTP output.
		sentBytes += rtcpSender.sendRTCP(outputStream, this, mediaStream, rtpTrack, amfPacket, timecode);
    	
    	try
    	{
    		// Nine bytes is the 5-byte FLV video header plus room for a 4-byte length prefix;
    		// shorter packets produce nothing.
    		if (amfPacket.getSize() >= 9)
    		{
    	    	byte[] srcbuffer = amfPacket.getData();
    	    	int srclen = amfPacket.getSize();
    			int videoCodecId = amfPacket.getFirstByte();
    			int packetType = amfPacket.getSecondByte();
    			@SuppressWarnings("unused")
				int videoCodec = FLVUtils.getVideoCodec(videoCodecId);
    			
				// A sequence header (packetType 0) only updates the stored config. Its NAL length
				// size must arrive before frames, otherwise lengthSize falls back to 4.
				if (FLVUtils.isVideoCodecConfig(videoCodecId, packetType))
				{
					if (packetType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(srcbuffer, 5, srclen - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(srcbuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int rtpTimescale = rtpTrack.getTimescale();
    				// Converts milliseconds to track units. For example, 1000 ms plus an offset of
    				// 40 at a timescale of 90000 gives 1040*90000/1000 = 93600.
    				long rtpTimecode = timecode + FLVUtils.getVideoTimecodeOffset(srcbuffer);
    				rtpTimecode = rtpTimecode * rtpTimescale / 1000;
    				lastTimecode = rtpTimecode;
    				
        			int lengthSize = 4;
        			
        			if (h264CodecConfigInfo != null)
        			{
        				lengthSize = h264CodecConfigInfo.getNALUnitLen();
        			}
    				
    				int packetLen = srclen;
    				
    				int offset = 5;
    				
	    	        // Walks length-prefixed NAL units from byte 5. A non-positive length, or one
	    	        // that runs past the packet end, stops the walk and drops the rest of the
	    	        // packet.
	    	        while((offset+lengthSize) <= packetLen)
	    	        {
	    	        	int r = BufferUtils.byteArrayToInt(srcbuffer, offset, lengthSize);
	    	        	offset += lengthSize;
	    	        	if (r <= 0 || ((offset + r) > packetLen))
	    	        	{
	    	        		break;
	    	        	}
	    	        		
	    	        	if (r > maxPacketSize)
	    	        	{
	    	        		// Queued small units are written first so that packets keep the NAL
	    	        		// units in their original order.
	    	        		if (pendingCount > 0)
	    	        		{
		    		    		writePendingFragments(outputStream, pendingCount, pendingSize, rtpTimecode);
		    		    		pendingCount = 0;
		    		    		pendingSize = 0;
	    	        		}
	    	     	        

	    	        		if (isBalanced)
	    	        		{
	    	        			// Counts fragments needed for r-1 bytes, since the NAL header byte
	    	        			// is not copied. With r=3000 and max 1360: 2999/1358=2 remainder
	    	        			// 283, so 3 fragments.
	    	        			int fragments = ((r-1) / (maxPacketSize-2)) + ((((r-1) % (maxPacketSize-2)) > 0) ? 1 : 0);
	    	        			// Ceiling of the per-fragment share. For 2999 bytes over 3
	    	        			// fragments this gives 1000, so the slices are 1000, 1000 and 999.
	    	        			int byte1 = ((r-1) / fragments) + ((((r-1) % fragments) > 0) ? 1 : 0);
	    	        			int offset1 = 1;
	    	        			int fragcount = 0;
	    	        	        byte b0 = srcbuffer[offset];
		    		        	
	    	        	        do
	    	        	        {
	    	        	        	int dstsize = byte1;
	    	        	        	
	    	        	        	if (offset1 + dstsize > r)
	    	        	        	{
	    	        	        		dstsize = r - offset1;
	    	        	        	}
		    		        		
	    	        	        	int pendingsize = 12 + 2 + dstsize;
	    			        		byte[] fragmentPacket = new byte[pendingsize]; 
	    			        		addPendingBlock(new PendingBlock(fragmentPacket,pendingsize,rtpTimecode));
                                     
	    			        		// The fragment indicator keeps the F and NRI bits of the
	    			        		// original NAL header and sets type 28.
	    			        		fragmentPacket[12] = (byte)((b0 & 0xe0) + 28);
	    			        		// The fragment header sets the start bit on the first slice
	    			        		// and the end bit when the slice reaches r. Its low five bits
	    			        		// are the original NAL type.
	    			        		fragmentPacket[13] = (byte)(((fragcount == 0) ? 0x80 : 0) + ((offset1+dstsize == r) ? 0x40 : 0) + (b0 & 0x1f));
		    		        	
		    		        		// The copy starts at offset1 (at least 1), so the original
		    		        		// header byte is carried only in bits 159 and 160 rebuild.
		    		        		System.arraycopy(srcbuffer, offset+offset1, fragmentPacket, 12 + 2, dstsize);
		                 	       
		                 	        fragcount++;
		                 	        
		                 	        offset1 += dstsize;
	    	        	        
	    	        	        } while (offset1 < r);
	    	        		}
	    	        		else
	    	        		{
	    	        			int r1 = 1;
	    	        			int fragcount = 0;
    	        	        	byte b0 = srcbuffer[offset];
		    		        	
	    	        	        do
	    	        	        {
	    	        	        	// Fixed-size slices. For r=3000 this yields 1358, 1358 and 283
	    	        	        	// bytes.
	    	        	        	int dstpktlen1 = maxPacketSize - 2;
	    	        	        			
	    	        	        	if (r1 + dstpktlen1 > r)
	    	        	        	{
	    	        	        		dstpktlen1 = r - r1;
	    	        	        	}
		    		        			    		        		
	    	        	        	int pendingsize = (12 + 2 + dstpktlen1);
	    			        		byte[] fragmentPacket = new byte[pendingsize]; 
	    			        		addPendingBlock(new PendingBlock(fragmentPacket,pendingsize,rtpTimecode));
                                     
	    			        		fragmentPacket[12] = (byte)((b0 & 0xe0) + 28);
	    			        		fragmentPacket[13] = (byte)(((fragcount == 0) ? 0x80 : 0) + ((r1+dstpktlen1 == r) ? 0x40 : 0) + (b0 & 0x1f));
		    		        	
		    		        		System.arraycopy(srcbuffer, offset+r1, fragmentPacket, 12 + 2, dstpktlen1);
		                 	       
		                 	        fragcount++;
		                 	        
		                 	        r1 += dstpktlen1;
	    	        	        
	    	        	        } while (r1 < r);
	    	        			
	    	        		}
	    		        		
	    	        	}
	    	        	else
	    	        	{
	    	        		// Predicts the aggregate payload: 1 type byte, 2 length bytes per
	    	        		// unit, and the data. With 2 queued units totalling 1000 bytes and
	    	        		// r=400, the result is 1+6+1400=1407 > 1360, so the queue is written
	    	        		// first.
	    	        		if ((1+2*(pendingCount+1)+(pendingSize+r)) > maxPacketSize)
	    	        		{
	    	        			writePendingFragments(outputStream, pendingCount, pendingSize, rtpTimecode);
                                pendingCount = 0;
                                pendingSize = 0;
	    	        		}
	    	        	
	    	        		// The fragment refers to srcbuffer without copying, so it must be
	    	        		// written before the packet's buffer is reused.
	    	        		pendingFragments.add(new PacketFragment(srcbuffer, offset, r));
		    	        	pendingCount++;
		    	        	pendingSize += r;
	    	        	}
	    	        	
	    	        	offset += r;
	    	        	
        	        	if (offset >= packetLen)
	    	        		break;
	    	        	
	    	        }
	    	        
    	        	// Writes what remains so no units carry over into the next packet; this is why
    	        	// flushPackets has nothing to do.
    	        	if (pendingCount > 0)
    	        	{
    		    		writePendingFragments(outputStream,pendingCount,pendingSize,rtpTimecode);
                        pendingCount = 0;
                        pendingSize = 0;
    	        	}
    	     

    	        	// Pending blocks are sent with this payload type; the first 12 bytes of each
    	        	// block were left for the RTP header.
    	        	sentBytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
				
    		}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.regionMatches(55 * 23, ""), e);
		}
		
		return sentBytes;
	}

    /**
     * The count and size come from the caller and must match the list contents, or the allocated
     * buffer will be the wrong size.
     */
    private final void writePendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long rtpTimecode)
    {
    	int fragmentCount = pendingFragments.size();
    	
    	if (fragmentCount > 0)
    	{
	    	// A lone unit goes out as a plain single-NAL payload with no aggregation header.
	    	if (fragmentCount == 1)
	    	{
	    		PacketFragment packetFragment = pendingFragments.remove(0);
	    		int pendingsize = (12 + packetFragment.getLen());
	    		byte[] fragmentPacket = new byte[pendingsize]; 
	    		addPendingBlock(new PendingBlock(fragmentPacket,pendingsize,rtpTimecode));
                
                System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), fragmentPacket, 12, packetFragment.getLen());
	    	}
	    	else
	    	{
	    		// Example: units of 20 and 8 bytes give 12+1+4+28 = 45 bytes.
	    		int pendingsize = (12 + 1 + (2*pendingCount) + pendingSize);
	    		byte[] fragmentPacket = new byte[pendingsize]; 
	    		addPendingBlock(new PendingBlock(fragmentPacket,pendingsize,rtpTimecode));
	    		
	            // Aggregation type 24, followed for each unit by a 2-byte length and its data.
	            fragmentPacket[12] = (byte)24;
	            int j = 1;
	            
	            while(fragmentCount > 0)
	            {
		    		PacketFragment packetFragment = pendingFragments.remove(0);
		    		
		    		BufferUtils.intToByteArray(packetFragment.getLen(), fragmentPacket, 12+j, 2);
		    		j += 2;
	                
		    		System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), fragmentPacket, 12 + j, packetFragment.getLen());
		    		j += packetFragment.getLen();
		    		
	            	fragmentCount--;
	            }
	    	}

    	}
    }
    
    /**
     * Returns 0 because each handle call writes out all of its blocks before returning.
     */
    @Override
    public int flushPackets(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack)
    {
    	return 0;
    }
    
    /**
     * Builds SDP lines from the AVCC record in vch when it is usable, and falls back to the live
     * source track for size information.
     */
    @Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream ms, AMFPacket codecConfigInfo, AMFPacket vch, int typeId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// A non-positive timescale defaults to 90000 for both the SDP and the returned info.
		if (timescale<=0)
		{
			timescale = 90000;
		}
		
		try
		{
			String codecStr = JSON.substring("", 46 + 109);
			String displaySizeAttr = null;
			String codecDimensionSizeAttr = null;
			double frameRate = 0;
			boolean useDisplaySize = false;
			
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						// An RTP application property chooses display dimensions over coded
						// dimensions.
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(5 * 5, ""), useDisplaySize);
					}
				}
			}
			
			long timecode = 0;
			if (codecConfigInfo != null)
				timecode = codecConfigInfo.getAbsTimecode();

			// get the frame size and codec parameters from the AVCC packet
			if (vch != null && vch.getSize() >= 7)
			{
				// Profile-level and parameter-set strings are taken only when vch holds at least 7
				// bytes.
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(vch.getData(), 5, vch.getSize() - 5);
			
				if (h264CodecConfigParts != null)
				{
					try
					{
						// Decode failures are swallowed so the codec string can still be built
						// from the split parts.
						H264CodecConfigInfo avcCodecConfigInfo = H264Utils.decodeAVCC(vch.getData(), 5);
						if (avcCodecConfigInfo != null)
						{
							frameRate = avcCodecConfigInfo.frameRate;
		    				if (useDisplaySize)
		    				{
		    					codecDimensionSizeAttr = avcCodecConfigInfo.displayWidth+""+avcCodecConfigInfo.displayHeight;
		    					displaySizeAttr = JSON.substring("", 121 - 101)+avcCodecConfigInfo.displayHeight+""+avcCodecConfigInfo.displayWidth;
		    				}
		    				else
		    				{
		    					codecDimensionSizeAttr = avcCodecConfigInfo.width+""+avcCodecConfigInfo.height;
		    					displaySizeAttr = Base64.regionMatches(29 * 11, "")+avcCodecConfigInfo.height+""+avcCodecConfigInfo.width;
		    				}
						}
					}
					catch(Exception ex)
					{}
					
					// Each part is appended with its own prefix only when it is non-empty; the
					// profile-level string is uppercased.
					String profileLevel = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevel.length() > 0)
						codecStr += Base64.regionMatches(36 - 33, "")+profileLevel.toUpperCase();
					String spropParams = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParams.length() > 0)
						codecStr += Base64.regionMatches(3 * 29, "")+spropParams;
				}
			}
			
			// fall back to the video track of the live stream
			if (codecDimensionSizeAttr == null || displaySizeAttr == null)
			{
				// Fills only whichever size attribute is still null. Dimensions are used only when
				// both are positive.
				if (ms != null)
				{
					RTPStream rtpStream = ms.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack rtpSourceTrack = rtpStream.getVideoTrack();
						if (rtpSourceTrack != null)
						{
							if (displaySizeAttr == null)
							{
								displaySizeAttr = rtpSourceTrack.getTrackInfo(JSON.substring("", 9 * 57));
							}
							
							if (codecDimensionSizeAttr == null)
							{
								int frameWidth = rtpSourceTrack.getFrameWidth();
								int frameHeight = rtpSourceTrack.getFrameHeight();
								
			    				if (useDisplaySize)
			    				{
			    					frameWidth = rtpSourceTrack.getDisplayWidth();
			    					frameHeight = rtpSourceTrack.getDisplayHeight();
			    				}

			    				if (frameWidth > 0 && frameHeight > 0)
								{
									codecDimensionSizeAttr = frameWidth+""+frameHeight;
								}
							}
						}
					}
				}
			}

			// The first line carries the payload type and timescale, the second the payload type
			// and codecStr; the optional lines follow.
			sdpStr.append(JSON.substring("", -13 - 38)+sdpTypeId+JSON.substring("", 8 + 90)+timescale+Base64.regionMatches(56 - -44, ""));
			sdpStr.append(Base64.regionMatches(-56 - -38, "")+sdpTypeId+" "+codecStr+JSON.substring("", 1048 / 241));
			
			if (displaySizeAttr != null)
			{
				sdpStr.append(Base64.regionMatches(66 + 91, "")+displaySizeAttr+Base64.regionMatches(865 / 244, ""));
			}
			if (codecDimensionSizeAttr != null)
			{
				sdpStr.append(Base64.regionMatches(-96 + 108, "")+sdpTypeId+" "+codecDimensionSizeAttr+JSON.substring("", 55 * 7));
			}
			if (frameRate > 0.0)
			{
				sdpStr.append(JSON.substring("", 55 + 57)+frameRate+Base64.regionMatches(106 - 39, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(57 * 39, ""), e);
		}
	
		// Built even after an exception, so callers receive whatever SDP text was appended before
		// the failure.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo; 
    }
    
	/**
	 * Makes two passes over the NAL units: the first measures them, the second emits either one
	 * aggregate or per-unit packets.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int sentBytes = 0;
		
		// As in the multi path, RTCP is sent before the size check on the packet.
		sentBytes += rtcpSender.sendRTCP(outputStream, this, mediaStream, rtpTrack, amfPacket, timecode);
    	
    	try
    	{
    		if (amfPacket.getSize() >= 9)
    		{
    	    	byte[] srcbuffer = amfPacket.getData();
    	    	int srclen = amfPacket.getSize();
    			int videoCodecId = amfPacket.getFirstByte();
    			int packetType = amfPacket.getSecondByte();
    			@SuppressWarnings("unused")
				int videoCodec = FLVUtils.getVideoCodec(videoCodecId);
    			
				if (FLVUtils.isVideoCodecConfig(videoCodecId, packetType))
				{
					if (packetType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(srcbuffer, 5, srclen - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(srcbuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int rtpTimescale = rtpTrack.getTimescale();
    				long rtpTimecode = timecode + FLVUtils.getVideoTimecodeOffset(srcbuffer);
    				rtpTimecode = rtpTimecode * rtpTimescale / 1000;
    				lastTimecode = rtpTimecode;
    				
        			int lengthSize = 4;
        			
        			if (h264CodecConfigInfo != null)
        			{
        				lengthSize = h264CodecConfigInfo.getNALUnitLen();
        			}
    				
    				
        			int offset;
        			
        			int packetLen = srclen;
        			int r;
        			// Locals here, so this path does not touch the pendingCount and pendingSize
        			// fields or pendingFragments.
        			int pendingSize = 0;
        			int pendingCount = 0;
        			
    				// STAP-A payload size = 1 + Sum1..N(2 + NALUi)
    				boolean hasLarge = false;
    				
    				offset = 5;
    				
	    	        while((offset+lengthSize) <= packetLen)
	    	        {
	    	        	r = BufferUtils.byteArrayToInt(srcbuffer, offset, lengthSize);
	    	        	offset += lengthSize;
	    	        	if (r <= 0 || ((offset + r) > packetLen))
	    	        	{
	    	        		break;
	    	        	}
	    	        	
	    	        	pendingCount++;
	    	        	pendingSize += 2 + r;
	    	        	
	    	        	// Any unit over the limit rules out aggregation for the whole frame.
	    	        	if (r > maxPacketSize)
	    	        	{
	    	        		hasLarge = true;
	    	        	}
	    	        	
	    	        	offset += r;
	    	        	
        	        	if (offset >= packetLen)
	    	        		break;
	    	        	
	    	        }
	    	        
	    	        // Adds the aggregation type byte. For NAL units of 20, 8 and 500 bytes:
	    	        // 22+10+502+1 = 535.
	    	        pendingSize += 1;
    	        	
	    	        // STAP-A
	    	        if (hasLarge == false && pendingCount > 1 && pendingSize <= maxPacketSize)
	    	        {
		    	        // Runs only with several units and a total within maxPacketSize. A single
		    	        // NAL unit always takes the per-unit branch below.
		    	        int off = 0;
	    		        int r1 = 0;
	    				int pendingsize1 = 12 + pendingSize;
	    		        byte[] dstbuffer = new byte[pendingsize1]; 
	    		        
	    		        addPendingBlock(new PendingBlock(dstbuffer,pendingsize1,rtpTimecode));
	    	        

	    		        // The payload starts at byte 12 after the RTP header space. The layout is
	    		        // one type-24 byte, then a 2-byte length and data for each unit.
	    		        dstbuffer[12+off] = 24;
	    		        off += 1;
	    		        
	    		        offset = 5;
	    		        
	    		        while((offset+lengthSize) <= packetLen)
	    		        {
	    		        	r1 = BufferUtils.byteArrayToInt(srcbuffer, offset, lengthSize);
	    		        	offset += lengthSize;
	    		        	if (r1 <= 0 || ((offset + r1) > packetLen))
	    		        	{
	    		        		break;
	    		        	}
	    		        		
	    		    		BufferUtils.intToByteArray(r1, dstbuffer, 12+off, 2);
	    		    		off += 2;
	    		            
	    		    		System.arraycopy(srcbuffer, offset, dstbuffer, 12 + off, r1);
	    		    		off += r1;
	    		    		offset += r1;
	    		        	
	    		        }
	  
	    	        }
	    	        else
	    	        {	      
	    		        // Re-reads the units, sending each one as a single payload if it fits or
	    		        // as type-28 fragments otherwise.
	    		        int r1 = 0;
	    		        offset = 5;
	    		        
	    		        while((offset+lengthSize) <= packetLen)
	    		        {
	    		        	r1 = BufferUtils.byteArrayToInt(srcbuffer, offset, lengthSize);
	    		        	offset += lengthSize;
	    		        	if (r1 <= 0 || ((offset + r1) > packetLen))
	    		        	{
	    		        		break;
	    		        	}
	    		        		
	    		        	if (r1 <= maxPacketSize)
	    		        	{
	    			        	// Single packet
	    		        		int pendingsize1 = 12 + r1;
	    		        		byte[] dstbuffer = new byte[pendingsize1]; 
	    		        		
	    		        		addPendingBlock(new PendingBlock(dstbuffer,pendingsize1,rtpTimecode));
	    		        	
	    		        		System.arraycopy(srcbuffer, offset, dstbuffer, 12, r1);
	    		        	}
	    		        	else
	    		        	{
	    		        		// Slicing starts at byte 1 because the NAL header is rebuilt into
	    		        		// the two fragment header bytes.
	    		        		int fuOffset = 1;
	    		        		int dstpktlen1;
	    		        		int fs_count1 = 0;
	    		        		byte b0 = srcbuffer[offset];
    		        			
	    		             // Split
	    		        		do
	    		        		{
	    		        			dstpktlen1 = maxPacketSize - 2;
	    		        			
	    		        			if (fuOffset + dstpktlen1 > r1)
	    		        			{
	    		        				dstpktlen1 = r1 - fuOffset;
	    		        			}
	    		        			
	    		        			int pendingsize = (12 + 2 + dstpktlen1);
	    			        		byte[] fragmentPacket = new byte[pendingsize]; 
	    			        		addPendingBlock(new PendingBlock(fragmentPacket,pendingsize,rtpTimecode));
	                                 
	    			        		fragmentPacket[12] = (byte)((b0 & 0xe0) + 28);
	    			        		// The end bit is set when the slice reaches r1; since
	    			        		// dstpktlen1 is capped, this happens only on the last slice.
	    			        		fragmentPacket[13] = (byte)(((fs_count1 == 0) ? 0x80 : 0) + ((fuOffset+dstpktlen1 >= r1) ? 0x40 : 0) + (b0 & 0x1f));
		    		        	
		    		        		System.arraycopy(srcbuffer, offset+fuOffset, fragmentPacket, 12 + 2, dstpktlen1);
		                 	       
		                 	        fs_count1++;

		                 	        fuOffset += dstpktlen1;
	    		        		
	    		        		} while (fuOffset < r1);
	    		        		    			        		
	    		        	}
	    		        	
	    		        	offset += r1;
	    		     
	    		        	if (offset >= packetLen)
	    		        		break;
	    		        }	    			
	    	        }
    	 
    		        // Sends every block queued for this frame in a single call.
    		        sentBytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

				}
				
    		}
    	}
		catch(Exception e)
		{
			// Errors are logged and the bytes counted before the failure are returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.substring("", -37 - 22), e);
		}
		
		return sentBytes;
	}

}
