/*
 * Consumer for one PID that is fed each of its transport packets in order and told whether
 * adaptation fields should be parsed.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

/**
 * Takes the transport stream packets of one PID.
 */
public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;

	/**
	 * Whether adaptation fields are read and handed on (true) or skipped.
	 */
	public void notifyAdaptationHeaders(boolean adaptationHeadersPresent);
}
