/*
 * Keeps the state of one connection's chunk stream: it parses and serializes variable-width chunk
 * headers, writes payloads as chunks, and keeps counts and byte totals for both directions.
 * wrapWrite cuts caller data into records and brackets each chunk it writes with sendStart and
 * sendStop. These emit protocol messages: a one-time start message with this side's intervals,
 * then info messages with running totals when a count or time threshold is reached. On the
 * receiving path, handleMessage counts data chunks and handleProtocolMessage decodes protocol
 * payloads into the otherSide and LastProtocol fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int version = 0;
	public int type = 0;
	public long startTime = -1;

	/**
	 * Peer's thresholds from its start message; -1 until one is parsed.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;

	/**
	 * A send-side info message goes out after sendMsgInterval chunks or sendTimeInterval
	 * milliseconds since the previous one.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	/**
	 * -1 until the first sendStop call, which only records the time; sendLastSentCount is
	 * sendTotalCount at the last report.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;

	/**
	 * Values from the peer's last info message with direction 1; -1 until one arrives.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;

	/**
	 * sendTotalIndex numbers outgoing send-side reports from 1; count and bytes cover non-protocol
	 * chunks only, with bytes taken from header.size.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;

	/**
	 * Same thresholds for reports on received data, checked in sendStart.
	 */
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;

	/**
	 * Values from the peer's last info message with direction 2.
	 */
	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;

	/**
	 * Advanced by handleMessage for every received data chunk; recvTotalIndex numbers receive-side
	 * reports.
	 */
	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;

	/**
	 * Cleared by the first sendStart, so the start message goes out once even if writing it fails.
	 */
	public boolean sendStartMessage = true;

	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Offsets are relative to start and length is the bytes available. Returns null when the flags
	 * byte or the full size from getHeaderSize is not yet there, instead of reading past length.
	 */
	public WOWZHeader parseHeader(byte[] data, int start, int length)
	{
		WOWZHeader header = null;
		int currentPos = 0;
		if (currentPos+1 <= length)
		{
			// The signed byte can make flags negative, but the tests below only look at bits 0 to
			// 5, which sign extension leaves unchanged.
			int flags = (int)data[start+currentPos];
			int headerSize = getHeaderSize(flags);
			if (currentPos+headerSize <= length)
			{
				header = new WOWZHeader();
				
				
				header.flags = (byte)flags;
				currentPos++;

				header.type = (int)data[start+currentPos];
				currentPos++;
				
				// Bit 0: cid takes 3 bytes instead of 1.
				if (((flags) & 0x01) == 1)
				{
					header.cid = BufferUtils.byteArrayToInt(data, start+currentPos, 3);
					currentPos += 3;				
				}
				else
				{
					header.cid = ((int)data[start+currentPos]) & 0xff;
					currentPos++;
				}

				if (((flags >> 1) & 0x01) == 1)
				{
					header.size = BufferUtils.byteArrayToInt(data, start+currentPos, 3);
					currentPos += 3;				
				}
				else
				{
					header.size = BufferUtils.byteArrayToInt(data, start+currentPos, 2);
					currentPos += 2;				
				}

				// 0 is one relative byte, 1 three relative bytes, 2 four absolute bytes, 3 eight
				// absolute bytes.
				switch((((int)flags) >> 2) & 0x03)
				{
					case 0:
						header.isTimecodeAbs = false;
						header.timecode = ((int)data[start+currentPos]) & 0xff;
						currentPos++;
						break;
					case 1:
						header.isTimecodeAbs = false;
						header.timecode = BufferUtils.byteArrayToLong(data, start+currentPos, 3);
						currentPos += 3;				
						break;
					case 2:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(data, start+currentPos, 4);
						currentPos += 4;				
						break;
					case 3:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(data, start+currentPos, 8);
						currentPos += 8;				
						break;
				}

				// Bit 4: src takes 4 bytes instead of 1. Bit 5 only marks a protocol message and
				// adds no bytes.
				if (((flags >> 4) & 0x01) == 1)
				{
					header.src = BufferUtils.byteArrayToInt(data, start+currentPos, 4);
					currentPos += 4;				
				}
				else
				{
					header.src = ((int)data[start+currentPos]) & 0xff;
					currentPos++;
				}
				
				if (((flags >> 5) & 0x01) == 1)
				{
					header.isProtocol = true;
				}
					
				
			}
		}
		
		return header;
	}

	/**
	 * The base 7 is flags, type, 1-byte cid, 2-byte size, 1-byte timecode and 1-byte src; each set
	 * flag adds its extra width. Flags 0x28 give 7 + 3 = 10 bytes; every wide bit set gives 7 + 2
	 * + 1 + 7 + 3 = 20, the buffer size writeData uses.
	 */
	public int getHeaderSize(int flags)
	{
		int headerSize = 7;

		if (((flags) & 0x01) == 1)
			headerSize += 2;

		if (((flags >> 1) & 0x01) == 1)
			headerSize += 1;

		switch((flags >> 2) & 0x03)
		{
			case 0:
				break;
			case 1:
				headerSize += 2;
				break;
			case 2:
				headerSize += 3;
				break;
			case 3:
				headerSize += 7;
				break;
		}

		if (((flags >> 4) & 0x01) == 1)
			headerSize += 3;

		return headerSize;
	}

	/**
	 * The header must already carry flags from updateFlags. Only non-protocol chunks are counted,
	 * adding header.size rather than len. Returns header length plus len; IOException propagates.
	 */
	public int writeData(OutputStream out, WOWZHeader header, byte[] data, int start, int len) throws IOException
	{
		int totalBytesWritten = 0;
		byte[] headerData = new byte[20];
		
		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int headerDataLen = this.serializeHeader(header, headerData, 0);
		
		out.write(headerData, 0, headerDataLen);
		out.write(data, start, len);

		totalBytesWritten += headerDataLen+len;

		return totalBytesWritten;
	}

	/**
	 * Same accounting as writeData, but writes only the header and leaves the payload to the
	 * caller.
	 */
	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		int totalBytesWritten = 0;
		byte[] headerData = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int headerDataLen = this.serializeHeader(header, headerData, 0);
		out.write(headerData, 0, headerDataLen);

		totalBytesWritten += headerDataLen;

		return totalBytesWritten;
	}

	/**
	 * Stops at a trailing record shorter than 12 bytes or whose payload runs past len; those bytes
	 * are not written. The result counts bytes sent, headers and protocol messages included, not
	 * input consumed.
	 */
	public int wrapWrite(OutputStream out, byte[] data, int start, int len) throws IOException
	{
		int totalBytesWritten = 0;

		// each input chunk: 1 byte cid, 3 bytes timecode, 3 bytes size, 1 byte type, 4 bytes src, then payload
		int currentPos = 0;
		while (currentPos + 12 <= len)
		{
			WOWZHeader header = new WOWZHeader();
			// Masking to 6 bits keeps cid at most 63, so flag bit 0 stays clear and cid is one
			// byte.
			header.cid = ((int)data[start+currentPos]) & 0x3f;
			currentPos++;

			header.timecode = BufferUtils.byteArrayToLong(data, start+currentPos, 3);
			// A 3-byte value never exceeds 0xffffffff, so updateFlags sets 0x08 and the timecode
			// goes out in 4 bytes.
			header.isTimecodeAbs = true;
			currentPos += 3;

			header.size = BufferUtils.byteArrayToInt(data, start+currentPos, 3);
			currentPos += 3;

			header.type = ((int)data[start+currentPos]) & 0xff;
			currentPos += 1;

			header.src = BufferUtils.byteArrayToInt(data, start+currentPos, 4);
			currentPos += 4;

			// With len 20, size 8 gives 12 + 8 = 20, which fits; size 9 ends the loop.
			if (currentPos + header.size > len)
				break;

			header.updateFlags();

			// sendStart runs first so the start message precedes the first data chunk; sendStop
			// runs after writeData so its count includes this chunk.
			totalBytesWritten += sendStart(out);
			totalBytesWritten += this.writeData(out, header, data, start+currentPos, header.size);
			totalBytesWritten += sendStop(out);

			currentPos += header.size;
			if (currentPos >= len)
				break;
		}

		return totalBytesWritten;
	}

	/**
	 * Mirrors parseHeader field by field, with widths taken from header.flags, and returns the
	 * bytes written, at most 20.
	 */
	private final int serializeHeader(WOWZHeader header, byte[] data, int start)
	{
		int currentPos = 0;

		data[start+currentPos] = (byte)(((int)header.flags) & 0xff);
		currentPos++;

		data[start+currentPos] = (byte)(((int)header.type) & 0xff);
		currentPos++;

		if (((header.flags) & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.cid, data, start+currentPos, 3);
			currentPos += 3;
		}
		else
		{
			data[start+currentPos] = (byte)(((int)header.cid) & 0xff);
			currentPos++;
		}

		if (((header.flags >> 1) & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.size, data, start+currentPos, 3);
			currentPos += 3;
		}
		else
		{
			BufferUtils.intToByteArray(header.size, data, start+currentPos, 2);
			currentPos += 2;
		}

		switch((((int)header.flags) >> 2) & 0x03)
		{
			case 0:
				data[start+currentPos] = (byte)(((int)header.timecode) & 0xff);
				currentPos++;
				break;
			case 1:
				BufferUtils.longToByteArray(header.timecode, data, start+currentPos, 3);
				currentPos += 3;
				break;
			case 2:
				BufferUtils.longToByteArray(header.timecode, data, start+currentPos, 4);
				currentPos += 4;
				break;
			case 3:
				BufferUtils.longToByteArray(header.timecode, data, start+currentPos, 8);
				currentPos += 8;
				break;
		}

		if (((header.flags >> 4) & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.src, data, start+currentPos, 4);
			currentPos += 4;
		}
		else
		{
			data[start+currentPos] = (byte)(((int)header.src) & 0xff);
			currentPos++;
		}

		return currentPos;
	}
	
	/**
	 * Reads the prefix to get msgId, then reparses the same bytes with the matching subclass,
	 * whose deserialize reads the prefix again. Unknown ids and short buffers change no state. The
	 * returned response is new and not filled in here.
	 */
	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] data, int start, int length)
	{
		WOWZProtocolMsgResponse msgRsp = new WOWZProtocolMsgResponse();
		
		WOWZProtocolMsgBase msg = WOWZProtocolMsgBase.parse(data, start, length);
		if (msg != null)
		{
			switch(msg.msgId)
			{
				case 1:
					WOWZProtocolMsgStart startMsg = WOWZProtocolMsgStart.parse(data, start, length);
					if (startMsg != null)
					{
						this.otherSideSendMsgInterval = startMsg.sendMsgInterval;
						this.otherSideSendTimeInterval = startMsg.sendTimeInterval;
						this.otherSideRecvMsgInterval = startMsg.recvMsgInterval;
						this.otherSideRecvTimeInterval = startMsg.recvTimeInterval;
					}
					break;
				case 2:
					WOWZProtocolMsgInfo infoMsg = WOWZProtocolMsgInfo.parse(data, start, length);
					if (infoMsg != null)
					{
						// Direction 1 updates the sendLastProtocol fields, 2 the recv ones; other
						// values are ignored.
						if (infoMsg.direction == 1)
						{
							this.sendLastProtocolIndex = infoMsg.index;
							this.sendLastProtocolTime = infoMsg.time;
							this.sendLastProtocolCount = infoMsg.count;
							this.sendLastProtocolBytes = infoMsg.bytes;
						}
						else if (infoMsg.direction == 2)
						{
							this.recvLastProtocolIndex = infoMsg.index;
							this.recvLastProtocolTime = infoMsg.time;
							this.recvLastProtocolCount = infoMsg.count;
							this.recvLastProtocolBytes = infoMsg.bytes;
						}
					}
					break;
			}
		}
		
		return msgRsp;
	}

	/**
	 * Counts one received chunk and adds header.size to recvTotalBytes; these totals feed the
	 * receive-side reports built in sendStart.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int length)
	{
		WOWZProtocolMsgResponse msgRsp = new WOWZProtocolMsgResponse();
		
		recvTotalCount++;
		recvTotalBytes += header.size;
		
		return msgRsp;
	}
	
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int length)
	{
		return parseProtocolMsg(data, offset, length);
	}
	
	/**
	 * Exceptions are logged, not thrown, so a failed write shows only as a smaller return value.
	 */
	public int sendStart(OutputStream out)
	{
		int totalBytesWritten = 0;
		long time = System.currentTimeMillis();

		if (sendStartMessage)
		{
			sendStartMessage = false;
			
			try
			{
				WOWZProtocolMsgStart startMsg = new WOWZProtocolMsgStart();
				startMsg.sendMsgInterval = sendMsgInterval;
				startMsg.sendTimeInterval = sendTimeInterval;
				startMsg.recvMsgInterval = recvMsgInterval;
				startMsg.recvTimeInterval = recvTimeInterval;
	
				byte[] startMsgData = new byte[WOWZProtocolMsgStart.SIZE];
				startMsg.serialize(startMsgData, 0);
	
				WOWZHeader header = new WOWZHeader();
				// cid 0, absolute timecode 0 and the protocol bit give flags 0x28 and a 10-byte
				// header, so the start message takes 10 + 22 = 32 bytes.
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				header.size = startMsgData.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
	
				header.updateFlags();
	
				totalBytesWritten += writeData(out, header, startMsgData, 0, startMsgData.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.substring("", 6 - 42), e);
			}
		}
		
		try
		{
			// The first call only starts the clock.
			if (recvLastSentTime >= 0)
			{
				// Either threshold triggers a report: 300 chunks received since the last one,
				// against recvMsgInterval 250, sends even if under 2500 ms have passed.
				if ((time - recvLastSentTime) >= recvTimeInterval || (recvTotalCount - recvLastSentCount) >= recvMsgInterval)
				{
					recvLastSentTime = time;
					recvLastSentCount = recvTotalCount;
					
					WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
					infoMsg.direction = 2;
					// Pre-increment makes the first report's index 1.
					infoMsg.index = ++recvTotalIndex;
					infoMsg.time = time;
					infoMsg.bytes = recvTotalBytes;
					infoMsg.count = recvTotalCount;
		
					byte[] infoMsgData = new byte[WOWZProtocolMsgInfo.SIZE];
					infoMsg.serialize(infoMsgData, 0);
		
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = infoMsgData.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
		
					header.updateFlags();
		
					totalBytesWritten += writeData(out, header, infoMsgData, 0, infoMsgData.length);
				}
			}
			else
			{
				recvLastSentTime = time;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.regionMatches(1581 / 231, ""), e);			
		}
		
		return totalBytesWritten;
	}
	
	/**
	 * Send-side counterpart of the report in sendStart. The info message is a protocol chunk, so
	 * it leaves sendTotalCount unchanged; with its 10-byte header it takes 49 bytes.
	 */
	public int sendStop(OutputStream out)
	{
		int totalBytesWritten = 0;
		long time = System.currentTimeMillis();

		try
		{
			if (sendLastSentTime >= 0)
			{
				if ((time - sendLastSentTime) >= sendTimeInterval || (sendTotalCount - sendLastSentCount) >= sendMsgInterval)
				{
					sendLastSentTime = time;
					sendLastSentCount = sendTotalCount;
					
					WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
					infoMsg.direction = 1;
					infoMsg.index = ++sendTotalIndex;
					infoMsg.time = time;
					infoMsg.bytes = sendTotalBytes;
					infoMsg.count = sendTotalCount;
		
					byte[] infoMsgData = new byte[WOWZProtocolMsgInfo.SIZE];
					infoMsg.serialize(infoMsgData, 0);
		
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = infoMsgData.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
		
					header.updateFlags();
		
					totalBytesWritten += writeData(out, header, infoMsgData, 0, infoMsgData.length);
				}
			}
			else
			{
				sendLastSentTime = time;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.substring("", 13 - -6), e);			
		}
		
		return totalBytesWritten;
	}
	
}
