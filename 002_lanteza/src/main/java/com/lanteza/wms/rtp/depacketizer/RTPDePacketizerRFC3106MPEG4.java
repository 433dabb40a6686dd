/*
 * Rebuilds MPEG-4 video frames from RTP by grouping payloads that share an RTP timestamp; there is
 * no payload-specific header to skip. A packet with a new timestamp finishes the open frame, and
 * the first frame is dropped. Codec configuration is taken once from the track, or else from the
 * frame data, and sent to the track once. The frame is then formatted and written at its
 * RTCP-converted timecode. Payload bytes are collected only while RTCP time sync is ready, and the
 * latest extended timestamp is kept for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame for the current timestamp; after the first SSRC-checked packet it is non-null whenever
	 * handleRTPPacket reaches its payload step.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Extended timestamp of the latest packet, or -1 before any packet has arrived; read by
	 * getAdjTimecode.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first frame is closed; that first frame is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Codec configuration; while it is null, it is looked up again on each finished frame.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared once the configuration has been sent to the track, so it is sent only once.
	 */
	private boolean codecConfigPending = true;
		
	
	public RTPDePacketizerRFC3106MPEG4()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem aDePacketizerItem)
	{
		super.init(rtpContext, aDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1400 / 216, ""));
	}

	@Override
	public boolean canHandle(RTPTrack aTrack)
	{
		if (aTrack.isVideo() )
		{
			String sampleType = aTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(61 * 37, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(474 / 142, "") + aTrack.getTrackId() + "" + packetLen + JSON.substring("", 1053 / 231) + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);
	}

	/**
	 * Creates the frame only when none is open; the timecode passed in is the key that later
	 * packets' timestamps are compared against.
	 */
	private final RTPPacket getOrCreatePacket(long timecode) {
	    if (currentPacket == null) 
	    {
	        currentPacket = new RTPPacket();
	        currentPacket.setType(9);
	        currentPacket.setCodec(10);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-40 - -4, "") + aTrack.getTrackId() + "" + packetLen + JSON.substring("", 219 / 34) + DebugUtils.formatBytesShort(packetBytes, packetOffset, dumpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen);

		if (!checkRTPSSRC(aSourceAddress, aTrack, packetBytes, packetOffset, packetLen))
			return;

		packetLen = removeRTPPadding(packetBytes, packetOffset, packetLen);
		rtpSequence.handleRTPPacket(aTrack, packetBytes, packetOffset, packetLen);
		
		long rawTimecode = BufferUtils.byteArrayToLong(packetBytes, packetOffset+4, 4);
		timestamp.set(rawTimecode);
		// Kept so that RTCP events can obtain an adjusted timecode through getAdjTimecode.
		this.timecode = timestamp.get();
		int timeScale = aTrack.getTimescale();
		setVideoCodecId(aTrack, 10);

		// a new RTP timestamp completes the previous frame
		if (currentPacket != null && currentPacket.getTimecode() != timestamp.get())
		{
			if (!firstPacket)
			{
				// The output timecode comes from the closed frame's own timestamp, not from the
				// packet that ended it.
				long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

                if (codecConfigBytes == null)
                {
                    // Configuration already on the track takes precedence; frame data is parsed
                    // only when the track has none.
                    codecConfigBytes = aTrack.getConfigBytes();

                    if (codecConfigBytes == null)
                        codecConfigBytes = MPEG4Utils.extractCodecBytes(currentPacket);
                    
                    if (codecConfigBytes != null)
                    {
                        
                        MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
                        if (configInfo != null)
                        {
                            WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(364 / 69, "") + configInfo.toString());
                        }
                    }
                }

                // Sets the track's configuration, resets the stream's sent-metadata flag and
                // writes a codec config packet at this frame's timecode, before the frame itself.
                if (codecConfigBytes != null && codecConfigPending)
                {
                    aTrack.setCodecConfig(codecConfigBytes);
                    aTrack.getStream().resetSentMetadataFlag();
                    RTPUtils.writeCodecConfig(aTrack, 10, timecode, codecConfigBytes);
                    codecConfigPending = false;
                }
				
                // The frame is written only when a configuration exists and formatting succeeds;
                // otherwise it is dropped, and currentPacket is cleared either way.
                boolean isCodecFormated = MPEG4Utils.formatPacket(currentPacket, codecConfigBytes);
                if (codecConfigBytes != null && isCodecFormated)
                {
                    currentPacket.write(aTrack, timecode);
                }
			}
			firstPacket = false;
			this.currentPacket = null;
		}
		
		if (currentPacket == null)
        {
            currentPacket = getOrCreatePacket(timestamp.get());
        }
		
		try
		{
			// The whole payload after the RTP header and extension is frame data, so dataOffset
			// stays 0.
			int dataOffset = 0;

	
            // Payload start relative to packetOffset, past the 12-byte fixed header and any
            // extension.
            int rtpExtensionsLen = skipRTPExtensions(packetBytes, packetOffset, packetLen, 12);
			
			if (currentPacket != null)
			{
				// Without time sync, this payload is dropped, but the frame stays open until the
				// next timestamp change closes it.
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
			// Errors here are logged and the packet's data is skipped; the frame closing above
			// runs outside this try.
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", -29 - -56), e);
		}		
	}

	@Override
	public void startup(RTPTrack aTrack)
	{
		// Registers this object as the RTCP timecode provider after reading the track's
		// wait-for-first-end setting.
		waitForFirstEnd = aTrack.isWaitForFirstEnd();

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
		// Returns -1 before the first packet or until time sync is ready; otherwise returns the
		// latest extended timestamp converted with the track timescale.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(aTrack, timecode) )
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, aTrack.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
