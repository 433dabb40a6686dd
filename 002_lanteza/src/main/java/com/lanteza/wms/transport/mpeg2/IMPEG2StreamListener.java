/*
 * Sink for a transport stream demultiplexer. It receives the parsed PAT, PMT and SCTE-35 splice
 * information tables and the adaptation fields. Video and audio PES payload is left inside the
 * packet for the listener to read. The log methods let the demultiplexer report through the
 * listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

/**
 * Takes what an MPEG2MPTS demultiplexes: its tables, adaptation fields and the payload of its video and audio PES packets,
 * and logs for it.
 */
public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	/**
	 * payloadLength bytes of video PES data are to be read from packet; pesHeader is the header of a PES packet that starts with them (else null).
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader);

	/**
	 * payloadLength bytes of audio PES data are to be read from packet; pesHeader is the header of a PES packet that starts with them (else null).
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader);

	/**
	 * Lets the listener decide whether a throttled log message should be written now.
	 */
	public boolean logThrottleDoLog();

	public void logFatal(String logStr);

	public void logError(String logStr);

	public void logError(String logStr, Exception ex);

	public void logWarn(String logStr);

	public void logInfo(String logStr);

	public void logDebug(String logStr);
}
