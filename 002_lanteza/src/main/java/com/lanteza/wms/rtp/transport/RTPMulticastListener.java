/*
 * Runs a multicast group connection on a thread: bind() stores the settings, then run() on the
 * started thread opens the socket, joins the group, opens a session with the handler and loops
 * until a stop is requested. In receive mode each datagram is wrapped and passed through the
 * UDPRunner to the handler, with queued outgoing datagrams sent between receives; in send-only
 * mode (mode 2) the thread waits on the queue and sends. Other threads enqueue with write() and
 * stop the loop with unbind(), whose flag is checked only after a receive, timeout, error or wait.
 * Flags are guarded by this object's monitor, the queue by its own.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * True from construction, so isRunning() reports true even before start(); run() sets it false
	 * when no socket could be opened or when it sees a stop request.
	 */
	private boolean running = true;
	/**
	 * Set by unbind(); the loops copy its negation into running after each receive, timeout, error
	 * or wait, and exit once it is true.
	 */
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	
	private String groupAddress = null;
	private int port = 0;
	
	/**
	 * Atomic because the getters are called from other threads while run() updates the counts;
	 * sentPackets counts send attempts, including ones that throw.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();

	/**
	 * Applied to the socket only in openSocket(), so a change takes effect only if made before the
	 * thread starts.
	 */
	private int timeToLive = 63;

	/**
	 * Filled by write() and drained by flushSendQueue(); every access synchronizes on the list
	 * itself, and notify() wakes the send-only loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	
	/**
	 * Gets the executor in bind() and, in run(), each received buffer together with the handler.
	 */
	private UDPRunner runner = new UDPRunner();

	// 2 = send only, anything else = receive
	private int mode = 1;
	private InetAddress groupInetAddress = null;
	/**
	 * Optional outgoing interface from setInterfaceAddress(); openSocket() applies it with
	 * setInterface() before joining.
	 */
	private InetAddress interfaceAddress = null;
	
	private String loggingContextStr = "";
	
	/**
	 * One queued datagram; destination is stored, but flushSendQueue() sends every message to the
	 * group address and port.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	public RTPMulticastListener()
	{
		super();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	/*
	 * unbind()
	 * 
	 * Leaves the multicast group and asks the listener to stop
	 */
	
	public synchronized void unbind()
	{
		// stopRequested is set in finally, so a failed leaveGroup still stops the loop; the socket
		// is closed by run() after the loop exits, which in receive mode can take up to the socket
		// timeout, or until the next datagram when that timeout is 0.
		try
		{
			if(socket != null)
			{
				InetAddress inetAddress = InetAddress.getByName(groupAddress);
				socket.leaveGroup(inetAddress);
			}
			
			long _receivedPackets = receivedPackets.get();
			long _sentPackets = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(-54 - 33, "") + loggingContextStr + JSON.substring("", 35 - 63) + groupAddress + "" + port + JSON.substring("", -62 - 23) + _sentPackets + JSON.substring("", 15 * 55) + _receivedPackets);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(8 + 115, ""), e);
		}
		finally
		{
			stopRequested = true;
		}
	}

	/*
	 * getTimeToLive()
	 * 
	 * Returns the time to live setting for messages sent to the multicast group.
	 */
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	/*
	 * setTimeToLive(ttl)
	 * 
	 * Sets the time to live setting for messages sent to the multicast group.
	 * Note this must be set before the listener is started.
	 */
	
	public void setTimeToLive(int ttl)
	{
		timeToLive = ttl;
	}
	
	/*
	 * bind(config, executor, handler, groupAddress, port, mode)
	 * 
	 * Sets up the multicast listener.  It must be called before calling run();
	 */
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String groupAddress, int port, int mode)
	{
		// Only stores values and hands the executor to the runner; nothing touches the network
		// until run() calls openSocket().
		try
		{
			this.config = config;
			this.handler = handler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.mode = mode;
			runner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(1155 / 182, ""), e);
		}
	}
	
	/*
	 * openSocket()
	 * 
	 * Setup the socket and join the multicast group.
	 */
	
	private final void openSocket()
	{
		try
		{
			// Any failure below, including a socket still null after every creation attempt, lands
			// in the outer catch and is logged; run() then sees either no socket or a socket that
			// has not joined the group.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(-21 - -45, "") + loggingContextStr + JSON.substring("", 13 + 100) + groupAddress + "" + port);

			groupInetAddress = InetAddress.getByName(groupAddress);

			// Each creation attempt swallows its exception and leaves socket null so the next
			// fallback can try.
			socket = null;
			// Send-only mode uses an unbound socket on an ephemeral port, which still joins the
			// group below.
			if(mode == 2)
			{
				if(socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				// When configured, first tries binding to the group address and port, falling back
				// to the wildcard address on the same port.
				if(config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						InetSocketAddress specificAddressAndPort = new InetSocketAddress(groupInetAddress, port);
						socket = new MulticastSocket(specificAddressAndPort);
					}
					catch(Exception e)
					{
					}
				}
				
				if(socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception e)
					{
					}
				}					
			}
				
			// A null socket here throws NullPointerException, which the outer catch logs.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			// Uses whatever timeToLive held when the thread started, 63 unless changed.
			socket.setTimeToLive(timeToLive);
			
			if(interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(25 * 9, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String interfaceAddressStr = config.getMulticastInterfaceAddress();
			// With a configured interface address the join is made on the matching
			// NetworkInterface; getByInetAddress returns null when no interface owns that address,
			// and inf.toString() then throws into the outer catch, so the group is not joined.
			if(interfaceAddressStr != null)
			{
				NetworkInterface inf = NetworkInterface.getByInetAddress(InetAddress.getByName(interfaceAddressStr));
				InetSocketAddress mcastaddr = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.substring("", 8 + 107) + mcastaddr.toString() + "" + inf.toString());
				socket.joinGroup(mcastaddr, inf);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.substring("", -18 - 20) + groupInetAddress.toString());
				// Without one, the system chooses the interface for the join.
				socket.joinGroup(groupInetAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(47 * 17, ""), e);
		}
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		// Callable from any thread; the array is queued by reference, so the caller must leave it
		// unchanged until it is sent. Messages still queued after run() exits are never sent.
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}
	}

	/**
	 * Moves the queue contents into a local list under the lock and sends outside it, so write()
	 * is not blocked by socket I/O; a failed send is dropped after sentPackets was already
	 * incremented, so three queued messages of which one fails still raise the count by three.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> safeSendQueue = null;
		
		synchronized(sendQueue)
		{
			if(sendQueue.size() > 0)
			{
				safeSendQueue = new ArrayList<SendMessage>();
				safeSendQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if(safeSendQueue == null)
			return;
		
		for(SendMessage sendMessage : safeSendQueue)
		{
			try
			{
				sentPackets.incrementAndGet();
				
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupInetAddress, port);
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		// openSocket() runs here, after bind(), because it reads config, groupAddress, port, mode,
		// timeToLive and interfaceAddress.
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		
		// The session is opened, and later closed, even when the socket could not be created.
		handler.sessionOpened(session);

		if(socket == null)
		{
			synchronized(this)
			{
				running = false;
			}
		}
		else
		{
			if(mode == 2)
			{
				// Waits up to one second for write() to notify, so a stop request is seen within
				// about a second even with an empty queue.
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							if(sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch(Exception e)
					{
						// Reached on an interrupt; if no stop is requested the queue is still
						// flushed below.
						synchronized(this)
						{
							running = !stopRequested;
							if(!running)
								break;
						}
					}
					
					flushSendQueue();
	
					synchronized(this)
					{
						running = !stopRequested;
						if(!running)
							break;
					}
				}
			}
			else
			{
				// One array of this size per receive; DatagramSocket discards the bytes of a
				// larger datagram beyond it.
				int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
						// A new array each time, because ByteBuffer.wrap shares it with
						// recvBuffer, which the runner may still hold after this iteration.
						byte rawBytes[] = new byte[datagramMaximumPacketSize];
						DatagramPacket packet = new DatagramPacket(rawBytes, rawBytes.length);
						socket.receive(packet);
						
						int dataLength = packet.getLength();
						// Zero-length datagrams are neither dispatched nor counted.
						if(dataLength > 0)
						{
							ByteBuffer recvBuffer = ByteBuffer.wrap(rawBytes,0,dataLength);
	
							SocketAddress remoteAddress = packet.getSocketAddress();
							runner.handleMessage(remoteAddress, handler, recvBuffer);
	
							long _receivedPackets = receivedPackets.incrementAndGet();
							// Only the first datagram for this group is logged.
							if(_receivedPackets == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.substring("", 625 / 131) + groupAddress + "" + port);
						}
						
						// Sends go out only after a receive or a timeout, so with a 1000 ms
						// timeout and no incoming traffic a queued message waits up to one second.
						flushSendQueue();

						synchronized(this)
						{
							running = !stopRequested;
							if(!running)
								break;
						}
					}
					catch(SocketTimeoutException e)
					{
						flushSendQueue();
						
						synchronized(this)
						{
							running = !stopRequested;
							if(!running)
								break;
						}
					}
					catch(Exception e)
					{
						// Other receive errors skip the flush and only check for a stop; otherwise
						// the loop keeps receiving.
						synchronized(this)
						{
							running = !stopRequested;
							if(!running)
								break;
						}
					}
				}
			}
		}

		try
		{
			// session is never null here, so sessionClosed always pairs with the earlier
			// sessionOpened.
			if(session!=null)
				handler.sessionClosed(session);
			session = null;
			
			// Only this thread closes the socket, after the loop, so it is never closed while this
			// thread is receiving or sending on it.
			if(socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.regionMatches(61 * 47, "")); 
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	/**
	 * Read by openSocket(), so it must be set before start().
	 */
	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	/**
	 * Prefix for this listener's log lines; set before start() so the open message carries it.
	 */
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
