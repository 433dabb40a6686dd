/*
 * Wraps another depacketizer and forwards every call to it. It randomly withholds a share of the
 * RTP and RTCP packets to simulate network loss. setDePacketizer must be called before anything
 * else, because every other method uses the wrapped instance. Loss rate and stats interval are
 * read from the properties in init, so setProperties has to come first for them to take effect.
 * Received and dropped counts grow for the life of the instance and are logged at intervals.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Local merged copy of the properties; init reads the loss rate and stats interval from it.
	 */
	private WMSProperties properties = new WMSProperties();
	private Random random = null;
	/**
	 * A percentage: 0 drops nothing and 100 drops every packet.
	 */
	private double lossRate = 0.0;
	
	private boolean needsStreamName = true;
	private String streamName = "";
	private long packetsReceived=0;
	private long packetsDropped=0;
	private long lastStatsTime=-1;
	/**
	 * Milliseconds between stats lines; zero or less turns stats logging off.
	 */
	private int statsIntervalMs=10000;
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		// Seeded from the clock, so the drop pattern differs on each run.
		this.random = new Random(System.currentTimeMillis());
	}
	
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem item)
	{
		this.dePacketizer.init(rtpContext,  item);
		lossRate = this.properties.getPropertyDouble(Base64.regionMatches(19 * 19, ""), lossRate);
		statsIntervalMs = this.properties.getPropertyInt(JSON.substring("", 27 * 53), statsIntervalMs);
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.regionMatches(429 / 107, "") + lossRate);
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return this.dePacketizer.canHandle(rtpTrack);
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		this.dePacketizer.startup(rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		this.dePacketizer.shutdown(rtpTrack);
	}
	
	/**
	 * Retried on every packet until both the stream and its application instance exist. After that
	 * the name is fixed.
	 */
	private final void updateStreamName(RTPTrack rtpTrack)
	{
		if (needsStreamName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream!=null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance!=null)
				{
					this.streamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamName=false;
				}
			}
		}
	}
	
	/**
	 * The first call only stamps the time. Later calls log once more than the interval has passed.
	 * Example: 37 dropped of 1200 received gives 308.33, truncated to 308, then divided to 3.08.
	 * packetsReceived is already incremented, so it is never zero here.
	 */
	private final void logStats()
	{
		long now = System.currentTimeMillis();
		if (statsIntervalMs>0 && (lastStatsTime<0 || now-lastStatsTime>statsIntervalMs)){
			boolean lastTimeValid = (lastStatsTime>=0);
			lastStatsTime = now;
			if (lastTimeValid)
			{
				// drop percentage truncated to two decimals
				double percent = (long)(packetsDropped * 10000.0 / packetsReceived) / 100.0;
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(
						Base64.regionMatches(5 * 5, "") + streamName + Base64.regionMatches(105 + 117, "") + packetsReceived + "" + packetsDropped + Base64.regionMatches(-62 - 28, "") + percent + "");
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] rtpData, int rtpOffset, int rtpLength)
	{
		updateStreamName(rtpTrack);
		packetsReceived++;
		// rand falls in 0 to 9999. With lossRate 2.5 the threshold is 250, so about 2.5% of
		// packets are dropped. The int cast limits the rate to steps of 0.01 percent.
		int rand = random.nextInt(10000);
		if (rand>= ((int)(lossRate*100)))
		{
			this.dePacketizer.handleRTPPacket(socketAddress, rtpTrack, rtpData, rtpOffset, rtpLength);
		}
		else 
		{
			packetsDropped++;
		}
		logStats();
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte rtcpData[], int rtcpOffset, int rtcpLength)
	{
		updateStreamName(rtpTrack);
		// RTCP packets share the same counters and loss rate as RTP packets.
		packetsReceived++;
		int rand = random.nextInt(10000);
		if (rand >= ((int) (lossRate * 100)))
		{
			this.dePacketizer.handleRTCPPacket(socketAddress, rtpTrack, rtcpData, rtcpOffset, rtcpLength);
		}
		else
		{
			packetsDropped++;
		}
		logStats();
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

}
