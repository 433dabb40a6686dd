/*
 * Rebuilds video frames from RTP packets. Each payload starts with a 4-byte header whose flag bits
 * say whether a sample-description block and a second header block follow. Description chunks are
 * collected across consecutive sequence numbers and parsed into codec config, which is stored on
 * the track. The media bytes after the headers go into an RTPPacket as fragments, and the packet
 * is sent when the marker bit is set. Until a marker packet is seen, and again after a sequence
 * gap forces a resync, packets are discarded. startup registers the RTCP listener, which reads the
 * last sync timestamp through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence counter. Its longValue() is compared against syncSequence and
	 * descriptionStartSequence to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The frame being assembled. It is null between frames and while waiting to resync.
	 */
	private RTPPacket packet = null;
	/**
	 * Description bytes gathered so far. descriptionStartSequence holds the sequence number of the
	 * last chunk appended, and is -1 when no collection is in progress.
	 */
	private byte[] descriptionBuffer = null;
	private long descriptionStartSequence = -1;
    private Object lock = new Object();
	/**
	 * Timestamp and extended sequence number of the last accepted packet. Both are -1 until the
	 * first marker packet.
	 */
	private long syncTimecode = -1;
	private long syncSequence = -1;
	/**
	 * Overwritten in startup from the track's setting. While true, incoming packets are discarded.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	/**
	 * Receives the 32-bit RTP timestamp field of every packet. Its get() value becomes the frame
	 * timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true it stays true, so the track is no longer polled and further descriptions are
	 * ignored.
	 */
	private boolean codecConfigReady = false;
	
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(35-24,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType!=null)
			{
				// Locale.ENGLISH keeps the lower-casing independent of the default locale before
				// the compare against the fixed prefix.
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(53*55,"")))
					return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int packetLength)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, rtcpBuf, offset, packetLength);
		
		if (debugLog)
		{
			int maxLen = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(883/164,"") + rtpTrack.getTrackId() + "" + packetLength + JSON.substring("",541/99) + DebugUtils.formatBytesShort(rtcpBuf,offset,maxLen) + "");
		}
		
		// RTCP from an unexpected SSRC still passes through super and the debug log, but the
		// handler never sees it.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcpBuf, offset, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcpBuf, offset, packetLength);
	}

	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			// Copying gives the track bytes that are independent of the caller's array and offset.
			byte[] codecConfig = new byte[length];
			System.arraycopy(data, offset, codecConfig, 0, length);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReady = true;
		}
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigReady)
			codecConfigReady = rtpTrack.isCodecConfig();
		return codecConfigReady;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Returns the stream name, or a fixed text when the track is null, joined with the current
	 * time formatted in the system default zone and locale. The result is only used as a prefix
	 * for debug lines.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String debugTimeContext = "";
		Date now = new Date();
		String timeFormat = JSON.substring("",803/141);
		FastDateFormat f = FastDateFormat.getInstance(timeFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		debugTimeContext = (rtpTrack==null?JSON.substring("",63+24):rtpTrack.getStream().getStreamName())+JSON.substring("",28-(-64))+f.format(now)+JSON.substring("",-64-60);
		return debugTimeContext;
	}

	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] sideBuffer)
	{
    	String fourCC = "";
		if (sideBuffer.length>=4)
			fourCC = BufferUtils.byteArrayToString(sideBuffer, 0, 4);

		// Unless the first four bytes match a fixed tag, nothing is parsed.
		if (!fourCC.equals(Base64.regionMatches(947/191,"")))
			return;
    	
		// Atoms start at offset 8. Each has a 2-byte size and a 2-byte name, and the size excludes
		// those 4 header bytes: an atom at 8 with size 20 puts the next one at 32.
		int ptr = 8;
		while(ptr<sideBuffer.length)
		{
    	    int atomSize = BufferUtils.byteArrayToInt(sideBuffer, ptr, 2);
    	    String atomName = BufferUtils.byteArrayToString(sideBuffer, ptr+2, 2);
			try
			{
    	        // The matching atom holds a description: 4-byte size, 4-byte format, then the
    	        // fields skipped below. ptrEnd bounds the codec-field walk.
    	        if (atomName.equals(JSON.substring("",15-4)))
    	        {
    	            int ptr2 = ptr+4;
    	            
    	        	int descSize = BufferUtils.byteArrayToInt(sideBuffer, ptr2, 4);
    	        	int ptrEnd = ptr2+descSize;
            	    fourCC = BufferUtils.byteArrayToString(sideBuffer, ptr2+4, 4);
    	        	if (fourCC.equals(JSON.substring("",62-63)))
    	        	{
                        ptr2+=8; // size and format
                        // Skips the 8 bytes after size and format. The steps below skip another 34
                        // bytes of fixed fields, ending at the name.
                        ptr2+=8;
    	        	
                        int val = 0;
                        
                        // skip the fixed-size fields before the name
                        ptr2+=4;
                        ptr2+=4;
                        ptr2+=4;
                
                        ptr2+=4;
                        ptr2+=2;
                        ptr2+=2;
                        
                        ptr2+=4;
                        ptr2+=4;
                        ptr2+=4;

                        ptr2+=2;
                        
                        // parse the name
                        val = BufferUtils.byteArrayToInt(sideBuffer, ptr2, 1);
	                    // The name is a length byte followed by that many characters, so a length
	                    // of 10 advances the pointer by 11.
	                    fourCC = BufferUtils.byteArrayToString(sideBuffer, ptr2+1, val);
	                    int off = val+1;
                        
                        ptr2+=off;
                        
                        ptr2+=30; // skip the fields after the name
                
				        // walk the codec fields
                        while(true)
                        {
	                        // Each codec field has a 4-byte size that counts its own 8-byte
	                        // header, then a 4-byte type. A zero size ends the walk. The payload
	                        // of a matching type (size minus 8 bytes) becomes the codec config.
	                        int codecFieldSize = BufferUtils.byteArrayToInt(sideBuffer, ptr2, 4);
	                        
	                        if (codecFieldSize==0)
	                        	break;
	                        
            	            fourCC = BufferUtils.byteArrayToString(sideBuffer, ptr2+4, 4);
	                        
	                        if (fourCC.equals(Base64.regionMatches(28-35,"")))
	                        	setCodecConfig(rtpTrack, sideBuffer, ptr2+8, codecFieldSize-8);
	                        
	                        ptr2+=codecFieldSize;
	                        
                            // The walk also stops once it reaches or passes the end of the
                            // description.
                            if (ptr2>=ptrEnd)
                            	break;
                        }
    	        	}
    	        }
			}
			catch(Exception e)
			{
				// An exception, for example from reading past the buffer, is logged. The walk then
				// moves on to the next atom.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.substring("",-23-(-16)),e);
			}
    	    ptr+=(atomSize+4);
    	    // Stops once fewer than 5 bytes remain past the next atom start.
    	    if (ptr+4>=sideBuffer.length)
    	    	break;
		}
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int packetLength)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, rtpBuf, offset, packetLength);
		
		if (debugLog)
		{
			int maxLen = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",103+101) + rtpTrack.getTrackId() + "" + packetLength + JSON.substring("",36-(-28)) + DebugUtils.formatBytesShort(rtpBuf,offset,maxLen) + "");
		}
		
		// Receiver-report statistics are fed before the SSRC check, so they count every packet.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtpBuf, offset, packetLength);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtpBuf, offset, packetLength))
			return;
		
		// Padding is removed first, so every offset test against packetLength below covers payload
		// bytes only.
		packetLength = removeRTPPadding(rtpBuf, offset, packetLength);

		// Must run before any sequence.longValue() call below, which relies on this packet's
		// number.
		sequence.handleRTPPacket(rtpTrack, rtpBuf, offset, packetLength);
		
		long ts = BufferUtils.byteArrayToLong(rtpBuf, offset+4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(rtpTrack, 7);

		try
		{
	        // The top bit of header byte 1 is the marker bit. Here it ends a frame.
	        boolean m = (((rtpBuf[offset+1] >> 7) & 0x1) == 0x1);
	        
			int dataOffset = skipRTPExtensions(rtpBuf, offset, packetLength, 12);
	        // The payload begins with a fixed 4-byte header, so descOff skips it.
	        int descOff = 4;
	        
			int nalType = (rtpBuf[offset+dataOffset+0] >> 2) & 0x3;
			// First payload byte: bit 1 picks frame type 1 or 2 for a new frame, and bit 0 signals
			// a description block. The top bit of byte 1 signals a second block.
			boolean fNal = (((rtpBuf[offset+dataOffset+0] >> 1) & 0x1) == 0x1);
			boolean eNal = (((rtpBuf[offset+dataOffset+0]) & 0x1) == 0x1);
			boolean sNal = (((rtpBuf[offset+dataOffset+1] >> 7) & 0x1) == 0x1);
			boolean e1Nal = (((rtpBuf[offset+dataOffset+2] >> 7) & 0x1) == 0x1);
			int off2 = 0;
			int off3 = 0;
			int off4 = 0;
			
	        if (eNal)
	        {
	            boolean rfcOpt = (((rtpBuf[offset+dataOffset+descOff+0] >> 7) & 0x1) == 0x1);
	            // Of the block's flag bits, only bit 5 (start a new description) and bit 4 (last
	            // chunk) are acted on.
	            boolean mOpt = (((rtpBuf[offset+dataOffset+descOff+0] >> 6) & 0x1) == 0x1);
	            boolean mAddl = (((rtpBuf[offset+dataOffset+descOff+0] >> 5) & 0x1) == 0x1);
	            boolean cbrOpt = (((rtpBuf[offset+dataOffset+descOff+0] >> 4) & 0x1) == 0x1);
	            
	            // The block length in bytes 2-3 counts the block's own 4-byte header and is
	            // rounded up to a multiple of 4: 13 becomes 16, and 16 stays 16.
	            int len = (rtpBuf[offset+dataOffset+descOff+2] & 0xFF) << 8;
	            len+= (rtpBuf[offset+dataOffset+descOff+3] & 0xFF);
	            
				int padding = 4-(len%4);
				if (padding==4)
					padding = 0;
								
	            len+=padding;
	            
	            if (!isCodecConfig(rtpTrack))
	            {
	            	// A block that is shorter than its header or runs past the packet end discards
	            	// any partial description.
	            	boolean descInPacket = len >= 4 && dataOffset+descOff+len <= packetLength;
	            	if (!descInPacket)
	            	{
	            		descriptionBuffer = null;
	            		descriptionStartSequence = -1;
	            	}
	            	else if (!mAddl)
		            {
		            	// A continuation chunk is appended only when this packet directly follows
		            	// the last chunk. Otherwise it is ignored and the buffer is kept. Padding
		            	// bytes are copied along with the chunk.
		            	if (descriptionBuffer!=null && descriptionStartSequence!=-1 && sequence.longValue() == descriptionStartSequence+1)
		            	{
		            		byte[] sideBufferNew = new byte[descriptionBuffer.length+len-4];
		            		System.arraycopy(descriptionBuffer, 0, sideBufferNew, 0, descriptionBuffer.length);
		            		System.arraycopy(rtpBuf, offset+dataOffset+descOff+4, sideBufferNew, descriptionBuffer.length, len-4);
			            	descriptionBuffer = sideBufferNew;
		            		descriptionStartSequence = sequence.longValue();
		            	}
		            }
		            else
		            {
		            	// A start chunk replaces any partial description.
		            	descriptionBuffer = new byte[len-4];
	            		System.arraycopy(rtpBuf, offset+dataOffset+descOff+4, descriptionBuffer, 0, descriptionBuffer.length);
	            		descriptionStartSequence = sequence.longValue();
		            }
		            
					// On the last chunk the collected bytes are parsed and the collection is
					// reset.
					if (cbrOpt)
		            {
		            	if (descriptionBuffer!=null)
		            	{
		            		parsePayloadDescription(rtpTrack, descriptionBuffer);
		            		descriptionBuffer = null;
		            	}
		            	descriptionStartSequence = -1;
		            }
	            }
	        	
	            // The block is skipped whether or not it was read, so the media offset stays right
	            // after the codec config is ready.
	            off2 += len;
	        }

	        if (sNal)
	        {
				// The second block is sized the same way but never read: only its padded length is
				// skipped.
				int len = (rtpBuf[offset+dataOffset+descOff+0+off2+2] & 0xFF) << 8;
				len+= (rtpBuf[offset+dataOffset+descOff+0+off2+3] & 0xFF);
				
				int padding = 4-(len%4);
				if (padding==4)
					padding = 0;
								
	            len+=padding;
	            
	            off2+=len;
	        }
	        
	        if (waitForFirstEnd)
	        {
	        	// The marker packet ends the unknown frame. It is still discarded, but it sets the
	        	// sync point, so the next packet starts a fresh frame.
	        	if (m)
	        	{
	        		syncTimecode = timestamp.get();
					syncSequence = sequence.longValue();
					waitForFirstEnd = false;
	        	}
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.substring("",659/181)+frameCount);
	        }
	        else
	        {
	        	long currentSequence = sequence.longValue();
	        	
	        	// The expected next packet is syncSequence + 1.
	        	if (syncSequence!=-1 && syncSequence + 1 != currentSequence)
	        	{
					boolean dropPacket = false;
					// A late or duplicate packet is ignored and no state changes.
					if (currentSequence<=syncSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(-4-(-9),"") + currentSequence + Base64.regionMatches(468/137,"") + syncSequence);
						return;
					}
					else if (syncSequence + 2 == currentSequence)
					{
						// Exactly one packet is missing, for example sync 100 and current 102.
						// Resync happens if nothing was accepted yet, if no frame is open, or if
						// the open frame has this packet's timestamp. Otherwise the gap fell at a
						// frame boundary and the packet starts a new frame.
						dropPacket = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("",-34-(-25)) + currentSequence + Base64.regionMatches(825/144,"") + syncSequence);
						if (syncTimecode==-1 || ( packet==null || (syncTimecode==timestamp.get())) )
						{
							waitForFirstEnd = true;
							frameCount=0;
						}
					}
					else
					{
						// A larger gap always forces a resync.
						dropPacket = true;
						waitForFirstEnd = true;
						frameCount=0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("",12+115) + currentSequence + JSON.substring("",11+85) + syncSequence);
					}
					if (dropPacket)
					{
						if (packet!=null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.substring("",57*57));
							// The partial frame is sent with the third argument true, unlike the
							// normal send at the frame end.
							sendPacket(rtpTrack, packet, true);
						}
						packet = null;
					}
					
					if (waitForFirstEnd)
					{
						// After a resync this packet is discarded. The next marker packet sets a
						// new sync point.
						packet = null;
						return;
					}
	        	}
		        
				// This packet is accepted, so the next one must follow it.
				syncTimecode = timestamp.get();
				syncSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("",967/223) + (packetLength-(dataOffset+off2+descOff)) + Base64.regionMatches(57*41,"") + timestamp + JSON.substring("",45*11) + m + Base64.regionMatches(1535/234,"") + sequence.longValue());

				// Only bytes past both header blocks are media. A packet holding only headers adds
				// no fragment.
				if (dataOffset+off2+descOff<packetLength)
		        {
		            if (packet == null)
		            {
		            	// Frame type and timecode come from the first packet of the frame.
		            	int frameType = fNal?1:2;
		            	
		    			packet = new RTPPacket();
		    			packet.setType(9);
		    			packet.setCodec(7);
		    			packet.setFrameType(frameType);
		    			packet.setTimecode(timestamp.get());
		            }
		            
		            PacketFragment curFrag = new PacketFragment(rtpBuf,offset+dataOffset+off2+descOff,packetLength-(dataOffset+off2+descOff));
		            packet.addFragment(curFrag);
		        }
			    
				if (m && packet!=null)
				{
					// The marker bit completes the frame.
					sendPacket(rtpTrack, packet, false);
		            packet = null;
				}
	        }
		}
		catch(Exception e)
		{
			// Short or malformed packets end up here. State changed before the failure is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.substring("",2+83),e);
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// The track setting replaces the field default. Registering the listener lets RTCP
		// handling query getAdjTimecode.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a sync point exists and RTCP time sync is ready for it.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
