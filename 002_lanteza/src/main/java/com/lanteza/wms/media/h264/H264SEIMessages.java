/*
 * Keeps the SEI messages of one H.264 frame as H264SEIMessage objects and moves them between that
 * list and the frame's length prefixed NAL units. Extraction parses every SEI NAL unit, unescapes
 * it and tags each message with the index of its unit. Injection drops the frame's SEI units,
 * rebuilds them from the list grouped by those indexes, and splices the new units in. The FLV
 * packet overloads only skip or keep the 5-byte video tag header around the NAL data.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SEI messages (ITU-T H.264 7.3.2.3) of one H.264 frame. A frame can be read into a list of messages, the list
 * changed, and the messages written back into the frame as SEI NAL units in place of the ones it held.
 */
public class H264SEIMessages
{
	public static final Class<H264SEIMessages> CLASS = H264SEIMessages.class;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Set by removeMessage and cleared by injectSEIMessages(packet); addMessage leaves it
	 * unchanged.
	 */
	private boolean modified = false;

	public int getMessageCount()
	{
		return messages.size();
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Reads the SEI messages of an FLV H.264 video packet (5 byte video tag header followed by length prefixed NAL units).
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		// Unlike the buffer overload, a packet with no NAL data returns null instead of an empty
		// H264SEIMessages.
		if (data == null || packet.getSize() <= 5)
			return null;

		return extractSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen);
	}

	/**
	 * Reads the SEI messages of the length prefixed NAL units in buffer[offset..offset+len).
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages seiMessages = new H264SEIMessages();
		if (buffer == null || nalUnitLen <= 0)
			return seiMessages;

		try
		{
			int seiUnitID = 0;
			int p = 0;
			// The loop needs at least one byte past a length prefix. A size of 0, or one running
			// past len, ends the scan, so later NAL units are not read. SEI units are numbered 0,
			// 1, 2 in frame order.
			while (p + nalUnitLen < len)
			{
				int nalUnitSize = BufferUtils.byteArrayToInt(buffer, offset + p, nalUnitLen);
				if (nalUnitSize <= 0 || p + nalUnitLen + nalUnitSize > len)
					break;

				int nalStart = offset + p + nalUnitLen;
				if ((buffer[nalStart] & 0x1f) == H264Utils.NAL_TYPE_SEI)
				{
					addSEIUnitMessages(seiMessages, seiUnitID, buffer, nalStart, nalUnitSize);
					seiUnitID++;
				}

				p += nalUnitLen + nalUnitSize;
			}
		}
		catch (Exception e)
		{
			// An exception mid-scan is logged, and the messages read so far are still returned.
			WMSLoggerFactory.getLogger(CLASS).error("H264SEIMessages.extractSEIMessages: " + e.toString(), e);
		}

		return seiMessages;
	}

	/**
	 * Reads the messages of one SEI NAL unit into seiMessages. With nalUnitLength 0 buffer holds the bare NAL unit,
	 * otherwise the unit starts with its nalUnitLength byte size.
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int nalUnitLength, byte[] buffer, int offset, int len)
	{
		if (buffer == null || len <= nalUnitLength)
			return;

		int nalStart = offset + nalUnitLength;
		int nalSize = len - nalUnitLength;
		// With a length prefix, the unit ends at the smaller of its declared size and the bytes
		// given.
		if (nalUnitLength > 0)
			nalSize = Math.min(nalSize, BufferUtils.byteArrayToInt(buffer, offset, nalUnitLength));

		if (nalSize <= 1 || (buffer[nalStart] & 0x1f) != H264Utils.NAL_TYPE_SEI)
			return;

		// The new unit gets one more than the highest id present, or 0 if there is none, so its
		// messages form a unit of their own. Example: ids 0 and 1 present give 2.
		int seiUnitID = 0;
		for (H264SEIMessage message : seiMessages.messages)
		{
			if (message.getSEIUnitID() >= seiUnitID)
				seiUnitID = message.getSEIUnitID() + 1;
		}

		addSEIUnitMessages(seiMessages, seiUnitID, buffer, nalStart, nalSize);
	}

	private static void addSEIUnitMessages(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int nalStart, int nalSize)
	{
		// skip the NAL header byte and remove the emulation prevention bytes
		byte[] rbsp = H264Utils.nalUnescape(buffer, nalStart + 1, nalSize - 1);

		int p = 0;
		// sei_message() until rbsp_trailing_bits()
		while (p < rbsp.length && !(p == rbsp.length - 1 && (rbsp[p] & 0xff) == 0x80))
		{
			// payloadType and payloadSize each add 255 per 0xFF byte, then the value of the next
			// byte, so FF 05 means 260. A message cut short by the end of the data is dropped and
			// ends the loop.
			int payloadType = 0;
			while (p < rbsp.length && (rbsp[p] & 0xff) == 0xff)
			{
				payloadType += 255;
				p++;
			}
			if (p >= rbsp.length)
				break;
			payloadType += rbsp[p++] & 0xff;

			int payloadSize = 0;
			while (p < rbsp.length && (rbsp[p] & 0xff) == 0xff)
			{
				payloadSize += 255;
				p++;
			}
			if (p >= rbsp.length)
				break;
			payloadSize += rbsp[p++] & 0xff;

			if (p + payloadSize > rbsp.length)
				break;

			// The payload is copied out of the unescaped data, so each message owns its bytes at
			// offset 0.
			byte[] payload = new byte[payloadSize];
			System.arraycopy(rbsp, p, payload, 0, payloadSize);
			p += payloadSize;

			H264SEIMessage message = new H264SEIMessage(payloadType, payload, 0, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
		}
	}

	/**
	 * Writes the messages back into an FLV H.264 video packet: the packet's SEI NAL units are replaced by the messages.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		if (data == null || packet.getSize() < 5)
			return;

		PacketFragmentList fragments = injectSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen);

		// The 5-byte tag header is kept in front of the rebuilt NAL units. modified is cleared
		// because the packet now matches the list.
		PacketFragmentList newData = new PacketFragmentList();
		newData.addPacketFragment(new PacketFragment(data, 0, 5));
		newData.addPacketFragments(fragments);
		packet.setDataBuffer(newData.toByteArray(true));
		modified = false;
	}

	/**
	 * Rebuilds the length prefixed NAL units in buffer[offset..offset+len) with the SEI NAL units made from the messages in
	 * place of the SEI NAL units it held. Messages from the same SEI NAL unit go into one unit again; new messages
	 * (SEI unit id -1) go into a unit of their own. The new SEI NAL units stand where the first old one stood, or else
	 * before the first slice.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		if (nalUnitLen <= 0)
			nalUnitLen = H264Utils.DEFAULT_NALUNITSIZE_LENGTH;

		byte[] seiUnits = buildSEIUnits(nalUnitLen);
		// seiUnits is null for an empty list, which counts as already written, so the frame's SEI
		// units are then only removed.
		boolean seiWritten = seiUnits == null;

		int p = 0;
		while (p + nalUnitLen < len)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(buffer, offset + p, nalUnitLen);
			if (nalUnitSize <= 0 || p + nalUnitLen + nalUnitSize > len)
				break;

			int nalType = buffer[offset + p + nalUnitLen] & 0x1f;
			// Old SEI units are never copied; the new ones take the place of the first.
			if (nalType == H264Utils.NAL_TYPE_SEI)
			{
				if (!seiWritten)
				{
					fragments.addPacketFragment(new PacketFragment(seiUnits, 0, seiUnits.length));
					seiWritten = true;
				}
			}
			else
			{
				// Types 1 to 5 are coded slices. With no SEI unit before them, the new units go
				// right before the first slice.
				if (!seiWritten && nalType >= 1 && nalType <= 5)
				{
					fragments.addPacketFragment(new PacketFragment(seiUnits, 0, seiUnits.length));
					seiWritten = true;
				}
				fragments.addPacketFragment(new PacketFragment(buffer, offset + p, nalUnitLen + nalUnitSize));
			}

			p += nalUnitLen + nalUnitSize;
		}

		// whatever follows the last whole NAL unit is kept as it is
		if (p < len)
			fragments.addPacketFragment(new PacketFragment(buffer, offset + p, len - p));

		// A frame with neither SEI units nor slices gets the new units at the very end, after any
		// trailing bytes.
		if (!seiWritten)
			fragments.addPacketFragment(new PacketFragment(seiUnits, 0, seiUnits.length));

		return fragments;
	}

	private byte[] buildSEIUnits(int nalUnitLen)
	{
		if (messages.isEmpty())
			return null;

		// LinkedHashMap keeps units in the order their ids first appear. Thus a frame keeps its
		// unit order, and all messages with id -1 form one extra unit where the first of them
		// sits.
		Map<Integer, List<H264SEIMessage>> units = new LinkedHashMap<Integer, List<H264SEIMessage>>();
		for (H264SEIMessage message : messages)
		{
			List<H264SEIMessage> unit = units.get(message.getSEIUnitID());
			if (unit == null)
			{
				unit = new ArrayList<H264SEIMessage>();
				units.put(message.getSEIUnitID(), unit);
			}
			unit.add(message);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (List<H264SEIMessage> unit : units.values())
		{
			ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
			for (H264SEIMessage message : unit)
			{
				int payloadType = message.getPayloadType();
				// Example: payloadType 260 is written as FF 05 and size 300 as FF 2D, the inverse
				// of the reading loop.
				while (payloadType >= 255)
				{
					rbsp.write(0xff);
					payloadType -= 255;
				}
				rbsp.write(payloadType);

				int payloadSize = message.getPayloadLen();
				while (payloadSize >= 255)
				{
					rbsp.write(0xff);
					payloadSize -= 255;
				}
				rbsp.write(payloadSize);

				rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
			}
			rbsp.write(0x80); // rbsp_trailing_bits

			byte[] rbspBytes = rbsp.toByteArray();
			// Escaping runs on the whole RBSP, trailing bits included, before the size is taken,
			// so the length prefix counts the emulation prevention bytes; the +1 covers the header
			// byte.
			byte[] escaped = H264Utils.nalEscape(rbspBytes, 0, rbspBytes.length);

			byte[] sizeBytes = new byte[nalUnitLen];
			BufferUtils.intToByteArray(escaped.length + 1, sizeBytes, 0, nalUnitLen);
			out.write(sizeBytes, 0, sizeBytes.length);
			out.write(H264Utils.NAL_TYPE_SEI);
			out.write(escaped, 0, escaped.length);
		}
		return out.toByteArray();
	}
}
