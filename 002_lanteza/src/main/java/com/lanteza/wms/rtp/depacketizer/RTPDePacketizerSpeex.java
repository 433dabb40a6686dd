/*
 * Depacketizes RTP audio for tracks whose lowercased sample type starts with a fixed prefix,
 * building one RTPPacket per RTP packet. After the SSRC check and sequencing, the 32-bit RTP
 * timestamp is stored in both the rollover counter and timecode, and getAdjTimecode converts it
 * through RTCP time sync. The payload that follows the header and extensions, minus up to two
 * trailing filler bytes, becomes a single fragment. The packet is written with a synchronised
 * playback timecode when RTCP sync is ready and discarded otherwise. RTCP packets pass the same
 * SSRC check and then go to the shared rtcpHandler.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Created for an RTP packet and set back to null after each write attempt, so fragments do not
	 * normally carry over between calls.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * True until the sample-rate warning has been logged; it is then cleared so the warning
	 * appears once per instance.
	 */
	private boolean warnedSampleRate = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 61 * 7));
	}
	
	@Override
    public boolean canHandle(RTPTrack track)
    {
        if (!track.isAudio())
            return false;
        
        String sampleType = track.getSampleType();
        if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("", 63 * 57)))
            return true;
        
        return false;
    }

	@Override
    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        super.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);

        if (debugLog)
        {
        	int len = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(65 + 102, "")+track.getTrackId()+""+length+JSON.substring("", 625 / 189)+DebugUtils.formatBytesShort(data, offset, len)+"");
        }
		
        if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);
    }

	@Override    
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        super.handleRTPPacket(remoteSocketAddress, track, data, offset, length);

        if (debugLog)
        {
        	int len = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -22 - 34)+track.getTrackId()+""+length+Base64.regionMatches(39 - 23, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
        }
        
        // forward receiver report for RTP packet
        receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, length);
        
        // check SSRC
        if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, length))
            return;

        int padding = removeRTPPadding(data, offset, length);
       
        sequence.handleRTPPacket(track, data, offset, padding);
      	
        long packetTimeStamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
        timestamp.set(packetTimeStamp);
        // Stored for getAdjTimecode, which RTCP events reach through the timecode provider
        // registered in startup.
        this.timecode = timestamp.get();
		int timeScale = track.getTimescale(); // sample rate
		int numChannels = track.getChannelCount();

		setAudioCodecId(track, 11);

		try
		{
			// skip over RTP header
			int audioOffset = 12;
			int payloadOffset = skipRTPExtensions(data, offset, padding, audioOffset);
			// Stays 0 in this method; the fragment offset and length subtract it together with the
			// payload offset.
			int headerSize = 0;

			if (packet == null)
			{
				// create the packet and set the type and frameType.
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				// Derived from the channel count: mono gives 2 + 0 = 2 and stereo gives 2 + 1 = 3.
				int frameTypeInt = 2 + (numChannels - 1);

				// Only a timescale of 16000 passes silently. Any other rate logs one warning, but
				// the packet is still built and written.
				if (timeScale != 16000)
				{
					if (warnedSampleRate)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 74 + 10));
						warnedSampleRate = false;
					}
				}
				
				packet.setFrameType(frameTypeInt);  // set the frameType
				packet.setTimecode(timestamp.get()); // set the timecode
			}

			// trim up to two trailing 0xff/0x7f bytes, stopping after a 0x7f
			int endPadding = 0;
			// Java bytes are signed, so 0xff compares as -1. Example: a payload ending 0x7f 0xff
			// counts the 0xff at i = 0 and the 0x7f at i = 1, giving endPadding 2; a payload
			// ending in a single 0x7f stops at 1.
			for (int i = 0; i < 2; i++)
			{
				int value = data[offset + padding - 1 - i];
				if (value == -1 || value == 127)
				{
					if (value == 127) 
					{
						endPadding++;
						break;
					}
					endPadding++;
				}
				else
					break;
				
			}
			// create a packetFragment which will be added to the packet fragment list
			PacketFragment fragment = new PacketFragment(data, offset + (payloadOffset + headerSize), (padding - endPadding) - (payloadOffset + headerSize));

			// The fragment covers the bytes from the payload start up to padding - endPadding,
			// both measured from offset. With a 12-byte header, no extensions and 40 bytes ending
			// in one 0xff, it spans 40 - 1 - 12 = 27 bytes.
			packet.addFragment(fragment);
			fragmentCount++;

			// Without RTCP time sync the packet cannot get a playback timecode, so it is dropped
			// and checkRTCPMissingWarning is called instead.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (timeSyncReady)
			{
				// Maps the RTP timestamp to playback time, using the track timescale (the sample
				// rate) as the clock rate.
				long playbackTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, playbackTimecode);
			}
			else
				checkRTCPMissingWarning();

			// Reset on both branches so the next RTP packet starts a fresh RTPPacket with its own
			// timestamp.
			packet = null;
			fragmentCount = 0;
        }
		catch (Exception e)
		{
			// Failures are logged only at debug level with the exception text, and that packet's
			// audio is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1293 / 238, "")+e.toString());
		}
    }

	@Override
	public void startup(RTPTrack track)
	{
		// The provider is set before the handler is registered, so RTCP events can query
		// getAdjTimecode from the start.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// -1 signals that no RTP packet has been accepted yet or that RTCP sync is not ready for
		// its timestamp.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
