/*
 * Routes one incoming RTMP-family request message to the right client of a virtual host and builds
 * the reply in the response message's output stream. service is the entry point. Type 5 requests
 * go to the FCS adapter, and a client id of -1 creates a new client. For any other id, work runs
 * under the client's request lock: it queues out-of-order RTMPT requests by sequence number, steps
 * data requests through the handshake states 0 to 3, handles idle and close requests, and then
 * writes out pending function and stream output. readRequestBody joins bytes the client kept from
 * earlier requests with the new body, and validateConnection pings persistent connections and
 * flags failed ones for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Every member is static; per-connection state (handshake state, leftover bytes, pending RTMPT
 * requests, response index) lives on the Client objects passed in.
 */
public class RTMPRequestAdapter
{
	/**
	 * One-byte replies for RTMPT idle responses, indexed by the client's response index; any index
	 * at or past the table's length is answered with 33 instead.
	 */
	static final byte[] responseTable = new byte[] {
	};

	// decodes a base 36 string and XORs it against the key
	static public String fN(String encoded)
	{
		String result = "";
		byte[] key = {};

		// BigInteger.toByteArray returns big-endian two's-complement bytes, so the parsed value is
		// a positive base-36 number turned into raw bytes.
		byte[] raw = (new BigInteger(encoded, 36)).toByteArray();
		// Every byte after index 0 is kept and the first byte of the array is skipped, so an array
		// of length 1 leaves nothing to transform.
		byte[] decoded = new byte[raw.length - 1];
		System.arraycopy(raw, 1, decoded, 0, decoded.length);
		// Two independent starting points into the key: one from the data length plus 5 (a 10-byte
		// result starts at 15), one from the key byte at length modulo key length, masked to
		// 0..255.
		int firstOffset = decoded.length + 5;
		int secondOffset = key[decoded.length % key.length] & 255;

		for (int i = 0; i < decoded.length; ++i)
		{
			// Each byte is XORed with two key bytes from sliding positions; the offsets depend
			// only on length and key, so running the same XORs again on the output restores the
			// input bytes.
			decoded[i] ^= key[(firstOffset + i) % key.length];
			decoded[i] ^= key[(secondOffset + i) % key.length];
		}

		// The String is built with the platform default charset.
		result = new String(decoded);
		return result;
	}

	// returns the sixth field of the reply text, or null if there is none
	public static String sBaggage(String sReplyText)
	{
		// String.split treats the pattern as a regular expression and drops trailing empty
		// strings, so an empty sixth field at the end of the text is reported as null.
		String[] sSplit = sReplyText.split(Base64.regionMatches(9 + 9, ""));
		String sBolt = null;

		if (sSplit.length > 5)
		{
			sBolt = sSplit[5];
		}
		return sBolt;
	}

	public static String sDescramble2(String input, int initVal)
	{
		String sDestroyed = "";
		String sBabe = "";
		// The character at index 11 is a key character, turned into a number with initVal and used
		// to pick the position table; input shorter than 25 characters makes the substring calls
		// throw.
		String sKey = input.substring(11,12);
		int iKey = ServerHandler.dDecode(sKey, initVal);
		int[] s2generate = ModuleConnect.getS2(iKey);
				
		// Joins indexes 0 to 10, 12 to 20 and 22 to 24 into 23 characters, leaving out the
		// characters at indexes 11 and 21.
		sDestroyed = input.substring(0,11);
		sDestroyed += input.substring(12, 21);
		sDestroyed += input.substring(22, 25);
		
		// The table must hold at least 23 entries, each from 0 to 22; for example s2generate[0] =
		// 5 moves character 0 of the joined text to index 5, and any index no entry targets keeps
		// its joined-text character.
		int iOffset = sDestroyed.length();
		sBabe = sDestroyed;
        for (int i = 0; i < iOffset; i++)
        {
        	// move character i of the joined input to the position given by the table
        	int dFrelled = s2generate[i];
        	sBabe = sBabe.substring(0,dFrelled) + sDestroyed.substring(i, (i+1)) + sBabe.substring(dFrelled + 1, iOffset);
        }
        
        return sBabe;
	}

	/**
	 * Joins the first five parts of the split input.
	 */
	public static String sUnpretty(String input)
	{
		String sDestroyed = "";
		// Evaluates to 1, the argument for the separator lookup below.
		int iOffset = (-36 - -37);
		String[] sSplit = input.split(JSON.substring("", iOffset));
		// Separators are dropped and at most the first five parts are kept, so parts a, b, c, d,
		// e, f give "abcde"; input with fewer parts is joined whole.
		for (int i = 0; (i < sSplit.length && i < 5); i++)
		{
			sDestroyed += sSplit[i];
		}
		return sDestroyed;
	}
	
	public static String fS(byte[] serverBytes, String encoded)
	{
			 // Passes both arguments straight to Server.fS and returns its result unchanged.
			 return com.lanteza.wms.server.Server.fS(serverBytes, encoded);
	}
	
	static long lastCheckedSequence = -1;

	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeBase = System.currentTimeMillis();

		int idx = 0;

		try
		{
			// type 5 requests are handled by the FCS adapter
			int reqType = request.getType();
			if (reqType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			int clientId = request.getClientId();

			String vhostName = request.getVHostName();

			// An unknown virtual host name ends the request with nothing written to the response.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				return;

			Client client = null;
			if (clientId == -1)
			{
				// new connection
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.substring("", -59 - 47));
				}

				// An id of -1 marks a request that belongs to no client yet; passing true asks the
				// host to create one.
				client = (Client) vhost.getClient(-1, true);

				clientId = client.getClientId();

				response.setClientId(clientId);

				// For protocol 3 the new client id is sent back as a text line, and the next
				// expected sequence is set to this request's sequence plus 1, so the ordering
				// logic below starts from there.
				int protocol = request.getProtocol();

				// RTMPT
				if (protocol == 3)
				{
					// return the client id as the response body
					String response2 = clientId + "\n";
					client.incrementTotalOutBytes(response2.length());
					response.getOutputStream().write(response2.getBytes());

					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}

				client.setProtocol(protocol);
				client.setSSL(request.isSSL());

				client.setServerHostPort(request.getSessionInfo().getHostPort());
			}
			else
			{

				// get the current connection
				client = (Client) vhost.getClient(clientId);

				// A request for an unknown client id is dropped with no reply.
				if (client == null)
					return;

				// The lock serialises all requests of one client, so leftover bytes, the
				// pending-request map and the handshake state are only changed by one thread at a
				// time.
				synchronized (client.getRequestLock())
				{
					client.touch();

					client.setThreadContext();

					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					// The logger is kept only when debug is on, so the later null checks skip
					// message building otherwise.
					if (!logger.isDebugEnabled())
						logger = null;

					if (client.getLastRequestType() != reqType)
					{
						// A change of request type restarts the response index, so idle replies
						// begin again from the start of responseTable.
						client.resetResponseIndex();
					}
					client.setLastRequestType(reqType);

					int contentLength = request.getContentLength();
					int contentOffset = request.getHeaderLength();
					ByteBuffer contentBuffer = request.getBody();

					// RTMPT requests may arrive out of order
					if (request.getProtocol() == 3)
					{
						// Protocol 3 requests carry a sequence number and are processed strictly
						// in that order.
						long sequence = request.getSequence();
						Long sequenceObj = new Long(sequence);

						long clientSequence = client.getRequestRTMPTSequence();
						Map pendingMap = client.getRequestPending();

						// In-order request with nothing queued: only the expected sequence
						// advances and the body is handled as received.
						if (pendingMap.size() <= 0 && sequence == clientSequence)
						{
							// normal case
							client.setRequestRTMPTSequence(sequence + 1);
						}
						else if (pendingMap.size() > 200) // too many pending requests
						{
							// With more than 200 queued the request is only logged; it is not
							// queued and goes on to the switch with its own type and body.
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.substring("", 28 - -58) + client.getClientId() + JSON.substring("", 417 / 110) + pendingMap.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.substring("", 85 + 25) + client.getClientId() + JSON.substring("", 1123 / 252) + pendingMap.size() + JSON.substring("", 301 / 57) + sequence + "" + client.getRequestRTMPTSequence());

							// Hold this request until all requests before it have arrived,
							// then merge the pending requests in order

							RequestRTMPTHolder holder = new RequestRTMPTHolder();
							holder.sequence = sequence;
							holder.reqType = reqType;

							if (reqType == 2)
							{
								// keep a copy of the data for later use
								holder.buffer = new byte[contentLength];

								// Only data requests (type 2) keep bytes; they are copied out
								// because the buffer is released right after, and other types keep
								// only sequence and type.
								contentBuffer.position(contentOffset);
								contentBuffer.get(holder.buffer, 0, contentLength);

								contentBuffer.release();
							}
							contentBuffer = null;
							contentOffset = 0;
							contentLength = 0;

							// treat this request as idle unless the pending data is merged below
							reqType = 3;

							pendingMap.put(sequenceObj, holder);

							// When the expected request arrives, the run of consecutive sequences
							// starting at it is drained: for example with 7 expected and 8 and 9
							// queued, the bodies of 7, 8 and 9 are merged in that order, the
							// expected sequence becomes 10, and 11 would stay queued.
							if (sequence == clientSequence)
							{
								long tmpSequence = 0;
								Long tmpObj = null;

								int lengthToRead = 0;
								boolean hasClose = false;

								long curSequence = sequence;

								while (true)
								{
									// First pass only sums byte lengths and notes any close
									// request (type 4), so one buffer of the exact size can be
									// allocated before copying.
									tmpObj = new Long(curSequence++);
									holder = (RequestRTMPTHolder) pendingMap.get(tmpObj);
									if (holder == null)
										break;

									if (holder.buffer != null)
										lengthToRead += holder.buffer.length;

									if (holder.reqType == 4)
										hasClose = true;
								}
								;

								contentBuffer = null;
								// If every drained request was idle or close there are no bytes,
								// the buffer stays null and this request is treated as idle.
								if (lengthToRead > 0)
									contentBuffer = ByteBuffer.allocate(lengthToRead, false);

								curSequence = sequence;

								while (true)
								{
									Long tmpObj2 = new Long(curSequence++);
									// Second pass removes each entry and moves the expected
									// sequence past it, so the map holds only requests still
									// waiting on a gap.
									RequestRTMPTHolder tmpHolder = (RequestRTMPTHolder) pendingMap.remove(tmpObj2);
									if (tmpHolder == null)
										break;

									client.setRequestRTMPTSequence(tmpHolder.sequence + 1);
									if (tmpHolder.buffer != null)
									{
										contentBuffer.put(tmpHolder.buffer);
									}
								}
								;

								if (contentBuffer != null)
								{
									// Rewinds the merged buffer so processing reads from its first
									// byte.
									contentBuffer.position(0);
									contentOffset = 0;
									contentLength = lengthToRead;

									reqType = 2; // process the merged data

									if (hasClose)
										client.setShutdownClient(true);
								}
							}
							else
							{
								// Still waiting on a gap: the bytes held across all queued
								// requests are summed, and the client is flagged for shutdown when
								// they exceed its pending-read limit or more than 200 requests are
								// queued.
								Iterator iterator = pendingMap.values().iterator();
								RequestRTMPTHolder tmpHolder2 = null;
								int totalBytes = 0;

								while (iterator.hasNext())
								{
									tmpHolder2 = (RequestRTMPTHolder) iterator.next();
									if (tmpHolder2.buffer != null)
										totalBytes += tmpHolder2.buffer.length;
								}
								;

								if ((totalBytes > client.getMaximumPendingReadBytes()) || (pendingMap.size() > 200))
									client.setShutdownClient(true);
							}

							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.substring("", 17 * 17) + client.getClientId() + Base64.regionMatches(3 - -19, "") + pendingMap.size() + JSON.substring("", 7 * 47) + sequence + "" + client.getRequestRTMPTSequence());

						}
					}

					boolean sendResponse = true;

					switch (reqType)
					{
						// data
						case 2:
							{
								client.touch();

								client.incrementTotalInBytes(contentLength);

								int handshakeStatus = client.getHandshake();
								// State 0 expects C0 plus C1: one type byte and 1536 handshake
								// bytes, 1537 in all.
								if (handshakeStatus == 0)
								{
									byte[] input = readRequestBody(client, contentBuffer, contentOffset, contentLength);

									if (logger != null)
										logger.info(Base64.regionMatches(8 + 121, "") + input.length);

									int handshakeLength = 1537;

									if (input.length >= handshakeLength)
									{
										client.setHandshake(1);

										// The last byte of C1 is stored on the client.
										client.setLastHandshakeByte(input[handshakeLength - 1]);

										// check for WOWZ / WOWZ2
										IServer server = Server.getInstance();
										// The WOWZ client version is read from C1 starting at
										// offset 1.
										int wowzClientVersion = WOWZUtils.getWOWZClientVersion(input, 1);
										if (((Server) server).debugWOWZProtocol)
											WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.regionMatches(13 - -58, "") + wowzClientVersion + Base64.regionMatches(45 * 15, "") + server.isAcceptWOWZConnections());

										int bytesSent = 0;
										byte[] clientHandShake3 = null;
										OutputStream os = (OutputStream) response.getOutputStream();

										if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
										{
											// WOWZ path: the protocol becomes 4 and the session is
											// set on the output stream so later writes use WOWZ
											// framing; the reply is the type byte, the wowz1
											// block, then the client's own 1536 bytes echoed.
											WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);
											client.setProtocol(4);
											client.setWowzSession(wowzSession);

											IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
											IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
											client.setEncrypted(false);

											byte[] clientHandshake = new byte[1536];
											System.arraycopy(input, 1, clientHandshake, 0, 1536);

											byte[] serverHandShake = new byte[1];
											int chunkHeader = 0;

											serverHandShake[0] = RequestConnectHandshake.getServerHandshakeType(input[0]); // check the incoming byte and determine if it is encrypted or raw
											os.write(serverHandShake, 0, serverHandShake.length);
											chunkHeader += serverHandShake.length;

											os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);

											os.write(clientHandshake);

											bytesSent = RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + clientHandshake.length + chunkHeader;
										}
										else
										{
											boolean isEncrypted = false;
											// A type byte of 6 marks an encrypted handshake;
											// without a secure handshake provider the state goes
											// back to 0 and the connection is killed.
											if (input[0] == 6)
												isEncrypted = true;

											if (isEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
											{
												WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.substring("", 49 * 43));
												client.setHandshake(0);
												RequestProcessData.killConnection(vhost, client);
												return;
											}
											client.setEncrypted(isEncrypted);
											byte[] clientHandShake2 = null;

											// If byte 5 of the client handshake is zero, echo the client handshake back
											// as the server side handshake

											// Start at 1 because the first byte is the type number
											int serverPartOfClientHS = 1;
											// input[5] is the fifth byte of C1, since input[0] is
											// the type byte; when it is non-zero a server
											// handshake is generated from the location found in
											// C1.
											if (input[5] == 0)
											{
												clientHandShake2 = new byte[1536];
												System.arraycopy(input, 1, clientHandShake2, 0, 1536);
											}	
											else
											{
												serverPartOfClientHS = RequestConnectHandshake.getClientHandshakeLocation(input, 1);												
												clientHandShake2 = RequestConnectHandshake.generateServerHandshake(input, 1, serverPartOfClientHS, isEncrypted);
											}
											
											byte[] serverHandShake = new byte[1];
											int chunkHeader = 0;

											serverHandShake[0] = RequestConnectHandshake.getServerHandshakeType(input[0]); // check the incoming byte and determine if it is encrypted or raw.

											// RTMP
											if (request.getProtocol() == 1)
											{
												// Protocol 1 gets only the type byte; other
												// protocols get a leading 1 before it, matching the
												// 1 that starts RTMPT data replies further down.
												os.write(serverHandShake, 0, serverHandShake.length);
												chunkHeader++;
											}
											else
											{
												byte[] rawConnectResponse2 = new byte[2];
												rawConnectResponse2[0] = 1;
												rawConnectResponse2[1] = serverHandShake[0];
												os.write(rawConnectResponse2, 0, rawConnectResponse2.length);
												chunkHeader += rawConnectResponse2.length;
											}

											if (isEncrypted)
											{
												// Encrypted handshakes get a block generated for
												// this client; plain ones get the fixed
												// clientHandshakeRTMPFMS3 block.
												clientHandShake3 = RequestConnectHandshake.generateServerHandshake(client, input, 1, serverPartOfClientHS, isEncrypted);
												os.write(clientHandShake3);
											}
											else
												os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

											os.write(clientHandShake2);

											bytesSent = RequestConnectHandshake.clientHandshakeRTMPFMS3.length + clientHandShake2.length + chunkHeader;
										}

										client.incrementTotalOutBytes(bytesSent);

										// keep any bytes past the first 1+1536 for the next request
										if (input.length > 1537)
										{
											// Bytes past the first 1537 are kept so the next
											// readRequestBody prepends them; a 1600-byte input
											// keeps 63.
											client.setLeftOverData(input, 1537, input.length - 1537);
										}
										return;
									}
									else
									{
										// An incomplete C0+C1 is stored whole and the request ends
										// with nothing written.
										client.setLeftOverData(input, 0, input.length);
										return;
									}
								}
								else
								{
									byte[] leftoverBytes = null;
									boolean processOK = false;

									// State 1 waits for C2 (1536 bytes) and needs at least one
									// byte after it before moving on; exactly 1536 bytes are
									// stored and the request waits for more.
									if (handshakeStatus == 1)
									{
										byte[] input = readRequestBody(client, contentBuffer, contentOffset, contentLength);

										if (logger != null)
											logger.debug(JSON.substring("", 57 + 95) + input.length);

										if (input.length <= 1536)
										{
											// need the next C2
											client.setLeftOverData(input, 0, input.length);
											return;
										}

										// The first four bytes of C2 become the timebase; ANDing
										// with ~0L leaves the int widened to long with its sign.
										client.setTimebase(~0L & BufferUtils.byteArrayToInt(input, 0));
										handshakeStatus = 2;
										client.setHandshake(handshakeStatus);
										// Everything after C2 is handed to state 2 within this
										// same request.
										leftoverBytes = new byte[input.length - 1536];
										System.arraycopy(input, 1536, leftoverBytes, 0, leftoverBytes.length);
									}

									// State 2 is reached either from state 1 above or on a later
									// request, where the body is read fresh including any stored
									// bytes.
									if (handshakeStatus == 2)
									{
										// wait until a complete first message has arrived after the handshake

										if (leftoverBytes == null)
											leftoverBytes = readRequestBody(client, contentBuffer, contentOffset, contentLength);

										if (logger != null)
											logger.debug(JSON.substring("", 12 + 66) + leftoverBytes.length);

										boolean isValid = false;

										// RTMPT
										if (request.getProtocol() == 3)
										{
											// RTMPT skips the completeness check.
											isValid = true;
										}
										else
										{
											// WOWZ
											if (client.getProtocol() == 4)
											{
												WOWZSession session = client.getWowzSession();

												boolean hasError = true;
												if (leftoverBytes.length >= 1)
												{
													// WOWZ: the header size comes from the first byte,
													// and the message counts as complete once headerSize
													// plus the parsed header's size bytes are present.
													int headerSize = session.getHeaderSize(leftoverBytes[0]);
													if (leftoverBytes.length >= headerSize)
													{
														WOWZHeader header = session.parseHeader(leftoverBytes, 0, leftoverBytes.length);
														if (header != null && leftoverBytes.length >= headerSize + header.size)
														{
															isValid = true;
															hasError = false;
														}
													}
												}
												if (hasError)
												{
													client.setLeftOverData(leftoverBytes, 0, leftoverBytes.length);
												}
											}
											else
											{
												// RTMP: a full 12-byte header plus at least one byte
												// is needed before the length can be read.
												if (leftoverBytes.length > 12)
												{
													// The 3-byte big-endian length at offset 4 gives the
													// body size; each chunk boundary adds one header
													// byte, so 300 bytes with 128-byte chunks need 12 +
													// 300 + 2 = 314 bytes, and 256 bytes need 12 + 256 +
													// 1 = 269, because an exact multiple has one
													// boundary fewer.
													int pktSize = BufferUtils.byteArrayToInt(leftoverBytes, 4, 3, false);
													int headerNum = pktSize / client.getReceiveChunkSize();
													if (pktSize % client.getReceiveChunkSize() == 0)
														headerNum--;
													if (leftoverBytes.length < 12 + pktSize + headerNum)
													{
														client.setLeftOverData(leftoverBytes, 0, leftoverBytes.length);
													}
													else
													{
														isValid = true;
													}
												}
												else
												{
													client.setLeftOverData(leftoverBytes, 0, leftoverBytes.length);
												}
											}
										}
										if (!isValid)
											return;

										// Once complete, state 3 is set and the first message is
										// parsed into a command list, which processFunctions then
										// runs.
										contentLength = leftoverBytes.length;
										contentBuffer = ByteBuffer.wrap(leftoverBytes);
										contentOffset = 0;
										leftoverBytes = null;
										client.setHandshake(3);
										// need to set the ip after processing the connection handshake 
										String sIP = request.getSessionInfo().getIpAddress();
										if (sIP != null)
											client.setIp(sIP);
										ArrayList cmdList = new ArrayList();
										RequestProcessData.processNextRequest(vhost, client, contentBuffer, contentOffset, contentLength, cmdList);
										client.touch();
										RequestProcessFunctions.processFunctions(vhost, client, cmdList);
										client.touch();
										processOK = true;
									}

									if (!processOK)
									{
										// From state 3 onward the inbound handler is applied in
										// place on the buffer's backing array before the bytes go
										// to ClientWorker; array() needs a heap-backed buffer.
										IRTMPEncrypt rTMPEncryptHandler = client.getRTMPEncryptHandlerIn();
										if (rTMPEncryptHandler != null)
											rTMPEncryptHandler.encrypt(contentBuffer.array(), contentOffset, contentLength);

										ClientWorker.processNextReq(vhost, client, contentBuffer, contentOffset, contentLength);
									}
								}

								client.touch();
								break;
							}
						// idle
						case 3:
							// Idle requests drive liveness checks: pings run only for protocols 1
							// and 4, while the ping timeout is checked for all.
							client.touch();

							// RTMP or WOWZ
							if (request.getProtocol() == 1 || request.getProtocol() == 4)
								validateConnection(request, client);
							client.checkPingTimeout();

							// A client flagged for shutdown, by ping failure or by RTMPT queue
							// limits, is removed here and gets no reply.
							if (client.isShutdownClient())
							{
								closeClient(client, request, response);
								sendResponse = false;
							}

							break;

						// close
						case 4:
							// A close request still falls through to build a reply, since
							// sendResponse stays true.
							closeClient(client, request, response);
							break;
						default:
							break;
					}

					if (!sendResponse)
						return;

					response.addResponseListener(client.getWriteListener());

					client.touch();

					// canSendData is paired with doneSendData below, so it is called once per
					// request.
					boolean canSendData = client.canSendData();

					if (canSendData)
					{
						// Gathers play data, shared object updates and direct stream messages into
						// the pending output before isPending is checked.
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();
					ResponseFunctions respFuncs = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream fos = (IFasterByteArrayOutputStream) response.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(fos, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(fos, client.getWowzSession());

					int bytesSent = 0;

					boolean didWriteBytes = false;
					boolean sendBlankByte = false;
					// Protocols other than 1 and 4 must answer every request with at least one
					// byte.
					if (!(request.getProtocol() == 1 || request.getProtocol() == 4))
						sendBlankByte = true;

					if (canSendData && (respFuncs.isPending() || respStreams.isPending()))
					{
						// Sending real data restarts the idle response index.
						client.resetResponseIndex();

						if (request.getProtocol() != 1 && request.getProtocol() != 4)
						{
							didWriteBytes = true;
							sendBlankByte = false;

							byte responseBytes[] = new byte[1];
							responseBytes[0] = 1;

							fos.write(responseBytes);
							bytesSent += responseBytes.length;
						}

						// Function output is written before stream output, in chunks of the
						// client's send chunk size.
						bytesSent += respFuncs.output(fos, client.getSendChunkSize()); // output messages in chunks
						client.touch();
						bytesSent += respStreams.output(fos, client);
						client.touch();
						sendBlankByte = false;
					}

					if (sendBlankByte)
					{
						didWriteBytes = true;
						sendBlankByte = false;

						byte responseBytes[] = new byte[1];

						// Without pending data, the idle reply byte comes from responseTable at
						// the client's next response index, or 33 once the index passes its end.
						int responseTableIdx = client.incResponseIndex();

						if (responseTableIdx >= responseTable.length)
							responseBytes[0] = 33;
						else
							responseBytes[0] = responseTable[responseTableIdx];

						client.touch();
						fos.write(responseBytes);
						bytesSent += responseBytes.length;
					}

					if (bytesSent > 0)
						client.incrementTotalOutBytes(bytesSent);

					if (canSendData)
						client.doneSendData();

					// The client's immediate-idle flag is read and cleared on every request but
					// passed on only for protocols other than 3.
					if (client.clearImmediateIdle())
					{
						if (request.getProtocol() != 3)
						{
							response.setImmediateIdle(true);
						}
					}

					// The outbound handler runs over what was written to the stream, with
					// didWriteBytes passed along.
					IRTMPEncrypt rTMPEncryptHandler = client.getRTMPEncryptHandlerOut();
					if (rTMPEncryptHandler != null)
					{
						fos.encrypt(rTMPEncryptHandler, didWriteBytes);
					}

					// A data request on a persistent connection counts as activity, pushing back
					// the next ping and letting a pending ping result see a changed validate time.
					if ((request.getProtocol() == 1 || request.getProtocol() == 4) && reqType == 2)
						client.setLastValidateTime(System.currentTimeMillis());
				}
			}

		}
		catch (Exception e)
		{
			// Any exception is only printed; the response keeps whatever was already written.
			e.printStackTrace();
		}
		long timeDiff = System.currentTimeMillis() - timeBase;
	}

	// read our bytes
	private static byte[] readRequestBody(Client client, ByteBuffer contentBuffer, int contentOffset, int contentLength)
	{
		byte[] input = null;

		// Stored bytes are taken and cleared first, so each stored chunk is prepended only once.
		byte[] leftoverData = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt rTMPEncryptHandler = client.getRTMPEncryptHandlerIn();

		if (leftoverData != null)
		{
			input = new byte[leftoverData.length + contentLength];
			System.arraycopy(leftoverData, 0, input, 0, leftoverData.length);
			contentBuffer.position(contentOffset);
			contentBuffer.get(input, leftoverData.length, contentLength);
			// Only the new bytes pass through the inbound handler; the stored bytes came from an
			// earlier input that already went through it.
			if (rTMPEncryptHandler != null)
				rTMPEncryptHandler.encrypt(input, leftoverData.length, contentLength);
		}
		else
		{
			input = new byte[contentLength];
			contentBuffer.position(contentOffset);
			contentBuffer.get(input);
			if (rTMPEncryptHandler != null)
				rTMPEncryptHandler.encrypt(input, 0, contentLength);
		}
		// The request buffer is released here, so callers must not read contentBuffer after this
		// call.
		contentBuffer.release();
		return input;
	}

	// let them go away
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		// The virtual host is looked up again by name; if it is gone, the client is not removed
		// and didClose is not set.
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.substring("", 7 * 17) + request.getVHostName() + Base64.regionMatches(9 * 61, "") + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}

	// pings the client to check that the connection is still alive
	private static void validateConnection(RtmpRequestMessage request, final Client client)
	{
		long tmpTS = System.currentTimeMillis();

		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean hasWriteOverflow = false;

		// A positive pending-write limit turns on the backlog check; a missing IoSession counts as
		// zero scheduled bytes.
		long maxPendingWrite = client.getMaximumPendingWriteBytes();
		if (maxPendingWrite > 0)
		{
			IoSession ioSession = (IoSession) client.getIoSession();
			int scheduledWriteBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			if (scheduledWriteBytes > maxPendingWrite)
				hasWriteOverflow = true;
		}

		// The first call only records the time; after that, encoder clients are skipped unless
		// their validation is on, and a client with a ping outstanding is left to wait for its
		// result.
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(tmpTS);
		}

		else if ((client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()))
		{
			// do nothing
		}

		else if (client.isValidatingConnection())
		{

			// wait for the client to get the message

		}
		else
		{
			if (validationFrequency > 0)
			{
				// A ping is sent once the validation interval has passed, or sooner on write
				// backlog; the validating flag blocks a second ping until the result arrives.
				if (((tmpTS - lastValidateTime) > validationFrequency) || hasWriteOverflow)
				{
					client.setValidatingConnection(true);
					final long validateTime = System.currentTimeMillis();
					client.setLastValidateTime(validateTime);

					// Holds the IoSession write counters taken when the ping was sent, so onResult
					// can tell whether writes moved while the ping was outstanding.
					class ValidateResult implements IModulePingResult
					{
						private long validateTime = 0;
						private long writtenBytes = 0;
						private long firstWriteRequestId = -1;
						private long scheduledWriteBytes = 0;

						public ValidateResult(Client client1, long validateTime)
						{
							this.validateTime = validateTime;

							IoSession ioSession = (IoSession) client1.getIoSession();
							if (ioSession != null)
							{
								writtenBytes = ioSession.getWrittenBytes();
								firstWriteRequestId = ioSession.getFirstWriteRequestId();
								scheduledWriteBytes = ioSession.getScheduledWriteBytes();
							}
						}

						@Override
						public void onResult(IClient iClient, long pingId, int pingResponse, boolean success)
						{
							Client resultClient = (Client) iClient;

							IoSession ioSession = (IoSession) resultClient.getIoSession();

							long tmpWrittenBytes = 0;
							int tmpScheduledWriteBytes = 0;
							long tmpFirstWriteRequestId = -1;
							long lastWriteRequestId = resultClient.getLastPingWriteId();

							if (ioSession != null)
							{
								tmpWrittenBytes = ioSession.getWrittenBytes();
								tmpScheduledWriteBytes = ioSession.getScheduledWriteBytes();
								tmpFirstWriteRequestId = ioSession.getFirstWriteRequestId();

							}

							boolean debug = false;

							if (debug)
								WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(43 * 17, "") + resultClient.getClientId() + Base64.regionMatches(883 / 139, "") + success + JSON.substring("", 643 / 113) + validateTime + JSON.substring("", 15 + 31) + resultClient.getLastValidateTime() + Base64.regionMatches(92 + 23, "") + scheduledWriteBytes + Base64.regionMatches(-30 - 30, "") + writtenBytes + Base64.regionMatches(-11 + 80, "") + tmpWrittenBytes);

							// A failed ping is checked further only if the head of the write queue
							// moved since the last ping, or no id was stored; it then counts as
							// success when the written-byte count changed (all counters positive)
							// or when a data request updated the validate time after this ping.
							if (!success && (lastWriteRequestId == -1 || lastWriteRequestId != tmpFirstWriteRequestId))
							{
								if (writtenBytes > 0 && tmpWrittenBytes > 0 && scheduledWriteBytes > 0)
								{
									if (writtenBytes != tmpWrittenBytes)
									{
										if (debug)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(1366 / 217, "") + resultClient.getClientId() + Base64.regionMatches(-15 - -11, "") + scheduledWriteBytes + JSON.substring("", 8 - -48) + writtenBytes + "" + tmpWrittenBytes);
										success = true;
									}
								}
								if (validateTime != resultClient.getLastValidateTime())
								{
									if (debug)
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(7 - -30, "") + resultClient.getClientId() + JSON.substring("", 389 / 58) + validateTime + "" + resultClient.getLastValidateTime());
									success = true;
								}
							}

							// Stores the current head write id so the next result can tell whether
							// the write queue moved.
							resultClient.setLastPingWriteId(tmpFirstWriteRequestId);

							String msg = "";

							// A scheduled-write backlog above the limit forces failure even if the
							// checks above passed.
							long maximumPendingWriteBytes = resultClient.getMaximumPendingWriteBytes();
							if (maximumPendingWriteBytes > 0)
							{
								if (tmpScheduledWriteBytes > maximumPendingWriteBytes)
								{
									success = false;
									msg += Base64.regionMatches(39 - -13, "") + tmpScheduledWriteBytes + JSON.substring("", 1118 / 168) + maximumPendingWriteBytes + "";
								}
							}

							if ((lastWriteRequestId != -1) && (lastWriteRequestId == tmpFirstWriteRequestId))
							{
								msg += Base64.regionMatches(-42 - -41, "") + lastWriteRequestId + JSON.substring("", 43 * 29) + tmpFirstWriteRequestId + Base64.regionMatches(103 - 95, "") + firstWriteRequestId + "";
							}
							// Failure only flags the client; the next idle request closes it.
							// Success clears the validating flag and restarts the interval.
							if (!success)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(626 / 97, "") + resultClient.getClientId() + JSON.substring("", 63 * 51) + msg, JSON.substring("", 1304 / 188), "", 401, resultClient.getClientId() + "");

								resultClient.setShutdownClient(true);
							}
							else
							{
								resultClient.setValidatingConnection(false);
								resultClient.setLastValidateTime(System.currentTimeMillis());
							}
						}
					}

					// The result object is built at send time so its counter snapshot matches this
					// ping.
					client.ping(new ValidateResult(client, validateTime));
				}
			}
		}

		if (client.isValidatingConnection())
		{

		}

		return;

	}
}
