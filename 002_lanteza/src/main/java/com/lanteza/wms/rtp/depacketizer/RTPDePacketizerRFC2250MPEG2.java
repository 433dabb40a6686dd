/*
 * Rebuilds MPEG-2 video frames from RTP packets that carry the RFC 2250 video-specific header,
 * grouping payloads by RTP timestamp. Each packet's payload is appended to the open frame, after
 * the four-byte header and any MPEG-2 extension are skipped. A packet with a different timestamp
 * finishes the open frame. Finishing derives codec configuration from the frame data once, sends
 * it to the track once, formats the frame with it and writes it; the first frame is skipped.
 * Fragments are kept only while RTCP time sync is ready, and an optional capture appends each
 * written frame's bytes to a file that init clears.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame for the current timestamp; one is created for every packet that passes the SSRC check.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first frame is closed; that first frame is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Codec configuration taken from frame data; it stays null until extraction succeeds, and
	 * extraction is retried on each finished frame.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared once the configuration has been sent to the track, so it is sent only once.
	 */
	private boolean codecConfigPending = true;
		
	private String debugFilePath = Base64.regionMatches(850 / 156, "");
	/**
	 * When true, init deletes the capture file and every written frame is appended to it.
	 */
	private boolean debugFileEnabled = false;
	
	
	public RTPDePacketizerRFC2250MPEG2()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem aDePacketizerItem)
	{
		super.init(rtpContext, aDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(7 * 17, ""));
		
		// Errors while deleting are ignored, so capture starts from an empty file only when the
		// delete succeeds.
		if (debugFileEnabled)
		{
			try
			{
				File file = new File(debugFilePath);
				if (file.exists())
					file.delete();
			}
			catch (Exception e) {}
		}
	}

	@Override
	public boolean canHandle(RTPTrack aTrack)
	{
		if (aTrack.isVideo() )
		{
			String sampleType = aTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(5 * 39, "")))
			{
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
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 39 * 41) + aTrack.getTrackId() + "" + packetLen + Base64.regionMatches(35 - 3, "") + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);
	}

	/**
	 * Creates the frame packet only when none is open; the timecode passed in becomes the key that
	 * later packets' timestamps are compared against.
	 */
	private final RTPPacket getOrCreatePacket(long timecode) {
	    if (currentPacket == null) 
	    {
	        currentPacket = new RTPPacket();
	        currentPacket.setType(9);
	        currentPacket.setCodec(11);
	        currentPacket.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 23 + 55) + aTrack.getTrackId() + "" + packetLen + JSON.substring("", 387 / 114) + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);

		if (!checkRTPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		packetLen = removeRTPPadding(packetBytes, packetOffset, packetLen);
		rtpSequence.handleRTPPacket(aTrack, packetBytes, packetOffset, packetLen);
		
		long rawTimecode = BufferUtils.byteArrayToLong(packetBytes, packetOffset+4, 4);
		timestamp.set(rawTimecode);
		int timeScale = aTrack.getTimescale();
		setVideoCodecId(aTrack, 11);

		// a new RTP timestamp completes the previous frame
		if (currentPacket != null && currentPacket.getTimecode() != timestamp.get())
		{
			// The first frame closed skips everything here, but the reset below still runs.
			if (!firstPacket)
			{
				// The output timecode comes from the closed frame's own timestamp, not from the
				// packet that ended it.
				long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

                // Extraction is attempted only while no configuration is known, so a configuration
                // found once is kept for the life of this object.
                if (codecConfigBytes == null) {
                    codecConfigBytes = MPEG2Utils.extractCodecBytes(currentPacket);
                    if (codecConfigBytes != null) {
                        MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
                        if (configInfo != null) {
                            WMSLoggerFactory.getLogger(null).info(JSON.substring("", 359 / 97) + configInfo.toString());
                        }
                    }
                }
                
                // Sets the track's configuration, resets the stream's sent-metadata flag and
                // writes a codec config packet at this frame's timecode, all before the frame
                // itself is written.
                if (codecConfigBytes != null && codecConfigPending)
                {
                    aTrack.setCodecConfig(codecConfigBytes);
                    aTrack.getStream().resetSentMetadataFlag();
                    RTPUtils.writeCodecConfig(aTrack, 11, timecode, codecConfigBytes);
                    codecConfigPending = false;
                }
				
                // formatPacket runs even when codecConfigBytes is null, but the frame is written
                // only when a configuration exists and formatting reports success; otherwise it is
                // dropped.
                boolean isCodecFormated = MPEG2Utils.formatPacket(currentPacket, codecConfigBytes);
                
                if (codecConfigBytes != null && isCodecFormated) {
                    currentPacket.write(aTrack, timecode);
                    
                    if (debugFileEnabled) {
                        try
                        {
                            File file = new File(debugFilePath);
                            // Seeks to the end of the file and appends each fragment in order; I/O
                            // errors are ignored, so capture does not affect delivery.
                            RandomAccessFile raf = new RandomAccessFile(file, Base64.regionMatches(509 / 117, ""));
                            raf.seek(raf.length());
                            for (IPacketFragment fragment : currentPacket.getFragments())
                                raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                            raf.close();
                        }
                        catch (Exception e) {}
                    }
                }
			}
			firstPacket = false;
			// Cleared whether or not the frame was written, so the current packet starts a new
			// frame.
			this.currentPacket = null;
		}

		// A frame is opened with this packet's timestamp even if its payload later turns out to be
		// empty.
		if (currentPacket == null)
        {
            currentPacket = getOrCreatePacket(timestamp.get());
        }
		
		try
		{
	        // Payload start relative to packetOffset, past the 12-byte fixed header and any
	        // extension.
	        int rtpExtensionsLen = skipRTPExtensions(packetBytes, packetOffset, packetLen, 12);
	        
			// MPEG video-specific header: MBZ, T and TR take the first two bytes
			int dataOffset = 0;
			// Bit 2 of the first header byte is the T flag, which says an MPEG-2 extension follows
			// the four-byte header.
			boolean t = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 2 & 0x1) == 0x1;
			dataOffset += 2;
			
			// Each length check stops parsing once the headers reach the end of the packet. For
			// example, with a 12-byte offset and a 16-byte packet, the checks at 14 and 15 pass
			// but the one at 16 returns, so such a packet adds no data.
			if ((rtpExtensionsLen+dataOffset) >= packetLen)
			    return;
			
			// Byte 2 carries the AN, N, S, B and E bits and, in its low three bits, the picture
			// type; only the picture type is used below.
			boolean an = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 7 & 0x1) == 0x1;
			boolean n = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 6 & 0x1) == 0x1;
			boolean s = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 5 & 0x1) == 0x1;
			boolean b = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 4 & 0x1) == 0x1;
			boolean e = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 3 & 0x1) == 0x1;
			int p = packetBytes[packetOffset+rtpExtensionsLen+dataOffset] & 0x7;
			dataOffset++;
			
			if ((rtpExtensionsLen+dataOffset) >= packetLen)
                return;
			
			// Byte 3 holds the FBV, BFC, FFV and FFC fields.
			boolean fbv = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 7 & 0x1) == 0x1;
			int bfc = packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 4 & 0x7;				
			boolean ffv = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset] >> 3 & 0x1) == 0x1;
			int ffc = packetBytes[packetOffset+rtpExtensionsLen+dataOffset] & 0x7;				
			dataOffset++;
			
			if ((rtpExtensionsLen+dataOffset) >= packetLen)
                return;
			
			// MPEG-2 video-specific header extension
			if (t)
			{
				// In the four-byte extension, bit 6 of the first byte selects a variable-length
				// skip, and bit 6 of the fourth byte adds a further fixed four bytes.
				boolean a = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset+0] >> 6 & 0x1) == 0x1;
				boolean b0 = (packetBytes[packetOffset+rtpExtensionsLen+dataOffset+3] >> 6 & 0x1) == 0x1;
				
				dataOffset+=4;	
	            
				if ((rtpExtensionsLen+dataOffset) >= packetLen)
	                return;
				
				if (b0)
				{
		            dataOffset+=4;
		            
		            if ((rtpExtensionsLen+dataOffset) >= packetLen)
		                return;
				}
	
				if (a)
				{
				    // The skip length is the byte at the current offset times 4; for example, a
				    // value of 3 moves the data start 12 bytes further on.
				    dataOffset += ((packetBytes[packetOffset+rtpExtensionsLen+dataOffset]&0xff)<<2);
                    
                    if ((rtpExtensionsLen+dataOffset) >= packetLen)
                        return;

				}
			}
			
			if (currentPacket != null)
			{
	            // picture type: 1 = I, 3 = B, 4 = D
	            int frameType = 2;
	            // Every other picture type, including P (2), keeps frame type 2.
	            if (p == 1)
	                frameType = 1;
	            else if (p == 3 || p == 4)
	                frameType = 3;
	                
	            // Each packet overwrites the frame type, so the frame keeps the value set by its
	            // last packet.
	            currentPacket.setFrameType(frameType);
	            
				// Without time sync, this packet's payload is dropped, but the frame stays open
				// and is still closed, and possibly written, on the next timestamp change.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(aTrack, currentPacket.getTimecode());
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
	                int fragLen = packetLen-(rtpExtensionsLen+dataOffset);
	                if (fragLen > 0)
	                {
	                    currentPacket.addFragment(new PacketFragment(packetBytes, packetOffset+rtpExtensionsLen+dataOffset, fragLen));
	                }
				}
			}
		}
		catch (Exception e)
		{
			// Parsing errors are logged and the packet's data is skipped; the frame closing above
			// runs outside this try, so its exceptions reach the caller.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-39 - -28, ""), e);
		}		
	}

	@Override
	public void startup(RTPTrack aTrack)
	{
		waitForFirstEnd = aTrack.isWaitForFirstEnd();

		// Registers this object as the RTCP timecode provider and attaches the
		// application-instance RTCP handler to the same rtcpHandler.
		rtcpTimecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpTimecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, aTrack);
	}

	@Override
	public void shutdown(RTPTrack aTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack aTrack)
	{
		// Returns -1 while the stored timecode is -1 or time sync is not ready; otherwise converts
		// it with the track timescale.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(aTrack, timecode) )
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, aTrack.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
