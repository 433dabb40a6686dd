/*
 * Runs a background thread that joins a multicast group and receives announcement datagrams. It
 * parses each datagram's header and text payload into an RTPSAPEvent and passes it to the
 * IRTPSAPEvent callback, if one is set. The socket settings are read once, when run starts, so the
 * setters must be called before start(). quit() only sets a flag, which the loop checks under the
 * object lock at the top of each pass, and the socket timeout limits how long a blocked receive
 * can delay that check. When the loop ends, running becomes false, and the socket leaves the group
 * and closes.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true even before the thread is started, and becomes false only when the loop in run
	 * exits.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private int port = 9875;
	private String address = Base64.regionMatches(24, "");
	/**
	 * Receive timeout in milliseconds; it is how long quit can wait before the loop notices the
	 * stop flag.
	 */
	private int timeout = 100;
	/**
	 * Used both as the socket receive buffer size and as the length of the datagram array, so
	 * longer datagrams are cut to this many bytes.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent listener = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		stopRequested = true;
	}

	/**
	 * On any failure it logs the error and returns null, which makes run stop on its first pass.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			socket = new MulticastSocket(port);
            socket.setSoTimeout(timeout);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setReuseAddress(reuseAddress);
            socket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.substring("",45), e);
			socket = null;
		}
		return socket;
	}

	/**
	 * Accepts null. The address field is resolved again here, so it must still name the group that
	 * was joined.
	 */
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.substring("",275), e);
		}
	}

	@Override
	public void run()
	{
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.substring("",875/126) + address + "" + port);
		
        MulticastSocket socket = openSocket();
        byte[] buf = new byte[receiveBufferSize];
        // One packet object and one buffer are reused for every receive.
        DatagramPacket dgPacket = new DatagramPacket(buf, buf.length);

        while(true)
		{
			synchronized (this)
			{
				// Checked under the same lock as quit, so a stop requested from another thread is
				// seen here.
				if (stopRequested || socket == null)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				socket.receive(dgPacket);
				if (dgPacket.getLength() > 0)
				{
					buf = dgPacket.getData();
					int bufLen = dgPacket.getLength();
					
					// Eight bytes cover the fixed header with a 4-byte IPv4 source: flags, auth
					// length, a 2-byte hash and the source.
					if (bufLen > 8)
					{
						RTPSAPEvent sapEvent = new RTPSAPEvent();
						
						int off = 0;
						// In the first byte, the top three bits give the version, and bits 4, 2, 1
						// and 0 give the address type, delete, encrypt and compress. For example,
						// 0x20 gives version 1, IPv4 and no flags.
						sapEvent.version = (buf[off] >> 5) & 0x07;
						sapEvent.isIPV6 = ((buf[off] >> 4) & 0x01) == 1;
						sapEvent.isDelete = ((buf[off] >> 2) & 0x01) == 1;
						sapEvent.isEncrypt = ((buf[off] >> 1) & 0x01) == 1;
						sapEvent.isCompress = (buf[off] & 0x01) == 1;
						off += 1;
						// The auth length byte is used directly as a byte count for the copy
						// below.
						int authDataLen = BufferUtils.byteArrayToInt(buf, off, 1);
						off += 1;
						sapEvent.hashId = BufferUtils.byteArrayToInt(buf, off, 2);
						off += 2;
						sapEvent.srcAddress = new byte[(sapEvent.isIPV6) ? 16 : 4];
						System.arraycopy(buf, off, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
						off += sapEvent.srcAddress.length;
						sapEvent.authData = null;
						if (authDataLen > 0)
						{
							sapEvent.authData = new byte[authDataLen];
							System.arraycopy(buf, off, sapEvent.authData, 0, sapEvent.authData.length);
							off += sapEvent.authData.length;
						}
						
						// This default type stays unless the payload has a non-empty text before
						// its first zero byte.
						sapEvent.payloadType = JSON.substring("",1127);
						sapEvent.payload = "";
						// Encrypted announcements are still delivered, with the default type and
						// an empty payload.
						if (!sapEvent.isEncrypt)
						{
							if ((bufLen - off) > 0)
							{
								byte[] payloadDataBuf = buf;
								int payloadDataStart = off;
								// payloadDataLen is an end index, not a length, so each size below
								// is computed as end minus start.
								int payloadDataLen = bufLen;
								
								if (sapEvent.isCompress)
								{
									// The output is capped at five times the compressed size, and
									// a failed inflate leaves uncompressedLen at 0.
									byte[] uncompressedBuf = new byte[5 * (payloadDataLen - payloadDataStart)];
									int uncompressedLen = 0;
									try
									{
										Inflater decompresser = new Inflater();
										decompresser.setInput(payloadDataBuf, payloadDataStart, payloadDataLen - payloadDataStart);
										uncompressedLen = decompresser.inflate(uncompressedBuf);
										decompresser.end();
									}
									catch (Exception e)
									{
									}
									
									// If nothing was inflated, the buffer is dropped, so the event
									// keeps its default type and empty payload.
									if (uncompressedLen > 0)
									{
										payloadDataBuf = uncompressedBuf;
										payloadDataStart = 0;
										payloadDataLen = uncompressedLen;
									}
									else
										payloadDataBuf = null;
								}
								if (payloadDataBuf != null)
								{
									int payloadDataSize = payloadDataLen - payloadDataStart;
									// Bytes before the first zero become payloadType and bytes
									// after it become the payload. For example, a 15-character
									// type followed by a zero gives a payload starting at index
									// 16. With no zero byte, the whole data becomes the payload,
									// and with a zero at index 0, only that byte is skipped.
									for(int i=0; i<payloadDataSize; i++)
									{
										if (payloadDataBuf[payloadDataStart + i] == 0)
										{
											if (i > 0)
											{
												try
												{
													// Decoding errors are ignored and the default type
													// is kept.
													sapEvent.payloadType = new String(payloadDataBuf, payloadDataStart, i, Base64.regionMatches(4, ""));
												}
												catch (Exception e)
												{
												}
											}
											payloadDataStart = payloadDataStart + i + 1;
											break;
										}
									}
									if (payloadDataStart < payloadDataLen)
									{
										try
										{
											sapEvent.payload = new String(payloadDataBuf, payloadDataStart, payloadDataLen - payloadDataStart, Base64.regionMatches(20,""));
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
						
						// The callback runs on this thread, so a slow handler delays the next
						// receive.
						if (listener != null)
							listener.onRTPSAPEvent(sapEvent);
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				// Errors other than the timeout are logged and the loop keeps going, so an error
				// that persists is logged on every pass.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches(3, ""), e);
			}			
		}
		
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.substring("",697));
		closeSocket(socket);
	}

	public int getPort()
	{
		return port;
	}
	/**
	 * Port, timeout, buffer size, reuse and address take effect only when run next opens the
	 * socket.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}
	public int getTimeout()
	{
		return timeout;
	}
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	public boolean isReuseAddress()
	{
		return reuseAddress;
	}
	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}
	public String getAddress()
	{
		return address;
	}
	public void setAddress(String address)
	{
		this.address = address;
	}
	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}
	/**
	 * The listener is read for each parsed packet without a lock.
	 */
	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}

	
}
