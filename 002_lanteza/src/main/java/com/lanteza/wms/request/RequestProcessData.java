/*
 * Parses the bytes read from one client connection into chunked messages, rebuilding each message
 * in a per-chunk-stream AMFObj kept in the client's request object list, and dispatches each
 * finished message. Audio, video and data messages go to the media stream that the same client
 * owns, control messages change the receive chunk size, buffer time or ping state, and call-type
 * messages become RequestFunction objects run through RequestProcessFunctions. Protocol type 4
 * reads headers through the client's wowz session, while other protocols use RTMP-style headers of
 * 1, 4, 8 or 12 bytes. Bytes that cannot yet be parsed, and functions still missing data, are
 * stored on the client and picked up again by the next call. The input buffer is released when the
 * call ends.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window on each side of the 24-bit timecode wrap. If the stored low 24 bits are at most 250
	 * and a new 12-byte-header timecode is above 0xFFFFFF-250, the new value is placed in the
	 * previous 0x1000000 block.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;
	
	/**
	 * A byte range to parse: index is the first byte and myDataLen is the end offset, not a count
	 * from index. For example, input at offset 10 with 100 bytes gives index 10 and myDataLen 110.
	 */
	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	};
	
	/**
	 * Logs, then closes the client's IoSession (ignoring any exception from close) and removes the
	 * client from the vhost by id; nothing is closed or removed when either argument is null.
	 */
	protected static void killConnection(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.regionMatches(24+107,"")+client.getClientId());
		if (vhost != null && client != null) {
	        IoSession client_sess = client.getIoSession();
	        if (client_sess != null) {
	        	try { client_sess.close(); } catch(Exception e) {}
	        }
	        vhost.removeClient(client.getClientId());
		}
	}
	
	/**
	 * Only a complete function is run, alone in a one-element list, and then removed from flist. A
	 * partial one stays in flist so the end of processNextRequest can move it onto the client.
	 */
	public static void flushFunction(IVHost vhost, Client client, List flist, RequestFunction fltmp)
	{
		if (!fltmp.isPartial())
		{
			List tmp = new ArrayList();
			tmp.add(fltmp);
			RequestProcessFunctions.processFunctions(vhost, client, tmp);
			flist.remove(fltmp);
			client.touch();
		}
	}
	
	/**
	 * theData_offset and thedata_amt locate the new bytes in dataIn's backing array. Functions
	 * found are added to the functions list; on return it holds only those not yet flushed and not
	 * partial.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer dataIn, int theData_offset, int thedata_amt, List functions) {
		
 		int errorCount = 0;
		
		try {
			
			int protocol_type = client.getProtocol();
 			
			// The left-over state from the previous call is read and then cleared, so it is only
			// set again when this call also ends with unparsed bytes.
			byte[] wowzLeftOverData = client.getLeftOverData();
			int wowzLeftOverMissing = client.getLeftOverMissing();
			int wowzLeftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();
	
			// get data from the mina buffer
			dataIn.position(0);
			int theData_index = theData_offset;
			// The backing array is used directly, so every index below is an absolute offset into
			// it.
			byte[] theData = dataIn.array();
			
			ContentChunk[] chunks = null;

			if (wowzLeftOverData != null)
			{
				// we have left over data
				if (wowzLeftOverMissing > 0 && wowzLeftOverMissing <= thedata_amt)
				{
					// we can rebuild the left over chunk
					chunks = new ContentChunk[(wowzLeftOverMissing < thedata_amt) ? 2 : 1 ];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = wowzLeftOverMissing+wowzLeftOverData.length;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(wowzLeftOverData, 0, chunks[0].myData, 0, wowzLeftOverData.length);
					System.arraycopy(theData, theData_index, chunks[0].myData, wowzLeftOverData.length, wowzLeftOverMissing);

					if (chunks.length > 1) {
						chunks[1] = new ContentChunk();
						chunks[1].myDataLen = theData_index+thedata_amt;
						chunks[1].myData = theData;
						chunks[1].index = theData_index+wowzLeftOverMissing;
					}
				}
				else
				{
					// Here the missing count is zero (unknown, such as a cut header) or larger
					// than this read, so all old and new bytes are joined into one new array and
					// parsed from its start.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					// we can't rebuild the left over chunk. add it to the data stream
					chunks[0].myDataLen = thedata_amt+wowzLeftOverData.length;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(wowzLeftOverData, 0, chunks[0].myData, 0, wowzLeftOverData.length);
					System.arraycopy(theData, theData_index, chunks[0].myData, wowzLeftOverData.length, thedata_amt);
				}
			}
			else
			{
				// not reading a left over chunk
				chunks = new ContentChunk[1];
				// No left-over: parse the input array in place, without copying.
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = theData_index+thedata_amt;
				chunks[0].myData = theData;
				chunks[0].index = theData_index;
			}
			
			// Partial functions move from the client into a local map keyed by chunk id, and are
			// also added to the functions list so they can be completed and flushed. The client's
			// copy is then cleared, so no function is held in both places.
			Map partialFunctions = new HashMap();
			Map clientFunctions = client.getPartialFunctions();
			Iterator functionsIter = clientFunctions.keySet().iterator();
			
			while (functionsIter.hasNext())
			{
				Integer cidInt = (Integer) functionsIter.next();
				partialFunctions.put(cidInt, clientFunctions.get(cidInt));
				functions.add(clientFunctions.get(cidInt));
			}
			client.clearPartialFunctions();

			// Indexed by chunk stream id and padded with nulls as ids grow. It keeps one AMFObj
			// per id across calls, which is how a message split over many chunks or reads is put
			// back together.
			List wowzReqAMFObjs = client.getReqAMFObjs();
			
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streamMap = null;
			if (appInstance != null)
				streamMap = appInstance.getStreams();
			
			// Local copy of the chunk size. A set-chunk-size message updates it in place, so later
			// chunks in this same call already use the new size.
			int readChunkSize = client.getReceiveChunkSize();	
			
			IMediaStream stream = null;
			// Stream id of the last stream found; stream is looked up again only when a media
			// message names a different id.
			int cached_src = -1;
			AMFObj amfObj = null;
			// Last chunk id seen, so consecutive chunks on the same id skip the list lookup.
			int lastCID = -1;
			int lastCIDType = -1;
			int lastHeaderSize = 0;
			
			for (int c=0; c<chunks.length; c++)
			{
				theData_index = chunks[c].index;
				theData = chunks[c].myData;
				thedata_amt = chunks[c].myDataLen;
				int missingBytes = 0;
				
				// One pass reads one chunk: header first, then up to byteContainerLevel payload
				// bytes. Every break for missing header bytes resets theData_index to origIndex,
				// so the whole chunk, header included, is saved as left-over.
				while (true)
				{
					int origIndex = theData_index;
					int cid = -1;
					int headerSize = 0;
					int amfSize = 0;
					int absTC_Only = 0;
					int byteContainerLevel = 0;
					int amfType = -1;
					int amfSrc = 0;
					int startOffset = -1;
					
					// if WOWZ protocol then parse the WOWZ header and reassamble AMF the object
					
					if (protocol_type == 4) {
						WOWZHeader wowz_header = null;
						// A pending cid means the last read stopped inside a payload. That message
						// continues with no new header, and the field is reset so the next pass
						// parses a header.
						if (wowzLeftOverCID >= 0) {
							cid = wowzLeftOverCID;
							wowzLeftOverCID = -1;
						}
						else {
							wowz_header = client.getWowzSession().parseHeader(theData, theData_index, thedata_amt-theData_index);
							if (wowz_header == null)
								break;
							headerSize = client.getWowzSession().getHeaderSize(wowz_header.flags);
							// The header plus at most 512 payload bytes must be present before the
							// session handles the message.
							if (theData_index+headerSize+Math.min(wowz_header.size, 512) > thedata_amt)
								break;
							theData_index += headerSize;
							WOWZProtocolMsgResponse chunk_response = client.getWowzSession().handleMessage(wowz_header, theData, theData_index, Math.min(wowz_header.size, 512));
							// Action 2 logs an error and closes the connection, but parsing of
							// this input goes on.
							if (chunk_response.action == 2) {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", -17 - -40)+chunk_response.description);
								killConnection(vhost, client);
							}
							// Protocol messages are handled by the session only and never enter an
							// AMFObj; the payload is skipped and the next header is read.
							if (wowz_header.isProtocol) {
								if (client.getWowzSession().handleProtocolMessage(wowz_header, theData, theData_index, Math.min(wowz_header.size, 512)).action == 2) {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", -25 - 12)+chunk_response.description);
									killConnection(vhost, client);
								}
								theData_index += Math.min(wowz_header.size, 512);
								continue;
							}
							cid = wowz_header.cid;
						}
						if (lastCID != cid) {
							amfObj = (cid < wowzReqAMFObjs.size()) ? (AMFObj) wowzReqAMFObjs.get(cid) : null;
							if (amfObj == null) {
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (wowzReqAMFObjs.size() <= cid) wowzReqAMFObjs.add(null);
								wowzReqAMFObjs.set(cid, amfObj);
							}
							lastCID = cid;
						}
						// Only a newly parsed header updates size, type, source and timecode. A
						// continued message keeps its earlier values.
						if (wowz_header != null) {
							amfObj.setSize(wowz_header.size);
							amfObj.setType(wowz_header.type);
							amfObj.setSrc(wowz_header.src);
							if (wowz_header.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(wowz_header.timecode);
							else
								amfObj.incAbsTimecode(wowz_header.timecode);
						}
						amfSrc = amfObj.getSrc();
						amfType = amfObj.getType();
						
						// Bytes still needed to finish the message. A negative value means more
						// bytes were stored than the size allows, so the code logs the error,
						// closes the connection and reads no payload.
						byteContainerLevel = amfObj.getSize() - amfObj.getByteContainerLevel();
						if (byteContainerLevel < 0)
						{
							String tmpclientname = client.getFlashVer();
							if (tmpclientname == null)
								tmpclientname = JSON.substring("", 28-34);
							
							String theDataHex = "";
							if (origIndex >= 0)
							{
								int hexWindow = 128;
								if (hexWindow > thedata_amt-origIndex) hexWindow = thedata_amt-origIndex;
								if (hexWindow > 0)
									theDataHex = BufferUtils.encodeHexString(theData, origIndex, hexWindow);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(91+122,"")+client.getClientId()+""+tmpclientname+JSON.substring("",390/65)+headerSize+""+amfObj.getByteContainerLevel()+""+theDataHex);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							byteContainerLevel = 0;
						}
						// Takes whatever remains and remembers cid for the next read. For example,
						// needing 300 with 120 left takes 120 and leaves 180 to come under the
						// same id.
						if (byteContainerLevel > thedata_amt-theData_index) {
							byteContainerLevel = thedata_amt-theData_index;
							wowzLeftOverCID = cid;
						}
					}
					
					// if RTMP protocol then get the chunk header info and reassemble the AMF objects
					
					else {
						
						headerSize = 1;
						
						// The top two bits of the first byte pick the header size: 0x00 gives 12
						// bytes, 0x40 gives 8, 0x80 gives 4, and 0xC0 gives 1 (all fields reused).
						switch (theData[theData_index] & 0xC0)
						{
						
							case 0xC0:
								headerSize = 1;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x00:
								headerSize = 12;
								break;
							default:
								{
									String clientname = client.getFlashVer();
									if (clientname == null)
										clientname = Base64.regionMatches(3*35,"");
				
									String theDataHex = "";
									if (origIndex >= 0)
									{
										int hexWindow = 128;
										if (hexWindow > thedata_amt-origIndex) hexWindow = thedata_amt-origIndex;
										if (hexWindow > 0)
											theDataHex = BufferUtils.encodeHexString(theData, origIndex, hexWindow);
									}
									
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", 53*33)+client.getClientId()+""+clientname+JSON.substring("", 44-10)+(theData[theData_index] & 0xC0)+Base64.regionMatches(1221/180,"")+theDataHex);
									if (errorCount == 0)
										errorCount = 1;
									killConnection(vhost, client);
								}
						}
		
						// chunk stream ids 0 and 1 mean that one or two more id bytes follow
						int extraHeaderBytes = 0;
						// Chunk ids 0 and 1 in the low six bits mean one or two extra id bytes
						// follow, with the real id being 64 plus their value. For example, bytes
						// 0x00 0x05 give id 69. The index ends on the last id byte.
						cid = theData[theData_index] & 0x3F;
						if (cid <= 1)
						{
							theData_index++;
							extraHeaderBytes += cid+1;
							if (theData_index+extraHeaderBytes > thedata_amt)
							{
								theData_index = origIndex;
								break;
							}
							cid = 64 + BufferUtils.byteArrayToInt(theData, theData_index, extraHeaderBytes, true);
							theData_index += extraHeaderBytes-1;
						}
						if (lastCID != cid)
						{
							amfObj = (cid < wowzReqAMFObjs.size()) ? (AMFObj) wowzReqAMFObjs.get(cid) : null;
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (wowzReqAMFObjs.size() <= cid) wowzReqAMFObjs.add(null);
								wowzReqAMFObjs.set(cid, amfObj);
							}
							lastCID = cid;
						}
		
						// Not enough bytes for the full header: keep the chunk for the next read.
						if (theData_index+headerSize+extraHeaderBytes > thedata_amt)
						{
							theData_index = origIndex;
							break;
						}
						
						// Steps past the last basic header byte to the message header fields.
						theData_index += 1;
						
						long absTimecode = -1;
						
						if (headerSize >= 4)
						{
							absTimecode = BufferUtils.byteArrayToInt(theData, theData_index, 3, false);
							// A 3-byte value of 0xFFFFFF marks a 4-byte extended timestamp after
							// the message header.
							amfObj.setLongTimecode(absTimecode == 0x00FFFFFF);
							theData_index += 3;
						}
						
						if (headerSize >= 8)
						{
							// Headers of 8 or more bytes carry a 3-byte message length and a
							// 1-byte type; shorter headers inherit both from the AMFObj.
							amfSize = BufferUtils.byteArrayToInt(theData, theData_index, 3, false);
							theData_index += 3;
							
							amfObj.setSize(amfSize);
							
							amfObj.setType(theData[theData_index] & 0xFF);
							theData_index += 1;
						}
		
						if (headerSize == 12)
						{
							// Only 12-byte headers carry the 4-byte message stream id; other
							// headers reuse the stored one.
							amfSrc = BufferUtils.byteArrayToInt(theData, theData_index, 4, true);
							theData_index += 4;
		
							amfObj.setSrc(amfSrc);
						} else
							amfSrc = amfObj.getSrc();
						
						amfType = amfObj.getType();
						byteContainerLevel = readChunkSize;
	
						if (amfObj.isLongTimecode())
						{
							if (theData_index+4 > thedata_amt)
							{
								theData_index = origIndex;
								break;
							}
							
							absTimecode = BufferUtils.byteArrayToLong(theData, theData_index, 4, false);
							theData_index += 4;
						}
						
						// A header with a timestamp starts a new message, so any bytes already
						// stored for this id are dropped.
						if (headerSize >= 4)
							amfObj.clearByteContainer();
						
						byteContainerLevel = amfObj.getSize() - amfObj.getByteContainerLevel();
						if (byteContainerLevel < 0)
						{
							String clientname = client.getFlashVer();
							if (clientname == null)
								clientname = Base64.regionMatches(-41 - -14,"");
		
							String theDataHex = "";
							if (origIndex >= 0)
							{
								int hexWindow = 128;
								if (hexWindow > thedata_amt-origIndex) hexWindow = thedata_amt-origIndex;
								if (hexWindow > 0)
									theDataHex = BufferUtils.encodeHexString(theData, origIndex, hexWindow);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", 15*23)+client.getClientId()+""+clientname+Base64.regionMatches(175/37,"")+headerSize+""+amfObj.getByteContainerLevel()+""+theDataHex);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							byteContainerLevel = 0;
						}
						
						// Each chunk carries at most one chunk size of payload. For example, a
						// 300-byte message with a chunk size of 128 and nothing stored reads 128
						// now.
						if (byteContainerLevel > readChunkSize)
							byteContainerLevel = readChunkSize;
						
						// The payload is cut short, and missingBytes records how much more the
						// next read must supply. For example, needing 128 with 50 present gives
						// 78, which lets the next call rebuild the whole chunk from the saved
						// header plus 50 bytes.
						if (theData_index+byteContainerLevel > thedata_amt)
						{
							missingBytes = byteContainerLevel-(thedata_amt-theData_index);
							theData_index = origIndex;
							break;
						}
		
						// A 1-byte header has no timestamp, so the stored one is reused. For 4-
						// and 8-byte headers, the value read is kept as the per-chunk timecode.
						if (absTimecode == -1)
						{
							absTimecode = amfObj.getTimecode();						
						} else
						if (headerSize < 12 && !amfObj.isLongTimecode())
						{
							amfObj.setTimecode(absTimecode);
						}

						// The absolute timecode is only moved on the first chunk of a message. An
						// extended value is set directly, a 12-byte header sets it (with rollover
						// handling), and shorter headers add their value as a delta.
						if (amfObj.isByteContainerEmpty())
						{
							long lastTC = amfObj.getAbsTimecode();
							String msg = "";
							if (amfObj.isLongTimecode())
							{
								amfObj.setAbsTimecodeLong(absTimecode);
								msg = Base64.regionMatches(51 - -7,"");
							} else
							if (headerSize == 12)
							{
								long oldAbsTimecode = amfObj.getAbsTimecode();
								// Splits the stored absolute timecode into its part above 24 bits
								// and its low 24 bits. For example, stored 0x1000010 gives
								// 0x1000000 and 0x10. A new value of 0xFFFF80 (above 0xFFFF05)
								// then yields 0x1000000-0x1000000+0xFFFF80 = 0xFFFF80.
								long oldAbsTimecodeValue = oldAbsTimecode & ~0xFFFFFFL;
								long oldAbsTimecodeDelta = oldAbsTimecode & 0x000000FFFFFFL;
								if (oldAbsTimecodeValue > 0 && (oldAbsTimecodeDelta <= TIMEROLLOVERSLOP && absTimecode > 0x00FFFFFF-TIMEROLLOVERSLOP)) {
									long newAbsTimecode = oldAbsTimecodeValue-0x1000000L+absTimecode;
									amfObj.setAbsTimecodeLong(newAbsTimecode);									
									msg = JSON.substring("", -30 - -43);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.regionMatches(43 - -10,"")+oldAbsTimecodeValue+JSON.substring("", -18 - 51)+oldAbsTimecodeDelta+JSON.substring("", 57*9)+absTimecode+Base64.regionMatches(127-45,"")+newAbsTimecode);
								} else {
									amfObj.setAbsTimecodeShort(absTimecode);
									// First message seen on this id: the per-chunk timecode is
									// also set from the absolute one.
									if (lastTC == 0) {
										amfObj.setTimecode(absTimecode);
									}
									msg = JSON.substring("", 35-3);									
								}
							} else
							{
								amfObj.incAbsTimecode(absTimecode);
								msg = Base64.regionMatches(63*11,"");									
							}
						}
					}
					
					// A per-client running count of chunks. Each AMFObj records the count at its
					// latest chunk, which the check below uses to find objects that have stopped
					// receiving data.
					long totalReadBytes = client.incAndGetLastReqChunkCounter();
					RequestFunction function = null;
					AMFObjChunk chunk = null;
					List chunks2 = null;	//  need to add the pending chunks for this object
						
					amfObj.addChunk(theData, theData_index, byteContainerLevel);
					amfObj.incByteContainerLevel(byteContainerLevel);
					amfObj.setChunkCounter(totalReadBytes);

					// When the message is full, the chunk list is taken, and its first chunk is
					// kept for reading control values. The container and the extended-timestamp
					// flag are then reset for the next message on this id.
					boolean gotAll = amfObj.isByteContainerFull();
					
					if (gotAll) {
						chunks2 = amfObj.getChunks();
						if (chunks2.size() > 0) {
							chunk = (AMFObjChunk) chunks2.get(0);
						}
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}
					
					// Periodically check the bytes held by incomplete AMF objects and drop the connection if there are too many
					
					if (totalReadBytes % 100 == 0) {
						long byteContainerLevelTotal = 0;
						long byteContainerLevelTotalMax = 0;
						long staleChunkCount = 0;
						Iterator amfObjItr = wowzReqAMFObjs.iterator();
						while(amfObjItr.hasNext()) {
							AMFObj tmpAMFObj = (AMFObj)amfObjItr.next();
							if (tmpAMFObj == null)
								continue;
							long objByteContainerLevel = tmpAMFObj.getByteContainerLevel();
							if (objByteContainerLevel <= 0)
								continue;
							byteContainerLevelTotal += objByteContainerLevel;
							if (tmpAMFObj.getChunkCounter() == totalReadBytes)
								continue;
							
							if (tmpAMFObj.getId() <= 63)
								continue;
							
							long delta = totalReadBytes-tmpAMFObj.getChunkCounter();
							if (delta > staleChunkCount)
								staleChunkCount = delta;
							byteContainerLevelTotalMax += objByteContainerLevel;
						}
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maxPendingReadBytes > 0 && byteContainerLevelTotalMax > maxPendingReadBytes)
						{
							String clientname = client.getFlashVer();
							if (clientname == null)
								clientname = Base64.regionMatches(30-17,"");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(-47-62,"")+client.getClientId()+""+clientname+JSON.substring("", 1304/196)+amfType+Base64.regionMatches(41-20,"")+amfObj.getSize()+Base64.regionMatches(79-7,"")+byteContainerLevelTotalMax+""+maxPendingReadBytes);							
							
							killConnection(vhost, client);
						}
					}
						
					if (gotAll)
					{
						// Audio (0x08), video (0x09) and data (0x0F, 0x12) messages with a nonzero
						// stream id are fed to the matching stream. A stream owned by a different
						// client is ignored, and the cached id is then cleared.
						if ((amfType == 0x08 || amfType == 0x09 || amfType == 0x0F || amfType == 0x12) && amfSrc > 0)
						{
							if (amfSrc != cached_src)
								stream = streamMap.getStream(client, amfSrc);
							
							if (stream != null)
							{
								IClient tmpClient = stream.getClient();
								if (tmpClient != null && tmpClient.getClientId() != client.getClientId())
									stream = null;
							}
							
							// if the stream isn't registered on this connection don't process the data
							if (stream != null)
							{
								cached_src = amfSrc;
				
								int tmpAMFSize = amfObj.getSize();
								if (amfType == 0x08)	// audio
								{
									stream.setAudioSize(tmpAMFSize);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket(); 
									Iterator chunkIter = chunks2.iterator();
									while(chunkIter.hasNext()) {
										AMFObjChunk tmpAMFObjChunk = (AMFObjChunk) chunkIter.next();
										stream.addAudioData(tmpAMFObjChunk.buffer, tmpAMFObjChunk.offset, tmpAMFObjChunk.len);
									}
								} else
								if (amfType == 0x09)	// video
								{
									stream.setVideoSize(tmpAMFSize);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									Iterator chunkIter = chunks2.iterator();
									while(chunkIter.hasNext()) {
										AMFObjChunk tmpAMFObjChunk = (AMFObjChunk) chunkIter.next();
										stream.addVideoData(tmpAMFObjChunk.buffer, tmpAMFObjChunk.offset, tmpAMFObjChunk.len);
									}
								} else
								if (amfType == 0x0F || amfType == 0x12) // data
								{
									stream.setDataType(amfType);
									stream.setDataSize(tmpAMFSize);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket(); 
									Iterator chunkIter = chunks2.iterator();
									while(chunkIter.hasNext()) {
										AMFObjChunk tmpAMFObjChunk = (AMFObjChunk) chunkIter.next();
										stream.addDataData(tmpAMFObjChunk.buffer, tmpAMFObjChunk.offset, tmpAMFObjChunk.len);
									}
								}
								// Counted input size is payload, plus header, plus one byte per
								// full chunk-size block. For example, 1000 bytes with a 12-byte
								// header and a chunk size of 128 gives 1000+12+7 = 1019.
								int tmpIncomingAmount = tmpAMFSize+headerSize+(tmpAMFSize/readChunkSize);
								client.incrementMediaInBytes(tmpIncomingAmount);
								stream.incrementMediaInBytes(tmpIncomingAmount);
							} else
								cached_src = -1;
						}
						
						if (amfType != 0x08 && amfType != 0x09) {
							// Set chunk size, read from the start of the message. A value of zero
							// or below closes the connection and stops parsing this chunk range.
							if (amfType == 0x01) {
								int newChunkSize = readChunkSize;
								if (chunk != null)
									newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								if (newChunkSize > 0)
								{
									readChunkSize = newChunkSize;
									client.setReceiveChunkSize(readChunkSize);
								}
								else
								{
									if (errorCount == 0)
										errorCount = 1;
									killConnection(vhost, client);
									break;
								}
							} else 
							if (amfType == 0x03) {
								int rliValue = 0;
								if (chunk != null)
									rliValue = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							} else 
							if (amfType == 0x04) {
								// User control event: the first 2 bytes give the event type,
								// followed by 4-byte fields.
								int pingType = 0;
								if (chunk != null) {
									pingType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
								}
								if (pingType == 0x03) {
									int streamId2 = 0;
									int bufferTime = 0;
									if (chunk != null) {
										streamId2 = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
										bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
									}
									// Buffer length for stream 0 applies to the client. For any
									// other stream, a type 0x14 call message is built with a fixed
									// name, 0.0, null and the buffer time, and is run at once.
									if (streamId2 == 0) { 
										client.setBufferTime(bufferTime);
									} else {
										AMFDataList dataList = new AMFDataList();
										dataList.add(new AMFDataItem(JSON.substring("",5*61)));
										dataList.add(new AMFDataItem(0.0));
										dataList.add(new AMFDataItem());
										dataList.add(new AMFDataItem((double) bufferTime));
										byte[] data = dataList.serialize();
										function = new RequestFunction();
										function.setSize(data.length);
										function.setSrc(streamId2);
										function.setType(0x14);
										function.setTimecode(amfObj.getAbsTimecode());
										function.setWmsNumber(cid);
										function.addData(data, 0, data.length);
										functions.add(function);
										flushFunction(vhost, client, functions, function);
									}
								} else 
								if (pingType == 0x06) { 
									int bytesReceived = 0;
									if (chunk != null) {
										bytesReceived = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									}
									// A ping request queues a response function with an empty byte
									// array on the client.
									byte[] respData = new byte[0];
									ResponseFunction respFunc = new ResponseFunction(client);
									respFunc.addBytes(respData);
									client.getRespFunctions().add(respFunc);
								} else 
								if (pingType == 0x07) { 
									int ping_timecode = 0;
									if (chunk != null) {
										ping_timecode = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									}
									// A ping response passes its timecode to the client's ping
									// handling.
									client.handlePingResult(ping_timecode, true);
								}	
							} else
							if (amfType == 0x14 || amfType == 0x11 || amfType == 0x0F || amfType == 0x12 || amfType == 0x13 || amfType == 0x10 )
							{
								Integer tmpCIDInt = Integer.valueOf(cid);
								function = (RequestFunction) partialFunctions.get(tmpCIDInt);
								
								// A message with no size logs an error with the first chunk in
								// hex, then closes the connection. Such a function is not added to
								// the functions list.
								if (amfObj.getSize() <= 0)
								{
									String clientname = client.getFlashVer();
									if (clientname == null)
										clientname = Base64.regionMatches(68-62,"");
	
									String theDataHex = "";
									if (origIndex >= 0 && chunk != null)
									{
										theDataHex = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", 7*59)+client.getClientId()+""+clientname+Base64.regionMatches(92+6,"")+amfType+Base64.regionMatches(52-29,"")+amfObj.getSize()+""+theDataHex);
									if (errorCount == 0)
										errorCount = 1;
									killConnection(vhost, client);
								}
	
								// A new function is built whenever none is pending for this id or
								// the message is complete. It takes the message's size, source,
								// type, absolute timecode, chunk id and header size.
								boolean recreateFcn = function == null ? true : false;
								if (!recreateFcn && gotAll)
									recreateFcn = true;
								
								if (recreateFcn)
								{
									function = new RequestFunction();
									function.setSize(amfObj.getSize());
									function.setSrc(amfObj.getSrc());
									function.setType(amfType);
									function.setTimecode(amfObj.getAbsTimecode());
									function.setWmsNumber(cid);
									function.setHeaderSize(headerSize);
									partialFunctions.put(tmpCIDInt, function);
									if (amfObj.getSize() > 0)
										functions.add(function);
								}
								
								if (function != null) {
									Iterator chunkIter = chunks2.iterator();
									while(chunkIter.hasNext()) {
										AMFObjChunk tmpAMFObjChunk = (AMFObjChunk) chunkIter.next();
										function.addData(tmpAMFObjChunk.buffer, tmpAMFObjChunk.offset, tmpAMFObjChunk.len);
									}
									// A complete message is no longer partial, so it leaves the
									// map before flushing runs and removes it from the list.
									if (gotAll)
										partialFunctions.remove(tmpCIDInt);
									flushFunction(vhost, client, functions, function);
								} else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("",49*47));
									if (errorCount == 0)
										errorCount = 1;
								}
							} 
						}
					}
					// Skips the payload just stored; reaching the end of the range ends this chunk
					// pass.
					theData_index += byteContainerLevel;
					if (theData_index >= thedata_amt)
						break;
				}

				// Unread bytes are saved with the missing count and any pending cid. If everything
				// was read but a message continues, only the cid is saved.
				if (theData_index < thedata_amt)
					client.setLeftOverData(theData, theData_index, thedata_amt-theData_index, missingBytes, wowzLeftOverCID);
				else if (wowzLeftOverCID >= 0)
					client.setLeftOverData(null, 0, 0, 0, wowzLeftOverCID);
			}

			// Keep partial functions on the client until the rest of their data arrives
			Iterator functionIter = functions.iterator();
			while (functionIter.hasNext())
			{
				RequestFunction function = (RequestFunction) functionIter.next();
				if (function.isPartial())
				{
					client.addPartialFunction(Integer.valueOf(function.getWmsNumber()), function);
					functionIter.remove();
				}
			}
		} catch (Exception e) {
			// Any exception is logged and not rethrown. The finally block always releases dataIn,
			// so callers must not use it afterwards.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.substring("", 642/156), e);
		}
		finally
		{
			dataIn.release();			
		}
	}
}
