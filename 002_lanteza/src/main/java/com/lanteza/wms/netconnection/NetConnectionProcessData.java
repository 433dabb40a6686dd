/*
 * Turns a received byte buffer into per-channel messages and dispatches each message once it is
 * complete. Bytes left from the previous call are put in front of the new bytes. A loop then reads
 * one header and at most one chunk of payload per pass, and adds the payload to that channel's
 * AMFObj. For protocol 4 the session parses the header; otherwise the top two bits of the first
 * byte give a 12, 8, 4 or 1 byte header. A complete message goes to a media stream, is handled as
 * a control message, or becomes a RequestFunction passed to
 * NetConnectionProcessFunctions.processFunctions. An unfinished header or chunk, and the channel
 * of a message cut short, are stored on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData {

	/**
	 * Logs the client id, then closes the connection; an exception from close is logged and not
	 * rethrown, so parsing code can call this in the middle of the loop.
	 */
	private static void closeConnection(INetConnection netConnection) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.substring("", 43 * 23) + netConnection.getClientId());
		if (netConnection != null) {
			try {
				netConnection.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", 58 - 18), e);
			}
		}
	}

	/**
	 * Reads the last len bytes before buf's limit; offset is not read. requests receives the
	 * partial functions reloaded from the connection and any new unfinished ones, and completed
	 * functions are processed and removed from it.
	 */
	@SuppressWarnings("unchecked")
	public static void processNextRequest(INetConnection netConnection, ByteBuffer buf, int offset, int len, List requests) {
		try {
			int remainder = 0;
			byte[] data = null;
			int dataOffset = 0;
			int cid = -1;
			byte[] leftOverData = netConnection.getLeftOverData();
			int leftOverCID = netConnection.getLeftOverCID();

			netConnection.clearLeftOverData();
			// With leftover bytes, a new array holds the leftover followed by the new bytes, so
			// parsing starts at 0 and remainder is the array length. Example: 5 leftover bytes and
			// len 100 give a 105-byte array.
			if (leftOverData != null) {
				remainder = leftOverData.length + len;
				data = new byte[remainder];
				System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
				buf.position(buf.limit() - len);
				buf.get(data, leftOverData.length, len);
			} else {
				remainder = len;
				// Without leftover bytes, parsing runs straight on the backing array: dataOffset
				// points at the new bytes and remainder becomes the end index. Example: limit 300
				// and len 100 give dataOffset 200 and remainder 300. If array() throws, data stays
				// null and the bytes are copied.
				try {
					data = buf.array();
					dataOffset = buf.limit() - len;
					remainder += dataOffset;
				} catch (Exception e) {
				}
				if (data == null) {
					data = new byte[len];
					buf.position(buf.limit() - len);
					buf.get(data);
				}
			}

			// The connection's partial functions are copied into a local map keyed by channel id
			// and added to requests, and the connection's map is cleared; the ones still
			// unfinished are stored back at the end of the call.
			HashMap<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> partialFunctionsClone = netConnection.getPartialFunctions();
			for (Integer key : partialFunctionsClone.keySet()) {
				partialFunctions.put(key, partialFunctionsClone.get(key));
				requests.add(partialFunctionsClone.get(key));
			}
			netConnection.clearPartialFunctions();

			// amfObjs is indexed by channel id and keeps each channel's assembly state across
			// calls; it is padded with nulls when a higher id appears.
			List<AMFObj> amfObjs = netConnection.getReqAMFObjs();
			MediaStreamMap mediaStreams = netConnection.getStreams();
			int receiveChunkSize = netConnection.getReceiveChunkSize();
			IMediaStream mediaStream = null;
			AMFObj amfobj = null;
			// oldcid holds the channel of the previous header, so consecutive chunks on one
			// channel skip the AMFObj lookup; msn likewise holds the stream id of the last media
			// stream found.
			int oldcid = -1;
			int msn = -1;
			boolean errorOccured = false;

			int i = dataOffset;
			int size = 0;
			int srcid = 0;
			int streamID = 0;
			int delta = 0;
			int type = 0;
			long timecode = -1;
			int msgSize = 0;
			boolean isLongTC = false;
			int cidstart = 0;
			int headSize;
			int protocol = netConnection.getProtocol();

			WOWZSession wowzSession = netConnection.getWowzSession();

			while (true) {
				// cidstart marks where this header began, so an incomplete header can be rewound
				// and kept as leftover.
				cidstart = i;

				if (protocol == 4) {
					WOWZHeader wowzHeader = null;

					// A message cut short in the previous call continues on its saved channel
					// without a new header, because the leftover bytes begin with payload.
					if (leftOverCID >= 0) {
						cid = leftOverCID;
						leftOverCID = -1;
					} else {
						wowzHeader = wowzSession.parseHeader(data, i, remainder - i);
						// On a null header the loop stops, and the bytes from i are kept as
						// leftover.
						if (wowzHeader == null) {
							break;
						}

						headSize = wowzSession.getHeaderSize(wowzHeader.flags);

						int refChunkSize = 512;
						// In this protocol at most 512 payload bytes are taken per header,
						// whatever receiveChunkSize is.
						int chunkSize = Math.min(wowzHeader.size, refChunkSize);

						// make sure we have data available
						if (i + headSize + chunkSize > remainder) {
							break;
						}

						// skip past the header
						i += headSize;

						WOWZProtocolMsgResponse mr;
						mr = wowzSession.handleMessage(wowzHeader, data, i, chunkSize);
						if (mr.action == 2) {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.substring("", 1254 / 191) + mr.description);
							closeConnection(netConnection);
						}

						// Protocol-level messages are consumed here and never reach the AMFObj
						// assembly below.
						if (wowzHeader.isProtocol) {
							// update offset, so that we are ready for the next one
							mr = wowzSession.handleProtocolMessage(wowzHeader, data, i, chunkSize);
							if (mr.action == 2) {
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.substring("", 26 - 7) + mr.description);
								closeConnection(netConnection);
							}

							i += chunkSize;
							continue;
						}

						cid = wowzHeader.cid;
					}

					if (oldcid != cid) {
						amfobj = null;
						if (cid < amfObjs.size())
							amfobj = amfObjs.get(cid);

						if (amfobj == null) {
							amfobj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (amfObjs.size() <= cid)
								amfObjs.add(null);
							amfObjs.set(cid, amfobj);
						}

						oldcid = cid;
					}

					// Only a newly parsed header sets the channel's size, type, source and
					// timecode (absolute or added) and empties its container; a resumed message
					// keeps them.
					if (wowzHeader != null) {
						amfobj.setSize(wowzHeader.size);
						amfobj.setType(wowzHeader.type);
						amfobj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfobj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfobj.incAbsTimecode(wowzHeader.timecode);
						amfobj.clearByteContainer();
					}

					srcid = amfobj.getSrc();
					type = amfobj.getType();

					msgSize = amfobj.getSize();
					streamID = srcid;
					// size of the total buffer received so far
					size = amfobj.getByteContainerLevel();

					// bytes remaining in this message
					delta = msgSize - size;
					// A negative delta means more bytes were gathered than the message size. On
					// the first error in this call the connection is closed and parsing stops;
					// after an earlier error, delta is set to 0 instead.
					if (delta < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(39 * 3, "") + delta);
						if (!errorOccured) {
							closeConnection(netConnection);
							errorOccured = true;
							break;
						} else {
							delta = 0;
						}
					}

					// When the message runs past the bytes received, take what is there and
					// remember the channel so the next call resumes it. Example: 900 bytes left in
					// the message and 300 in data give delta 300 and leftOverCID = cid.
					if (delta > (remainder - i)) {
						delta = (remainder - i);
						leftOverCID = cid;
					}

				} else {
					// if stream type 0, deltaLen=12
					// if stream type 1, deltaLen=8
					// if stream type 2, deltaLen=4
					// if stream type 3, deltaLen=1
					int deltaLen = 1;
					// The top two bits of the first byte choose the header length: 0x00 gives 12,
					// 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1.
					switch (data[i] & 0xC0) {
					case 0:
						deltaLen = 12;
						break;
					case 64:
						deltaLen = 8;
						break;
					case 128:
						deltaLen = 4;
						break;
					case 192:
						deltaLen = 1;
						break;
					default:
						int tmp = data[i] & 0xff;
						String tmpStr = Integer.toHexString(tmp);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.substring("", -59 - -41) + tmpStr + JSON.substring("", 9 * 25) + i);
						if (!errorOccured) {
							closeConnection(netConnection);
							errorOccured = true;
						}
					}

					int deltaSize = 0;
					// The low six bits are the channel id; 0 and 1 mean one or two more id bytes
					// follow, and the id is 64 plus their value. Example: first byte 0x00 followed
					// by 0x0A gives cid 74.
					cid = (data[i] & 0x3F);
					if (cid <= 1) {
						i++;
						deltaSize += cid + 1;
						if ((i + deltaSize) > remainder) {
							i = cidstart;
							break;
						}
						cid = 64 + BufferUtils.byteArrayToInt(data, i, deltaSize, true);
						// i is left on the last id byte, so the shared i++ below steps past it, as
						// in the one-byte case.
						i += deltaSize - 1;
					}
					if (oldcid != cid) {
						amfobj = null;
						if (cid < amfObjs.size())
							amfobj = amfObjs.get(cid);

						if (amfobj == null) {
							amfobj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (amfObjs.size() <= cid)
								amfObjs.add(null);
							amfObjs.set(cid, amfobj);
						}

						oldcid = cid;
					}

					// The whole header must be present; otherwise i rewinds to cidstart and the
					// header is kept for the next call.
					if ((i + deltaLen + deltaSize) > remainder) {
						i = cidstart;
						break;
					}

					timecode = -1;
					i++;
					// Headers of 4 bytes or more carry a 3-byte timecode. The value 0xFFFFFF means
					// a 4-byte extended timecode follows the header, and the flag stays on the
					// channel for its later 1-byte headers.
					if (deltaLen >= 4) {
						timecode = BufferUtils.byteArrayToInt(data, i, 3, false);
						isLongTC = (timecode == 0xFFFFFF);
						amfobj.setLongTimecode(isLongTC);
						i += 3;
					}

					// Headers of 8 bytes or more also carry a 3-byte message size and a 1-byte
					// type; only the 12-byte header carries the 4-byte source id.
					if (deltaLen >= 8) {
						msgSize = BufferUtils.byteArrayToInt(data, i, 3, false);
						i += 3;
						amfobj.setSize(msgSize);
						type = data[i] & 0xFF;
						amfobj.setType(type);
						i++;
					}

					if (deltaLen == 12) {
						srcid = BufferUtils.byteArrayToInt(data, i, 4, true);
						amfobj.setSrc(srcid);
						i += 4;
					}

					if (amfobj.isLongTimecode()) {
						if ((i + 4) > remainder) {
							i = cidstart;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(data, i, 4, false);
						amfobj.setTimecode(timecode);
						i += 4;
					}

					// Fields that a shorter header leaves out fall back to the values stored on
					// the channel by earlier headers.
					srcid = amfobj.getSrc();
					msgSize = amfobj.getSize();
					streamID = srcid;
					type = amfobj.getType();
					// a header with a timecode starts a new message
					if (deltaLen >= 4) {
						amfobj.clearByteContainer();
					}
					// size of the total buffer received so far
					size = amfobj.getByteContainerLevel();

					// bytes remaining in this message
					delta = msgSize - size;
					if (delta < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(17 + 62, "") + delta);
						if (!errorOccured) {
							closeConnection(netConnection);
							errorOccured = true;
							break;
						} else {
							delta = 0;
						}
					}
					// One chunk carries at most receiveChunkSize payload bytes, so a longer
					// message spans several headers on one channel. Example: msgSize 300 with
					// chunk size 128 arrives as 128, 128 and 44 bytes.
					if (delta > receiveChunkSize)
						delta = receiveChunkSize;

					// Only whole chunks are consumed; a partial chunk rewinds to its header and is
					// kept as leftover.
					if ((i + delta) > remainder) {
						i = cidstart;
						break;
					}

					// A header with no timecode reuses the channel's last one. A 4- or 8-byte
					// header stores its timecode on the channel unless an extended timecode
					// applies.
					if (timecode == -1)
						timecode = amfobj.getTimecode();
					else if (deltaLen < 12 && !amfobj.isLongTimecode())
						amfobj.setTimecode(timecode);

					// the 24-bit timecode may wrap around; carry the upper bits over
					if (amfobj.isByteContainerEmpty()) {
						long prevAbsTimecode = amfobj.getAbsTimecode();
						String debugMsg = "";
						// Only the first chunk of a message updates the absolute timecode. An
						// extended value is used as it is, a 12-byte header gives an absolute
						// value, and a shorter header gives a delta that is added.
						if (amfobj.isLongTimecode()) {
							amfobj.setAbsTimecodeLong(timecode);
							debugMsg = JSON.substring("", -53 - -20);
						} else {
							if (deltaLen == 12) {
								prevAbsTimecode = amfobj.getAbsTimecode();
								long backfillValue = prevAbsTimecode & 0xFFFFFFFFFF000000L;
								long prevTimecode = prevAbsTimecode & 0x00000000FFFFFFL;
								// If the previous timecode had wrapped to near zero and a 12-byte
								// timecode sits near the top of the 24-bit range, it is placed
								// just below the current high bits instead of jumping ahead.
								// Example: previous 0x1000064 (high 0x1000000, low 100) and
								// timecode 16777000 give 0x1000000 - 16777216 + 16777000 =
								// 16777000.
								if (backfillValue > 0 && prevTimecode <= 250
										&& timecode >= 16776966L) {
									long adjustedTimecode = backfillValue - 16777216L + timecode;
									amfobj.setAbsTimecodeLong(adjustedTimecode);
									debugMsg = Base64.regionMatches(287 / 61, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.regionMatches(11 - -44, "") + backfillValue + JSON.substring("", 41 * 57) + prevTimecode + JSON.substring("", 15 * 27) + timecode + JSON.substring("", -15 - -55) + adjustedTimecode);
								} else {
									amfobj.setAbsTimecodeShort(timecode);
									if (prevAbsTimecode == 0) // first packet
									{
										amfobj.setTimecode(timecode);
									}
									debugMsg = JSON.substring("", 41 - 33);
								}
							} else {
								amfobj.incAbsTimecode(timecode);
								debugMsg = Base64.regionMatches(511 / 147, "");
							}
						}
					}
				}

				List<AMFObjChunk> chunks = null;
				AMFObjChunk chunk1 = null;
				// delta payload bytes are added to the channel and its level is raised;
				// isByteContainerFull then decides whether the message is complete.
				amfobj.addChunk(data, i, delta);
				amfobj.incByteContainerLevel(delta);
				boolean currEndBlock = amfobj.isByteContainerFull();

				// chunks and chunk1 are read before the container is cleared, because the handlers
				// below use them; the extended-timecode flag is also reset for the next message.
				if (currEndBlock) {
					chunks = amfobj.getChunks();
					if (chunks.size() > 0) {
						chunk1 = chunks.get(0);
					}
					amfobj.clearByteContainer();
					amfobj.setLongTimecode(false);
				}

				if (currEndBlock) {

					// Types 8 (audio), 9 (video), 18 and 15 (data) with a positive stream id go to
					// a media stream; the connection's target stream, if set, is used before a
					// lookup by id. Types 18 and 15 are also handled by the request branch below.
					if ((type == 8 || type == 9 || type == 18 || type == 15) && streamID > 0) {
						if (streamID != msn) {
							IMediaStream s = ((NetConnection) netConnection).getTargetStream();
							if (s != null)
								mediaStream = s;
							else
								mediaStream = mediaStreams.getStream(netConnection, streamID);
						}

						// msn is reset when no stream is found, so the next message looks it up
						// again.
						if (mediaStream == null) {
							msn = -1;
						} else {
							msn = streamID;
							if (type == 8) {
								timecode = amfobj.getAbsTimecode();
								mediaStream.setAudioSize(msgSize);
								mediaStream.setAudioTC(timecode);
								mediaStream.startAudioPacket();
								for (AMFObjChunk chunk : chunks) {
									mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							} else if (type == 9) {
								timecode = amfobj.getAbsTimecode();
								mediaStream.setVideoSize(msgSize);
								mediaStream.setVideoTC(timecode);
								mediaStream.startVideoPacket();
								for (AMFObjChunk chunk : chunks) {
									mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							} else if (type == 18 || type == 15) {
								mediaStream.setDataType(type);
								mediaStream.setDataSize(msgSize);
								mediaStream.setDataTC(amfobj.getAbsTimecode());
								mediaStream.startDataPacket();
								for (AMFObjChunk chunk : chunks) {
									mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
								}
							}
						}
					}

					// Type 1 sets the receive chunk size from the first payload bytes; a value of
					// zero or less keeps the current size. The new size is stored on the
					// connection and also applies to later chunks in this call.
					if (type == 1) {
						if (chunk1 != null) {
							int newChunkSize = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset);
							if (newChunkSize > 0)
								receiveChunkSize = newChunkSize;
						}
						netConnection.setReceiveChunkSize(receiveChunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.substring("", 17 * 5) + receiveChunkSize);
					} else if (type == 3) {
						int rcid = 0;
						if (chunk1 != null)
							rcid = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset);

					} else if (type == 4) {
						// user control events: set buffer, ping and ping response
						int eventType = 0;
						if (chunk1 != null)
							eventType = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset, 2);
						// The payload holds the event type in bytes 0-1, the stream id in bytes
						// 2-5 and the buffer length in bytes 6-9. Event 3 becomes a type 20
						// function with the stream id as source and the buffer length as a number
						// argument, and it is processed at once.
						if (eventType == 3 /* SET BUFFER */) {
							int sid = 0;
							int bufferLen = 0;
							if (chunk1 != null) {
								sid = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset + 2, 4);
								bufferLen = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset + 6, 4);
							}

							AMFDataList setBufferFunction = new AMFDataList();

							setBufferFunction.add(new AMFDataItem(Base64.regionMatches(1280 / 190, "")));
							setBufferFunction.add(new AMFDataItem(0.0));
							setBufferFunction.add(new AMFDataItem());
							setBufferFunction.add(new AMFDataItem((double) bufferLen));

							byte[] sbData = setBufferFunction.serialize();
							RequestFunction reqFunction = new RequestFunction();
							reqFunction.setSize(sbData.length);
							reqFunction.setSrc(sid);
							reqFunction.setType(20);
							reqFunction.setTimecode(amfobj.getAbsTimecode());
							reqFunction.setWmsNumber(cid);
							reqFunction.addData(sbData, 0, sbData.length);

							List<RequestFunction> reqFunctionList = new ArrayList<RequestFunction>();
							reqFunctionList.add(reqFunction);
							NetConnectionProcessFunctions.processFunctions(netConnection, reqFunctionList);
						} else if (eventType == 6 /* PING */) {
							int sid = 0;
							if (chunk1 != null)
								sid = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset + 2, 4);
							
							byte[] sbData = new byte[0];
							ResponseFunction pingResponseFunction = new ResponseFunction(netConnection);
							pingResponseFunction.addBytes(sbData);
							netConnection.getRespFunctions().add(pingResponseFunction);
						} else if (eventType == 7 /* PING RESPONSE */) {
							int sid = 0;
							if (chunk1 != null)
								sid = BufferUtils.byteArrayToInt(chunk1.buffer, chunk1.offset + 2, 4);
							// A ping response passes the id read at offset 2 to handlePingResult.
							netConnection.handlePingResult(sid, true);
						}
					} else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16) {

						boolean emptySet = false;

						RequestFunction reqFunction = (RequestFunction) partialFunctions.get(new Integer(cid));

						// A message size of zero or less closes the connection and stops parsing
						// on the first such error in this call.
						if (msgSize <= 0) {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches(788 / 218, "") + type + Base64.regionMatches(43 * 57, "") + msgSize);
							if (!errorOccured) {
								closeConnection(netConnection);
								errorOccured = true;
								break;
							}
						}

						emptySet = false;
						if (reqFunction == null)
							emptySet = true;
						if (!emptySet)
							emptySet = true;

						if (emptySet) {
							// The new RequestFunction takes the header fields and the channel's
							// absolute timecode; it is added to requests only when the size is
							// positive.
							reqFunction = new RequestFunction();
							reqFunction.setSize(msgSize);
							reqFunction.setSrc(srcid);
							reqFunction.setType(type);
							reqFunction.setTimecode(amfobj.getAbsTimecode());
							reqFunction.setWmsNumber(cid);
							partialFunctions.put(new Integer(cid), reqFunction);
							if (msgSize > 0)
								requests.add(reqFunction);
						}

						if (reqFunction != null) {
							for (AMFObjChunk chunk : chunks)
								reqFunction.addData(chunk.buffer, chunk.offset, chunk.len);
							// currEndBlock is true in this branch, so each completed function is
							// processed at once, then removed from requests and from the local
							// partial map.
							if (currEndBlock) {
								List<RequestFunction> reqFunctionList = new ArrayList<RequestFunction>();
								reqFunctionList.add(reqFunction);
								NetConnectionProcessFunctions.processFunctions(netConnection, reqFunctionList);
								requests.remove(reqFunction);
								partialFunctions.remove(new Integer(cid));
							}
						} else {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.substring("", 540 / 96));
						}

					}
				} // currEndBlock

				// Move past the payload just consumed; once i reaches remainder, the loop ends
				// with nothing left over.
				i += delta;

				if (i >= remainder)
					break;
			}

			// keep unprocessed bytes for the next call
			if (i < remainder) {
				// Saves the unused bytes from i together with the channel to resume. If every byte
				// was used but a message is still open, only the channel is saved.
				netConnection.setLeftOverData(data, i, remainder - i, leftOverCID);
			} else if (leftOverCID >= 0) {
				netConnection.setLeftOverData(null, 0, 0, leftOverCID);
			}

			// Requests still marked partial move into the connection's partial map, keyed by
			// channel id, so the next call reloads them at the start.
			Iterator<RequestFunction> reqItr = requests.iterator();
			RequestFunction reqFunction = null;
			while (reqItr.hasNext()) {
				reqFunction = (RequestFunction) reqItr.next();
				if (reqFunction.isPartial()) {
					netConnection.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					reqItr.remove();
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown; the finally block releases buf on every
			// exit, so the caller must not use it afterwards.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches(61 * 43, ""), e);
		} finally {
			buf.release();
		}
	}
}
