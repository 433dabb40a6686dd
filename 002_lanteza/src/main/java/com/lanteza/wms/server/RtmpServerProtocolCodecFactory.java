/*
 * Registering both classes in the constructor lets the demuxing factory choose among them per
 * message. Every port that installs this factory therefore shares the same decoder and encoder
 * set.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the server's streaming ports: requests are decoded by RtmpRequestDecoder, responses
 * written by RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
