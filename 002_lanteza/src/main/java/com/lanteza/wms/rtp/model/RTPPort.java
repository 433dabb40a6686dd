/*
 * Represents one UDP endpoint of an RTP track, with an inbound and an outbound address and port.
 * bind opens it through the UDP transport of the track's stream, and incoming datagrams arrive in
 * handleMessage, which forwards them to the registered handler. Outgoing data goes through the
 * transport session delivered to sessionOpened, and the first send decides once whether output is
 * interleaved or sent over UDP. setTrack must be called before bind, getUDPTransport or
 * sendResponse, since all three dereference the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;

	private String inAddress  = Base64.regionMatches(61 * 21, "");
	private String outAddress = Base64.regionMatches(23 - -6, "");

	private int inPort = -1;
	private int outPort = -1;
	
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Applied to the transport only inside bind, so a change must precede bind to take effect.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means undecided, 1 means interleaved delivery where UDP writes are skipped, and -1 means
	 * UDP delivery; it is decided on the first send that has a session and never reset.
	 */
	private int interleaveState = 0;
	/**
	 * Overwritten from the stream on each bind, so a value set earlier through the setter does not
	 * survive bind.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inAddress, int inPort, String outAddress, int outPort, boolean multicast)
	{
		this.inAddress = inAddress;
		this.inPort = inPort;
		this.outAddress = outAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// Multicast flags are computed once from the constructor addresses; the multicast argument
		// separately chooses which UDP transport getUDPTransport returns.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}
	
	// host 
	public String getInIpAddress()
	{
		return inAddress;
	}
	
	public String getOutIpAddress()
	{
		return outAddress;
	}
	
	// port
	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int socketType)
	{
		try
		{
			// Rebinding releases the previous binding first so the port never holds two addresses.
			if (boundAddress != null)
			{
				unbind();
			}

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = this.track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(this.ttl);
			
			InetAddress bindKey = null;
			try
			{
				IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					// An unresolvable interface address is logged as a warning and bindKey stays
					// null, so binding still proceeds.
					String multicastAddress = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(10 - 21, ""),null);
					if (multicastAddress != null)
					{
						bindKey = InetAddress.getByName(multicastAddress);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.regionMatches(10 - 20, ""), e);
			}
			
			udpTransport.setMulticastInterfaceAddress(bindKey);

			RTPUDPDatagramConfig datagramConfig = null;
			// Socket type 1 takes the vhost's incoming datagram settings; every other value takes
			// the outgoing ones.
			if (socketType == 1)
			{
				datagramConfig = vhost.getRTPDatagramConfigIncoming();					
			}
			else
			{
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();					
			}
			
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
			{
				this.blockUDPOut = rtpStream.isBlockUDPOut();
			}
			
			boundAddress = udpTransport.bind(datagramConfig, this, this.inAddress, this.inPort, this.outAddress, this.outPort, socketType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.substring("", 38 + 1), e);
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				getUDPTransport().unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.substring("", 74 - 38), e);
		}
		finally
		{
			// Cleared even when unbinding fails, so the next bind does not try to release the same
			// address again.
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] buf, int i, int j)
	{
		try
		{
			if (this.outgoingConnection != null)
			{
				this.outgoingConnection.sendMessage(buf, i, j);
			}
		}
		catch(Exception ex)
		{
			
		}
	}

	public void sendResponse(byte[] buf)
	{
		sendResponse(buf, 0, buf.length, null);
	}

	public void sendResponse(byte[] buf, int i, int j)
	{
		sendResponse(buf, i, j, null);
	}
	
	public void sendResponse(byte[] buf, int i, int j, SocketAddress defSocketAddress)
	{
		synchronized (this)
		{
			// Without an open session the data is dropped with only a debug log.
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.substring("", 357 / 87));
			}
			else
			{
				if (interleaveState >= 0)
				{
					// interleaved delivery: nothing is written over UDP
					if (interleaveState != 0)
						return;

					// initialize
					RTPStream rtpStream = this.track.getRTPStream();
					// Play mode with forced interleaving switches to state 1 and drops this and
					// all later UDP writes; otherwise the port settles on UDP, logging once when
					// output is blocked.
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						interleaveState = 1;
						return;
					}
					interleaveState = -1;
					if (blockUDPOut)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches(31 * 45, ""));
					}
				}
				try
				{
					// Once the state is -1 this reduces to !blockUDPOut, so a blocked port drops
					// every UDP write.
					if (!blockUDPOut || interleaveState >= 0)
					{
						transportSession.write(buf, i, j, defSocketAddress);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.substring("", 20 + 64), e);
				}
			}
		}
	}
	
	@Override
	public synchronized void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
		
		if (track == null)
			return;
			
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		int managedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
		int managedDeliveryCount = stream.getUDPManagedDeliveryCount();
		
		// Managed delivery is configured only when delay and count are both positive, the session
		// is Mina-based and the stream has an application instance; the two values are stored as
		// attributes on the underlying Mina session.
		if (managedDeliveryDelay > 0)
		{
			if (managedDeliveryCount > 0)
			{
				if (transportSession instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(
								Base64.regionMatches(19 * 23, "")+
								appInstance.getContextStr()+""+stream.getStreamName()+
								JSON.substring("", 15 * 63)+managedDeliveryCount+
								JSON.substring("", 461 / 69)+managedDeliveryDelay
								);
						RTPUDPTransportMinaSession session = (RTPUDPTransportMinaSession) transportSession;
						
						session.session.setAttribute(Base64.regionMatches(61 - -7, ""), new Integer(managedDeliveryDelay));
						session.session.setAttribute(JSON.substring("", 22 + 100), new Integer(managedDeliveryCount));
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession transportSession)
	{
		// Subsequent sendResponse calls drop their data until another session opens.
		this.transportSession = null;
	}
	
	@Override
	public void handleMessage(SocketAddress rcvaddress, Object o)
	{
		try
		{
			ByteBuffer pkt = (ByteBuffer) o;
			if (handler != null)
			{
				// Passes the buffer's backing array from offset 0 up to the buffer's limit; a
				// missing handler silently discards the datagram.
				byte[] buffer = pkt.array();
				handler.handleMessage(rcvaddress, buffer, 0, pkt.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.regionMatches(377 / 118, ""), e);
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return this.ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return this.addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
