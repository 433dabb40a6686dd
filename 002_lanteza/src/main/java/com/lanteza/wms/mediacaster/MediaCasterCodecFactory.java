/*
 * Builds a MINA demultiplexing codec factory that registers MediaCasterDecoder and
 * MediaCasterEncoder and logs once when created.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(9 - 2, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
