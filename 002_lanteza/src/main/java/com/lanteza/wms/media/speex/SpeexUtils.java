/*
 * Checks whether a byte range parses as a run of Speex frames by reading it bit by bit.
 * validatePacket wraps the data in a BitReaderFast and calls validateFrame again and again on that
 * one reader, so each call resumes where the last stopped. validateFrame reads optional wideband
 * layers and then a narrowband submode, skipping payload bits whose counts come from the skip
 * tables. validatePacket returns false on any frame error, or when more than 8 bits are left over
 * once too few remain for another frame.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{

	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;

	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	public static final int INBAND_SKIP_TABLE[] = new int[]{};

	public static final int WB_SKIP_TABLE[] = new int[]{};

	public static final int NB_SKIP_TABLE[] = new int[]{};

	public static final int VALIDFRAMERESULT_ERROR = -1;

	public static final int VALIDFRAMERESULT_OK = 0;

	public static final int VALIDFRAMERESULT_GOODFRAME = 1;

	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	public static int validateFrame(IBitReader reader)
	{
		// At least 5 bits must remain, enough for a flag bit and a 4-bit submode.
		if (reader.remaining() < NB_SUBMODE_BITS+1)
			return VALIDFRAMERESULT_ERROR;
		
		int nbCount = 0;
		while(reader.remaining() >= NB_SUBMODE_BITS+1)
		{
			int wbCount = 0;
					
			// Each set flag bit starts a wideband layer. Its 3-bit submode picks the layer's total
			// size from WB_SKIP_TABLE, and the 4 bits already read are subtracted before skipping.
			// Example: an entry of 36 skips 32 more bits.
			while (reader.remaining() >= SB_SUBMODE_BITS+1 && reader.getInt(1) != 0)	// wideband bitstream
			{
				int wb_submode = reader.getInt(SB_SUBMODE_BITS);
				int wb_skip_bits = WB_SKIP_TABLE[wb_submode];
				if (wb_skip_bits < 0)	
					return VALIDFRAMERESULT_ERROR;
				wb_skip_bits -= SB_SUBMODE_BITS + 1;
				if (reader.remaining() < wb_skip_bits)
					return VALIDFRAMERESULT_ERROR; 
				reader.skip(wb_skip_bits);
				wbCount++;
				// More than two stacked wideband layers are rejected.
				if (wbCount > 2)
					return VALIDFRAMERESULT_ERROR;
				
				// A peek, not a read, so a clear bit stays in the stream.
				if (reader.remaining() < 1 || reader.peekInt(1) == 0)
					break;
			}
			
			// A narrowband frame was already counted earlier in this call, so these wideband
			// layers complete it and it is reported as good.
			if (nbCount > 0)
				return VALIDFRAMERESULT_GOODFRAME;
			
			// NB packet
			if (reader.remaining() < NB_SUBMODE_BITS)
				return VALIDFRAMERESULT_ERROR;
			int submode = reader.getInt(NB_SUBMODE_BITS);
			
			if (submode == 15)
				return VALIDFRAMERESULT_ENDSEQUENCE;				// end code
			else if (submode == 14)
			{
				if (reader.remaining() < NB_SUBMODE_BITS)
					return VALIDFRAMERESULT_ERROR;
				
				// The 4-bit in-band code picks its payload size from INBAND_SKIP_TABLE. The outer
				// loop then reads the next submode.
				int inband_submode = reader.getInt(NB_SUBMODE_BITS);
				int skip_bits = INBAND_SKIP_TABLE[inband_submode];
				if (reader.remaining() < skip_bits)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(skip_bits);
			}
			else if (submode == 13)
			{
				// 5-bit length in bytes, followed by that many bytes
				if (reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				
				// Shifting left by 3 turns bytes into bits, so a length of 4 skips 32 bits.
				int msg_len = reader.getInt(5)<<3;
				if (reader.remaining() < msg_len)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(msg_len);
			}
			else if (submode > 8)
				return VALIDFRAMERESULT_ERROR;				// invalid mode
			else
			{
				// Submodes 0 to 8 take their size from NB_SKIP_TABLE, less the 5 flag and submode
				// bits already counted. Example: an entry of 48 skips 43 bits.
				int mode = NB_SKIP_TABLE[submode];
				mode -= 5;
				int submode_bits = mode;
				if (reader.remaining() < submode_bits)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(submode_bits);
				nbCount++;
				
				if (reader.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME;
				
				// A clear next bit means no wideband layer follows, so the frame ends here. A set
				// bit loops back to read the layers.
				if (reader.peekInt(1) == 0)
					return VALIDFRAMERESULT_GOODFRAME;
			}
			
			
		}
		
		// Reached when fewer than 5 bits remain at the top of the outer loop.
		return VALIDFRAMERESULT_OK;		
	}
	
	public static boolean validatePacket(byte []data, int offset, int size)
	{
		boolean bResult = true;
		try
		{
			IBitReader bitReader = new BitReaderFast(data, offset, size);
			boolean endFrameFound = false;	// end frame code found
			int goodFrameCount = 0;
			while(true)
			{
				// Below 43 bits no further frame is tried. Up to 8 leftover bits are accepted, and
				// more fail the packet.
				if (bitReader.remaining() < 43)
				{
					if (bitReader.remaining() > 8)
						bResult = false;
					break;
				}
					
				int result = validateFrame(bitReader);
				if (result == VALIDFRAMERESULT_ERROR)
				{
					bResult = false;
					break;
				}
				else if (result == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					// An end code does not stop the scan, and parsing continues with the following
					// bits.
					endFrameFound = true;
					continue;
				}
				else if (result == VALIDFRAMERESULT_GOODFRAME)
					goodFrameCount++;
				
			}
		}
		catch (Exception e)
		{
			// An exception is logged and bResult is returned as it stood, true if no failure had
			// been recorded.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.substring("", 7 * 11), e);
		}
		return bResult;
	}
}
