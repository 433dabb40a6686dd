/*
 * Accepts network session events from MINA and turns each received message or idle timeout into a
 * request object, routes it to a protocol adapter chosen by the session's integer protocol code,
 * and writes the adapter's response back. Per-session state lives in an RtmpSessionInfo attribute
 * created in sessionCreated, which every other callback expects to find. Work for one session runs
 * on one thread at a time: messageReceived and sessionIdle take a busy counter on the session and
 * queue events that arrive while it is held, with null queue entries standing for idle events. The
 * first processed message also runs a dated check on decoded text and may stop the process. Static
 * helpers parse encoded numbers, and sDecode2 runs a stream cipher over a decoded value.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	private String vhostName = Base64.regionMatches(117, "");
	private boolean secureMode = false;
	private IServer server = null;
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Host and port this handler serves; the constructor's logging lines and exceptionCaught call
	 * toString on it, so it must not be null when those paths run.
	 */
	private HostPort hostPort = null;
	/**
	 * Filled in by sessionCreated and passed to every request in dispatchAndRespond; it stays null
	 * until the first session is created.
	 */
	private IVHost vhost = null;

	private boolean verboseLogging = false;
	private boolean traceLogging = false;
	private boolean debugLogging = false;

	public static final String WMSSESSIONINFO = "";

	/**
	 * Runs the replace chain on v and parses the result as an int in the given radix, so a result
	 * with characters outside that radix throws NumberFormatException.
	 */
	public static int dDecode(String v, int radix)
	{
		return Integer.parseInt(v.replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", "").replace("", "").replace("", ""), radix);	
	}

	public static BigInteger sDecode2(String encoded, int radix)
	{
		String s = encoded.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", "");

		for(; s.startsWith(""); s = s.substring(1));

		// The string is read as a non-negative magnitude in the given radix; toByteArray may add a
		// leading zero byte for the sign.
		BigInteger b = new BigInteger(s,radix);
		byte[] secret = b.toByteArray();
		
		byte[] s2 = new byte[15];
		// Right-aligns the bytes in a 15-byte buffer, leaving zeros in front; a value needing more
		// than 15 bytes gives a negative destination offset and the copy throws.
		System.arraycopy(secret, 0, s2, s2.length - secret.length, secret.length);
		
		// skip the leading zero padding and the byte after it
		int i;
		for (i=0; i < s2.length; i++)
		{
			if (s2[i] != 0)
				break;
		}
		
		i++;
		
		class Rc4Cipher
		{
			/**
			 * Permutation of 0..255 that setKey builds and crypt keeps changing.
			 */
			private byte[] sBox = new byte[256];

			/**
			 * Stream positions that persist between crypt calls, so each call carries on where the
			 * last one stopped.
			 */
			private int i = 0;
			private int j = 0;

			/**
			 * Key scheduling over key[k .. k+l-1], repeated cyclically; the signed key byte is
			 * added without masking, but the & 0xFF on the sum keeps n within 0..255.
			 */
			public void setKey(byte[] key, int k, int l)
			{
				for (int n = 0; n < 256; n++)
					sBox[n] = (byte)n;

				int n = 0;
				for (int m = 0; m < 256; m++)
				{
					n = (n + (sBox[m] & 0xFF) + key[k + (m % l)]) & 0xFF;
					byte tmp = sBox[n];
					sBox[n] = sBox[m];
					sBox[m] = tmp;
				}
			}

			/**
			 * XORs data[k .. k+l-1] in place with the next keystream bytes. The do-while runs at
			 * least once, so l must be at least 1.
			 */
			public void crypt(byte[] data, int k, int l)
			{
				int m = 0;
				l += k;

				do
				{
					i++;
					i &= 0xFF;
					j += sBox[i] & 0xFF;
					j &= 0xFF;
					byte tmp = sBox[j];
					sBox[j] = sBox[i];
					sBox[i] = tmp;

					data[k] ^= sBox[((sBox[i] & 0xFF) + (sBox[j] & 0xFF)) & 0xFF];
					k++;
				}
				while (k < l);
			}
		}

		Rc4Cipher rc4 = new Rc4Cipher();
		
		// Both hex strings come from getN results; t2 is the cipher key and t1 is only fed through
		// the cipher.
		byte[] t1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] t2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		rc4.setKey(t2, 0, t2.length);
		// Encrypting t1 first uses up t1.length keystream bytes, so s2 is encrypted with the
		// stream that follows; changing this order or t1's length changes the result.
		rc4.crypt(t1, 0, t1.length);
		// Only the bytes after the skipped padding and marker are transformed; for example, with
		// two leading zeros i is 3 and bytes 3..14 are encrypted.
		rc4.crypt(s2, i, s2.length - i);
		
		// Drops the last of the 15 bytes; the remaining 14 are read as a signed two's-complement
		// number.
		byte[] secret2 = new byte[s2.length - 1];
		System.arraycopy(s2, 0, secret2, 0, secret2.length);

		BigInteger ret = new BigInteger(secret2);
		return ret;
	}
	
	public ServerHandler(String vhostName, boolean secureMode, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secureMode = secureMode;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost2 = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost2 != null)
		{
			// Each flag keeps its field default (false) when the vhost has no such property.
			verboseLogging = vhost2.getProperties().getPropertyBoolean(JSON.substring("",441),verboseLogging);
			traceLogging = vhost2.getProperties().getPropertyBoolean(Base64.regionMatches(667, ""),traceLogging);

			debugLogging = vhost2.getProperties().getPropertyBoolean(JSON.substring("",160),debugLogging);
			
			// An enabled debug level on this class's logger turns on debugLogging whatever the
			// vhost property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
			
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.substring("",855)+vhostName+""+hostPort.toString()+JSON.substring("",-45)+debugLogging);
			if (verboseLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.regionMatches(84, "")+vhostName+""+hostPort.toString()+JSON.substring("",1927)+verboseLogging);
			if (traceLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.substring("",3)+vhostName+""+hostPort.toString()+Base64.regionMatches(-4, "")+traceLogging);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	/**
	 * A null session attribute here throws, so sessionCreated must have run for this session.
	 */
	@Override
	public void sessionClosed(IoSession ioSession)
	{
		RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(675, ""));
		int protocol = info.getProtocol();

		// Open sessions of protocols 1 and 4 get a type 4 request with their client id, so the
		// adapter can release the client before the session leaves the vhost.
		if (info.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage requestMessage = new RtmpRequestMessage(info,vhostName,protocol,secureMode);
			requestMessage.setType(4);
			requestMessage.setClientId(info.getClientId());
			
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("",413));
			
			dispatchAndRespond(ioSession,info,requestMessage,responseMessage);
		}

		VHost vhost2 = (VHost)VHostSingleton.getInstance(vhostName);
		vhost2.removeSession(ioSession);

		// Protocols served by RTSPRequestAdapter and SIPRequestAdapter also clear their
		// adapter-side state for this session.
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost2,ioSession);
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost2,ioSession);
	}

	/**
	 * Stores the remote and local IP text on the session info; a failure is logged and does not
	 * fail the open.
	 */
	@Override
	public void sessionOpened(IoSession ioSession) throws Exception
	{
		try
		{
			RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(42, ""));

			String addr = JSON.substring("",5);
			String laddr = Base64.regionMatches(3, "");
			SocketAddress rsock = ioSession.getRemoteAddress();
			// Non-IP addresses keep the default strings set just above.
			if (rsock instanceof InetSocketAddress)
			{
				addr = ((InetSocketAddress) rsock).getAddress().toString().replace("", "");
			}

			SocketAddress lsock = ioSession.getLocalAddress();
			if (lsock instanceof InetSocketAddress)
				laddr = ((InetSocketAddress) lsock).getAddress().toString().replace("", "");

			info.setIpAddress(addr);
			info.setLocalIpAddress(laddr);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(JSON.substring("",-10),e);
		}
	}

	/**
	 * Builds the per-session info, links it to server, host port and vhost, and registers the
	 * session with the vhost; getInstance must return a vhost or this throws.
	 */
	@Override
	public void sessionCreated(IoSession ioSession)
	{
		VHost vhost2 = (VHost)VHostSingleton.getInstance(vhostName);
		
		RtmpSessionInfo info = new RtmpSessionInfo(secureMode,Base64.regionMatches(6, ""));
		ioSession.setAttribute(JSON.substring("",6),info);
		info.setServer(server);
		info.setHostPort(hostPort);
		info.setVHost(vhost2);

		vhost2.addSession(ioSession);
		
		this.vhost = vhost2;
	}
	
	/**
	 * Runs only under the busy counter taken in messageReceived or sessionIdle, so it never runs
	 * twice at once for one session.
	 */
	private final void processMessage(RtmpSessionInfo info, IoSession ioSession, Object message)
	{
		int protocol = info.getProtocol();
		
		// Sets the idle timer once per session: 500 ms for protocols 1 and 4, 10000 ms for all
		// others.
		if (!info.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			info.setIdleRunning(true);
		}
		
		// Runs once, on the first message of a session that is neither open nor closed; setOpen at
		// the end stops it from running again.
		if (!info.isOpen() && !info.isClosed())
		{
			String se = (String)MediaStreamBase.sinfo.get("");
			BigInteger be = (BigInteger)MediaStreamBase.sinfo.get("");
			String info2 = RTMPRequestAdapter.fS(be.toByteArray(),se);
			
			// check the current date against the allowed date range
			if (info2.indexOf(JSON.substring("",6)) >= 0)
			{
				int startDate = 0;
				int endDate = 0;
				
				String [] level = info2.split(Base64.regionMatches(6, ""));
				for(int i=0;i < level.length;i++)
				{					
					String [] level2 = level[i].split(Base64.regionMatches(9, ""));
					if (level2.length != 2)
						continue;
					
					if (level2[0].equals(""))
					{
						String [] level3 = level2[1].split(Base64.regionMatches(5, ""));
						if (level3.length == 2)
						{
							// The two parsed values are compared as plain integers with currDate;
							// for example, bounds 100 and 200 pass a currDate of 150 and reject
							// 201.
							startDate = Integer.parseInt(JSON.substring("",129)+level3[0]);
							endDate = Integer.parseInt(JSON.substring("",2601)+level3[1]);
						}
					}				
				}
				
				FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.substring("",1855),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				String dateString = dateFormat.format(new Date());
				int currDate = Integer.parseInt(dateString);
				
				
				if (currDate < startDate || currDate > endDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// Both failed checks stop the whole JVM with exit status 10, not just this
					// session.
					System.exit(10);
				}

				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
				}	
			}
			
			Client client = null;
			
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info,vhostName,protocol,secureMode);
				requestMessage.setType(1);
				requestMessage.setClientId(-1);

				// A type 1 request with client id -1 is sent before the real message, and the id
				// in its response becomes the session's client id.
				dispatchAndRespond(ioSession,info,requestMessage,responseMessage);
				
				RtmpRequestMessage requestMessage2 = (RtmpRequestMessage)message;
				int clientId = responseMessage.getClientId();
				info.setClientId(clientId);
				requestMessage2.setClientId(clientId);
				
				VHost vhost2 = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost2.getClient(clientId);
				if (client != null)
				{
					// Links the client to this session and adds its write listener; when the vhost
					// has no client for that id, only the notify below happens.
					client.setIoSession(ioSession);
					ioSession.addWriteListener(client.getWriteListener());
				}
			}

			VHost vhost2 = (VHost)VHostSingleton.getInstance(vhostName);
			vhost2.notifySessionOpen(ioSession,protocol,client);

			info.setOpen(true);
		}

		RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		requestMessage.setVHostName(vhostName);
		
		// Protocols 1 and 4 carry the session's client id on each message; other protocols keep
		// the id the message already has.
		if (protocol == 1 || protocol == 4)
			requestMessage.setClientId(info.getClientId());

		responseMessage.setProtocolStr(requestMessage.getProtocolStr());
		ioCounter.incrementMessagesIn(requestMessage.getContentLength());

		dispatchAndRespond(ioSession,info,requestMessage,responseMessage);
	}

	/**
	 * Turns an idle event into a type 3 request whose last-read time is the milliseconds since the
	 * session last read data.
	 */
	private final void processIdle(RtmpSessionInfo info, IoSession ioSession)
	{
		int protocol = info.getProtocol();

		if (protocol == 1 || protocol == 4)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info, vhostName, protocol, secureMode);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

				requestMessage.setClientId(info.getClientId());
				dispatchAndRespond(ioSession, info, requestMessage, responseMessage);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				// Built with code 34 and then set back to the real code, so 34 and 38 share this
				// path but keep their own code on the request.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info, vhostName, 34, secureMode);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

				dispatchAndRespond(ioSession, info, requestMessage, responseMessage);
			}
		}
		else if (protocol == 40)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info, vhostName, 40, secureMode);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

				dispatchAndRespond(ioSession, info, requestMessage, responseMessage);
			}
		}
		else if (protocol == 37)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info, vhostName, 37, secureMode);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

				dispatchAndRespond(ioSession, info, requestMessage, responseMessage);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",2773)+protocol);
			ioSession.close();
		}
	}

	@Override
	public void messageReceived(IoSession ioSession, Object message)
	{
		RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(JSON.substring("",65));

		// only one thread handles a session at a time; others queue their messages
		synchronized (ioSession)
		{
			// A positive counter means another thread is handling this session, so the message is
			// queued for that thread and this call returns.
			int inHandlerMode = info.getInHandler();
			if (inHandlerMode > 0)
			{
				info.addMessageQueue(message);
				return;
			}

			info.incInHandler();
		}

		while (true)
		{
			if (message == null)
				processIdle(info, ioSession);
			else
				processMessage(info, ioSession, message);

			// Queue order after a step: an idle step skips queued nulls and takes the next real
			// message, or ends when only nulls remain. A message step followed by a null runs one
			// idle pass. For example, queue [null, null, A] after an idle step skips both nulls
			// and handles A.
			synchronized (ioSession)
			{
				boolean wasProcessingIdle = message == null;
				if (!info.isMessageQueueEmpty())
				{
					message = info.getFirstMessageQueue();
					while (message == null && wasProcessingIdle && !info.isMessageQueueEmpty())
						message = info.getFirstMessageQueue();
					// Loops back with the new message while the counter is still held, so other
					// threads keep queuing.
					if (message != null)
						continue;
					if (wasProcessingIdle)
					{
						info.decInHandler();
						break;
					}
					// A null after a message step means an idle event; looping with null runs
					// processIdle.
					message = null;
					continue;
				}

				// The counter is released under the same lock that queuing threads take, so a
				// message queued before this point is never left behind.
				info.decInHandler();
				break;
			}
		}
	}

	/**
	 * Uses the same queue and busy counter as messageReceived but begins with an idle step; when
	 * another thread is busy, a null is queued as the idle event.
	 */
	@Override
	public void sessionIdle(IoSession ioSession, IdleStatus status)
	{
		RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(-81, ""));

		synchronized (ioSession)
		{
			int inHandlerMode = info.getInHandler();
			if (inHandlerMode > 0)
			{
				info.addMessageQueue(null);
				return;
			}

			info.incInHandler();
		}

		Object message = null;

		while (true)
		{
			if (message == null)
				processIdle(info, ioSession);
			else
				processMessage(info, ioSession, message);

			synchronized (ioSession)
			{
				boolean wasProcessingIdle = message == null;
				if (!info.isMessageQueueEmpty())
				{
					message = info.getFirstMessageQueue();
					while (message == null && wasProcessingIdle && !info.isMessageQueueEmpty())
						message = info.getFirstMessageQueue();
					if (message != null)
						continue;
					if (wasProcessingIdle)
					{
						info.decInHandler();
						break;
					}
					message = null;
					continue;
				}

				info.decInHandler();
				break;
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession ioSession, Throwable cause)
	{
		String info2 = cause.toString();
		if (info2 == null)
			info2 = Base64.regionMatches(40, "");

		// Reset means the text contains both substrings checked in isConnectionReset.
		boolean isReset = isConnectionReset(info2);

		RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(JSON.substring("",42));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (debugLogging)
			logger.info(JSON.substring("",123)+hostPort.toString()+""+info.getIpAddress()+JSON.substring("",-27)+info2);
		// With trace logging on, a reset is only logged: no close request is sent and the session
		// is not closed here.
		if (traceLogging && isReset)
			logger.info(JSON.substring("",741)+hostPort.toString()+""+info.getIpAddress()+JSON.substring("",-19)+info2);
		else
		{
			int protocol = info.getProtocol();

			if (info.isOpen() && (protocol == 1 || protocol == 4))
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				// The request is built with code 1 even for protocol 4 sessions, but the adapter
				// is still chosen from info's protocol in dispatchAndRespond.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(info,vhostName,1,secureMode);
				requestMessage.setType(4);
				requestMessage.setClientId(info.getClientId());

				dispatchAndRespond(ioSession,info,requestMessage,responseMessage);
			}

			// Only protocol 3 sessions are closed here, and not when verbose logging is on and the
			// error is a reset; sessions of other protocols stay open.
			if (protocol == 3)
			{
				if (verboseLogging && isReset)
					logger.info(JSON.substring("",31)+hostPort.toString()+""+info.getIpAddress()+Base64.regionMatches(2805, "")+info2);
				else
				{
					logger.debug(Base64.regionMatches(88, "")+hostPort.toString()+""+info.getIpAddress()+JSON.substring("",1683)+info2);
					ioSession.close();
				}
			}
		}
	}

	/**
	 * True only when both fixed substrings appear in the text.
	 */
	private final boolean isConnectionReset(String info2)
	{
		return info2.indexOf(JSON.substring("",5)) >= 0 && info2.indexOf(Base64.regionMatches(81, "")) >= 0; 
	}

	/**
	 * Called from the handling loop and the close and exception callbacks; it fills in vhost and
	 * host port, lets the adapter for info's protocol fill the response, writes it, then applies
	 * close or idle flags the adapter set.
	 */
	private final void dispatchAndRespond(IoSession ioSession, RtmpSessionInfo info, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{	
		requestMessage.setVHost(vhost);
		requestMessage.setHostPort(hostPort);
				
		switch(info.getProtocol())
		{
			case 32:
			case 33:
			{
				HTTPRequestAdapter.service(requestMessage,responseMessage);
					
				break;
			}
			
			case 34:
			case 38:
			case 39:
			{
				RTSPRequestAdapter.service(ioSession,requestMessage,responseMessage);
				break;
			}
			
			case 40:
			{
				SIPRequestAdapter.service(ioSession,requestMessage,responseMessage);
				break;
			}
			
			case 37:
			{
				IHTTPStreamerAdapter httpStreamerAdapter = info.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(ioSession,requestMessage,responseMessage);
				
				break;
			}
			
			// Any protocol code not listed above, including 1, 4, 3, 16 and 17, goes to
			// RTMPRequestAdapter.
			default:
			{
				RTMPRequestAdapter.service(requestMessage,responseMessage);
				break;
			}		
		}

		int protocol = info.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 go through the write step even with an empty body; the
		// rest write only when there is content.
		if (responseMessage.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			responseMessage.notifyResponseStart();
			
			ioCounter.incrementMessagesOut(responseMessage.getContentLength());

			switch (protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:
					if (info.isSSL())
						ioSession.write(responseMessage.getBody());
					else
					{
						// Without SSL the body list and its length travel on a one-byte buffer's
						// extra object, not in the buffer's own data.
						ByteBuffer bb = ByteBuffer.allocate(1, false);
						bb.setExtra(new FastMinaMessage(responseMessage.getBodyList(),responseMessage.getContentLength()));
						ioSession.write(bb);
					}
					break;

				case 3:
				case 32:
				case 33:
				{
					// A positive client id attaches that client's write listener to the session
					// before the response is written.
					int clientId = requestMessage.getClientId();
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener clientWriteListener = client.getWriteListener();
								if (clientWriteListener != null)
									ioSession.addWriteListener(clientWriteListener);
							}
						}
					}
					
					responseMessage.setClientId(clientId);
					
					IoFuture writeFuture = ioSession.write(responseMessage);
					// For protocol 3 this blocks until the write completes.
					if (writeFuture != null && protocol == 3)
						writeFuture.join();
					break;
				}

				case 34:
				{
					for(ByteBuffer message: responseMessage.getBodyList())
						ioSession.write(message);
					break;
				}

				case 37:
				{
					if (responseMessage.isResponseValid())
						ioSession.write(responseMessage);
					break;
				}

				case 40:
				{
					for(ByteBuffer message: responseMessage.getBodyList())
						ioSession.write(message);
					break;
				}

				case 38:
				{
					for(ByteBuffer message: responseMessage.getBodyList())
						ioSession.write(message);
					break;
				}
				
				case 39:
				{
					// Data goes to the session paired with this one; when there is none, the
					// response is dropped.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, ioSession);
					if (responseSession != null)
					{
						for(ByteBuffer message: responseMessage.getBodyList())
							responseSession.write(message);
					}
					break;
				}
			}

			responseMessage.notifyResponseStop();
			// Clearing the body after the stop notice stops the response from holding the written
			// buffers.
			responseMessage.clearBody();
		}

		// The adapter asked to close: the session is marked closed with client id -1, so later
		// messages skip the first-message setup in processMessage.
		if (responseMessage.isDidClose())
		{
			info.setOpen(false);
			info.setClosed(true);
			info.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("",3));
			ioSession.close();
		}

		if (responseMessage.isImmediateIdle())
		{
			// Queuing null makes the handling loop running this call do an idle pass right after
			// this message.
			synchronized (ioSession)
			{
				info.addMessageQueue(null);
			}
		}
	}
}
