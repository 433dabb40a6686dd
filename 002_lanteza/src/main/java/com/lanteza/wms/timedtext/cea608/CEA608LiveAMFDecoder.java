/*
 * Decodes CEA-608 caption pairs from a byte buffer delivered with a timestamp. Each buffer's valid
 * pairs are wrapped as one TimedTextCEA608 and fed to the shared parser. Any captions or XDS data
 * the parser then has ready are passed to listeners. The parser is flushed when no valid pair has
 * arrived for the idle interval, or when flush is called directly.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class decoderClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}

	public void flush(long currentTime)
	{
		parser.flush();

		if (parser.hasPendingCaption())
			this.notifyCaptionsAdded(parser.getPendingCaptions());

		if (parser.hasPendingXDSData())
			this.notifyXDSAdded(parser.getPendingXDSData());
		
		// Restarts the idle interval from the flush time.
		this.lastCaptionDTS = currentTime;
	}

	public void parseCaption(long dts, byte[] buffer)
	{
		boolean isValid = true;

		try
		{
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.regionMatches(13 + 113, ""), stream.getContextStr(), dts, DebugUtils.formatBytesInSingleRow(buffer, 0, buffer.length)));
			
			// With lastCaptionDTS 1000 and an idle time of 500, a buffer at dts 1500 first flushes
			// the parser and restarts the interval.
			if (lastCaptionDTS + idleTimeToFlushDecoder <= dts)
			{
				parser.flush();
				lastCaptionDTS = dts;
			}
			
			int dataLen = buffer.length;
			int p = 0;
			int b = 0;
			
			p=p+4; // skip over 4 bytes
			b = buffer[p++];

			boolean cc_flag = (b & 0x40) > 0;

			boolean cc_enabled =  (b & 0x20) > 0;
			
			// The low five bits give up to 31 triplets, each a flag byte followed by one caption
			// pair.
			int cc_count = b & 0x1f;		

			if (cc_flag)
			{
				p++; // skip marker bits
				
				// The whole triplet block must fit in the buffer; a short buffer is dropped
				// silently.
				if ((p + (cc_count * 3)) > dataLen)
					return;
				
				ArrayList<CEA608Command> cmds = new ArrayList<CEA608Command>();
				
				for (int i = 0; i < cc_count; i++)
				{
					b = buffer[p++];
					boolean valid_flag = (b & 0x04) > 0;
					short field = (short)(b & 0x03);					

					if (valid_flag)
					{
						// Rebuilds the 16-bit pair and masks off Java's sign extension of bytes:
						// 0x94 and 0x2C give 0x942C.
						short high_byte = (short)((buffer[p++] << 8) & 0xFF00);				
						short low_byte = (short)(buffer[p++] & 0xFF);
						short command = (short)(high_byte | low_byte);
						cmds.add(new CEA608Command(field, command));
						
						// Only valid pairs push back the idle flush.
						lastCaptionDTS = dts;
					}
					else
					{
						// ignored bytes
						p++;
						p++;
					}
				}

				CEA608Command[] commands = null;
				
				if (isValid)
				{
					if (!cmds.isEmpty())
					{
						commands = cmds.toArray(new CEA608Command[cmds.size()]);

						TimedTextCEA608 caption608 = new TimedTextCEA608(dts, dts, commands);
						if (log608AsSCC && caption608.hasParseableCommands())	
							WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.substring("", 12 + 104), stream.getContextStr(), caption608.getSCCRepresentation()));
						
						parser.processNext(caption608);
					}					
				} 						

				// Runs for every buffer whose cc flag is set, even when it held no valid pair.
				if (parser.hasPendingCaption())
					this.notifyCaptionsAdded(parser.getPendingCaptions());

				if (parser.hasPendingXDSData())
					this.notifyXDSAdded(parser.getPendingXDSData());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-41 - 6, ""), ex);
			ex.printStackTrace();
		}		
	}
}
