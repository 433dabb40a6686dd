/*
 * Groups RTP packets of an H.263 stream into frames by RTP timestamp. A packet whose timestamp
 * differs from the open frame's flushes that frame and opens a new one, so a frame is sent only
 * when the next timestamp arrives. Each packet's 2-byte payload header gives flag bits and an
 * extra-header length. The remaining bytes are appended only once RTCP time sync is ready for the
 * frame's timecode. The first fragment's picture header sets the frame type, and if no key frame
 * appears within a count of flushed frames, later frames are periodically marked as key frames.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	
	private byte[] pendingBytes = null;
	private BitWriter bitWriter = null;
	
	private long frameTimecode = -1;
	
	private int frameIndex = 0;
	private int fragmentCount = 0;
	private H263Frame frame = null;
	private byte[] reservedHeader = null;
	private byte[] reservedBytes = null;
	
    private Object lock = new Object();
	private long syncTimecode = -1;
	private long syncSequence = -1;
	private boolean waitForFirstEnd = false;
	private int pendingFrames = 0;
	private boolean keyFrameSeen = false;
	
	private int missingCount = 0;
	
	private byte[] sideBuffer = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean timeSyncFlag = false;
	private long lastTimecode = -1;
	private RTPPacket currentPacket = null;
	private boolean firstPacket = true;
	private byte[] payloadHeader = null;
	
	/**
	 * Counts flushed frames. The key-frame logic uses it as the current frame number.
	 */
	private long droppedFrames = 0;
	/**
	 * Frame number of the last key frame. It stays -1 until one is decoded.
	 */
	private long lastKeyFrameNumber = -1;
	private boolean keyFrameMissing = false;
	/**
	 * With no key frame by flushed frame 300, frames 300, 348, 396 and so on are marked as key
	 * frames.
	 */
	private int keyFrameTimeoutFrames = 300;
	private int keyFrameInterval = 48;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(34-47,""));
		// Zero-filled 2 bytes, added as a fragment whenever the payload's bit 2 is set.
		payloadHeader = new byte[2];
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType!=null)
			{
				// Lower-cased with Locale.ENGLISH so the prefix compare does not depend on the
				// default locale.
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("",39-(-27))))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1117/164,"") + rtpTrack.getTrackId() + "" + packetLength + JSON.substring("",31*43) + DebugUtils.formatBytesShort(rtcpBuf,offset,maxLen) + "");
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcpBuf, offset, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcpBuf, offset, packetLength);
	}
	
	/**
	 * The frame type defaults to 2. The first fragment's picture header may overwrite it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			int frameType = 2;
			
	    	packet = new RTPPacket();
	    	packet.setType(9);
	    	packet.setCodec(9);
	    	packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int packetLength)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, rtpBuf, offset, packetLength);
		
		if (debugLog)
		{
			int maxLen = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",35*17) + rtpTrack.getTrackId() + "" + packetLength + JSON.substring("",32-2) + DebugUtils.formatBytesShort(rtpBuf,offset,maxLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtpBuf, offset, packetLength);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtpBuf, offset, packetLength))
			return;
		
		packetLength = removeRTPPadding(rtpBuf, offset, packetLength);

		sequence.handleRTPPacket(rtpTrack, rtpBuf, offset, packetLength);
		
		long ts = BufferUtils.byteArrayToLong(rtpBuf, offset+4, 4);
		timestamp.set(ts);
		
		rtpTrack.getTimescale();
		setVideoCodecId(rtpTrack, 9);
		
		long pts = timestamp.get();
    	
		//  If a new timecode appears, we will send the packet and create a new one.
		if (packet != null && packet.getTimecode() != pts)
		{
			// For timestamps 3000, 3000, 6000, the third packet sends the frame built from the
			// first two.
			sendPacket(rtpTrack, packet, false);

			droppedFrames++;
			packet = null;
		}
    	
		if (packet == null)
			getOrCreatePacket(pts );
		
		try
		{
			int dataOffset = skipRTPExtensions(rtpBuf, offset, packetLength, 12);
	
			int curOff = 0;
			
			boolean pOpt = (((rtpBuf[offset+dataOffset+curOff] >> 1) & 0x1) == 0x1);
			boolean vOpt = (((rtpBuf[offset+dataOffset+curOff] >> 2) & 0x1) == 0x1);
			// The extra-header length is 6 bits: the low bit of byte 0 on top of the top 5 bits of
			// byte 1. For bytes 0x01 and 0x18 that gives 32 + 3 = 35.
			int plen = (rtpBuf[offset+dataOffset+curOff] & 0x1) << 5;
			plen += ((rtpBuf[offset+dataOffset+curOff+1] >> 3) & 0x1F);
			int padb = rtpBuf[offset+dataOffset+curOff+1] & 0x7;
			curOff += 2;
	        
			if (pOpt)
			{
				// Bit 1 of byte 0 adds one more header byte to skip.
				curOff += 1;
			}
			
			if (packet != null)
			{
				
				// Before RTCP sync is ready, payloads are not added. The frame still exists and is
				// flushed on the next timestamp change.
				boolean caughtUp = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				
		    	if (!caughtUp)
		    	{
		    		if (!caughtUp)
		    			checkRTCPMissingWarning();
				}
		    	else
		    	{
					if (plen > 0)
						curOff += plen;
					
					boolean bFirstPacket = false;
					
			        // Checked before the 2-byte fragment is added below, so that fragment does not
			        // hide the first media bytes from header decoding.
			        if (packet.getSize() <= 0)
			        {
			        	bFirstPacket = true;
			        }
			        if (vOpt)
			        {
			        	packet.addFragment(new PacketFragment(payloadHeader));
			        }
		            
					int fragSize = packetLength-(dataOffset+curOff);
					if (fragSize > 0)
					{
				        // The picture header is decoded only from at least 5 bytes. If decoding
				        // fails, the type stays 2.
				        if (bFirstPacket && fragSize >= 5)
				        {
			        		int frameType = 2;
			        		
			        		H263Frame frame = H263Utils.decodeH263Header(rtpBuf, offset+dataOffset+curOff, fragSize);
			        		if (frame!=null)
			        			frameType = frame.frameType;
			        		
			        		if (frameType == 1)
			        		{
			        			lastKeyFrameNumber = droppedFrames;
			        		}
			        		else
			        		{
			        			// The warning fires only when the counter equals exactly the
			        			// timeout and no key frame has been seen.
			        			if (lastKeyFrameNumber<0 && droppedFrames==keyFrameTimeoutFrames)
			        			{
			        				WMSLoggerFactory.getLogger(null).warn(JSON.substring("",30-(-47))+keyFrameTimeoutFrames);
			        				keyFrameMissing = true;
			        			}
			        			// From the timeout on, every 48th frame is marked as a key frame.
			        			// Frame 348 gives (348-300)%48 = 0.
			        			if (keyFrameMissing && ((droppedFrames-keyFrameTimeoutFrames)%keyFrameInterval)==0)
			        			{
			        				frameType = 1;
			        			}
			        		}
	
			        		packet.setFrameType(frameType);
				        }
						packet.addFragment(new PacketFragment(rtpBuf,offset+dataOffset+curOff,fragSize));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from short packets are logged. The open frame and counters keep their
			// values.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(90-46,""),e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// The track setting replaces the field default, and registering the listener lets RTCP
		// query getAdjTimecode.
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
		// Returns -1 while syncTimecode is -1 or RTCP time sync is not ready for it.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
