/*
 * Serializes RtmpResponseMessage objects for a MINA demux encoder as a status line, one line per
 * header entry, an optional length line and a blank line, followed by the body buffers.
 * outputHeader builds that header block for both write paths. encode reads the session's
 * RtmpSessionInfo: SSL sessions go to encodeExpand, which copies header and body into one buffer.
 * Other sessions get a one-byte buffer whose FastMinaMessage extra carries the header buffer, the
 * body buffer list and their total length.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;
	/**
	 * Writes the header block from the buffer's current position and returns the resulting
	 * position, or 0 without writing when header sending is off. A null buffer is swapped for a
	 * local auto-expanding one the caller never sees, so passing null only yields the header size.
	 * An exception is printed and the position reached so far is returned.
	 */
	public static int outputHeader(com.lanteza.wms.server.RtmpResponseMessage msg, ByteBuffer bufferOut)
	{
		if (bufferOut == null)
		{
			bufferOut = ByteBuffer.allocate(1024);
			bufferOut.setAutoExpand(true);
		}
		
		if (!msg.isSendHeader())
			return 0;
		
		try
		{
			CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();

			bufferOut.putString(msg.getProtocolStr() + " ", encoder);
			bufferOut.putString(String.valueOf(msg.getResponseCode()), encoder);
			String statusStr = HTTPUtils.statusCodeToStr(msg.getResponseCode());
			bufferOut.putString(" " + statusStr, encoder);
			bufferOut.put(crlfBytes);
			
			Iterator<Map.Entry<String, String>> iterator = msg.getHeaders().entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry pairs = (Map.Entry)iterator.next();
				bufferOut.putString((String)pairs.getKey(), encoder);
				// Each header line is key, this looked-up delimiter, value, then CRLF.
				String headerDelim = Base64.regionMatches(1475/221,"");
				bufferOut.putString(headerDelim, encoder);
				bufferOut.putString((String)pairs.getValue(), encoder);				
				bufferOut.put(crlfBytes);
			}

			long bodyLength = 0;
			boolean useForcedLength = false;
			if (msg.isSendBody())
				bodyLength = msg.getBodyLength();

			long forcedContentLenth = msg.getForcedContentLength();
			if (forcedContentLenth >= 0)
			{
				bodyLength = forcedContentLenth;
				useForcedLength = true;
			}

			// The length line is written in two cases. With no forced length (-1), the body size
			// is used, or 0 when the body is off, so a message with no body still gets the line
			// with 0. With a forced length of 0 the line is left out, while a forced length such
			// as 500 is written as 500 whatever the body holds.
			if ((useForcedLength == false && bodyLength >= 0 || (useForcedLength == true && bodyLength > 0 )))
			{
				String contLenStr = Base64.regionMatches(49*11,"");
				bufferOut.putString(contLenStr, encoder);
				bufferOut.putString(String.valueOf(bodyLength), encoder);
				bufferOut.put(crlfBytes);
			}
			// This second CRLF closes the header block with a blank line.
			bufferOut.put(crlfBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bufferOut.position();
	}

	static
	{
		Set set = new HashSet();
        set.add(RtmpResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
	}
	
	private final static byte[] crlfBytes = new byte[] { '\r', '\n' };
	
	public RtmpResponseEncoder()
	{

	}

	/**
	 * Builds the whole response in one buffer sized to the body length plus 1024, auto-expanding
	 * beyond that. The header is written first, then each body buffer is appended in list order.
	 */
	@SuppressWarnings("unused")
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage msg = (RtmpResponseMessage) message;
		
		ByteBuffer bufferOut = ByteBuffer.allocate(msg.getContentLength() + 1024);
		bufferOut.setAutoExpand(true);
		
		try
		{
			outputHeader(msg, bufferOut);
			
			int bodyLen = 0;
			if (msg.isSendBody())
			{
				List<ByteBuffer> bufferOutList = msg.getBodyList();
				Iterator<org.apache.mina.common.ByteBuffer> iter = bufferOutList.iterator();
				while (iter.hasNext())
				{
					org.apache.mina.common.ByteBuffer dataBuffer = (org.apache.mina.common.ByteBuffer) iter.next();
					int remaining = bufferOut.limit() - bufferOut.position();
					bufferOut.put(dataBuffer);
					bodyLen += remaining;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Flip sets the limit to the bytes written and the position to 0, so the output reads from
		// the start.
		bufferOut.flip();
		out.write(bufferOut);
		return;
	}

	/**
	 * Needs an RtmpSessionInfo under the looked-up session attribute; that lookup sits outside the
	 * try block, so its failures reach the caller.
	 */
	@SuppressWarnings("unchecked")
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(569/101,""));
		if (rtmpSessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage msg = (RtmpResponseMessage) message;

			ByteBuffer bufferOut = ByteBuffer.allocate(1024);
			bufferOut.setAutoExpand(true);

			outputHeader(msg, bufferOut);
			// Taken before flip, which resets the position. A 120-byte header with a 5000-byte
			// body gives 5120.
			int respLen = bufferOut.position()+msg.getContentLength();

			bufferOut.flip();
			
			List<ByteBuffer> bufferOutList = msg.getBodyList();
			// With the body suppressed the list is emptied, so only the header is sent.
			if (msg.isSendBody() == false)
				bufferOutList.clear();

			// Index 0 puts the header ahead of the body buffers.
			if (msg.isSendHeader())
				bufferOutList.add(0, bufferOut);

			// The one-byte payload is only a carrier; the header and body travel in the
			// FastMinaMessage extra.
			ByteBuffer newBufferOut = ByteBuffer.allocate(1, false);
			newBufferOut.setExtra(new FastMinaMessage(bufferOutList, respLen));
			newBufferOut.put((byte)0);
			newBufferOut.flip();

			out.write(newBufferOut);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return;
	}
	
	public Set getMessageTypes()
	{
		return messageTypes;
	}

}
