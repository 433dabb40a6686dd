/*
 * Common RTP depacketizer state and helpers: stripping padding and header extensions, filtering
 * packets by source host and SSRC, deriving a wall-clock sync point from RTP-Info, and answering
 * ICE connectivity checks over STUN. The factory calls setProperties before init, so property
 * overrides are in place when init reads them. The RTP and RTCP checks each latch their settings
 * on their own first call but compare against one shared lastSSRC, so whichever packet kind
 * arrives first fixes the SSRC for both. Sync values found in handleRTPPacket go to the
 * rtcpHandler built with this instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * -1 means no SSRC seen yet; shared by checkRTPSSRC and checkRTCPSSRC, so the first packet of
	 * either kind defines the expected SSRC.
	 */
	private long lastSSRC = -1;
	/**
	 * One flag for the RTP address warning, the RTP SSRC warning and the RTCP address warning:
	 * once any of them logs, none of them log again.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;

	/**
	 * True until the first checkRTPSSRC call, which then reads the stream's check flags and, if
	 * address checking is on, latches the sender's host.
	 */
	private boolean rtpChecksInitialized = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteHostAddress = null; 

	/**
	 * Same latch as for RTP, but set by the first checkRTCPSSRC call, so the RTCP sender host may
	 * differ from the RTP one.
	 */
	private boolean rtcpChecksInitialized = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteHostAddress = null;	

	/**
	 * Milliseconds without a check reset before a warning is logged; zero or less disables it.
	 * init may replace it from properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until the first checkRTCPMissingWarning call starts the timer.
	 */
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	/**
	 * Each codec id is published to the track at most once per instance; later setter calls are
	 * ignored.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
    
	protected int removeRTPPadding(byte[] data, int start, int length)
	{
		int totalLength = length;

		// Bit 0x20 of the first byte is the RTP padding flag, and the last byte then holds the
		// padding count. E.g. length 100 with a last byte of 4 gives 96; a count larger than the
		// packet clamps to 0.
		if (length > 0 && ((data[start + 0] >> 5) & 0x01) == 1)
		{
			totalLength -= (data[start + (length - 1)]) & 0xff;
			if(totalLength<0)
			{
				totalLength = 0;
			}
		}
		return totalLength;
	}

	protected void setVideoCodecId(RTPTrack track,int codecId)
	{
		if(setVideoCodecId)
			return;
		track.setPublishVideoCodecId(codecId);
		setVideoCodecId = true;
	}

	protected void setAudioCodecId(RTPTrack track,int codecId)
	{
		if(setAudioCodecId)
			return;
		track.setPublishAudioCodecId(codecId);
		setAudioCodecId = true;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties rather than replacing them, so earlier keys survive
		// unless overwritten.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Reads an int override for the warning interval, keeping the current value as default;
		// properties must already be set for it to take effect.
		this.rtcpMissingWarningTime = properties.getPropertyInt(Base64.regionMatches(75 + 70, ""), rtcpMissingWarningTime);		
		initDebugLog();
	}

	protected void initDebugLog()
	{
		// add additional logging if debug enabled
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		// debugLog reflects the logger level at init time only.
		if (logger.isDebugEnabled())
			debugLog = true;
		else
			debugLog = false;
	}

	public void checkRTCPMissingWarning()
	{
		// The first call only starts the clock.
		if(lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if(rtcpMissingWarningTime>0)
		{
			long diff = System.currentTimeMillis() - lastRTCPCheckTime;
			// Each warning restarts the window; e.g. with 6000 ms and one call per second, the
			// seventh call is the first with diff above 6000.
			if(diff > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.substring("", 31 * 21));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}		
	}

	public boolean checkRTPSSRC(SocketAddress remoteAddr, RTPTrack track, byte[] data, int start, int length)
	{    				
		boolean validPacket = true;
		boolean validateIP = true;
		
		// Settings are read on the first call only; later changes to the stream's check flags are
		// not seen here.
		if(rtpChecksInitialized)
		{
			checkRTPSSRCEnabled = track.getRTPStream().isCheckSSRC();
			
			if(track.getRTPStream().isCheckIpAddr())
			{				
				if(remoteAddr!=null && remoteAddr instanceof InetSocketAddress)
				{	
					// The first packet's source host becomes the only host accepted for RTP.
					this.rtpRemoteHostAddress = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();										
				}
			}			
			rtpChecksInitialized = false;
		}

		// Only the host address is compared, not the port.
		if(this.rtpRemoteHostAddress != null && remoteAddr!=null && remoteAddr instanceof InetSocketAddress)
		{
			String rtpHostAddr = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			if(!rtpHostAddr.equals(rtpRemoteHostAddress))
				validateIP = false;

	    	if (!validateIP)
	    	{
	    		validPacket = false;
	    		if (!mismatchWarned)
	    		{
	    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(-45 - -9, "")+((InetSocketAddress)remoteAddr).getAddress().getHostAddress()+""+rtpRemoteHostAddress);    			
	    			mismatchWarned = true;
	    		}	    		
	    	}    		
		}
	    
		if (checkRTPSSRCEnabled)
		{
			validPacket = false;

			// The SSRC is bytes 8-11 of the fixed RTP header.
			long ssrc = BufferUtils.byteArrayToLong(data, start+8, 4);
			// we can't always be certain about the first packet
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				validPacket = true;
			}
			else if (ssrc == lastSSRC)
				validPacket = true;
			
			if (!validPacket && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(40 + 56, "")+Long.toHexString(lastSSRC)+""+Long.toHexString(ssrc));
				mismatchWarned = true;
			}			
		}		
		
		// When the address check fails the result is false whether or not SSRC checking is on.
		return validPacket && validateIP;   
	}

	public boolean checkRTCPSSRC(SocketAddress remoteAddr, RTPTrack track, byte[] data, int start, int length)
	{
		boolean validPacket = true;
		boolean validateIP = true;
		
		if(rtcpChecksInitialized)
		{
			checkRTCPSSRCEnabled = track.getRTPStream().isCheckSSRC();
			
			if(track.getRTPStream().isCheckIpAddr())
			{				
				if(remoteAddr!=null && remoteAddr instanceof InetSocketAddress)
				{	
					this.rtcpRemoteHostAddress = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();										
				}
			}			
			rtcpChecksInitialized = false;
		}		

		if(this.rtcpRemoteHostAddress != null && remoteAddr!=null && remoteAddr instanceof InetSocketAddress)
		{
			String rtcpHostAddr = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			if(!rtcpHostAddr.equals(rtcpRemoteHostAddress))
				validateIP = false;

	    	if (!validateIP)
	    	{
	    		validPacket = false;
	    		if (!mismatchWarned)
	    		{
	    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(35 * 55, "")+((InetSocketAddress)remoteAddr).getAddress().getHostAddress()+""+rtpRemoteHostAddress);    			
	    			mismatchWarned = true;
	    		}	    			    		
	    	}    		
		}
		
		if (checkRTCPSSRCEnabled)
		{
			validPacket = false;			
			
			// In RTCP the sender SSRC follows the 4-byte common header, so it is read at offset 4
			// rather than 8.
			long ssrc = BufferUtils.byteArrayToLong(data, start+4, 4);
			// we can't always be certain about the first packet
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				validPacket = true;
			}
	        else if (ssrc == lastSSRC)
	        	validPacket = true;
	        
	        // This warning has its own one-shot flag, unlike the address warning above.
	        if (!validPacket && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(33 * 53, "")+Long.toHexString(lastSSRC)+""+Long.toHexString(ssrc));
				rtcpMismatchWarned = true;
			}
		}		
		
		return validPacket && validateIP;   
	}

	/**
	 * Setup an IRTCPEventNotify listener.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timeCodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		// Nothing is registered when the stream has no application instance or the property naming
		// the listener class is absent.
		IApplicationInstance appInstance = track.getStream().getAppInstance();
		if (appInstance != null)
		{
			String eventListenerName = properties.getPropertyStr(JSON.substring("", 39 + 17));

			if (eventListenerName != null)
			{
				try
				{
					IRTCPEventNotify rtcpEventNotify = null;

					// The listener class is loaded by name and built with its no-argument
					// constructor; any exception is logged and no listener is added.
					Class<?> notifyClass = Class.forName(eventListenerName);
					if (notifyClass != null)
					{
						rtcpEventNotify = (IRTCPEventNotify)notifyClass.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timeCodeProvider);
							// Registers on the handler passed in, which need not be this
							// instance's rtcpHandler field.
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.regionMatches(366 / 96, "")+eventListenerName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.regionMatches(105 + 79, "")+eventListenerName);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.substring("", 1426 / 219), e);
				}
			}
		}
	}

	public int skipRTPExtensions(byte[] packetBuffer, int start, int totalLength, int skipBytes)
	{
		int skipTotalBytes = skipBytes;
		// Bit 0x10 of the first byte is the RTP extension flag. The extension header starts at
		// skipBytes: two profile bytes, then a 16-bit length in 32-bit words that excludes the
		// 4-byte header itself.
		if(((packetBuffer[start + 0] >> 4) & 0x01) == 1)
		{
			// if "X", the len field is at byte 2 of the RTP header extension  
			int len = ((packetBuffer[start + skipTotalBytes + 2] & 0xff) << 8) + (packetBuffer[start + skipTotalBytes + 3] & 0xff);
			// E.g. skipBytes 12 and len 2 give 12 + (3 << 2) = 24. If the result reaches
			// totalLength, the original skipBytes is returned instead.
			skipTotalBytes += (len + 1) << 2;
			if (skipTotalBytes >= totalLength)
				skipTotalBytes = skipBytes;
		}
		
		return skipTotalBytes;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int start, int length)
	{
		long seq = track.getRTPInfoSeq();
		// A non-negative RTP-Info sequence means a sync point is pending; the packet must hold at
		// least the 12-byte fixed header.
		if(seq>=0 && length>=12)
		{
			// Only the packet whose sequence number (bytes 2-3) matches RTP-Info is used; its RTP
			// timestamp (bytes 4-7) is paired with the RTP-Info NTP time.
			if(BufferUtils.byteArrayToLong(data, start+2, 2) == seq)
			{
				long rtpTimecode = BufferUtils.byteArrayToLong(data, start+4, 4);
				long ntpTime = track.getRTPInfoNTPTime();
				
				// A leading zero byte keeps the BigInteger non-negative when the 64-bit NTP value
				// has its top bit set.
				byte[] ntpTimecodeValueAdj = new byte[9];
				ntpTimecodeValueAdj[0] = 0;
				BufferUtils.longToByteArray(ntpTime, ntpTimecodeValueAdj, 1, 8);
				
				BigInteger ntpTimecodeValue = new BigInteger(ntpTimecodeValueAdj);

				// The NTP value is read as 32.32 fixed-point seconds: dividing by 2^32 and
				// multiplying by 1000 gives milliseconds, e.g. 5 * 2^32 + 2^31 becomes 5500.
				// Division by a power of two always terminates, so divide needs no rounding mode.
				BigDecimal bignumHi = new BigDecimal(4.294967296E09);

				BigDecimal bignum = new BigDecimal(ntpTimecodeValue);								
				long sntpTime = Math.round(bignum.divide(bignumHi).doubleValue()*1000); 
				
				rtcpHandler.setTimeSyncValues(track,sntpTime, rtpTimecode);
				// Resetting the sequence to -1 makes the sync happen once per RTP-Info value.
				track.setRTPInfoSeq(-1);
			}
		}
	}
	
	/**
	 * A no-op in this class.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int start, int length)
	{

	}
	
	public boolean handleSTUN(SocketAddress remoteAddr, RTPTrack track, RTPPort rtpPort, byte[] data, int start, int length)
	{
		// Returns true for every STUN message, answered or not, and false for anything else.
		boolean handled = false;
		boolean resetTimeout = true;
		
		if(STUNMessage.isSTUNMessage(data, start, length))
		{
			int stunHeaderLength = 20;
			// The low 10 bits of the first two bytes give the message type; the 12-byte
			// transaction id sits at bytes 8-19, after the magic cookie.
			int msgType = (BufferUtils.byteArrayToInt(data, start, 2) & 0x3FF);
			byte[] transactionId = new byte[12];
			System.arraycopy(data, start+8, transactionId, 0, transactionId.length);

			String msgTypeStr = Integer.toHexString(msgType);
			while(msgTypeStr.length()<4)
				msgTypeStr = ""+msgTypeStr;
			
			int pos = stunHeaderLength;

			String username = null;
			
			// Attributes are type-length-value records after the 20-byte header; the loop stops
			// when fewer than 4 bytes remain or a value would run past length.
			while(pos+4<=length)
			{
				int attId = BufferUtils.byteArrayToInt(data, start+pos, 2);
				pos+=2;
				int attLength = BufferUtils.byteArrayToInt(data, start+pos, 2);
				pos+=2;
				if(pos+attLength>length)
					break;
				
				// attribute 6: username
				if(attId == 6 && attLength>0)
				{
					byte[] value = new byte[attLength];
					System.arraycopy(data, start+pos, value, 0, value.length);
				}
				
				pos+=attLength;
				
				// Values are padded to a 4-byte boundary, e.g. a 5-byte value advances pos by 5 +
				// 3.
				if((attLength%4)!=0)
				{
					pos+=(4-(attLength%4));
				}
			}
			
			// binding request
			if(msgType == 1)
			{
				if(resetTimeout)
				{
					String icePassword = JSON.substring("", 9 * 3);
					String iceUsername = JSON.substring("", 82 - 53);
					
					STUNMessage requestMsg = new STUNMessage(1);
					
					int priority = 7935; 		// ice priority
					long tieBreaker = 111111; 	// tie-breaker number
					
					byte[] tieBreakerValue = BufferUtils.longToByteArray(tieBreaker);
					requestMsg.addAttributeUsername(iceUsername);
					requestMsg.addAttributeICEControlled(tieBreakerValue);
					requestMsg.addAttributePriority(priority);
					requestMsg.addAttributeMessageIntegrity(icePassword.getBytes());
					requestMsg.addAttributeFingerprint();
					
					
					byte[] response = requestMsg.serialize();
					rtpPort.sendResponse(response, 0, response.length);

					// binding response
					STUNMessage responseMsg = new STUNMessage(257,transactionId);
					responseMsg.addAttributeMappedAddress(remoteAddr,true); // Und die public IP und Port wieder zurückliefern;
					responseMsg.addAttributeMessageIntegrity(icePassword.getBytes());
					responseMsg.addAttributeFingerprint();
						
					response = responseMsg.serialize();
					rtpPort.sendResponse(response, 0, response.length);
					
				}
			}
			
			return true;
		}
		else
			return handled;
	}

}
