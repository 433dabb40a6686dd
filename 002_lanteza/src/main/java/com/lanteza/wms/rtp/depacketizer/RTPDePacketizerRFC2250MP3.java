/*
 * Reassembles MPEG audio frames carried over RTP with the four-byte RFC 2250 audio header, and
 * writes each complete frame to the track. handleRTPPacket checks the packet, extends its 32-bit
 * timestamp, and then acts on the fragment offset. An offset of zero opens a new frame; a positive
 * offset appends a continuation, but only if no sequence number was skipped. The frame size is
 * read from the MP3 header, and the frame is written once the collected bytes reach that size and
 * RTCP time sync is ready. startup registers this object as the timecode provider that RTCP events
 * query through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase
		implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Listener through which RTCP events reach getAdjTimecode; it is wired up in startup.
	 */
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Extended RTP timestamp of the latest packet, or -1 before any packet has arrived; read by
	 * getAdjTimecode.
	 */
	private long timecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound, so that later timestamps keep
	 * increasing.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Frame being assembled, or null between frames; its timecode is fixed when it is created.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the previous parsed packet, compared on continuations to detect loss.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * True until a frame start is seen, and set again after a lost packet, so continuation
	 * fragments are dropped until the next frame start.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Full frame length in bytes derived from the MP3 header, or -1 when no frame start has been
	 * parsed.
	 */
	private int expectedPacketSize = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem aDePacketizerItem)
	{
		super.init(rtpContext, aDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 33 + 40));
	}

	@Override
	public boolean canHandle(RTPTrack aTrack)
	{
		if (aTrack.isAudio() )
		{
			String sampleType = aTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("", 36 - -63)))
			{
				// Besides an audio track whose sample type matches the prefix, the RTP payload
				// type must be 14, the static RTP/AVP type for MPEG audio.
				if (aTrack.getRTPMapType() == 14)
					return true;
			}			
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress aSourceAddress, RTPTrack aTrack, byte[] packetBytes,int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);

		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(38 + 70, "") + aTrack.getTrackId() + "" + packetLen + JSON.substring("", 4 + 10) + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		// RTCP from an unexpected SSRC is ignored, so it cannot change time sync.
		if (!checkRTCPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);
	}

	/**
	 * Returns the open frame or creates one, so continuation fragments append to the same packet;
	 * the timecode argument is used only when a new packet is created.
	 */
	private final RTPPacket getOrCreatePacket(long timecode) {
	    if (currentPacket == null) 
	    {
	        currentPacket = new RTPPacket();
	        currentPacket.setType(8);
	        currentPacket.setCodec(2);
	        currentPacket.setFrameType(15);
	        currentPacket.setTimecode(timecode);
	    }
	    return currentPacket;			
	}
	
	@Override
	public void handleRTPPacket(SocketAddress aSourceAddress, RTPTrack aTrack, byte[] packetBytes, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);

		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(53 - 38, "") + aTrack.getTrackId() + "" + packetLen + JSON.substring("", 18 - -51) + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);

		if (!checkRTPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		// Padding is stripped before fragment lengths are computed, so padding bytes never enter a
		// frame.
		packetLen = removeRTPPadding(packetBytes, packetOffset, packetLen);
		rtpSequence.handleRTPPacket(aTrack, packetBytes, packetOffset, packetLen);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rawTimecode = BufferUtils.byteArrayToLong(packetBytes, packetOffset+4, 4);
		timestamp.set(rawTimecode);
		this.timecode = timestamp.get();
		int timeScale = aTrack.getTimescale();
		setAudioCodecId(aTrack, 2);

		try
		{
			// The returned value is used as the payload start relative to packetOffset, past the
			// fixed 12-byte header and any extension.
			int rtpExtensionsLen = skipRTPExtensions(packetBytes, packetOffset, packetLen, 12);
		    int fragmentOffset = 0;
		    
		    // skip the 16-bit MBZ field, then read the 16-bit fragment offset
		    fragmentOffset += 2;
		    
	        // Frag offset: zero marks a packet that begins a frame, and a positive value is this
	        // payload's byte position within its frame.
	        int gfo = BufferUtils.byteArrayToInt(packetBytes, packetOffset + rtpExtensionsLen + fragmentOffset, 2);
	        fragmentOffset += 2;
	        
	        RTPPacket newPacketFragment = null;
	        
	        if (gfo > 0) 
	        {
	            // continuation of a frame: only accepted if no packet was lost
	            if (!awaitingFrameStart)
	            {
                    // Any gap, for example previous 100 and current 102, drops this fragment and
                    // waits for a frame start; the partial frame stays open until the next frame
                    // start clears currentPacket.
                    if ((rtpSequence.longValue() != lastSequenceNumber+1))
                    {
                        awaitingFrameStart = true;
                    }
                    else
                    {
                        newPacketFragment = getOrCreatePacket(timestamp.get());
                        PacketFragment newFragment = new PacketFragment(packetBytes, packetOffset+rtpExtensionsLen+fragmentOffset, packetLen-(rtpExtensionsLen+fragmentOffset));
                        newPacketFragment.addFragment(newFragment);
                    }
	            }
	        }
	        else
	        {
	            // A frame start always discards any unfinished frame, whether or not it reached
	            // its size.
	            awaitingFrameStart = false;

	            expectedPacketSize = -1;
	            this.currentPacket = null;
	            byte[] header = new byte[4];
	            System.arraycopy(packetBytes, packetOffset+rtpExtensionsLen+fragmentOffset, header, 0, header.length);
	            MP3HeaderData headerData = new MP3HeaderData();
	            // syncHeader returns 0 when the four bytes are not a usable MP3 header. In that
	            // case no frame is opened and expectedPacketSize stays -1, so continuations that
	            // follow are collected but never written before the next frame start.
	            int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
	            if (frameHeader != 0)
	            {
	                MP3BufferedDecoder.decodeHeader(frameHeader, 0, headerData);
	                // Four bytes are added to the calculated size. For example, a calculated 413
	                // gives 417, so a frame whose first packet carries 300 payload bytes is
	                // written after a continuation adds the remaining 117.
	                int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData)+ 4;
	                expectedPacketSize = frameSize;
	                newPacketFragment = getOrCreatePacket(timestamp.get());
	                PacketFragment newFragment = new PacketFragment(packetBytes, packetOffset+rtpExtensionsLen+fragmentOffset, packetLen-(rtpExtensionsLen+fragmentOffset));
	                newPacketFragment.addFragment(newFragment);
	            }
	        }
	        // Nothing is written unless this packet added a fragment and the frame size is known.
	        if (newPacketFragment != null && expectedPacketSize != -1)
	        {
	            // Sync is checked against the timecode captured at the frame start; without sync
	            // the whole frame is dropped rather than held.
	            boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(aTrack, currentPacket.getTimecode());
	            if (!isTimeSyncReady)
	            {
	                this.currentPacket = null;
	                expectedPacketSize = -1;
	                if (!isTimeSyncReady)
	                    checkRTCPMissingWarning();
	            }
	            else if (newPacketFragment.getSize() >= expectedPacketSize)
	            {
	                // The output timecode is converted from the latest packet's extended RTP
	                // timestamp, using the track timescale.
	                long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
	                if (debugLog)
	                    newPacketFragment.setDebugLog(true);
	                newPacketFragment.write(aTrack, timecode);

	                this.currentPacket = null;
	                expectedPacketSize = -1;
	            }
	        }
	        // Updated after every parsed packet, including dropped fragments, so loss detection
	        // always compares consecutive packets; an exception skips this update.
	        lastSequenceNumber = rtpSequence.longValue();
	    }
	    catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 29 * 45), e);
		}
	}

	/**
	 * Registers this object as the RTCP timecode provider and attaches the application-instance
	 * RTCP handler to the same rtcpHandler.
	 */
	@Override
	public void startup(RTPTrack aTrack)
	{
		rtcpTimecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpTimecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, aTrack);
	}

	@Override
	public void shutdown(RTPTrack aTrack)
	{
	}

	/**
	 * Returns -1 until a packet has set timecode and RTCP time sync is ready; otherwise returns
	 * the latest extended timestamp converted with the track timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack aTrack)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(aTrack, timecode) )
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, aTrack.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
