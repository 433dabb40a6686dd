/*
 * Covers two routes into CEA-608 decoding. First, H.264 packets carrying cc_data in SEI pass
 * through MediaStreamLive.notifyVideoH264Packet to a CEA608LiveSEIMessageDecoder, whose listener
 * collects finished captions. Second, single byte pairs go straight into a
 * CEA608ToTimedTextConverter, one every 100 time units, and its pending captions are printed as
 * start-end[text]. Every byte built by pair goes through calcParity, so only the deliberately raw
 * pair lacks the parity the decoder checks.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * CEA-608 captions carried as ATSC A/53 cc_data in H.264 SEI messages of a live stream, decoded as
 * ModuleCEA608ToOnTextData sets it up: the stream's SEI listener feeds the CEA-608 converter.
 */
public class CEA608LiveSEIMessageDecoderTest
{
	private static short pair(int hi, int lo)
	{
		// The first byte goes in the high half of the short and the second in the low half, each
		// after calcParity.
		return (short)(((ClosedCaptionCEA608Utils.calcParity((byte)hi) & 0xff) << 8) | (ClosedCaptionCEA608Utils.calcParity((byte)lo) & 0xff));
	}

	// an FLV H.264 frame: an SEI NAL unit with a user_data_unregistered message and the cc_data, then a slice
	private static AMFPacket frame(long tc, int[] ccTypes, short[] pairs)
	{
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		// 0x06 is the SEI NAL header. A payload of type 5 with 17 zero bytes comes first, so the
		// decoder must step over an unrelated message to reach the type 4 one.
		sei.write(0x06);
		sei.write(5); sei.write(17); sei.writeBytes(new byte[17]);
		sei.write(4); sei.write(10 + pairs.length * 3);
		sei.writeBytes(ClosedCaptionCEA608Utils.SEI_STARTCODE);
		// 0x40 | count sets process_cc_data_flag and cc_count. Each triple starts with 0xFC |
		// cc_type, so cc_valid is set, and type 0 is field 1 while type 1 is field 2. The final
		// 0x80 is the RBSP stop bit.
		sei.write(3); sei.write(0x40 | pairs.length); sei.write(0xFF);
		for (int i = 0; i < pairs.length; i++)
		{
			sei.write(0xFC | ccTypes[i]); sei.write(pairs[i] >> 8); sei.write(pairs[i]);
		}
		sei.write(0xFF);
		sei.write(0x80);
		byte[] nal = sei.toByteArray();
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// FLV video tag header: 0x27 is an AVC inter frame, 1 a NAL unit packet, then three bytes
		// of composition time. A 4-byte big-endian NAL length follows, with only its low byte set,
		// so the SEI must stay under 256 bytes. A 3-byte non-IDR slice (0x41) follows the SEI.
		flv.writeBytes(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, (byte)nal.length});
		flv.writeBytes(nal);
		flv.writeBytes(new byte[]{0, 0, 0, 3, 0x41, (byte)0x9A, 0x10});
		byte[] data = flv.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.setDataBuffer(data);
		// The second timecode is the absolute one; caption start times are checked against it.
		packet.setTimecodes(33, tc);
		return packet;
	}

	@Test
	public void popOnCaptionFromSEIOfLiveStream()
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_").getStreams(), 1, new WMSProperties());
		stream.setName("cc");
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField1(true);
		decoder.setEnableField2(false);
		List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder d, ArrayList<TimedTextEntry> c) { captions.addAll(c); }
			public void onXDSAdded(ICEA608Decoder d, ArrayList<XDSCommand> x) { }
		});

		// CC1: RCL, PAC row 15, "HI", EOC, then EDM clears; a CC3 caption in field 2 alongside must not show
		short[][] cc = {{pair(0x14, 0x20), pair(0x15, 0x20)}, {pair(0x14, 0x70), pair(0x15, 0x70)}, {pair('H', 'I'), pair('X', 'Y')},
				{pair(0x14, 0x2F), pair(0x15, 0x2F)}, {pair(0x14, 0x2C), pair(0x15, 0x2C)}};
		long tc = 1000;
		for (short[] p : cc)
		{
			// Pair 0 is sent as field 1 (CC1) and pair 1 as field 2. Field 2 is disabled, so the
			// 0x15 codes and "XY" must have no effect.
			AMFPacket packet = frame(tc, new int[]{0, 1}, p);
			stream.notifyVideoH264Packet(packet, H264SEIMessages.extractSEIMessages(packet, 4));
			tc += 33;
		}
		// Frames run at 1000, 1033, 1066, 1099 and 1132. EOC in the fourth frame shows "HI" at
		// 1099, and EDM in the fifth emits an empty caption at 1132.
		assertEquals(2, captions.size());
		assertEquals("HI", captions.get(0).getText());
		assertEquals(1000 + 3 * 33, captions.get(0).getStartTime());
		assertEquals("", captions.get(1).getText());
		assertEquals(1000 + 4 * 33, captions.get(1).getStartTime());
	}

	/**
	 * Shared by the converter test. JUnit makes a new instance per test, so converter and time
	 * start afresh.
	 */
	private final CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
	private long time = 0;

	private void send(short... pairs)
	{
		for (short p : pairs)
		{
			// Each pair becomes its own command with a first value of 0, and both times equal the
			// running clock.
			converter.processNext(new TimedTextCEA608(time, time, new CEA608Command[]{new CEA608Command((short)0, p)}));
			time += 100;
		}
	}

	private void text(String s)
	{
		// Two characters per pair; an odd-length string ends with a 0 second byte.
		for (int i = 0; i < s.length(); i += 2)
			send(pair(s.charAt(i), i + 1 < s.length() ? s.charAt(i + 1) : 0));
	}

	private String captions()
	{
		StringBuilder sb = new StringBuilder();
		for (TimedTextEntry e : converter.getPendingCaptions())
			sb.append(e.getStartTime()).append('-').append(e.getEndTime()).append('[').append(e.getText()).append(']');
		return sb.toString();
	}

	@Test
	public void rollUpCharactersParityAndRepeatedCodes()
	{
		// roll-up 2 rows: each carriage return emits the row written since the last one
		send(pair(0x14, 0x25), pair(0x14, 0x2D), pair(0x14, 0x70));
		text("LINE ONE");
		send(pair(0x14, 0x2D));
		assertEquals("0-700[LINE ONE]", captions());
		text("TWO");
		send(pair(0x14, 0x2D));
		assertEquals("700-1000[TWO]", captions());

		// pop-on, control codes sent twice (as encoders do) act once; a pair with bad parity is dropped;
		// a special character; an extended character replaces the basic one sent before it
		send(pair(0x14, 0x20), pair(0x14, 0x20), pair(0x14, 0x70), (short)0x4142);
		text("E");
		send(pair(0x12, 0x21), pair(0x11, 0x37), pair(0x14, 0x2F), pair(0x14, 0x2F));
		// The regex strips the leading start-end so that only the text is compared. É comes from
		// 0x12 0x21 replacing the 'E', and ♪ from 0x11 0x37.
		assertEquals("[\u00C9\u266A]", captions().replaceAll("^[0-9-]*", ""));
	}
}
