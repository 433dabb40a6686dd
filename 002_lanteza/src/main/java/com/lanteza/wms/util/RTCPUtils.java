/*
 * Builds RTCP sender report packets by filling a copy of a template and converts Java millisecond
 * times to 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
	public final static byte[] SR_PACKET = {};
	
	public static byte[] createSenderReport(RTPTrack rtpTrack,long ntpTime,long TS,long packetCount,long octetCount)
	{
		byte[] ret = null;
		try
		{
			// Fields are written at fixed offsets into the copy: SSRC at 4, NTP time at 8 (8
			// bytes), RTP timestamp at 16, packet count at 20 and octet count at 24, which spans
			// 28 bytes; on an exception the error is logged and ret is returned as it stands.
			ret=new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, ret, 0, ret.length);
			int pos=4;
			
			long SSRC=rtpTrack.getSSRC();
			
			BufferUtils.longToByteArray(SSRC, ret, pos, 4);										// SSRC 
	
			pos=pos+4;
			
			BufferUtils.longToByteArray(ntpTime, ret, pos, 8);
			pos=pos+8;
			BufferUtils.longToByteArray(TS, ret, pos, 4);
			pos=pos+4;
			BufferUtils.longToByteArray(packetCount, ret, pos, 4);
			pos=pos+4;
			BufferUtils.longToByteArray(octetCount, ret, pos, 4);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.regionMatches(1459/234,""),e);
		}
		
		return(ret);
	}
	
	// converts milliseconds since the Java epoch to a 64-bit NTP timestamp (seconds << 32 | fraction)
	public static long toNtpTime(long timeInMillis)
	{
		long baseTime;
		long seconds;
		long fractoin;
		int msb;

		// Times before msb0baseTime are counted from msb1baseTime and get the top seconds bit set;
		// later times are counted from msb0baseTime with that bit clear, so both ranges fit the
		// 32-bit seconds field.
		msb = (timeInMillis < msb0baseTime) ? 1 : 0;

		if (msb != 0) 
			baseTime = timeInMillis - msb1baseTime; 
		else
			baseTime = timeInMillis - msb0baseTime;

		seconds = baseTime / 1000;
		// Scales the millisecond remainder to a 32-bit fraction, e.g. 500 ms gives 500 *
		// 0x100000000 / 1000 = 0x80000000.
		fractoin = ((baseTime % 1000) * 0x100000000L) / 1000;

		if (msb != 0) 
			seconds |= 0x80000000L; 

		return (seconds<<32) | fractoin;
	}

}
