/*
 * Rebuilds H.265 frames from RTP packets. Each packet's 32-bit timestamp is extended by a
 * RolloverLong, and packets with the same timestamp collect into one pending RTPPacket; a change
 * of timestamp sends the finished frame through sendPacket. The NAL type in the 2-byte payload
 * header selects how the payload is read: as a single unit, as an aggregation packet split into
 * its units, or as fragmentation units joined back together. Each unit is written as a 4-byte
 * big-endian length followed by its bytes. A sequence gap makes the class drop data until the next
 * timestamp change, and sendPacket holds one frame back so that a later frame with an earlier
 * timecode can adjust it.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Extended sequence counter, updated once per packet; lastSequence is compared with its
	 * longValue to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for the current timestamp; it is null between frames and after a frame is
	 * dropped.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Last accepted extended timestamp, -1 until the first one is accepted; getAdjTimecode reads
	 * it.
	 */
	private long timecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until the timestamp changes, so output restarts on a frame
	 * boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int discardCount = 0;
	private boolean initialized = false;
	/**
	 * Payload bytes collected so far for the open fragmented unit, counting its 2 rebuilt header
	 * bytes; written into lengthPrefix by flushLengthPrefix.
	 */
	private int bufferedLength = 0;
	private byte[] lengthPrefix = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that values keep increasing after the field wraps.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long lastSentTimecode = -1;
	/**
	 * Starts at -1 so the very first packet is not counted as a frame change.
	 */
	private long lastTimestamp = -1;
	/**
	 * One-frame holdback that sendPacket may retime before passing it on.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Counts consecutive packets that failed the sequence check; it is reset to zero when a packet
	 * is accepted.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	/**
	 * Zero turns off the frame size limit.
	 */
	private long maxPacketSize = 0;
	private String streamContext = JSON.substring("", 298 / 57);
	/**
	 * One bit per unsupported NAL type, so each type is warned about only once.
	 */
	private long warnedMask = 0L;

    public void init(RTPContext rtpContext, RTPDePacketizerItem configItem)
    {
        super.init(rtpContext, configItem);
        
        // Both settings keep their field defaults when the property is absent.
        convertStartCodes = properties.getPropertyBoolean(Base64.regionMatches(125 + 117, ""), convertStartCodes);
        maxPacketSize = properties.getPropertyLong(JSON.substring("", 35 * 61), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(47 * 41, ""));
    }
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
            if (sampleType != null)
            {
            	sampleType = sampleType.toLowerCase(Locale.ENGLISH);
            	if (sampleType.startsWith(JSON.substring("", 523 / 140)))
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
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(1079 / 234, "")+track.getTrackId()+""+length+JSON.substring("", 496 / 79)+DebugUtils.formatBytesShort(buffer,offset,bytesToLog)+"");
		}
		if (!checkRTCPSSRC(addr, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, offset, length);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track has reported codec config, it is not asked again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Closes the open fragmented unit by writing bufferedLength big-endian into the first four
	 * prefix bytes; for example, 1300 (0x514) becomes 00 00 05 14. When no unit is open it only
	 * resets the count, so it can be called before every new unit.
	 */
	private final void flushLengthPrefix()
	{
		if (lengthPrefix != null)
		{
			lengthPrefix[0] = (byte)((bufferedLength >> 24) & 0xff);
			lengthPrefix[1] = (byte)((bufferedLength >> 16) & 0xff);
			lengthPrefix[2] = (byte)((bufferedLength >> 8) & 0xff);
			lengthPrefix[3] = (byte)((bufferedLength) & 0xff);
		}
		lengthPrefix = null;
		bufferedLength = 0;    			
	}
	
	private final void startPacket(long timecode)
	{
		// An existing pending frame is kept, so every unit with the same timestamp goes into one
		// frame.
		if (pendingPacket == null)
		{
			int frameType = 1;
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(12);
			pendingPacket.setFrameType(frameType);		
			pendingPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed fallback when track is null, plus the
	 * current time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.substring("", 57 * 9),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);			
		return (track == null ? JSON.substring("", 52 - 19) : track.getStream().getStreamName())+JSON.substring("", 37 * 17)+fastDateFormat.format(now)+JSON.substring("", 26 - -32);
	}

	public static String logContext(RTPTrack track)
	{
		String streamName = "";
		return (track == null ? JSON.substring("", 365 / 112) : track.getStream().getStreamName());
	}

	/**
	 * Processing order: receiver-report accounting, SSRC check, padding removal, sequence and
	 * timestamp update, frame-boundary flush, gap handling, then payload parsing by NAL type.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(addr, track, buffer, offset, length);
		if (debugLog)
		{
			int bytesToLog = Math.min(length,16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(33 * 37, "")+track.getTrackId()+""+length+Base64.regionMatches(86 + 16, "")+DebugUtils.formatBytesShort(buffer,offset,bytesToLog)+"");
		}

		receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, length);
		
		if (!checkRTPSSRC(addr, track, buffer, offset, length))
			return;
		
		// Remove any RTP payload padding
		length = this.removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, length);
		// Bytes 4 to 7 of the RTP header hold the media timestamp.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		this.timestamp.set(timecode);
		this.setVideoCodecId(track, 12);
		
		try
		{
			// bit 1 = byte[1] & (1 << 7) 
			boolean marker = ((buffer[offset+1] >> 7) & 0x01) == 1; 
			boolean newFrame = false;
			// Support for multiple packets per frame
			if (this.timestamp.get() != this.lastTimestamp)
			{
				// The previous frame is complete. Any open fragmented unit gets its length before
				// the frame is sent.
				if (pendingPacket != null)
				{
					flushLengthPrefix();
					sendPacket(track, pendingPacket, false);
				}
				this.pendingPacket = null;
				// Only a change from an earlier real timestamp counts as a new frame; the very
				// first packet does not.
				newFrame = (this.lastTimestamp >= 0);
				this.lastTimestamp = this.timestamp.get();
			}

			// An oversized frame is dropped as a whole, and later units with this timestamp start
			// a new frame.
			if (this.pendingPacket != null && maxPacketSize > 0 && this.pendingPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-26 - 56, "")+streamContext+JSON.substring("", 51 * 7)+pendingPacket.getSize()+JSON.substring("", 109 - 65)+maxPacketSize);
				pendingPacket = null;
			}

			// Index of the payload header, past the fixed 12-byte header and any extensions.
			int index = skipRTPExtensions(buffer, offset, length, 12);
			//NALF - First bit is forbidden and must be zero, the other bits indicate the type of NAL.
			//NALF - RTP header followed by NAL HDR (2 bytes) followed by NAL (variable bytes)
			
			if (waitForFirstEnd)
			{
				// Same timestamp as the frame that was interrupted, so its data is thrown away.
				if (!newFrame)
				{
					discardCount++;
					pendingPacket = null;    			
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.regionMatches(21 * 21, "")+discardCount);
					return;
				}
				this.timecode = this.timestamp.get();
				// Set to one before the current packet so that the gap check below accepts it.
				lastSequence = ((sequence.longValue()-1));
				waitForFirstEnd = false;
			}
			
			long sequenceLongValue = sequence.longValue();
			// Any sequence value other than lastSequence + 1 counts as a gap.
			if (lastSequence != -1 && lastSequence+1 != sequenceLongValue)
			{
				gapCount++;
				boolean flush = false;
				// After more than 30 failed packets in a row, the stream is resynchronised at the
				// next frame boundary.
				if (gapCount > 30)
				{
					waitForFirstEnd = true;
					flush = true;    				
					discardCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+JSON.substring("", 14 - -8)+sequenceLongValue+JSON.substring("", 55 * 9)+lastSequence+JSON.substring("", 1038 / 206)+gapCount);
				}
				else if (sequenceLongValue > lastSequence)
				{
					waitForFirstEnd = true;
					flush = true;    				
					discardCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.regionMatches(57 - 48, "")+sequenceLongValue+Base64.regionMatches(-43 - 30, "")+lastSequence+JSON.substring("", 111 - 60)+gapCount);
				}
				else
				{
					// An older or repeated packet is ignored without moving lastSequence; gapCount
					// keeps growing, so a long run of these forces a resync.
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+JSON.substring("", 586 / 151)+sequenceLongValue+Base64.regionMatches(681 / 109, "")+lastSequence+Base64.regionMatches(58 - -20, "")+gapCount);
					return;
				}
				
				if (flush)
				{
					// The current packet is dropped as well, but its sequence is recorded so that
					// the next packet passes the gap check.
					pendingPacket = null;    			
					lastSequence = sequence.longValue();
					return;
				}
			}				
			
			// The packet is accepted: its timestamp becomes the current timecode and the gap count
			// is cleared.
			this.timecode = this.timestamp.get();
			lastSequence = sequence.longValue();
			gapCount = 0;
			
			if (index < length)
			{
				boolean isAggregationPacket = false;
				boolean isFragmentationUnit = false;

				byte nal = buffer[offset+index];

				int pos = 0;
		
				// NAL type: 6 bits following the forbidden bit of the first byte.
				byte nalType = (byte) ((nal >> 1) & 0x3f);
								                
                // Every branch needs at least the 2-byte payload header.
                if (index + pos + 2 <= length) 
				{
					// A single unit is copied whole, including its 2-byte header, behind a fresh
					// length prefix.
					if (nalType < 48) 				// single NAL unit packets 1-47
					{
   						startPacket(this.timestamp.get()); 		// timestamp & marker parameters mandatory
						flushLengthPrefix(); //RTPPacket class ensures marker bit is set for last packet to be written
	
						if (isAggregationPacket)
						{
							// aggregation packet, read NALUSize, NALHeader & then unit per AP
							if (index + pos + 2 + 2 <= length)
							{
	    						BufferUtils.byteArrayToInt(buffer, offset+index+pos+2, 2);
	    						int packetSize = length - (index + pos + 2);
	    						
	       						byte[] sizePrefix = new byte[4];
	       						sizePrefix[0] = (byte)((packetSize >> 24) & 0xff);
	       						sizePrefix[1] = (byte)((packetSize >> 16) & 0xff);
	       						sizePrefix[2] = (byte)((packetSize >> 8) & 0xff);
	       						sizePrefix[3] = (byte)((packetSize) & 0xff);
	    						
	       						PacketFragment lengthFrag = new PacketFragment(sizePrefix, 0, sizePrefix.length);
	    						pendingPacket.addFragment(lengthFrag);
	    						
	    						PacketFragment naluHdrFrag = new PacketFragment(buffer, offset+index+pos, 2);
	    						pendingPacket.addFragment(naluHdrFrag);    						
	    						
	    						pos = pos + 4; 						// account start code/len & NALU Header

	    						if ((length - (index + pos)) > 0)
	    						{
	    							PacketFragment naluFrag = new PacketFragment(buffer, offset+index+pos, length - (index + pos));
	    							pendingPacket.addFragment(naluFrag);
	    						}
							}
						}
						else 
						{
							// single NALU packet
       						int packetSize = length - (index + pos);
       						
       						if (packetSize > 0)
       						{
	       						byte[] sizePrefix = new byte[4];
	       						sizePrefix[0] = (byte)((packetSize >> 24) & 0xff);
	       						sizePrefix[1] = (byte)((packetSize >> 16) & 0xff);
	       						sizePrefix[2] = (byte)((packetSize >> 8) & 0xff);
	       						sizePrefix[3] = (byte)((packetSize) & 0xff);
	    						
	       						PacketFragment frag1 = new PacketFragment(sizePrefix, 0, sizePrefix.length);
	    						pendingPacket.addFragment(frag1);
	    						
	    						PacketFragment frag2 = new PacketFragment(buffer, offset+index+pos, packetSize);
	    						pendingPacket.addFragment(frag2);    						
       						}
						}
					 } 
					else if (nalType == 48) 			// aggregation packets
					{
						// Moves past the aggregation payload header to the first 2-byte unit size.
						pos = pos + 2; 						// account for NALU Header. HDR size is 2 octets.

						// The loop ends only by returning, which happens when fewer than two bytes
						// remain for the next size field. Units added before that stay in the
						// frame.
						while (true)
						{
							// aggregation packet, read NULSize, NULHeader & then unit per AP
							if (isAggregationPacket) 
							{
								if (index + pos + 2 > length)
								{
									return; // error
								}
								BufferUtils.byteArrayToInt(buffer, offset+index+pos, 2);
								pos = pos + 2; 					// nalu size is 2 octets.
							}

							if (index + pos + 2 > length)
							{
								return; // error
							}
							// For example, size bytes 00 18 give a 24-byte unit starting right
							// after them.
							int naluSize = BufferUtils.byteArrayToInt(buffer, offset+index+pos, 2);
							pos = pos + 2;						// account for NALU size. NAL size is 2 octets.
							
							// A zero size, or a size that runs past the payload, stops parsing;
							// units added earlier are kept.
							if ((naluSize == 0) || naluSize + pos + index > length)
							{
								return; // error
							}
							//NALF - NAL Unit starts here
							startPacket(this.timestamp.get()); 	// timestamp & marker parameters mandatory
							flushLengthPrefix(); //RTPPacket class ensures marker bit is set for last packet to be written
							
       						byte[] sizePrefix = new byte[4];
    						
       						sizePrefix[0] = (byte)((naluSize >> 24) & 0xff);
       						sizePrefix[1] = (byte)((naluSize >> 16) & 0xff);
       						sizePrefix[2] = (byte)((naluSize >> 8) & 0xff);
       						sizePrefix[3] = (byte)((naluSize) & 0xff);
    						
       						PacketFragment frag1 = new PacketFragment(sizePrefix, 0, sizePrefix.length);
    						pendingPacket.addFragment(frag1);
    						
    						PacketFragment frag2 = new PacketFragment(buffer, offset+index+pos, naluSize);
    						pendingPacket.addFragment(frag2);    						
    						pos = pos + naluSize; 				// take the size of NALU
						}
					} 
					else if (nalType == 49) 			// here comes the FU fragmentation fun
					{
						// Skips the payload header; pos now points at the 1-byte FU header.
						pos = pos + 2;
						// FU start/end shall be denoted by S/E bits in 2nd byte of FUHEADER 
						//NALF read the bits
						if (index + pos + 1 > length)
						{
							return; // error
						}
						// FU header: the top bit marks the first fragment, the next bit marks the
						// last, and the low six bits carry the original NAL type.
						boolean isFUStart = ((buffer[offset+index+pos] >> 7) & 0x01) == 1;
						boolean isFUEnd = ((buffer[offset+index+pos] >> 6) & 0x01) == 1;
						byte fuType = (byte)(buffer[offset+index+pos] & 0x3f);
						pos = pos + 1;
						
						startPacket(this.timestamp.get()); 		// timestamp & marker parameters mandatory
						if (isFUStart) 							// mark, 1st fragmented NALU
						{
							flushLengthPrefix(); //RTPPacket class ensures marker bit is set for last packet to be written
							// Rebuild the NAL header from the payload header with the FU type
							
       						lengthPrefix = new byte[6];
    						
       						// pos - 3 is the first payload header byte. Its type bits are replaced
       						// by the FU type: for example, 0x62 & ~0x7E = 0x00, then OR (19 << 1)
       						// gives 0x26.
       						lengthPrefix[4] = buffer[offset+index+pos-3];
       						lengthPrefix[4] &= ~0x7E;
       						lengthPrefix[4] |= (byte) (fuType << 1);
       						lengthPrefix[5] = buffer[offset+index+pos-2];
    						
       						PacketFragment frag1 = new PacketFragment(lengthPrefix, 0, lengthPrefix.length);
    						pendingPacket.addFragment(frag1);
    						
    						// The two rebuilt header bytes count toward the unit's length.
    						bufferedLength = bufferedLength + 2;
						}						  

						//NALF Let's consume all the data available and flush at the end 
						// So in case of multiple FUs per RTP packet this works
						if ((length - (index + pos)) > 0)
						{
							PacketFragment frag = new PacketFragment(buffer, offset+index+pos, (length - (index + pos)));
    						pendingPacket.addFragment(frag);

							bufferedLength = bufferedLength + (length - (index + pos));
						}
					} 
					else 									// unsupported NAL types 50-63
					{
						// Types 50 to 63 map to bits 1 to 14; for example, type 50 sets bit 1.
						long lWarnWarnMessage = 1L << (nalType-49);
						if ((warnedMask & lWarnWarnMessage) != lWarnWarnMessage)
						{	
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 10 - -64)+streamContext+JSON.substring("", 102 + 68)+nalType);
							warnedMask |= lWarnWarnMessage;
						}
					}
				}
			}		    	
		}
		catch (Exception e)
		{
			// Any exception is logged with the stream context, and the rest of the packet is not
			// processed.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(-11 - -43, "")+streamContext+Base64.regionMatches(39 + 48, ""),e);
		}
	}

	
	public void startup(RTPTrack track)
	{
		// Registers this class as timecode provider on the RTCP handler; this must happen before
		// packets arrive.
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
		{
			// Application context plus stream name, used as the prefix of warnings.
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();
		}
		setupAppInstanceRTCPEventHandler(this, rtcpHandler , track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 until a timestamp has been accepted and RTCP time sync is ready for it; otherwise
	 * returns that timestamp converted to synced time.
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

	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean sendNow)
	{
		// Optionally rewrites start codes into length prefixes before the frame is held or sent.
		if (convertStartCodes)
			newPacket.h265StartCodesToLengths();
		
		RTPPacket sendPacket = null;
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			
	        long sendTimecode = sendPacket.getTimecode();
	        long newTimecode = newPacket.getTimecode();

	        // A reorder: the held frame is retimed to the midpoint of the last sent and the new
	        // timecode, keeping its original time as an offset. For example, with last sent 3000,
	        // held 9000 and new 6000, the held frame gets timecode 4500 and offset conv(9000) -
	        // conv(4500).
	        if (newTimecode < sendTimecode)
	        {
	        	long origNewTimecode = newTimecode;
	        	long origSendTimecode = sendTimecode;

	        	if (lastSentTimecode != -1)
	        		newTimecode = (lastSentTimecode + newTimecode) / 2;
	        	
	        	int timescale = track.getTimescale();
				long syncTimecode1 = rtcpHandler.convertTimeSyncTimecode(newTimecode,timescale);
				long syncTimecode2 = rtcpHandler.convertTimeSyncTimecode(origSendTimecode,timescale);
				sendPacket.setTimecode(newTimecode);
				sendPacket.setTimeoffset(syncTimecode2-syncTimecode1);
	        }
		}
		
		previousPacket = newPacket;
		
		// The first call only stores its frame; each frame is sent when the next one arrives.
		if (sendPacket != null)
		{
			lastSentTimecode = sendPacket.getTimecode();
			super.sendPacket(track, sendPacket, sendNow);
		}
	}
}
