/*
 * Registers on a stream to receive H.264 SEI messages with each video packet. Messages that carry
 * CEA-608 captions are queued in a map ordered by presentation time. Each one is decoded once the
 * stream's decode time reaches it, so captions reach the shared parser in display order even when
 * frames arrive reordered. Decoding pulls the valid caption pairs from the payload and feeds them
 * to the parser as one TimedTextCEA608. After every packet, pending captions and XDS data are
 * passed on, and a long gap with no captions flushes the parser.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{

	/**
	 * Keyed by presentation time. The TreeMap iterates keys in ascending order, so
	 * flushPendingMessages can stop at the first key in the future.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();
	
	private static final Class decoderClass = CEA608LiveSEIMessageDecoder.class;
	
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		stream.addVideoH264SEIListener(this);
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages messages)
	{	
		// Codec id 7 is AVC in FLV video tags; packets from any other codec are ignored.
		if (FLVUtils.getVideoCodec(packet) != 7)
			return;
		
		try
		{
			long absDTS = packet.getAbsTimecode();
			long videoDTS = absDTS;
			byte[] byteBuffer = packet.getData();
			if (byteBuffer.length >= 5)
			{
				// Bytes 2 to 4 of an FLV AVC tag hold the 24-bit composition offset. Adding it
				// gives the presentation time, so absDTS 1000 with offset 66 queues the message at
				// 1066.
				long offset = BufferUtils.byteArrayToLong(byteBuffer, 2, 3);
				videoDTS += offset;
			}

			if (messages.getMessageCount() > 0)
			{
				for (int i=0; i<messages.getMessageCount(); i++)
				{
					H264SEIMessage message = messages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(message))
					{
						// The idle timer uses decode time so it matches the comparison made after
						// the flush.
						lastCaptionDTS = absDTS;
						addPendingMessage(videoDTS, message);
					}
				}
			}

			// Releases messages by decode time: one queued at 1066 waits until a packet with
			// decode time 1066 or later arrives.
			flushPendingMessages(absDTS);
			
			long currentDTS = packet.getAbsTimecode();
			if (lastCaptionDTS + idleTimeToFlushDecoder <= currentDTS)
			{
				// lastCaptionDTS is not reset here, so the parser is flushed again on each later
				// packet until a new caption arrives.
				parser.flush();
			}
			
			if (parser.hasPendingCaption())
				this.notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				this.notifyXDSAdded(parser.getPendingXDSData());		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(decoderClass).error(Base64.regionMatches(783 / 151, "") + ex.toString(), ex);
			ex.printStackTrace();
		}
	}
	
	private final void addPendingMessage(long dts, H264SEIMessage message)
	{
		H264SEIMessages messages = this.pendingMessages.get(dts);
		if (messages == null)
		{
			messages = new H264SEIMessages();
			this.pendingMessages.put(dts, messages);
		}
		
		messages.addMessage(message);
	}

	private final void flushPendingMessages(long currentTimecode)
	{
		if (pendingMessages.isEmpty())
			return;

		Set<Long> timecodes = pendingMessages.keySet();
		// The keys are copied first, because removing entries while iterating the live key set
		// would throw ConcurrentModificationException.
		ArrayList<Long> subset = new ArrayList<Long>();
		
		for (Long dts : timecodes)
		{
			if (dts > currentTimecode)
				break;

			subset.add(dts);
		}
		
		for (Long dts : subset)
		{
			if (dts > currentTimecode)
				break;
			
			H264SEIMessages messages = this.pendingMessages.remove(dts);
			
			if (messages.isEmpty())
				continue;
			
			int sz = messages.getMessageCount();
			for (int i=0; i<sz; i++)
			{
				H264SEIMessage message = messages.getMessage(i);
				decodeSEIMessage(dts, message);
			}
		}
	}

	private final void decodeSEIMessage(long dts, H264SEIMessage sei)
	{
		boolean isValid = true;

		try
		{
			byte[] buffer = sei.getPayloadBuffer();
			int dataLen = buffer.length;
			int p = sei.getPayloadOffset();
			int b = 0;
			
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.substring("", 63 + 5), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(buffer, p, dataLen)));

			// The ten bytes cover the seven skipped bytes, the eighth byte, the cc header and the
			// marker byte.
			if ((p + 10) > dataLen)
				return;

			p=p+7; // skip over 7 bytes
			
			b = buffer[p++]; // grab 8th byte

			b = buffer[p++]; // grab the cc header byte
			
			boolean cc_flag = (b & 0x40) > 0;

			boolean cc_enabled =  (b & 0x20) > 0;
			
			int cc_count = b & 0x1f;		

			if (cc_flag)
			{
				p++; // skip marker bits
				
				// The whole triplet block must fit after the marker byte; a short payload is
				// skipped silently.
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
						// The same pair rebuild as the AMF decoder: masking undoes sign extension,
						// so 0x94 and 0x2C give 0x942C.
						short high_byte = (short)((buffer[p++] << 8) & 0xFF00);				
						short low_byte = (short)(buffer[p++] & 0xFF);
						short command = (short)(high_byte | low_byte);
						
						cmds.add(new CEA608Command(field, command));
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
							WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.substring("", 1092 / 202), stream.getContextStr(), caption608.getSCCRepresentation()));
						
						parser.processNext(caption608);
					}
				}
				else
				{
					if ((maximumWarnMessages <= 0) || (numLogMessages < maximumWarnMessages))
					{
						WMSLoggerFactory.getLogger(decoderClass).warn(String.format(JSON.substring("", 280 / 60), Base64.regionMatches(121 + 121, ""), stream.getContextStr(), DebugUtils.formatBytes(buffer, sei.getPayloadOffset(), sei.getPayloadLen(), false)));
						numLogMessages++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The exception is caught here, so one bad message does not stop the other pending
			// messages in the flush loop from decoding.
			WMSLoggerFactory.getLogger(decoderClass).error(JSON.substring("", 122 / 40) + ex.toString(), ex);
			ex.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
}
