/*
 * Turns cumulative byte counts and durations, shared through WMSLoggerFactory global log values,
 * into increments since the last log call for the same client or the same client stream. onLog
 * removes the increment values, then for one of two categories reads the running totals, diffs
 * them against the totals stored per key, and publishes the differences as new global values. The
 * first call for a key records a baseline and reports zero. A specific event removes the key, so
 * the next call starts a new baseline.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	/*
	 * FDK's that are created using the update calculations
	 */
	public static final String FD_cs_bytes_inc					= "";
	public static final String FD_sc_bytes_inc					= "";
	public static final String FD_cs_stream_bytes_inc			= "";
	public static final String FD_sc_stream_bytes_inc			= "";
	public static final String FD_x_duration_inc				= "";
	
	/**
	 * Holds a client's last reported totals; each setter stores the new total and returns its
	 * growth.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setCSBytes(long csBytes)
		{
			// Example: stored 1000, new 1500 gives 500; a later total of 1200 gives -300, which is
			// clamped to 0 and stored as the new baseline.
			long updated = csBytes-this.csBytes;
			this.csBytes = csBytes;
			if (updated < 0)
				updated = 0;
			return updated;
		}

		public long setSCBytes(long scBytes)
		{
			long updated = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (updated < 0)
				updated = 0;
			return updated;
		}

		public double setDuration(double duration)
		{
			double updated = duration-this.duration;
			this.duration = duration;
			if (updated < 0)
				updated = 0;
			// Rounded to three decimals: 12.3456 - 10.0 = 2.3456, times 1000 is 2345.6, rounded to
			// 2346, so 2.346.
			return (double)java.lang.Math.round((updated*1000.0))/1000.0;
		}
	}

	/**
	 * Same diffing as ClientLogInfo, kept per stream.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long csBytes)
		{
			long updated = csBytes-this.csBytes;
			this.csBytes = csBytes;
			if (updated < 0)
				updated = 0;
			return updated;
		}

		public long setStreamSCBytes(long scBytes)
		{
			long updated = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (updated < 0)
				updated = 0;
			return updated;
		}

		public double setDuration(double duration)
		{
			double updated = duration-this.duration;
			this.duration = duration;
			if (updated < 0)
				updated = 0;
			return (double)java.lang.Math.round((updated*1000.0))/1000.0;
		}
	}

	/**
	 * Keyed by client IP and id, plus the stream source for streams; an entry lives until its
	 * closing event arrives.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	@Override
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int flags, String message2)
	{
		// Any exception, such as a ClassCastException, or a NullPointerException when an expected
		// value is absent and unboxed, is caught and ignored, leaving the increment values removed
		// for this call.
		try
		{
			// These five removals run first so a call that neither branch handles does not carry
			// increments left from an earlier call.
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1362 / 198));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 45 * 47));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(15 - -16, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1362 / 230));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-25 - 52, ""));
			if (category.equals(Base64.regionMatches(662 / 114, "")))
			{
				String clientIP = (String)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(-39 - 26, ""));
				// There is no fallback here: a missing client id throws and the catch below ends
				// the call.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(42 + 120, ""))).toString();
				String clientMapKey = clientIP + "" + clientId;
				
				long csBytes = (long)((Long)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 14 - -63)));
				long scBytes = (long)((Long)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 13 * 37)));
				double duration = (double)((Double)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 70 + 99)));

				ClientLogInfo clientLogInfo = clientLogInfos.get(clientMapKey);
				// The first sighting stores the current totals as the baseline and reports zero
				// increments.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfos.put(clientMapKey, clientLogInfo);
					csBytes = 0;
					scBytes = 0;
					duration = 0;
				}
				else
				{
					csBytes = clientLogInfo.setCSBytes(csBytes);
					scBytes = clientLogInfo.setSCBytes(scBytes);
					duration = clientLogInfo.setDuration(duration);
				}
				
				// Publishes the increments as global values so later formatting of the same call
				// can read them.
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(635 / 126, ""), new Long(csBytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 63 * 3), new Long(scBytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -49 - -8), new Double(duration));
				
				// On one specific event the entry is removed, so a reused key starts again from a
				// new baseline.
				if (event.equals(Base64.regionMatches(35 + 92, "")))
					clientLogInfos.remove(clientMapKey);
			}
			else if (category.equals(JSON.substring("", 51 * 29)))
			{
				// Unlike the client branch, a missing IP, id or stream falls back to a fixed value
				// so the key can still be built.
				String clientIP = (String)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 23 * 47));
				if (clientIP == null)
					clientIP = Base64.regionMatches(1357 / 200, "");
		
				String clientId = Base64.regionMatches(1160 / 178, "");
				if (WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(8 + 45, "")) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(705 / 119, ""))).toString();
				String streamSrc = JSON.substring("", 98 - 87);
				if (stream != null)
					streamSrc = stream.getSrc() + "";
				// Including the stream source tracks each stream of one client separately.
				String clientMapKey = clientIP + "" + clientId + "" + streamSrc;
				// The three totals must be present; a missing one throws on unboxing and the call
				// is abandoned.
				long streamCSBytes = (long)((Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(768 / 201, "")));
				long streamSCBytes = (long)((Long)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", -25 - 60)));
				double duration = (double)((Double)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", -97 + 120)));
				
				StreamLogInfo streamLogInfo = streamLogInfos.get(clientMapKey);
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(streamCSBytes, streamSCBytes, duration);
					streamLogInfos.put(clientMapKey, streamLogInfo);
					streamCSBytes = 0;
					streamSCBytes = 0;
					duration = 0;
				}
				else
				{
					streamCSBytes = streamLogInfo.setStreamCSBytes(streamCSBytes);
					streamSCBytes = streamLogInfo.setStreamSCBytes(streamSCBytes);
					duration = streamLogInfo.setDuration(duration);
				}
				
				// Same publishing and clamping as the client branch, using the stream counters.
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 41 + 17), new Long(streamCSBytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -35 - 6), new Long(streamSCBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(57 - -47, ""), new Double(duration));
				
				// The closing event drops the stream entry in the same way the client entry is
				// dropped.
				if (event.equals(JSON.substring("", 59 * 51)))
					streamLogInfos.remove(clientMapKey);
			}
		}
		catch (Exception e)
		{
		}
	}


}
