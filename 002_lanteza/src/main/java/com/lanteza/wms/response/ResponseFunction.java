/*
 * Builds a message from AMF values or raw bytes, then write serialises and frames it. The owner (a
 * client, a stream's client or a net connection) sets the object encoding and the default chunk
 * stream. The chunk stream object carries header state from one message to the next, and write
 * updates it before writing, so each header's format depends on what was last sent on that chunk
 * stream. Raw chunk bytes are written first, and a message may consist of those alone. When the
 * output stream reports protocol 4, everything goes through its WOWZSession instead of RTMP
 * chunks.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One RTMP message to send to a client or over a net connection: a command (name,
 * transaction id, command object and arguments), a data message, a shared object message,
 * or bytes already in RTMP chunk form (added with addBytes). It is written on the chunk
 * stream of its AMFObj, split into chunks of the send chunk size.
 */
public class ResponseFunction
{
	/**
	 * COMMAND gives type 0x14 or 0x11. DATA, and a message with no kind, gives 0x12 unless setType
	 * says otherwise.
	 */
	private static final int COMMAND = 1;
	private static final int DATA = 2;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;

	private int messageKind = 0;
	private AMFDataList body = null;
	private byte[] rawBody = null;
	private ByteArrayOutputStream rawBytes = null;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	/**
	 * The default chunk stream index, used when no AMFObj is given.
	 */
	private int retAMFNumber = 3;
	private boolean forceAMF0 = false;

	/**
	 * Set to stop the output of a client's responses after this one; the rest go out on the
	 * next write.
	 */
	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		// A stream message goes to the stream's client, on the chunk stream passed in.
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * A command: name, transaction id and a null command object; addBody adds the arguments.
	 */
	public void createDefaultMessage(String name, double transactionId)
	{
		messageKind = COMMAND;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		// The third value is the command object, a default AMFDataItem. For example, name with id
		// 2 plus addBody of a string serialises as name, 2, that item, then the string.
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int transactionId)
	{
		createDefaultMessage(name, (double) transactionId);
	}

	/**
	 * A data message to a stream's player (onPlayStatus and the like): the handler name, then
	 * the values added with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		createDataMessage(name);
	}

	/**
	 * A data message sent on a seek: the handler name, then the values added with addBody.
	 */
	public void createSeekMessage(String name)
	{
		createDataMessage(name);
	}

	private void createDataMessage(String name)
	{
		messageKind = DATA;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	/**
	 * A data message whose body is already serialised (the message type is set by the caller).
	 */
	public void createBroadcastMessage(ByteBuffer data)
	{
		// Duplicating leaves the caller's position alone. Copying starts at 0 whatever that
		// position is, and runs up to the limit.
		ByteBuffer buffer = data.duplicate();
		buffer.position(0);
		rawBody = new byte[buffer.remaining()];
		buffer.get(rawBody);
	}

	/**
	 * A shared object message (AMF0 or, with objectEncoding 3, AMF3) of serialised events.
	 */
	public void createSOMessage(byte[] raw, int objectEncoding)
	{
		// The array is kept, not copied, so it must not change before write.
		rawBody = raw;
		// Any object encoding above 0 selects the AMF3 shared object type 0x10.
		type = (objectEncoding > 0) ? 0x10 : 0x13;
	}

	public void addBody(AMFData value)
	{
		// Adding to a message that was never created starts a body with no kind, which goes out as
		// a 0x12 data message unless a type is set.
		if (body == null)
			body = new AMFDataList();
		body.add(value);
	}

	public void setBody(int index, AMFDataObj value)
	{
		if (body == null)
			body = new AMFDataList();
		// Missing positions are filled with default AMFDataItems. For example, setBody(3, obj) on
		// a three-value command adds one item and then replaces it.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, value);
	}

	/**
	 * Bytes in RTMP chunk form, written as they are.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		// Repeated calls append; all of these bytes go out ahead of any body.
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The message stream id.
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(int timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Index of the owner's chunk stream (its response AMFObj) used where none was given.
	 */
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	/**
	 * Sends a command as AMF0 even to a client that uses AMF3.
	 */
	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getObjectEncoding()
	{
		// The client takes precedence over the net connection; with neither, the encoding is 0.
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private AMFObj getAMFObj()
	{
		// The chunk stream is resolved once and kept, so every write of this instance uses the
		// same one.
		if (amfObj != null)
			return amfObj;
		if (client != null)
			amfObj = client.getResponseAMFObj(retAMFNumber);
		else if (netConnection != null)
			amfObj = netConnection.getResponseAMFObj(retAMFNumber);
		// If the owner has none, a new AMFObj is created on retAMFNumber with the owner's
		// encoding.
		if (amfObj == null)
			amfObj = new AMFObj(retAMFNumber, getObjectEncoding());
		return amfObj;
	}

	private int getMessageType()
	{
		// An explicit type wins, as it does for shared object messages.
		if (type != 0)
			return type;
		if (messageKind == COMMAND)
			return (!forceAMF0 && getObjectEncoding() == 3) ? 0x11 : 0x14;
		return 0x12;
	}

	private byte[] getBodyBytes(int messageType)
	{
		// A raw body is sent as it is, whatever the message type.
		if (rawBody != null)
			return rawBody;
		if (body == null)
			return new byte[0];
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (messageType == 0x11 || messageType == 0x0F)
		{
			context.setTargetEncoding(3);
			// AMF3 types get a leading 0 format byte, which RequestFunction.getMessage skips on
			// the receiving side.
			return body.serialize(context, new byte[] { 0 });
		}
		return body.serialize(context);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message; returns the number of bytes written. With isTimecodeAbs, a timecode,
	 * on a new chunk stream or one last used by another message stream the message gets a full
	 * header with its absolute timecode, else a header with a timecode delta of 0.
	 */
	public int write(OutputStream out, boolean isTimecodeAbs, int chunkSize)
	{
		int ret = 0;
		try
		{
			// Protocol 4 sends both the raw bytes and the message through the stream's
			// WOWZSession.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				if (raw.length > 0)
				{
					if (protocol == 4)
					{
						ret += IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, raw, 0, raw.length);
					}
					else
					{
						out.write(raw);
						ret += raw.length;
					}
				}
				// A message holding only raw chunk bytes ends here, without touching the chunk
				// stream.
				if (body == null && rawBody == null)
					return ret;
			}

			AMFObj chunkStream = getAMFObj();
			int messageType = getMessageType();
			byte[] data = getBodyBytes(messageType);
			int cid = chunkStream.getId();

			// a timed message gets its absolute timecode: the chunk stream may be shared with
			// a player whose relative timecodes this one can't follow
			boolean fullHeader = isTimecodeAbs || chunkStream.isNew() || chunkStream.getSrc() != src || timecode != 0;
			// Example: a second data message on a chunk stream last used by the same stream id,
			// with timecode 0 and not absolute, gets format 1 and a timecode field of 0.
			long headerTimecode = fullHeader ? timecode : 0;
			if (fullHeader)
				chunkStream.setAbsTimecodeLong(timecode);
			// Chunk stream state is updated before writing, so the next message on this chunk
			// stream compares against this one.
			chunkStream.setNew(false);
			chunkStream.setSize(data.length);
			chunkStream.setType(messageType);
			chunkStream.setSrc(src);
			chunkStream.setTimecode(headerTimecode);
			chunkStream.setLastSentAbsTimecode(fullHeader);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = headerTimecode;
				header.isTimecodeAbs = fullHeader;
				header.size = data.length;
				header.type = messageType;
				header.src = src;
				header.updateFlags();
				ret += wowzSession.sendStart(out);
				ret += wowzSession.writeData(out, header, data, 0, data.length);
				ret += wowzSession.sendStop(out);
				return ret;
			}

			// A chunk size of zero or less falls back to 128 bytes.
			if (chunkSize <= 0)
				chunkSize = 128;
			// From 0xFFFFFF up, the 3-byte field holds 0xFFFFFF and the full value follows in 4
			// extra bytes.
			boolean extendedTimecode = headerTimecode >= 0xFFFFFF;

			ByteArrayOutputStream header = new ByteArrayOutputStream(18);
			// Format 0 is followed by 11 header bytes, and format 1 by 7 bytes without the stream
			// id. For example, cid 3 gives 12 or 8 bytes in all.
			writeBasicHeader(header, fullHeader ? 0 : 1, cid);
			long tcField = extendedTimecode ? 0xFFFFFF : headerTimecode;
			header.write((int) (tcField >> 16) & 0xFF);
			header.write((int) (tcField >> 8) & 0xFF);
			header.write((int) tcField & 0xFF);
			header.write((data.length >> 16) & 0xFF);
			header.write((data.length >> 8) & 0xFF);
			header.write(data.length & 0xFF);
			header.write(messageType & 0xFF);
			if (fullHeader)
			{
				// the message stream id is little endian
				header.write(src & 0xFF);
				header.write((src >> 8) & 0xFF);
				header.write((src >> 16) & 0xFF);
				header.write((src >> 24) & 0xFF);
			}
			if (extendedTimecode)
				writeExtendedTimecode(header, headerTimecode);
			byte[] headerBytes = header.toByteArray();
			out.write(headerBytes);
			ret += headerBytes.length;

			ByteArrayOutputStream continuation = new ByteArrayOutputStream(8);
			// A format 3 header starts every later chunk; with an extended timecode, the 4
			// timecode bytes are repeated after it.
			writeBasicHeader(continuation, 3, cid);
			if (extendedTimecode)
				writeExtendedTimecode(continuation, headerTimecode);
			byte[] continuationBytes = continuation.toByteArray();

			int pos = 0;
			// Example: 300 bytes at chunk size 128 go out as 128, 128 and 44, with two
			// continuation headers between them. An empty body writes only the header.
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				ret += len;
				pos += len;
				if (pos >= data.length)
					break;
				out.write(continuationBytes);
				ret += continuationBytes.length;
			}
		}
		catch (Exception e)
		{
			// On failure the count of bytes already written is returned, and the output may hold
			// part of a message.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: ", e);
		}
		return ret;
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int format, int cid)
	{
		// A cid below 64 fits in one byte together with the format. For example, format 1 on cid 3
		// gives 0x43.
		if (cid < 64)
		{
			out.write((format << 6) | cid);
		}
		else if (cid < 320)
		{
			// For 64 to 319, the low bits are zero and a second byte holds cid-64. For example,
			// cid 100 at format 0 writes 0x00 and 36.
			out.write(format << 6);
			out.write(cid - 64);
		}
		else
		{
			// From 320 up, the low bits are 1 and cid-64 follows little-endian. For example, cid
			// 400 gives 336, written as 0x50 and 0x01.
			out.write((format << 6) | 1);
			out.write((cid - 64) & 0xFF);
			out.write(((cid - 64) >> 8) & 0xFF);
		}
	}

	private static void writeExtendedTimecode(ByteArrayOutputStream out, long timecode)
	{
		// Written as 4 big-endian bytes; any bits above 32 are dropped.
		out.write((int) (timecode >> 24) & 0xFF);
		out.write((int) (timecode >> 16) & 0xFF);
		out.write((int) (timecode >> 8) & 0xFF);
		out.write((int) timecode & 0xFF);
	}
}
