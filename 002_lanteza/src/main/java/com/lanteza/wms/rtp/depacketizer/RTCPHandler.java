/*
 * Parses RTCP compound packets for one track, sets audio/video sync points from sender reports,
 * passes SDES items to listeners and answers with receiver reports. Depacketizers call
 * handleRTCPPacket for each RTCP datagram. Before writing each media packet they call
 * isTimeSyncReady and then convertTimeSyncTimecode, which maps RTP timecodes to milliseconds.
 * Those calls share the sync triple syncLocalTime, syncTimecode and syncOffset. A syncLocalTime of
 * -1 means no sync point yet, and a syncOffset of -1 means it is recomputed on the next
 * conversion. The sync methods are synchronized on the handler, so the triple changes as a unit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
    public static final int RTCPPACKETTYPE_SR = 200;
    public static final int RTCPPACKETTYPE_SDES = 202;

    /**
     * syncLocalTime is the millisecond value a sync timecode maps to, syncTimecode is that RTP
     * timecode, and syncOffset caches syncTimecode in milliseconds.
     */
    private long syncLocalTime = -1;
    private long syncTimecode = -1;
    private long syncOffset = -1;

    private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

    private long firstPacketTime = -1;
    private long minTimecode = -1;
    private long lastTimecode = -1;
    private long lastRtpTimestamp = -1;
    
    private RTPTrack rtpTrack = null;
    /**
     * Each SR's RTP timestamp is set into this 32-bit RolloverLong, and its get() value becomes
     * the sync timecode.
     */
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    private boolean logFirstRtcp = true;
    /**
     * Decided on the first RTCP packet. receiverReportDisabled only suppresses the report block;
     * an empty RR header is still sent.
     */
    private boolean sendRTCPRR = false;
    private boolean receiverReportDisabled = false;
    private IRTPDePacketizer depacketizer = null;
    private boolean warnNonPositiveTimescale = true;
    private long ssrc = 0;
    
    class RTCPTests
    {
        long ntpTime = 0;
        long rtpTime = 0;
        
        public RTCPTests(long ntpTime, long rtpTime)
        {
            this.ntpTime = ntpTime;
            this.rtpTime = rtpTime;
        }
    }

    public RTCPHandler(IRTPDePacketizer depacketizer)
    {
    	this.depacketizer = depacketizer;
    	this.ssrc = new Random(System.currentTimeMillis()).nextLong();
    }
    
    /**
     * Sends one RTCP receiver report to the sender of the packet just parsed. The 8-byte header
     * alone is an empty RR (RC=0, length 1). When the report handler fills a 24-byte block at
     * offset 8, the header becomes RC=1 with length 7, that is (7+1)*4 = 32 bytes. Failures are
     * logged, not rethrown.
     */
    private final void sendReceiverReport(SocketAddress sourceAddress, RTPTrack track, byte[] contextBuffer, int contextOffset, int contextLength, long lastSRTimestamp)
    {
    	// if we know the senders ssrc we can send back a receiver report.
        try
        {
            long senderSSRC = 0;
            // The sender's SSRC, in bytes 4 to 7 of the incoming packet, is only used in the
            // first-report log line. Input shorter than 8 bytes logs 0.
            if(contextLength>=8)
            	senderSSRC = BufferUtils.byteArrayToLong(contextBuffer, contextOffset + 4, 4);
            
	    	RTPPort rtcpOutputPort = track.getRTCPPort();

	    	byte[] receiverReportHeader = new byte[32];
    	    receiverReportHeader[0] = (byte)0x80;
    	    receiverReportHeader[1] = (byte)0xC9; // PT=RR
    	    receiverReportHeader[2] = (byte)0x00; // length
    	    receiverReportHeader[3] = (byte)0x01; // length

    	    BufferUtils.longToByteArray(ssrc, receiverReportHeader, 4, 4); // sender SSRC
            
    	    int outLength = 8;
    	    
    	    boolean wroteReportBlock = false;
    	    if(!receiverReportDisabled && depacketizer!=null)
    	    {
    	    	RTPReceiverReportHandler rrHandler = depacketizer.getReceiverReportHandler();
    	    	if(rrHandler!=null)
    	    	{
    	    		wroteReportBlock = rrHandler.fillInRTCP(receiverReportHeader, outLength, lastSRTimestamp);    	    		
    	    	}
    	    }
    	    
    	    if(wroteReportBlock)
    	    {
	    	    receiverReportHeader[0] = (byte)0x81;
	    	    receiverReportHeader[1] = (byte)0xC9; // PT=RR
	    	    receiverReportHeader[2] = (byte)0x00; // length
	    	    receiverReportHeader[3] = (byte)0x07; // length
	    	    outLength += 24;
    	    }
    	    
            if(logFirstRtcp)
            {
            	WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.substring("", 33 * 15)+senderSSRC+""+(rtcpOutputPort==null?0:rtcpOutputPort.getInPort())+""+sourceAddress+"");
                logFirstRtcp=false;
            }
            if(rtcpOutputPort!=null)
            	rtcpOutputPort.sendResponse(receiverReportHeader, 0, outLength, sourceAddress);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.substring("", 21 * 55), e);
        }
    }
    
    
    
    
    
    /**
     * Walks a compound packet one sub-packet at a time, handles SR and SDES, and skips other
     * types. A sub-packet that does not fit ends the walk. Exceptions are logged as warnings, so
     * the receiver report is still sent. timeStampLSW32 stays -1 unless an SR was parsed, and it
     * is passed on as the last-SR value.
     */
    public synchronized void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] contextBuffer, int contextOffset, int contextLength)
    {
        long timeStampLSW32 = -1;
        // First packet only. Unicast tracks reply with receiver reports by default and multicast
        // tracks do not. The depacketizer's properties may override both flags.
        if(this.rtpTrack==null)
        {
        	this.rtpTrack = track;
        	
    		this.sendRTCPRR = true;
    		
    		RTPPort rtpPort = track.getRTPPort();
    		if(rtpPort!=null && rtpPort.isMulticast())
    			this.sendRTCPRR = false;
    		
    		if(depacketizer!=null)
    		{
    			WMSProperties props = depacketizer.getProperties();
                this.sendRTCPRR = props.getPropertyBoolean(JSON.substring("", 7 * 31), this.sendRTCPRR);
    		    this.receiverReportDisabled = props.getPropertyBoolean(Base64.regionMatches(23 - -15, ""), this.receiverReportDisabled);
    		}
        }
        
        try
        {
        	track.getRTPStream().touch();

        	int offset = 0;
            do
            {
                int packetLen = 0;

                // Make sure that there is enough data left for us to parse out a valid rtcp sr packet header(four bytes)
                if(contextLength - offset < 4) 
                    break;

                int itemCount = contextBuffer[contextOffset + offset + 0] & 0x1F; // 5 bits
                int rtcpPacketType = contextBuffer[contextOffset + offset + 1] & 0xFF; // 8 bits, SR=200, SDES=202
                int packetLenHeader = ((contextBuffer[contextOffset + offset + 2] & 0xFF)<<8) + (contextBuffer[contextOffset + offset + 3] & 0xFF);

                // Example: a header length of 6 gives (6+1)*4 = 28 bytes, so the next sub-packet
                // starts 28 bytes on. The value is always at least 4, so offset advances on every
                // pass.
                packetLen = ((packetLenHeader + 1) << 2); // This header is the length in 32-bit words minus 1
                int rtcpBlockOffset = offset + 4;        

                synchronized(track.getRTPStream())
                {
	                if(rtcpPacketType == RTCPPACKETTYPE_SR)
	                {
	                    if(rtcpBlockOffset + 16 > contextLength)
	                        break;

	                    // The 64-bit NTP time is copied behind a zero byte so BigInteger reads it
	                    // as unsigned. Dividing by 2^32 turns the 32.32 fixed-point value into
	                    // seconds, and the division always terminates because the divisor is a
	                    // power of two. Example: seconds 1 with fraction 0x80000000 give 1.5 s,
	                    // then 1500 ms.
	                    byte[] ntpTimeBuf = new byte[9];
	                    ntpTimeBuf[0] = 0;
                        
	                    System.arraycopy(contextBuffer, contextOffset + rtcpBlockOffset + 4, ntpTimeBuf, 1, 8);
	                    // LSR of the receiver report: the middle 32 bits of the SR's 64 bit NTP timestamp (RFC 3550 6.4.1)
	                    timeStampLSW32 = BufferUtils.byteArrayToLong(contextBuffer, contextOffset + rtcpBlockOffset + 4 + 2, 4);
	                    BigInteger ntpTime = new BigInteger(ntpTimeBuf);
	                    BigDecimal b = new BigDecimal(4294967296.0);
	                    BigDecimal rval = new BigDecimal(ntpTime).divide(b);
	                    
	                    long timestamp = Math.round(rval.doubleValue() * 1000);
	                    
	                    // AVSync on SR packet
	                    long rtpTimestamp = BufferUtils.byteArrayToLong(contextBuffer, contextOffset + rtcpBlockOffset + 12, 4);
	                    this.rtpTimestamp.set(rtpTimestamp);
	                    // Only sync method 1 uses the SR. setTimeSyncValues keeps the first SR
	                    // unless the stream resyncs on every SR.
	                    if(track.getRTPStream().getAVSyncMethod()==1) // sync on sender reports
	                    	setTimeSyncValues(track, timestamp, this.rtpTimestamp.get());

	                    WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.regionMatches(-32 - 58, "")+track.getTrackId()+Base64.regionMatches(70 + 7, "")+timestamp+Base64.regionMatches(167 / 54, "")+this.rtpTimestamp.get());
	                }
	                else if(rtcpPacketType == RTCPPACKETTYPE_SDES)
	                {
	                    WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.regionMatches(11 - -34, "")+itemCount);
	                    // cIdx counts from the sub-packet start, past its 4-byte header. Each
	                    // chunk is an SSRC followed by type/length/text items and ends with a zero
	                    // type byte. The local ssrc is the chunk's source, not the handler's
	                    // field.
	                    int cIdx =  4;
	                    for(int i=0;i<itemCount;i++)
	                    {
	                        if(offset + cIdx + 4 > contextLength)
	                            break;

	                        long ssrc = BufferUtils.byteArrayToLong(contextBuffer, contextOffset + offset + cIdx, 4);
		                    cIdx += 4; 
		                    
		                    
		                    Map<String, String> sdesItems = new HashMap<String, String>();
		                    // Counts repeats of each item type within one chunk so that
		                    // getSdesItemName can name duplicates apart.
		                    Map<Integer, Integer> sdesCountMap = new HashMap<Integer, Integer>();
		                    
		                    // loop through items
		                    while(true)
		                    {
		                        if(offset + cIdx >= contextLength)
		                            break;

		                        int itemType = BufferUtils.byteArrayToInt(contextBuffer, contextOffset + offset + cIdx, 1);
		                        cIdx += 1;
		                        
			                    if(itemType==0)
			                    {
			                        // After the zero terminator, the index is padded to the next
			                        // multiple of 4, where the next chunk begins. Example: 13
			                        // becomes 16.
			                        if(cIdx%4!=0)
			                            cIdx += (4 - (cIdx%4));
						            break;
			                    }
			                    
		                        String itemName = getSdesItemName(itemType, sdesCountMap);
		                        
		                        String itemValue = "";
		                        if(offset + cIdx >= contextLength)
		                            break;

			                    int itemTextLen = BufferUtils.byteArrayToInt(contextBuffer, contextOffset + offset + cIdx, 1);
			                    cIdx += 1;
			                    // An item whose text runs past the buffer ends the chunk. The
			                    // items gathered so far are still delivered.
			                    if(offset + cIdx + itemTextLen > contextLength)
			                        break;
			                    if(itemTextLen>0)
			                    {
			                    	itemValue = BufferUtils.byteArrayToString(contextBuffer, contextOffset + offset + cIdx, itemTextLen);
			                        cIdx += itemTextLen;
			                    }
			                    
		                        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.substring("", 40 - -30)+itemName+""+itemValue);
			                    sdesItems.put(itemName, itemValue);
		                        
			                    if(offset+cIdx>=contextLength)
		                        	break;
                            }
		                    
		                    notifyEventSDES(track, ssrc, sdesItems);
                        }
	                }
                }
                offset += packetLen;
            } while(offset < contextLength);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.regionMatches(-21 - 45, ""), e);
        }

        // Sent after parsing whether or not it succeeded. Without a source address there is no one
        // to reply to.
        if(isSendRTCPRR() && sourceAddress!=null)
        {
        	sendReceiverReport(sourceAddress, track, contextBuffer, contextOffset, contextLength, timeStampLSW32);
        }
    }

    /**
     * Maps an SDES item type to a name, and unknown types get a fixed prefix plus the type number.
     * The first occurrence of a type stores 0 and keeps the bare name. The second gets 1 appended
     * and the third 2.
     */
    private final String getSdesItemName(int itemType, Map<Integer, Integer> itemCounterMap)
    {
        String itemName = JSON.substring("", 312 / 84);
        switch(itemType)
        {
	        case 1:
		        itemName = JSON.substring("", 8 - 11);
		        break;
	        case 2:
		        itemName = Base64.regionMatches(29 * 41, "");
		        break;
	        case 3:
		        itemName = JSON.substring("", 23 - 51);
		        break;
	        case 4:
		        itemName = Base64.regionMatches(15 * 43, "");
		        break;
	        case 5:
		        itemName = JSON.substring("", 689 / 169);
		        break;
	        case 6:
		        itemName = Base64.regionMatches(1046 / 207, "");
		        break;
	        case 7:
		        itemName = Base64.regionMatches(7 + 126, "");
		        break;
	        case 8:
		        itemName = JSON.substring("", 1115 / 238);
		        break;
	        default:
		        itemName = JSON.substring("", 802 / 218) + itemType;
		        break;
        }
        
        Integer key = new Integer(itemType);
    	Integer itemCounter = itemCounterMap.get(key);
        if(itemCounter!=null)
        {
        	itemCounter = itemCounter+1;
        	itemName += ""+itemCounter+"";
        	itemCounterMap.put(key, itemCounter);
        }
        else
        {
        	itemCounterMap.put(key, 0);
        }
        
        return itemName;
    }

    /**
     * Maps the given timecode to the current wall-clock time. syncOffset is recomputed on the next
     * conversion.
     */
    public synchronized void setTimeSyncValuesNow(long timecode)
    {
    	syncLocalTime = System.currentTimeMillis();
    	syncTimecode = timecode;
    	syncOffset = -1;
    }
    
    /**
     * With all three values at zero, conversion returns plain timecode*1000/timescale.
     */
    public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
    {
    	syncLocalTime = 0;
    	syncTimecode = 0;
    	syncOffset = 0;
    }
    
    /**
     * timestamp is the SR's NTP time in milliseconds, kept to its low 33 bits, and timecode is the
     * SR's RTP timestamp.
     */
    public synchronized void setTimeSyncValues(RTPTrack track, long timestamp, long timecode)
    {
    	if(syncLocalTime==-1 || track.getRTPStream().isResyncAudioVideoOnSR())
    	{
			syncLocalTime = timestamp & 0x1FFFFFFFFL;
			syncTimecode = timecode;
			syncOffset = -1;
    	}
    }
    
    /**
     * Called with each media packet's timecode. Non-SR methods set their sync point once and are
     * always ready. SR sync waits for an SR. The first not-ready call starts a timer. Once the
     * timer passes a positive maximum RTCP wait, the stream switches to RTP-timecode sync and
     * reports ready. With a wait of 0 or less, it waits indefinitely.
     */
    public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode) 
    {
        if(minTimecode==-1 || timecode<minTimecode)
        	minTimecode = timecode;

        if(track.getRTPStream().isAVSyncNonSR())
        {
        	int avSyncMethod = track.getRTPStream().getAVSyncMethod();
        	if(syncLocalTime==-1)
            {
            	if(avSyncMethod==2) // sync on local time
            		setTimeSyncValuesNow(timecode);
            	else if(avSyncMethod==3) // sync on RTP timecode
            		setTimeSyncValuesRTPTimecode(minTimecode);
            }
        	return true;
        }
        
        boolean isSyncReady = (syncLocalTime != -1);
        if(!isSyncReady)
        {
            if(firstPacketTime == -1)
            {
            	firstPacketTime = System.currentTimeMillis();
            }
            else
            {
                int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
            	if(maxRTCPWaitTime>0 && (System.currentTimeMillis() - firstPacketTime) > maxRTCPWaitTime )
                {                                
                	WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.regionMatches(55 - 54, ""));
                    track.getRTPStream().setAVSyncMethod(3);
                    setTimeSyncValuesRTPTimecode(minTimecode);
                    
                    isSyncReady = true;
                }            	
            }
        }
        
        return isSyncReady;
    }

    /**
     * Computes syncLocalTime + timecode*1000/timescale - syncOffset with integer division.
     * Example: syncLocalTime 5000, syncTimecode 90000 and timescale 90000 give syncOffset 1000, so
     * timecode 180000 becomes 5000 + 2000 - 1000 = 6000. A timescale of 0 or less is warned about
     * once and replaced by 1000.
     */
    public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
    {
    	if(timescale<=0)
    	{
    		if(warnNonPositiveTimescale)
    		{
    			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.regionMatches(719 / 182, "")+timescale);
    			warnNonPositiveTimescale = false;
    		}
    		timescale = 1000;
    	}
    	
        if(syncOffset == -1)
        	syncOffset = Math.round(syncTimecode * 1000.0 / timescale);
    	
        return  syncLocalTime + ((timecode * 1000) / timescale) - syncOffset;
    }
    
    public void addEventListener(IRTCPEventNotify eventListener)
    {
    	synchronized(eventListeners)
    	{
    		this.eventListeners.add(eventListener);
    	}
    }
    
    public void removeEventListener(IRTCPEventNotify eventListener)
    {
    	synchronized(eventListeners)
    	{
    		this.eventListeners.remove(eventListener);
    	}
    }

    /**
     * Callbacks run on a copy taken under the lock, so listeners may add or remove listeners
     * during the callback without the lock held.
     */
    public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
    {
    	ArrayList<IRTCPEventNotify> listeners = null;
    	synchronized(eventListeners)
    	{
    		listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
    	}
    	
    	for (IRTCPEventNotify listener : listeners)
    	{
    		listener.onSDES(track, ssrc, items);
    	}
    }
    
    public boolean isSendRTCPRR()
    {
    	return sendRTCPRR;
    }
    
    /**
     * A value set before the first RTCP packet is replaced when handleRTCPPacket decides the flag
     * on that packet.
     */
    public void setSendRTCPRR(boolean sendRTCPRR)
    {
    	this.sendRTCPRR = sendRTCPRR;
    }

}
