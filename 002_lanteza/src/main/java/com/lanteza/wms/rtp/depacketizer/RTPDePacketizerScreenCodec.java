/*
 * Rebuilds video frames from RTP packets whose payload starts with a 2-byte header carrying start
 * and end flags, a frame type and a codec selector. Fragments are appended to one packet, built on
 * demand, until the end flag arrives. The frame is then written with an RTCP-synced timecode, or
 * dropped if time sync is not ready. Any sequence gap discards the partial frame, and assembly
 * waits for the next start flag. startup registers this class as the RTCP timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Set from every packet's extended timestamp before the header is parsed; getAdjTimecode reads
	 * it.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket packet = null;
	private long lastSequence = -1;
	/**
	 * True until a packet with the start flag arrives after a clean sequence; it starts true so
	 * assembly begins at a start flag.
	 */
	private boolean waitingForStart = true;
	
    public void init(RTPContext rtpContext, RTPDePacketizerItem configItem)
    {
        super.init(rtpContext, configItem);
        
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 68 + 88));
    }
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
            if (sampleType != null)
            {
            	sampleType = sampleType.toLowerCase(Locale.ENGLISH);
            	if (sampleType.startsWith(JSON.substring("", 65 + 84)))
            	{
            		return true;
            	}
            }
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(addr, track, buffer, offset, length);
		if (debugLog)
		{
			int bytesToLog = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -42 - -19)+track.getTrackId()+""+length+JSON.substring("", -12 - 33)+DebugUtils.formatBytesShort(buffer,offset,bytesToLog)+"");
		}
		
		if (!checkRTCPSSRC(addr, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, offset, length);
	}
	
	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * Reuses the existing frame if there is one, so codec and frame type come from its first
	 * fragment.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int refSelector, int frameType)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(refSelector == 0 ? 3 : 6);
			packet.setFrameType(frameType);		
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(addr, track, buffer, offset, length);
		if (debugLog)
		{
			int bytesToLog = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(43 * 51, "")+track.getTrackId()+""+length+Base64.regionMatches(876 / 201, "")+DebugUtils.formatBytesShort(buffer,offset,bytesToLog)+"");
		}

		receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, length);
		
		if (!checkRTPSSRC(addr, track, buffer, offset, length))
			return;
		
		// Remove any RTP payload padding
		length = this.removeRTPPadding(buffer, offset, length);

		this.sequence.handleRTPPacket(track, buffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the timestamp, extended by RolloverLong past 32-bit
		// wrap.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		this.timestamp.set(timecode);
		this.timecode = this.timestamp.get();
		int timescale = track.getTimescale();
		
		try
		{
			int index = this.skipRTPExtensions(buffer,offset,length,12);
			// A negative index or a payload shorter than the 2-byte header is ignored.
			if (index < 0 || index + 2 > length)
				return;

			// Payload header byte: 0x40 start flag, 0x20 end flag,
			// bits 3-4 frame type, bits 1-2 codec selector
		
			boolean marker = ((buffer[offset+index] & 0x40) == 0x40); 
			boolean endFlag = ((buffer[offset+index] & 0x20) == 0x20); 

			int frameType = (buffer[offset+index] >> 3) & 3;
			int refSelector = (buffer[offset+index] >> 1) & 3;
			
			index = index + 2;
			
			this.setVideoCodecId(track, refSelector == 0 ? 3 : 6);
			
			RTPPacket currentPacket = null;
			
	        // The first packet and any break in sequence force a wait for the next start flag.
	        if (lastSequence == -1 || lastSequence+1 != sequence.longValue())
	        	waitingForStart = true;
	        
			if (waitingForStart && marker)
				waitingForStart = false;
	        
			if (waitingForStart)
			{
				// While waiting, the partial frame is discarded and this payload is not kept.
				clearPacket();
			}
			else
			{
				currentPacket = getOrCreatePacket(timestamp.get(), refSelector, frameType);	// timestamp and frameType are mandatory
				// The fragment is the payload after the 2-byte header.
				PacketFragment frag = new PacketFragment(buffer, offset+index, length-(index));
				currentPacket.addFragment(frag);
			}

			if (currentPacket != null && endFlag)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				// Without RTCP time sync the finished frame cannot be timed, so it is dropped and
				// a missing-RTCP warning is checked.
				if (!timeSyncReady)
					clearPacket();

				if (!timeSyncReady)
				{
					this.checkRTCPMissingWarning();	
				}
				else
				{
					long syncTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(),timescale);
					if (debugLog)
					{
						currentPacket.setDebugLog(true);
					}
					// Writes the frame with the synced timecode of the current packet's timestamp,
					// then clears it for the next frame.
					currentPacket.write(track, syncTimecode);
					clearPacket();
				}
			}
			
			// Recorded for every packet that passes the header check, including dropped ones, so
			// gap detection follows the raw sequence.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 24 + 23),e);
		}
	}

	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler , track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 until a timestamp is known and RTCP sync is ready for it; otherwise returns that
	 * timestamp converted to synced time.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (this.timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, this.timecode))
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.timecode,track.getTimescale());
			}
		}
		return adjTimecode;
	}

}
