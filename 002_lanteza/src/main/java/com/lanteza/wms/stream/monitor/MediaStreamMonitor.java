/*
 * Tracks the health of one media stream by polling the stream's list of play packets and reducing
 * what it sees to one integer state code. A caller binds a stream with init or setStream, then
 * calls monitor() again and again. Each call looks only at packets whose sequence numbers are
 * newer than the last one seen. It checks timecode jumps per packet type and audio/video drift,
 * applies start and idle timeouts, and stores the outcome in healthState. The packet scan, the
 * state decision and every getter and setter run under one lock object, which getLock exposes, and
 * reset() puts everything back to the not-started state.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Holds the thresholds, the running timestamps and the counters for a single stream between calls
 * to monitor(), so one instance must not be shared across streams.
 */
public class MediaStreamMonitor
{
	/**
	 * Set to true by init when this class's logger has debug enabled; while true, each monitor()
	 * pass writes a one-line summary of its counters.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health codes written to healthState; healthStateToName maps each one to a label, and any
	 * other value gets a default label.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;	// optional - not enabled by default
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;			// optional - not enabled by default
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;	// optional - not enabled by default
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;			// optional - not enabled by default

	/**
	 * Guards the scan in monitor() and every getter and setter below; callers can take it through
	 * getLock to read several values as one consistent set.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * Starts at NOTSTARTED and moves to HEALTHY only from NOTSTARTED; once a fault code is stored
	 * it stays until a later pass finds another fault or reset() runs.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the newest packet already checked, or -1 when none has been, in which
	 * case the next pass checks the whole list.
	 */
	protected long lastSeq = -1;
	/**
	 * Timecodes of the last video, audio and data packet seen; -1 means that type has not yet
	 * appeared since the last clear.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock times, from System.currentTimeMillis, of the monitor() pass that last saw each
	 * packet type; the per-type idle timeouts are measured from these.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found new packets; the stream-idle timeout is measured
	 * from it.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first monitor() pass after construction or reset, used for every
	 * start-up timeout; lastMonitorTC holds the previous pass, for the debug delta.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of tolerance breaches; they count up whether or not the matching enable flag
	 * is on, and only reset() zeroes them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Any timeout set to zero or below is skipped entirely, because each check also requires the
	 * value to be greater than zero.
	 */
	protected int streamMonitorStreamStartTimeout = 20000; 	// milliseconds
	protected int streamMonitorStreamTimeout = 12000;         // milliseconds
	
	protected int streamMonitorVideoStartTimeout = 0; 	// milliseconds - disabled by default
	protected int streamMonitorVideoTimeout = 0;         // milliseconds - disabled by default
	
	protected int streamMonitorAudioStartTimeout = 0; 	// milliseconds - disabled by default
	protected int streamMonitorAudioTimeout = 0;         // milliseconds - disabled by default

	/**
	 * Each enable flag only decides whether a breach can change the health state; the breach is
	 * still detected and counted while the flag is false.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	/**
	 * A packet breaches when its timecode minus the previous one of the same type is above the
	 * positive limit or below the negative limit; 0 to 3000 and -500 to 0 pass.
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000;	// milliseconds
	protected int streamMonitorVideoTCNegTolerance = -500;	// milliseconds

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;	// milliseconds
	protected int streamMonitorAudioTCNegTolerance = -500;	// milliseconds
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;	// milliseconds
	protected int streamMonitorDataTCNegTolerance = -500;	// milliseconds
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;		// milliseconds
	
	/**
	 * Binds the stream without taking the lock and decides once whether debug summaries are
	 * logged; debugLog is never turned back off here.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Handing out the internal lock lets other code join the same critical section as monitor()
	 * and the accessors.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * After this, monitor() skips the packet scan, and describeStream falls back to its fixed
	 * label.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Forgets the last sequence number and all per-type timecodes and times, so the next scan
	 * treats every packet as the first of its type; start-up time and counters are kept.
	 */
	private final void clearLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs before taking the lock, then restores the not-started state, both monitor clocks and
	 * all counters, so start-up timeouts count again from the next monitor() call.
	 */
	public void reset()
	{
        WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.substring("^qq\u007fvKmh~}pSp.(6,6k4\";,>\u0010", -9 - -60)+describeStream()+"]");

        synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			clearLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;

			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Gives log lines a context string for the stream, or a fixed label when no stream is bound.
	 */
	private final String describeStream()
	{
		return stream == null ? Base64.regionMatches(-52 - -62, "\u007fegcax~") : stream.getContextStr();
	}
	
	/**
	 * One polling step, which must be called repeatedly; every decision compares the current
	 * wall-clock time with times saved by earlier calls, and any exception is logged rather than
	 * thrown.
	 */
	public void monitor()
	{
		// deltatc stays 0 on the first pass, since lastMonitorTC is still -1 then, and is used
		// only in the debug summary.
		long rtms = System.currentTimeMillis();
		long deltatc = 0;
		if (lastMonitorTC > 0)
			deltatc = rtms - lastMonitorTC;
		
		lastMonitorTC = rtms;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = rtms;

		// -1 means no fault found on this pass; the checks below run only while it is still
		// negative, so earlier checks take priority.
		int newHealthState = -1;
		
		long seqstart = -1;
		long seqend	= -1;
		
		try
		{
			boolean hasPlayPackets = false;
			boolean hasNewPackets = false;

			boolean videoTCOutOfPosTolerance = false;
			boolean videoTCOutOfNegTolerance = false;
			boolean audioTCOutOfPosTolerance = false;
			boolean audioTCOutOfNegTolerance = false;			
			boolean dataTCOutOfPosTolerance = false;
			boolean dataTCOutOfNegTolerance = false;			
			boolean avSyncOutOfTolerance = false;			

			int packetCount = 0;
			int videoCount = 0;
			int audioCount = 0;
			int dataCount = 0;
			
			long audioTCDiff = 0;
			long videoTCDiff = 0;
			long dataTCDiff = 0;
			
			// The packet scan, state update and debug log all happen under the lock, so a setter
			// cannot change a threshold partway through a pass.
			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = this.stream.getPlayPackets();
					if (playPackets != null)
					{
						int playPacketSize = playPackets.size();
						
						if (playPacketSize > 0)
						{
							hasPlayPackets=true;
						
							// The newest packet sits at the end of the list, and its sequence
							// number shows how many entries are new since lastSeq.
							AMFPacket playPacket = playPackets.get(playPacketSize-1);
							
							// Example: 5 packets in the list, the newest with seq 104, and lastSeq
							// 101; that gives 5 - (104 - 101) = 2, so the loop starts at index 2,
							// the packet after 101.
							int skipPackets = lastSeq < 0 ? 0 : (int)(playPacketSize - (playPacket.getSeq() - lastSeq)); 
							
							// A negative skip or a newest seq below lastSeq means the list no
							// longer lines up with what was seen, so the whole list is checked and
							// stale timecodes are dropped to avoid false jumps.
							if (skipPackets < 0 || playPacket.getSeq() < lastSeq)
							{
								skipPackets = 0;
								
								// new localSeq is less then the oldSeq
								// so the packet list has reset; evaluate all remaining packets
								
								// clear last timestamps
								clearLastTimestamps();
							}
							
							// Walks the new packets oldest first, so each packet is compared with
							// the one just before it of the same type.
							for(int i=skipPackets;i<playPacketSize;i++)
							{						
								playPacket = playPackets.get(i);
								
								lastSeq = playPacket.getSeq();
								packetCount++;

								int packetType = playPacket.getType();
								
								long tcms = playPacket.getAbsTimecode();

								// seqstart and seqend record the range checked on this pass, for
								// the debug summary only.
								if (seqstart < 0)
									seqstart = lastSeq;
								
								seqend= lastSeq;

								switch(packetType)
								{
								// Example with the default limits: previous video timecode 10000
								// and new one 13500 gives 3500, above 3000, so a positive breach;
								// 9400 gives -600, below -500, so a negative one.
								case 9: // video
									if (lastVideoTC >= 0)
									{
										if (tcms - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											videoTCOutOfPosTolerance=true;
											videoTCDiff = tcms - lastVideoTC;
											videoOutOfToleranceCount++;
										} 
										else if (tcms - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											videoTCOutOfNegTolerance=true;
											videoTCDiff = tcms - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}
									// The timecode is stored even after a breach, so a single jump
									// is counted once and the next packet is measured from the new
									// value.
									lastVideoTC = tcms;
									lastVideoRT = rtms;
									videoCount++;
									break;
								case 8: // audio
									if (lastAudioTC >= 0)
									{
										if (tcms - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											audioTCOutOfPosTolerance=true;
											audioTCDiff = tcms - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if (tcms - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											audioTCOutOfNegTolerance=true;
											audioTCDiff = tcms - lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}
									lastAudioTC = tcms;
									lastAudioRT  = rtms;
									audioCount++;
									break;
								// Types 15 and 18 share one data timecode history; packets of any
								// other type count toward packetCount but get no timecode check.
								case 15: // data
								case 18:
									if (lastDataTC >= 0)
									{
										if (tcms - lastDataTC > streamMonitorDataTCPosTolerance)
										{
											dataTCOutOfPosTolerance=true;
											dataTCDiff = tcms - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if (tcms - lastDataTC < streamMonitorDataTCNegTolerance)
										{
											dataTCOutOfNegTolerance=true;
											dataTCDiff = tcms - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}
									lastDataTC = tcms;
									lastDataRT  = rtms;
									dataCount++;
									break;
								}					
								
								// Drift is checked only once both audio and video have been seen
								// and only on audio or video packets; for example, video at 5000
								// and audio at 3000 differ by 2000, above the 1500 default.
								if (lastVideoTC>=0 && lastAudioTC >=0 && (packetType == 8 || packetType == 9))
								{
									if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfTolerance=true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
							
							// When the newest packet was already checked, the loop starts at the
							// end of the list, packetCount stays 0, and the pass counts as having
							// no new packets.
							hasNewPackets = packetCount > 0;
						}
					}
				}

				// The stream counts as started as soon as the list holds any packet; until then
				// only the start-up timeout, measured from firstMonitorTC, can set a state.
				if (!isStreamStarted)
				{
					if (hasPlayPackets)
					{	
						isStreamStarted = true;
					}
					else if ((rtms - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				// Stream-level checks come first; a stream timeout stops the per-type checks on
				// this pass.
				if (isStreamStarted && newHealthState < 0)
				{
				
					// Example: new packets last seen at time T and a 12000 ms timeout; a pass at T
					// + 12001 with nothing new reports a stream timeout.
					if (hasNewPackets)
					{
						lastNewPacketsRT = rtms;
					}
					else if ((rtms - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}
				
					if (newHealthState < 0)
					{
						// if there have never been video packets check last video startup time
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (rtms - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							if (videoCount <= 0 && streamMonitorVideoTimeout > 0 && (rtms - lastVideoRT) > streamMonitorVideoTimeout)
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						if (newHealthState < 0)
						{
							// if there have never been audio packets check last audio startup time
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (rtms - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioCount <= 0 && streamMonitorAudioTimeout > 0 && (rtms - lastAudioRT) > streamMonitorAudioTimeout)
							{
								newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							// The tolerance checks below do not stop at the first match; each
							// enabled one that fired overwrites the last, so A/V sync outranks
							// data, data outranks audio, and audio outranks video.
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									// Within one type a negative jump wins over a positive one
									// when both happened on this pass.
									if (videoTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// A pass with no fault leaves a stored fault code in place; only the first clean
				// pass after start changes NOTSTARTED to HEALTHY.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED  && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				// The summary reports the time since the previous pass, the sequence range
				// checked, packet counts by type, and for each tolerance its running count, enable
				// flag and last jump.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.regionMatches(63 * 59, "HccahY\u007f~hob]~|z`zd9uvtrhrlD")+describeStream() + Base64.regionMatches(838 / 157, "X<"));
					sb.append(JSON.substring("(`dh6", 62 - 22) + deltatc);
					sb.append(JSON.substring("4gwy\u007f| ", -31 - -51) + seqstart + "-" + seqend + ":" + lastSeq);
					sb.append(Base64.regionMatches(496 / 91, "%usi}o1")+healthState);
					sb.append(Base64.regionMatches(568 / 112, "%r(i&|$h7")+packetCount + "/" + audioCount + "/" + videoCount + "/"+ dataCount);
					sb.append(Base64.regionMatches(19 * 15, "=\u007fKom8")+audioOutOfToleranceCount + ":" + streamMonitorAudioTCToleranceEnable + ":" + audioTCDiff);
					sb.append(JSON.substring("3bAy{\"", -53 - 24) + videoOutOfToleranceCount + ":" + streamMonitorVideoTCToleranceEnable + ":" + videoTCDiff);
					sb.append(Base64.regionMatches(1351 / 207, "&c\\ff1") + dataOutOfToleranceCount + ":" + streamMonitorDataTCToleranceEnable + ":" + dataTCDiff);
					sb.append(JSON.substring("!qWki<", 35 * 11) + avSyncOutOfToleranceCount + ":" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			// The error is logged and the pass ends; the state stays as it was before the pass.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.regionMatches(-31 - -26, "\u0016997>SupfehKhf`~d~#c`~xf|f5"), e);
		}
	}

	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * Static and lock-free, so it can label a code read earlier through getHealthState.
	 */
	public static String healthStateToName(int state)
	{
		String name = Base64.regionMatches(97 - 73, "mwqusjp");
		
		switch(state)
		{
			case MONITORSTATE_HEALTHY:
				name = JSON.substring("fjq}f{m", 52 - 38);
				break;
			case MONITORSTATE_NOTSTARTED:
				name = JSON.substring("jjr'{}kyxhj", 538 / 118);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = JSON.substring("wqtbid*xxl|{ea2g}xsxmm", 891 / 201);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				name = JSON.substring("oilz!,b7-(#(==", 38 - -22);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = JSON.substring("i)%',d*33h&,k\"()o$>>6&484=", 37 * 19);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = Base64.regionMatches(41 * 17, "os\u007fyr>p55b,\"e6(;i>$ (<.>27");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = JSON.substring("bqaoh(f\u007f\u007f,bh/~tu3`zzrjxtxy", 277 / 73);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = Base64.regionMatches(810 / 187, "epbng)e~x-ai0a}`4ay{}k{u\u007fx");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = Base64.regionMatches(352 / 107, "geqg'g|~+ck.auv2g{yseywy~");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = JSON.substring("omyo/\u007fdf3{s6gwj:osq{maoaf", 117 - 106);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = JSON.substring("zjngq#a-60e)!h=%')?/!34", 50 - -9);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = JSON.substring("\u007fcoib.|dp`gae6cqt\u007ftii", 18 + 119);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				name = JSON.substring("{gku~2g}xsxmm", 46 - 33);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = Base64.regionMatches(27 + 55, "3&0<9w+-;)((.\u007f4(/&+02");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				name = JSON.substring("<+;in\"wmhch}}", -61 - -58);
				break;
		}
		return name;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * Setters take the lock, so a new value applies from the next monitor() pass, never partway
	 * through one.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first monitor() pass after construction or reset.
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}
	
	/**
	 * Unlike init, this swaps the stream under the lock and leaves debugLog and the saved
	 * timestamps unchanged.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}

}
