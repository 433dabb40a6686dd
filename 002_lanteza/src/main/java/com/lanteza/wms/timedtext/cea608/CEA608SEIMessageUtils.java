/*
 * Recognises SEI messages that carry CEA-608 caption pairs and strips them from a message set.
 * isCEA608Caption checks the payload type, the header bytes, the user data type and the process
 * flag, then scans the cc triples for a valid field 1 or field 2 pair. removeCEA608Captions
 * applies that check to each message in the set.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * CEA-608 captions in H.264 SEI messages: user_data_registered_itu_t_t35 (payload type 4) with the
 * ATSC A/53 header (country 0xB5, provider 0x0031, user identifier "GA94") and user data type 3 (cc_data).
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;
	public static final int USERDATATYPE_CCDATA = 3;

	/**
	 * True where the message carries cc_data with at least one valid CEA-608 pair (cc_type 0 or 1).
	 */
	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;

		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		int len = message.getPayloadLen();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The header, user data type, flags and em_data bytes must all be present, and the payload
		// must lie inside the buffer.
		if (buffer == null || len < startCode.length + 3 || offset + len > buffer.length)
			return false;

		for (int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}

		int p = offset + startCode.length;
		if ((buffer[p++] & 0xff) != USERDATATYPE_CCDATA)
			return false;

		int flags = buffer[p++] & 0xff;
		// Bit 0x40 must be set; the low five bits give the pair count, e.g. flags 0xC2 means 2.
		if ((flags & 0x40) == 0)
			return false;
		int ccCount = flags & 0x1f;
		p++; // em_data

		int end = offset + len;
		// Each triple is one marker/type byte and two data bytes; a count larger than the payload
		// stops at the payload's end.
		for (int i = 0; i < ccCount && p + 3 <= end; i++, p += 3)
		{
			int b = buffer[p] & 0xff;
			boolean valid = (b & 0x04) != 0;
			int ccType = b & 0x03;
			if (valid && ccType <= 1)
				return true;
		}
		return false;
	}

	/**
	 * Removes the CEA-608 caption messages (removing one marks the set modified).
	 */
	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		if (messages == null)
			return;

		// Going backwards keeps the indexes of unvisited messages valid after a removal.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
				messages.removeMessage(i);
		}
	}
}
