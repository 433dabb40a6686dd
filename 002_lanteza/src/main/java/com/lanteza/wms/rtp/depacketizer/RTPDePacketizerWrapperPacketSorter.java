/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped depacketizer,
 * while RTCP, startup, shutdown and receiver-report calls go straight through. handleRTPPacket
 * adds each packet to an arrival-ordered list and a sequence-keyed map under a shared lock. A
 * daemon PacketSender thread started by handleRTPPacket wakes every flushTime, releases packets
 * held at least bufferTime in ascending sequence order, and then calls the depacketizer outside
 * the lock. Gaps in the released sequence are kept as lost numbers for maxLostWaitTime, and
 * packets that later arrive with those numbers are dropped. setDePacketizer must come first, and
 * setProperties must come before init for its overrides to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferTime=DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime=DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Stays -1 until init sets it to three times bufferTime or a configured value; it is the
	 * milliseconds a lost sequence number keeps blocking late arrivals.
	 */
	private int maxLostWaitTime=-1;
	/**
	 * Caps one gap's entries; the do-while records up to maxLostPackets + 1 numbers.
	 */
	private int maxLostPackets=30;
	private boolean logPacketLoss=DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;

	private String streamId = "";
	/**
	 * While true, each RTP packet retries reading the stream name, and only then is a missing
	 * packetSender created.
	 */
	private boolean needsStreamInfo = true;
	private PacketSender packetSender = null;

	/**
	 * Guards the four collections below, which are shared by the receiving thread and the
	 * PacketSender thread.
	 */
	private Object lock = new Object();
	/**
	 * Oldest arrival first; its head decides whether anything has been buffered long enough to
	 * release.
	 */
	private LinkedList<SortedRTPPacket> arrivalQueue = new LinkedList<SortedRTPPacket>();
	/**
	 * The same packets keyed by sequence number, so release takes the smallest key.
	 */
	private SortedMap<Integer,SortedRTPPacket> packetsBySequence = new TreeMap<Integer,SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	/**
	 * Lost entries in detection order, which lets expiry stop at the first unexpired one; the map
	 * gives lookup by number.
	 */
	private SortedMap<Integer,LostPacket> lostBySequence = new TreeMap<Integer,LostPacket>();

	private boolean showInterleavedWarning = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}
	
	/**
	 * The wrapped depacketizer gets the properties first; the merged copy is what init reads this
	 * wrapper's settings from.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext parent, RTPDePacketizerItem item)
	{
		dePacketizer.init(parent, item);
		
		// load properties specific to this wrapper class
		bufferTime = properties.getPropertyInt(JSON.substring("", 11 * 63), bufferTime);
		flushTime = properties.getPropertyInt(Base64.regionMatches(18 - 40, ""), flushTime);
		logPacketLoss = properties.getPropertyBoolean(Base64.regionMatches(55 * 53, ""),logPacketLoss);

		// The default derives from bufferTime before its own override is read, e.g. the default
		// 500 gives 1500.
		maxLostWaitTime = bufferTime * 3;

		maxLostWaitTime = properties.getPropertyInt(JSON.substring("", 61 + 118),maxLostWaitTime);
		maxLostPackets = properties.getPropertyInt(Base64.regionMatches(15 + 26, ""), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-1 - 46, "")+bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.substring("", 528 / 121)+flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-60 - 30, "")+logPacketLoss);
	}
	
	public void startup(RTPTrack track)
	{
		// pass the startup event on to the real depacketizer
		dePacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		// pass the shutdown event on to the real depacketizer
		dePacketizer.shutdown(track);
		
		// Only sets a flag; the thread exits at its next check, up to one flush period later.
		if (packetSender != null)
			packetSender.quit();
		
		packetSender = null;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// directly dispatch the RTCP packet on to the real depacketizer
		dePacketizer.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// Taken before any locking and used as the packet's arrival time for the buffering delay.
		long curTime = System.currentTimeMillis();

		// data starting with 0x47 (MPEG-TS sync byte) is passed on unsorted
		if (data[offset] == 71)
		{
			dePacketizer.handleRTPPacket(remoteAddress, track, data, offset, length);
			if (showInterleavedWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("", 86 + 15)+streamId+""+track.getTrackId()+JSON.substring("", 957 / 221));
				showInterleavedWarning = false;
			}
			return;
		}
		
		// if needed, update the stream details
		if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					// streamId appears only in log messages.
					streamId = appInstance.getContextStr()+""+stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			
		    if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(JSON.substring("", 576 / 103));
				packetSender.start();
			}
		}

		// get the packet sequence number

		SortedRTPPacket packet = new SortedRTPPacket();
		// The sequence number comes from the two bytes at offset+2, the RTP header field, and lies
		// in 0..65535.
		int seqId = BufferUtils.byteArrayToInt(data, offset+2, 2);
		packet.sequenceNumber = seqId;
		packet.remoteAddress = remoteAddress;
		packet.track = track;
		packet.data = data;
		packet.offset = offset;
		packet.length = length;
		packet.arrivalTime = curTime;

		Integer seqIdInt = new Integer(seqId);
	
		synchronized(lock)
		{
			// A number already declared lost is consumed here and the packet is dropped, e.g. lost
			// 12 arriving late is discarded; a second copy of 12 would then be accepted.
			if (lostBySequence.remove(seqIdInt) == null)
			{
				// packet not in the lost queue
				arrivalQueue.add(packet);
				packetsBySequence.put(seqIdInt,packet);
			}
		}
	}
	
	/**
	 * data is the caller's array reference, not a copy.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber=0;
		SocketAddress remoteAddress=null;
		RTPTrack track = null;
		byte[] data=null;
		int offset=0;
		int length=0;
		long arrivalTime=0;		
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		// used for logging packet issues
		private int lastSequenceNumber=-1;

		/**
		 * Synchronizes on the thread object, the same monitor run uses to read the flag.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			List<String> messages = new ArrayList<String>();
			List<SortedRTPPacket> packets = new ArrayList<SortedRTPPacket>();
			
			while (true)
			{
				try
				{
					long curTime = System.currentTimeMillis();
				
					// A packet can be released only if its arrival time is at or before this
					// cutoff; a lost entry expires the same way with its own cutoff.
					long bufferTimeTest = curTime - bufferTime;
					long lostBufferTimeTest = curTime - maxLostWaitTime;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> allPacketsBySequence;
						
						// A live tailMap view starting at the expected number; an empty view means
						// the remaining packets have wrapped past 65535, so the whole map is used.
						if (lastSequenceNumber < 0)
							allPacketsBySequence = packetsBySequence;
						else
						{
							allPacketsBySequence = packetsBySequence.tailMap(new Integer(lastSequenceNumber));
							if (allPacketsBySequence.size() <= 0)	// handle wrap around point
								allPacketsBySequence = packetsBySequence;
						}
						
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								LostPacket earliestLostPacket = lostQueue.peek();
								// Entries are appended with the loop's current time, so the queue
								// is time-ordered and expiry can stop at the first unexpired
								// entry.
								if (earliestLostPacket.lostTime > lostBufferTimeTest)	// check to see if expired
									break;
								
								LostPacket lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
						
						while (arrivalQueue.size() > 0)
						{
							SortedRTPPacket earliestPacket = arrivalQueue.peek();
							if (earliestPacket.arrivalTime > bufferTimeTest)	// wait till buffered enough
								break;
							
							// Stops if the view is empty even when arrivalQueue is not.
							if (allPacketsBySequence.size() <= 0)
								break;

							// get the packet with the smallest sequence number

							SortedRTPPacket packet = allPacketsBySequence.remove(allPacketsBySequence.firstKey());
							arrivalQueue.remove(packet);
		
							// collect the packets that are processed the same thread as this loop
							packets.add(packet);
							
							// The first released packet sets the baseline, and no gap is checked.
							if (lastSequenceNumber < 0)
								lastSequenceNumber = packet.sequenceNumber;
							else if (lastSequenceNumber != packet.sequenceNumber)
							{
								if (logPacketLoss)
									messages.add(Base64.regionMatches(53 * 49, "")+streamId+""+packet.track.getTrackId()+Base64.regionMatches(13 * 3, "")+lastSequenceNumber+Base64.regionMatches(25 * 39, "")+packet.sequenceNumber);
								
								// Records every number from the expected one up to just before the
								// released one, e.g. expected 10 and released 13 mark 10, 11 and
								// 12 lost.
								int sequenceNumber = lastSequenceNumber;
								int tries = 0;
								
								// log the range of lost sequence numbers
								do
								{
									LostPacket lostPacket = new LostPacket(sequenceNumber,curTime);
									lostBySequence.put(new Integer(sequenceNumber),lostPacket);
									lostQueue.add(lostPacket);
									
									sequenceNumber = (sequenceNumber + 1) % 65536;	// loop around to beginning
									tries++;
									
								} while ((sequenceNumber != packet.sequenceNumber) && (tries <= maxLostPackets));
								
							}

							// After 65535 the expected number becomes 0, and the view is reset to
							// start at 0, which covers the whole map.
							lastSequenceNumber = (packet.sequenceNumber + 1) % 65536;
							if (lastSequenceNumber == 0)	// sequence numbers wrapped around
								allPacketsBySequence = packetsBySequence.tailMap(new Integer(lastSequenceNumber));
						}
					}
					
					// perform operations outside of the lock
					
					if (packets.size() > 0)
					{
						Iterator<SortedRTPPacket> iterator = packets.iterator();
						while (iterator.hasNext())
						{
							SortedRTPPacket packet = iterator.next();
							iterator.remove();
							dePacketizer.handleRTPPacket(packet.remoteAddress, packet.track, packet.data, packet.offset, packet.length);
						}
						
						packets.clear();
					}
					
					// log the messages
					
					if (messages.size() > 0)
					{
						Iterator<String> iterator = messages.iterator();
						while (iterator.hasNext())
						{
							String message = iterator.next();
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						}
						
						messages.clear();
					}
					
					// The flag is checked both before and after the sleep so quit takes effect
					// without an extra flush cycle.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					Thread.sleep(flushTime);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 369 / 65)+streamId+Base64.regionMatches(-22 - -45, ""),e);
				}
			}
		}
	}

	class LostPacket
	{
		int sequenceNumber=0;
		/**
		 * The sender loop's time when the gap was found, not any packet's arrival time.
		 */
		long lostTime=0;
		
		public LostPacket(int sequenceNumber,long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
}
