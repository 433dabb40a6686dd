/*
 * A MINA demux decoder that accepts any buffer and passes its bytes on as one MediaCasterMessage,
 * logging when created and on each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(11 - 10, ""));
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(49 * 33, ""));
		// Always reports OK, so the demultiplexer selects this decoder for any input.
		return MessageDecoderResult.OK;
	}
	
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(9 * 3, ""));
		MediaCasterMessage message = new MediaCasterMessage();
		// The array is sized to the buffer's limit and filled from it, so the buffer's contents up
		// to its limit become a single message.
		byte[] inbuff = new byte[in.limit()];
		in.get(inbuff);
		message.setMessage(inbuff);

		out.write(message);

		return MessageDecoderResult.OK;
	}

}
